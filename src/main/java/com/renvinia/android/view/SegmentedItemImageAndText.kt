/*
 * A segment for a segmented control that shows an icon beside a label. Each constructor inflates
 * the segmentedcontrol_image_and_text layout into this LinearLayout and keeps its icon and text1
 * children, which every later setter writes to. The control's tint colours both the icon and the
 * text. Selection and enablement are set on the view's own state, so state-list drawables and
 * colours can follow them.
 */
package com.renvinia.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.widget.ImageViewCompat

import com.renvinia.R

internal class SegmentedItemImageAndText : LinearLayout, SegmentedItem {

    private lateinit var imageView: ImageView
    private lateinit var textView: TextView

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

    private fun init() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.segmentedcontrol_image_and_text, this, true)
        // The segment wraps its content both ways; a parent that adds it with params of its own
        // replaces these.
        this.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        imageView = findViewById(android.R.id.icon)
        textView = findViewById(android.R.id.text1)
    }

    override fun getView(): View = this

    override fun setTintColor(tintColor: ColorStateList) {
        // The same state list drives the icon and the label, so both change colour together when
        // the segment is selected or disabled.
        ImageViewCompat.setImageTintList(imageView, tintColor)
        textView.setTextColor(tintColor)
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

    /**
     * These setters write straight into the inflated children, so they rely on init having run,
     * which every constructor does first.
     */
    @DrawableRes
    var imageResourceId: Int = 0
        set(imageResId) {
            field = imageResId
            imageView.setImageResource(imageResId)
        }

    var text: String = ""
        set(text) {
            field = text
            textView.text = text
        }

    var textSizeDp: Float = 0f
        set(sizeDp) {
            field = sizeDp
            // The size is read as dp, so 14f shows as 14 dp at any screen density.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp)
        }
}
