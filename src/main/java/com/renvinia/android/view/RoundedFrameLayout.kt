/*
 * Installs an outline provider that builds a rounded rectangle over the whole view from
 * cornerRadiusDp, and turns on outline clipping so all drawing is cut to it.
 */
package com.renvinia.android.view

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * FrameLayout whose background and children are clipped to rounded corners.
 */
open class RoundedFrameLayout : FrameLayout {

    var cornerRadiusDp = 8f
        set(value) {
            // invalidateOutline makes the provider run again with the new radius.
            field = value
            invalidateOutline()
        }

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
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The radius is converted to pixels each time; for example, 8 dp at density 3
                // gives 24 pixels.
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusDp * resources.displayMetrics.density)
            }
        }
        clipToOutline = true
    }
}
