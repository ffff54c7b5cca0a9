/*
 * Base for the prefill wrappers. Each subclass supplies the view it decorates, and the two color
 * getters read from that view's theme and resources. The companion functions compute the same
 * colors from a Context when there is no wrapper instance.
 */
package com.renvinia.android.add

import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.renvinia.R

abstract class PrefillField {

	abstract val view: View

	/**
	 * Resolved anew on every read, so it follows the view's current theme; resolveAttribute is
	 * asked to follow references to their final value.
	 */
	val textColorPrimary: Int
		get() {
			val theme = view.context.theme
			val value = TypedValue()
			theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)
			return value.data
		}

	val highlightColor: Int
		get() {
			val theme = view.context.theme
			return ResourcesCompat.getColor(view.resources, R.color.prefillHighlightColor, theme)
		}

	companion object {
		fun getTextColorPrimary(context: Context): Int {
			val theme = context.theme
			val value = TypedValue()
			theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)
			return value.data
		}

		fun getHighlightColor(context: Context): Int {
			val theme = context.theme
			return ResourcesCompat.getColor(context.resources, R.color.prefillHighlightColor, theme)
		}
	}
}
