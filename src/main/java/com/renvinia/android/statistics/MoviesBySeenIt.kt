/*
 * Names the pie chart cell that splits movies by whether they have been seen, with text for an
 * empty collection.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet

internal class MoviesBySeenIt : PieChartGraphView {
    /**
     * These forward to PieChartGraphView, which creates and configures the chart.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun topBarTitleText() = "Seen it"
    override fun topBarDetailText() = ""
    override fun noDataTextText() = "no movies in collection"
}
