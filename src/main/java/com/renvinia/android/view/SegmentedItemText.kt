/*
 * A text-only segment for a segmented control. The control's tint becomes the text colour, and
 * selection and enablement are set on the view itself, so a state-list background can change with
 * them.
 */
package com.renvinia.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

internal class SegmentedItemText : AppCompatTextView, SegmentedItem {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {}

    override fun getView(): View = this

    override fun setTintColor(tintColor: ColorStateList) {
        // Unlike the image-and-text segment, only the text colour takes the tint.
        this.setTextColor(tintColor)
    }

    override fun setBg(backgroundDrawable: Drawable) {
        setBackgroundDrawable(backgroundDrawable)
    }

    override fun setIsSelected(selected: Boolean) {
        this.isSelected = selected
    }

    override fun setIsEnabled(enabled: Boolean) {
        this.isEnabled = enabled
    }
}
