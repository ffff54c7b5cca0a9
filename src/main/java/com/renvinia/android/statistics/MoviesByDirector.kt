/*
 * Supplies the title, hint and empty-state texts for the bar graph cell that groups movies by
 * director.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet

internal class MoviesByDirector : HorizontalBarGraphView {
    /**
     * These forward to the matching superclass constructors for code or layout inflation.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun topBarTitleText() = "Movies by director"
    override fun topBarDetailText() = "tap to show all"
    override fun noDataTextText() = "no directors in collection"
}
