/*
 * Provides the title, tap hint and empty-state texts for the horizontal bar graph cell that counts
 * movies per release year.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet

internal class MoviesByReleaseYearView : HorizontalBarGraphView {
    /**
     * These delegate unchanged, so the cell supports both programmatic and XML construction.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun topBarTitleText() = "Movies by release year"
    override fun topBarDetailText() = "tap to show all"
    override fun noDataTextText() = "no movies in collection"
}
