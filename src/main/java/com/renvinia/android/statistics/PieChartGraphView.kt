/*
 * Base for statistics cells that draw counts as a pie chart inside the cell's content view. Each
 * constructor creates the chart and then calls init, which sizes the chart to full width and 300
 * dp high, styles it and adds it to the content view hidden. Data arrives later through
 * setGraphValues. That method builds a styled data set, redraws the chart and switches between the
 * chart and the no-data text depending on whether any entries were given.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renvinia.CLZUtils
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.utils.ColorTemplate.PASTEL_COLORS

abstract class PieChartGraphView : StatisticsCell {
    private val pieChart: PieChart

    constructor(context: Context) : super(context) {
        pieChart = PieChart(context)
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        pieChart = PieChart(context)
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        pieChart = PieChart(context)
        init()
    }

    private fun init() {
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(300))
        params.topMargin = CLZUtils.convertDpToPixel(4)
        params.bottomMargin = CLZUtils.convertDpToPixel(4)
        params.leftMargin = CLZUtils.convertDpToPixel(8)
        params.rightMargin = CLZUtils.convertDpToPixel(8)
        pieChart.layoutParams = params
        contentView.addView(pieChart)

        // Slice labels show the raw entry values rather than percentages of the total.
        pieChart.setUsePercentValues(false)
        pieChart.description.isEnabled = false
        pieChart.isDrawHoleEnabled = false
        pieChart.setEntryLabelTextSize(10f)

        pieChart.legend.isEnabled = false
        pieChart.legend.textColor = Color.rgb(255, 255, 255)

        // Stays hidden until setGraphValues receives at least one entry.
        pieChart.visibility = GONE

        pieChart.rotationAngle = -45f
    }

    fun setGraphValues(entries: List<PieEntry>) {
        // For values that are not plain counts, such as prices, callers use the two-argument
        // overload with their own formatter, for example PriceCurrencyValueFormatter.
        setGraphValues(entries, IntegerValueFormatter())
    }

    fun setGraphValues(entries: List<PieEntry>, valueFormatter: ValueFormatter) {
        val dataSet = PieDataSet(entries, "")
        // When there are more entries than palette colours, the chart reuses the palette from the
        // start.
        dataSet.colors = PASTEL_COLORS.toList()
        dataSet.setDrawValues(true)
        // Places slice labels outside the slices, connected by white two-part lines.
        dataSet.xValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
        dataSet.valueFormatter = valueFormatter
        dataSet.valueLinePart1Length = 0.5f
        dataSet.valueLinePart2Length = 0.5f
        dataSet.valueLineColor = Color.rgb(255, 255, 255)
        dataSet.valueTextColor = Color.rgb(255, 255, 255)
        // With highlighting enabled below, a zero shift means a tapped slice is not pushed out
        // from the pie.
        dataSet.selectionShift = 0f
        dataSet.valueTextSize = 10f

        pieChart.data = PieData(dataSet)

        val pieData = pieChart.data

        pieData.setHighlightEnabled(true)

        // Forces a redraw so the new data set replaces any previous one on screen.
        pieChart.invalidate()

        // An empty list still installs an empty data set, but only the no-data text is shown.
        if (!entries.isEmpty()) {
            pieChart.visibility = VISIBLE
            noDataTextView.visibility = GONE
        } else {
            pieChart.visibility = GONE
            noDataTextView.visibility = VISIBLE
        }
    }
}
