package com.renvinia.android.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet

class AlignBottomImageView : androidx.appcompat.widget.AppCompatImageView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        scaleType = ScaleType.MATRIX
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        recomputeImgMatrix()
    }

    /**
     * This runs before super.setFrame, so width and height still hold the old size here. onLayout
     * recomputes with the new size.
     */
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        recomputeImgMatrix()
        return super.setFrame(l, t, r, b)
    }

    private fun recomputeImgMatrix() {
        val matrix = imageMatrix
        val d = drawable ?: return

        val src = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        val dst = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // CENTER fits the whole image inside the view and keeps its aspect ratio.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)

        // Remap the bottom left point of the image
        // with the new matrix to know where its supposed to be drawn
        val mapped = floatArrayOf(0f, d.intrinsicHeight.toFloat())
        matrix.mapPoints(mapped)
        // Shift it to bring it in the visible part of the ImageView
        matrix.postTranslate(0f, height - mapped[1])
        // Example: with a view height of 200 and the image bottom mapped to 150, the image moves
        // down 50 so its bottom edge meets the view's bottom.
        imageMatrix = matrix
    }
}
