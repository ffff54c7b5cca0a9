/*
 * Base statistics cell that adds a horizontal bar graph to its content view and switches between
 * detail text and a no-data message depending on whether values exist. All three constructors call
 * init, so the graph is attached however the view is built.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.renvinia.CLZUtils
import com.renvinia.android.view.HorizontalBarGraphic
import com.renvinia.android.view.HorizontalBarGraphicValue

abstract class HorizontalBarGraphView : StatisticsCell {

    private val barGraph = HorizontalBarGraphic(context)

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
        // Full width and content height, with dp margins converted to pixels: 4 above and below, 8
        // at the sides.
        val lp = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lp.topMargin = CLZUtils.convertDpToPixel(4)
        lp.bottomMargin = CLZUtils.convertDpToPixel(4)
        lp.leftMargin = CLZUtils.convertDpToPixel(8)
        lp.rightMargin = CLZUtils.convertDpToPixel(8)

        barGraph.layoutParams = lp
        contentView.addView(barGraph)
    }

    fun setGraphValues(graphValues: List<HorizontalBarGraphicValue>) {
        // An empty list shows the no-data text and hides the detail text, yet the graph is still
        // handed the empty list.
        if (graphValues.isNotEmpty()) {
            noDataTextView.visibility = View.GONE
            topBarDetailTextView.visibility = View.VISIBLE
        } else {
            noDataTextView.visibility = View.VISIBLE
            topBarDetailTextView.visibility = View.GONE
        }

        barGraph.graphValues = graphValues
    }
}
