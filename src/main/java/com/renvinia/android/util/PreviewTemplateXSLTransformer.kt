/*
 * Points the cached XSL transformation at the preview templates folder and, on upgrade, replaces
 * that folder's extracted files.
 */
package com.renvinia.android.util

import android.util.Log
import com.renvinia.android.AppConstants
import java.io.IOException

/**
 * MainTemplateXSLTransformer for the preview templates, which are kept in their own folder.
 */
class PreviewTemplateXSLTransformer(prefs: Prefs, appConstants: AppConstants, filePathHelper: FilePathHelper) : CachedXSLTransformer(prefs, appConstants, filePathHelper) {

	/**
	 * Rebuilt on every read from the current template in prefs; the two parts are joined with no
	 * separator in between.
	 */
	override val xslPathString: String
		get() = filePathHelper.previewTemplatesPath + prefs.template.xslFileName

	override fun upgradeTemplates() {
		Log.i(LOG, "Upgrading preview templates")
		try {
			filePathHelper.cleanPreviewTemplates()
			filePathHelper.extractPreviewTemplates()
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}

	companion object {
		private val LOG = PreviewTemplateXSLTransformer::class.java.simpleName
	}
}
