/*
 * Names the pie chart cell that splits movies by format and sets the text shown when there are no
 * formats.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet

internal class MoviesByFormatView : PieChartGraphView {
    /**
     * Each constructor passes its arguments unchanged to PieChartGraphView, which builds the
     * chart.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun topBarTitleText() = "Movies by format"
    override fun topBarDetailText() = ""
    override fun noDataTextText() = "no formats in collection"
}
