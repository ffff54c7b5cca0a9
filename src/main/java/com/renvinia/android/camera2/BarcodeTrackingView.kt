/*
 * Draws four filled corner brackets and a horizontal center line around a rectangle, with their
 * color fading to transparent. setTrackingRect stores the rectangle and restarts a ValueAnimator
 * that runs from 1 to 0. Each update rewrites the paint's alpha and invalidates the view. onDraw
 * rebuilds the four corner paths from the stored rectangle on every frame, so a new rectangle
 * takes effect on the next draw.
 */
package com.renvinia.android.camera2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator

class BarcodeTrackingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * Null until the first setTrackingRect call, and while it is null onDraw draws nothing. The
     * rectangle is kept as passed in.
     */
    private var trackingRect: RectF? = null
    private var alphaAnimator: ValueAnimator? = null

    private val cornerPaint: Paint = Paint()
    private val topLeftPath: Path = Path()
    private val topRightPath = Path()
    private val bottomRightPath = Path()
    private val bottomLeftPath = Path()

    fun setTrackingRect(trackingRect: RectF) {
        this.trackingRect = trackingRect

        // Cancelling the previous animator keeps two animators from writing the paint color at
        // once. Each new rectangle restarts the fade at full opacity.
        alphaAnimator?.cancel()
        alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
        alphaAnimator?.interpolator = AccelerateInterpolator()

        alphaAnimator?.addUpdateListener {
            val value = it.animatedValue as Float
            // Only alpha follows the animation, and the RGB channels stay fixed. Example: an
            // animated value of 0.5 gives alpha (0.5 * 255 + 0.5).toInt() = 128.
            cornerPaint.color = argb(value, 0xf7 / 255f, 0x4e / 255f, 0x4e / 255f)
            invalidate()
        }
        // The fade length comes from the platform's config_longAnimTime resource.
        alphaAnimator?.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
        alphaAnimator?.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val trackingRect = this.trackingRect ?: return

        val wid = trackingRect.width()
        val hgt = trackingRect.height()

        // Arm length and bar thickness both scale with the rectangle's height. Example: a height
        // of 200 gives 30 px arms, 6 px thickness and a 7.5 px stroke.
        val trackingWidth = hgt * 0.15f
        val trackingHeight = hgt * 0.15f
        val trackingThickness = hgt * 0.03f


        // With Paint's default FILL style the closed corner paths are filled, so this stroke width
        // mainly sets the thickness of the center line.
        cornerPaint.strokeWidth = trackingThickness * 1.25f

        /* top left */
        topLeftPath.reset()
        // Traces a closed L that sits just outside the rectangle. It starts on the left edge
        // trackingHeight below the top, steps out by the thickness, rises above the top, runs
        // across trackingWidth, drops back to the top edge, and closes along the edges.
        topLeftPath.moveTo(trackingRect.left, trackingRect.top + trackingHeight)
        topLeftPath.lineTo(trackingRect.left - trackingThickness, trackingRect.top + trackingHeight)
        topLeftPath.lineTo(trackingRect.left - trackingThickness, trackingRect.top - trackingThickness)
        topLeftPath.lineTo(trackingRect.left + trackingWidth, trackingRect.top - trackingThickness)
        topLeftPath.lineTo(trackingRect.left + trackingWidth, trackingRect.top)
        topLeftPath.lineTo(trackingRect.left, trackingRect.top)
        topLeftPath.close()

        canvas.drawPath(topLeftPath, cornerPaint)

        /* top right */
        topRightPath.reset()
        // Mirror image of the top-left bracket: it extends right by the thickness and left by
        // trackingWidth.
        topRightPath.moveTo(trackingRect.right, trackingRect.top)
        topRightPath.lineTo(trackingRect.right, trackingRect.top + trackingHeight)
        topRightPath.lineTo(trackingRect.right + trackingThickness, trackingRect.top + trackingHeight)
        topRightPath.lineTo(trackingRect.right + trackingThickness, trackingRect.top - trackingThickness)
        topRightPath.lineTo(trackingRect.right - trackingWidth, trackingRect.top - trackingThickness)
        topRightPath.lineTo(trackingRect.right - trackingWidth, trackingRect.top)
        topRightPath.close()

        canvas.drawPath(topRightPath, cornerPaint)

        /* bottom right */
        bottomRightPath.reset()
        // Bottom-right bracket, mirrored vertically from the top-right one, so it extends below
        // the bottom edge.
        bottomRightPath.moveTo(trackingRect.right, trackingRect.bottom)
        bottomRightPath.lineTo(trackingRect.right, trackingRect.bottom - trackingHeight)
        bottomRightPath.lineTo(trackingRect.right + trackingThickness, trackingRect.bottom - trackingHeight)
        bottomRightPath.lineTo(trackingRect.right + trackingThickness, trackingRect.bottom + trackingThickness)
        bottomRightPath.lineTo(trackingRect.right - trackingWidth, trackingRect.bottom + trackingThickness)
        bottomRightPath.lineTo(trackingRect.right - trackingWidth, trackingRect.bottom)
        bottomRightPath.close()

        canvas.drawPath(bottomRightPath, cornerPaint)

        /* bottom left */
        bottomLeftPath.reset()
        // Bottom-left bracket, which goes outward to the left and below the bottom edge.
        bottomLeftPath.moveTo(trackingRect.left, trackingRect.bottom)
        bottomLeftPath.lineTo(trackingRect.left + trackingWidth, trackingRect.bottom)
        bottomLeftPath.lineTo(trackingRect.left + trackingWidth, trackingRect.bottom + trackingThickness)
        bottomLeftPath.lineTo(trackingRect.left - trackingThickness, trackingRect.bottom + trackingThickness)
        bottomLeftPath.lineTo(trackingRect.left - trackingThickness, trackingRect.bottom - trackingHeight)
        bottomLeftPath.lineTo(trackingRect.left, trackingRect.bottom - trackingHeight)
        bottomLeftPath.close()

        canvas.drawPath(bottomLeftPath, cornerPaint)

        /* center line */
        canvas.drawLine(trackingRect.left, trackingRect.top + hgt / 2f, trackingRect.right, trackingRect.top + hgt / 2f, cornerPaint)
    }

    companion object {
        /**
         * Packs four channel values from 0 to 1 into an ARGB int. Each value is rounded by adding
         * 0.5 and then truncating. Values outside 0 to 1 would not fit their byte. Example: alpha
         * 1.0 gives 255 in the top byte.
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
