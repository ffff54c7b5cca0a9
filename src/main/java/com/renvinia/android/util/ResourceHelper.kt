/*
 * Resolves a theme attribute, following references, to its raw data value, such as a color int; an
 * unresolved attribute returns 0.
 */
package com.renvinia.android.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

class ResourceHelper {
    companion object {
        @JvmStatic
        fun getColorForAttr(context: Context, @AttrRes attr: Int): Int {
            val typedValue = TypedValue()

            context.theme.resolveAttribute(attr, typedValue, true)

            return typedValue.data
        }
    }
}
