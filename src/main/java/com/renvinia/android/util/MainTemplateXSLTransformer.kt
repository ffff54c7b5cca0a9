/*
 * XSL transformer whose stylesheet path comes from the template chosen in the preferences; its
 * upgrade deletes the template files and extracts them again.
 */
package com.renvinia.android.util

import android.util.Log
import com.renvinia.android.AppConstants
import com.renvinia.android.TemplateProvider
import java.io.IOException

class MainTemplateXSLTransformer(prefs: Prefs, appConstants: AppConstants, filePathHelper: FilePathHelper, templateProvider: TemplateProvider) : CachedXSLTransformer(prefs, appConstants, filePathHelper) {

	override val xslPathString: String
		get() = filePathHelper.templatesPath + prefs.template.xslFileName

	override fun upgradeTemplates() {
		Log.i(LOG, "Upgrading templates")
		try {
			// Old files are removed before extraction; an IOException is only printed, which can
			// leave the templates partly removed.
			filePathHelper.cleanTemplates()
			filePathHelper.extractTemplates()
		} catch (e: IOException) {
			e.printStackTrace()
		}

	}

	companion object {
		private val LOG = MainTemplateXSLTransformer::class.java.simpleName
	}

}
