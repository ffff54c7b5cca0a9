/*
 * Draws a viewfinder frame as eight plain child Views, a horizontal and a vertical bar at each
 * corner, sized from the layout's inner height. The init block adds all eight bars, sizes them
 * with layout() and paints them white. onSizeChanged runs layout() again, posted to the message
 * queue, so the arm length follows the new height. setColor repaints all eight bars with one
 * color.
 */
package com.renvinia.android.add

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.renvinia.CLZUtils

class ViewFinderFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Each corner is an L made from one horizontal bar and one vertical bar, both anchored to the
     * same corner by gravity.
     */
    private val topLeftHorizontal = View(getContext())
    private val topLeftVertical = View(getContext())

    private val topRightHorizontal = View(getContext())
    private val topRightVertical = View(getContext())

    private val bottomLeftHorizontal = View(getContext())
    private val bottomLeftVertical = View(getContext())

    private val bottomRightHorizontal = View(getContext())
    private val bottomRightVertical = View(getContext())

    init {

        addView(topLeftHorizontal)
        addView(topLeftVertical)

        addView(topRightHorizontal)
        addView(topRightVertical)

        addView(bottomLeftHorizontal)
        addView(bottomLeftVertical)

        addView(bottomRightHorizontal)
        addView(bottomRightVertical)

        // During construction the height is still 0, so sizeLength comes out 0 and the bars stay
        // invisible until onSizeChanged triggers another pass.
        layout()
        setColor(Color.parseColor("#FFFFFF"))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posting defers the new layoutParams until after the current layout pass, because
        // assigning layoutParams requests another layout.
        post {
            layout()
        }
    }

    private fun layout() {
        val thickness = CLZUtils.convertDpToPixel(8)
        // Arm length is a quarter of the inner height, for the horizontal bars as well; width is
        // not used. Example: height 800 with 20 px top and bottom padding gives 0.25 * 760 = 190
        // px.
        val sizeLength: Int = (.25 * (height - (paddingTop + paddingBottom))).toInt()
        topLeftHorizontal.layoutParams = FrameLayout.LayoutParams(sizeLength, thickness).apply {
            gravity = Gravity.TOP or Gravity.LEFT
        }
        topLeftVertical.layoutParams = FrameLayout.LayoutParams(thickness, sizeLength).apply {
            gravity = Gravity.TOP or Gravity.LEFT
        }

        topRightHorizontal.layoutParams = FrameLayout.LayoutParams(sizeLength, thickness).apply {
            gravity = Gravity.TOP or Gravity.RIGHT
        }
        topRightVertical.layoutParams = FrameLayout.LayoutParams(thickness, sizeLength).apply {
            gravity = Gravity.TOP or Gravity.RIGHT
        }


        bottomLeftHorizontal.layoutParams = FrameLayout.LayoutParams(sizeLength, thickness).apply {
            gravity = Gravity.BOTTOM or Gravity.LEFT
        }
        bottomLeftVertical.layoutParams = FrameLayout.LayoutParams(thickness, sizeLength).apply {
            gravity = Gravity.BOTTOM or Gravity.LEFT

        }


        bottomRightHorizontal.layoutParams = FrameLayout.LayoutParams(sizeLength, thickness).apply {
            gravity = Gravity.BOTTOM or Gravity.RIGHT
        }
        bottomRightVertical.layoutParams = FrameLayout.LayoutParams(thickness, sizeLength).apply {
            gravity = Gravity.BOTTOM or Gravity.RIGHT
        }

    }

    /**
     * Applies the same background color to all eight bars, so the whole frame always shares one
     * color.
     */
    fun setColor(color: Int) {
        topLeftHorizontal.setBackgroundColor(color)
        topLeftVertical.setBackgroundColor(color)
        topRightHorizontal.setBackgroundColor(color)
        topRightVertical.setBackgroundColor(color)
        bottomLeftHorizontal.setBackgroundColor(color)
        bottomLeftVertical.setBackgroundColor(color)
        bottomRightHorizontal.setBackgroundColor(color)
        bottomRightVertical.setBackgroundColor(color)
    }
}
