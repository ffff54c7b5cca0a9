/*
 * Fills the view with two solid colored regions split by a 45-degree diagonal through its center.
 * Both paints start transparent, so nothing is visible until setColors is called. The paths are
 * rebuilt on every draw so the split follows the current size.
 */
package com.renvinia.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class ClzLogoBackgroundView : View {
    private val leftPaint = Paint().apply {
        color = Color.TRANSPARENT
        style = Paint.Style.FILL
    }
    private val rightPaint = Paint().apply {
        color = Color.TRANSPARENT
        style = Paint.Style.FILL
    }

    private val leftPath = Path()
    private val rightPath = Path()

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        style: Int = 0
    ) : super(context, attrs, style)

    // Two areas split by a diagonal running through the horizontal center
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        leftPath.reset()
        leftPath.moveTo(0f, 0f)
        // The top point sits half the height right of center and the bottom point half the height
        // left. For example, width 400 and height 100 give x=250 at the top and x=150 at the
        // bottom, crossing x=200 at y=50. If height exceeds width, the points fall outside the
        // view and the canvas clips them.
        leftPath.lineTo(width / 2f + height / 2f, 0f)
        leftPath.lineTo(width / 2f - height / 2f, height.toFloat())
        leftPath.lineTo(0f, height.toFloat())
        leftPath.close()
        canvas.drawPath(leftPath, leftPaint)

        rightPath.reset()
        // The right region reuses the same two diagonal points, so the two shapes meet without a
        // gap.
        rightPath.moveTo(width / 2f + height / 2f, 0f)
        rightPath.lineTo(width / 2f - height / 2f, height.toFloat())
        rightPath.lineTo(width.toFloat(), height.toFloat())
        rightPath.lineTo(width.toFloat(), 0f)
        rightPath.close()
        canvas.drawPath(rightPath, rightPaint)
    }

    fun setColors(left: Int, right: Int) {
        leftPaint.color = left
        rightPaint.color = right
        // invalidate schedules a new onDraw so the new colors appear.
        invalidate()
    }
}
