/*
 * Stacks one Bar per value vertically and scales them against the largest value. Assigning
 * graphValues discards the old bars, builds new ones, records the maximum and gives every bar the
 * widest desiredRightSpace so their right edges line up. The views are only added on the next
 * onMeasure, which also pushes maxValue to each bar before measuring.
 */
package com.renvinia.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.renvinia.CLZUtils

class HorizontalBarGraphic : LinearLayout {

  var graphValues: List<HorizontalBarGraphicValue>? = null
    set(graphValues) {
      // The bars are always rebuilt below, so every list marks them to be added on the next
      // measure pass.
      layoutBars = true
      invalidate()
      field = graphValues
      var desiredRightSpace = 0
      // Starts at 0, so an empty or all-negative list leaves maxValue at 0.
      maxValue = 0
      removeAllViews()
      bars.clear()
      for (graphValue in this.graphValues ?: emptyList()) {
        val bar = Bar(getContext(), graphValue)
        bars.add(bar)
        if (graphValue.value > maxValue) {
          maxValue = graphValue.value
        }
        val barDesiredRightSpace = bar.desiredRightSpace
        if (barDesiredRightSpace > desiredRightSpace) {
          desiredRightSpace = barDesiredRightSpace
        }
      }
      for (bar in bars) {
        bar.rightSpacing = desiredRightSpace
      }
    }

  private val bars = ArrayList<Bar>()
  private var layoutBars: Boolean = false
  /**
   * Public, and sent to every bar again on each measure, so changing it from outside rescales the
   * bars on the next layout pass.
   */
  var maxValue: Int = 0

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    init()
  }

  private fun init() {
    orientation = VERTICAL
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

    if (layoutBars) {
      for (bar in bars) {
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        bar.layoutParams = layoutParams
        layoutParams.topMargin = CLZUtils.convertDpToPixel(BAR_SPACING_DP)
        // Only the last bar also gets a bottom margin, giving 8 dp above every bar and below the
        // final one.
        if (bar == bars.lastOrNull()) {
          layoutParams.bottomMargin = CLZUtils.convertDpToPixel(BAR_SPACING_DP)
        }
        addView(bar)
      }
      layoutBars = false
    }

    for (bar in bars) {
      bar.maxValue = maxValue
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  companion object {
    const val BAR_SPACING_DP = 8
  }
}
