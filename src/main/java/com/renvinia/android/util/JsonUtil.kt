/*
 * Null-safe readers for org.json: each returns null when the object is null or the key is missing
 * or has the wrong type, instead of throwing JSONException.
 */
package com.renvinia.android.util

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtil
{
	// Unlike the other readers, this one takes a non-null object and checks only for a
	// JSONException.
	fun getJsonObject(obj: JSONObject, tag: String): JSONObject?
	{
		return try {
			obj.getJSONObject(tag)
		} catch (e: JSONException) {
			null
		}
	}

	fun getString(jsonObject: JSONObject?, tag: String): String?
	{
		if (jsonObject == null) return null
		return try {
			jsonObject.getString(tag)
		} catch (e: JSONException) {
			null
		}
	}

	fun getInt(jsonObject: JSONObject?, tag: String): Int?
	{
		if (jsonObject == null) return null
		return try {
			jsonObject.getInt(tag)
		} catch (e: JSONException) {
			null
		}
	}

	fun getBoolean(jsonObject: JSONObject?, tag: String): Boolean?
	{
		if (jsonObject == null) return null
		return try {
			jsonObject.getBoolean(tag)
		} catch (e: JSONException) {
			null
		}
	}

	fun getLong(jsonObject: JSONObject?, tag: String): Long?
	{
		if (jsonObject == null) return null
		return try {
			jsonObject.getLong(tag)
		} catch (e: JSONException) {
			null
		}
	}

	fun getJsonArray(jsonObject: JSONObject?, tag: String): JSONArray?
	{
		if (jsonObject == null) return null
		return try {
			jsonObject.getJSONArray(tag)
		} catch (e: JSONException) {
			null
		}
	}
}
