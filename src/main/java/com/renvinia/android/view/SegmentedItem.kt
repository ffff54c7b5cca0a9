package com.renvinia.android.view

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View

/**
 * One segment of a SegmentedControl. The control sets its tint, background and selection.
 */
interface SegmentedItem {
    fun setTintColor(tintColor: ColorStateList)
    fun setBg(backgroundDrawable: Drawable)
    fun setIsSelected(selected: Boolean)
    fun setIsEnabled(enabled: Boolean)
    fun getView(): View
}
