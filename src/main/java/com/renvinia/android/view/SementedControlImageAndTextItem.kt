package com.renvinia.android.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

import com.renvinia.R

internal class SementedControlImageAndTextItem : LinearLayout, SegmentedItem {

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

    /**
     * Called from every constructor, so both lateinit views are set before any setter can run.
     */
    private fun init() {
        val inflater = LayoutInflater.from(context)
        // The layout is attached to this view, so its views become part of this item.
        inflater.inflate(R.layout.segmentedcontrol_image_and_text, this, true)
        // Replaces any XML layout params with wrap_content in both directions.
        this.layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // The layout must hold views with these platform ids, or this assignment throws.
        imageView = findViewById(android.R.id.icon)
        textView = findViewById(android.R.id.text1)
    }

    override val view: View
        get() = this

    override fun setTintColor(@ColorInt color: Int) {
        // The icon and the label get the same colour.
        imageView.setColorFilter(color)
        textView.setTextColor(color)
    }

    override fun setBg(backgroundDrawable: Drawable) {
        setBackgroundDrawable(backgroundDrawable)
    }

    override fun setIsSelected(selected: Boolean) {
        this.isSelected = selected
    }

    fun setImageResourceId(@DrawableRes imageResId: Int) {
        imageView.setImageResource(imageResId)
    }

    fun setText(text: String) {
        textView.text = text
    }

    fun setTextSizeDp(sizeDp: Float) {
        // Size is in dp, not sp, so the user's font scale does not change it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp)
    }
}
