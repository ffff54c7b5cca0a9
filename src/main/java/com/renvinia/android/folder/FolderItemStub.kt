/*
 * Holds a folder item's name and optional sort name. getDisplayName uses the sort name only when
 * asked to and when it is non-empty, and toJsonObject writes the name under "displayName".
 */
package com.renvinia.android.folder

import org.json.JSONException
import org.json.JSONObject

data class FolderItemStub(private val name: String, private val sortName: String) {

	fun getDisplayName(preferSortName: Boolean): String {
		return if (preferSortName && sortName.isNotEmpty()) sortName else name
	}

	val identifyingName: String
		get() = name

	@Throws(JSONException::class)
	fun toJsonObject(): JSONObject {
		val jsonObject = JSONObject()
		jsonObject.put("displayName", name)
		jsonObject.put("sortName", sortName)
		return jsonObject
	}
}
