/*
 * Strokes a rounded rectangle around a detected text region and fades its color to transparent.
 * setOcrTrackingRect enlarges the rectangle, sets the stroke width from its height, and restarts a
 * ValueAnimator from 1 to 0. The animator's updates rewrite the paint alpha and invalidate the
 * view. onDraw draws nothing until a rectangle has been set.
 */
package com.renvinia.android.camera2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator

import com.renvinia.CLZUtils

import java.util.Timer

class OcrTrackingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private val strokePaint: Paint = Paint()

    private var trackingRect: android.graphics.RectF? = null

    private var alphaAnimator: ValueAnimator? = null
    private var fadeTimer: Timer? = null


    init {
        // The outline style means only the rectangle's border is drawn, and its thickness comes
        // from strokeWidth.
        strokePaint.style = Paint.Style.STROKE
    }

    fun setOcrTrackingRect(rect: RectF) {
        // A negative inset grows the rectangle in place, which changes the caller's RectF.
        // Example: a height of 50 expands by 20 px left and right and by 10 px top and bottom.
        rect.inset(-rect.height() * 0.4f, -rect.height() * 0.2f)
        trackingRect = rect
        fadeTimer?.cancel()
        alphaAnimator?.cancel()
        // This runs after the inset, so it uses the enlarged height. A height of 70 gives a 7 px
        // stroke.
        strokePaint.strokeWidth = rect.height() * 0.1f
        alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
        alphaAnimator?.interpolator = AccelerateInterpolator()
        alphaAnimator?.addUpdateListener {
            val value = it.animatedValue as Float
            // Alpha follows the animated value from 1 down to 0, and the other channels are
            // constants.
            strokePaint.color = argb(value, 0f, 0xe9 / 255f, 0x00 / 255f)
            invalidate()
        }
        alphaAnimator?.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
        alphaAnimator?.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val trackingRect = this.trackingRect ?: return
        canvas.drawRoundRect(trackingRect, ROUNDED_CORNER, ROUNDED_CORNER, strokePaint)
    }

    companion object {
        /**
         * The corner radius is computed once, when the companion object is first used.
         */
        private val ROUNDED_CORNER = CLZUtils.convertDpToPixel(4.0f)

        /**
         * Packs four channel values from 0 to 1 into an ARGB int, rounding each by adding 0.5 and
         * truncating.
         */
        private fun argb(alpha: Float, red: Float, green: Float, blue: Float): Int {
            val a = (alpha * 255 + 0.5f).toInt() shl 24
            val r = (red * 255 + 0.5f).toInt() shl 16
            val g = (green * 255 + 0.5f).toInt() shl 8
            val b = (blue * 255 + 0.5f).toInt()
            return a or r or g or b
        }
    }
}
