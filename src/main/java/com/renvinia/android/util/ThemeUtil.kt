package com.renvinia.android.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * Reads values from the context's theme.
 */
object ThemeUtil {

    @JvmStatic
    @ColorInt
    fun getTextColorPrimary(context: Context): Int = context.getThemedColorForAttr(android.R.attr.textColorPrimary)

    @JvmStatic
    @ColorInt
    fun getTextColorSecondary(context: Context): Int = context.getThemedColorForAttr(android.R.attr.textColorSecondary)

    @JvmStatic
    @ColorInt
    fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int = context.getThemedColorForAttr(attr)

    /**
     * The resource (a drawable, a color) the theme attribute points at, or 0 when it points at
     * none.
     */
    @JvmStatic
    fun getResourceIdFromAttr(context: Context, @AttrRes attr: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attr, typedValue, true)
        return typedValue.resourceId
    }
}
