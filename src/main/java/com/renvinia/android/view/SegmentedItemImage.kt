/*
 * Image view serving as a segment: the overrides send the tint to the image through
 * ImageViewCompat, the background to the view, and the selected and enabled flags to the view's
 * own state, which drives the state-list background SegmentedControl assigns.
 */
package com.renvinia.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat

class SegmentedItemImage : AppCompatImageView, SegmentedItem {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {

    }

    override fun setTintColor(tintColor: ColorStateList) {
        ImageViewCompat.setImageTintList(this, tintColor)
    }

    override fun setBg(backgroundDrawable: Drawable) {
        this.background = backgroundDrawable
    }

    override fun setIsSelected(selected: Boolean) {
        this.isSelected = selected
    }

    override fun setIsEnabled(enabled: Boolean) {
        this.isEnabled = enabled
    }

    /**
     * Returns itself, so the segment and its view are one object for addView and layout params.
     */
    override fun getView(): View {
        return this
    }
}
