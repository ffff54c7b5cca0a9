/*
 * Gives the horizontal bar graph cell for movie counts per genre its title, tap hint and
 * empty-state text.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet

internal class MoviesByGenreView : HorizontalBarGraphView {
    /**
     * These pass through to HorizontalBarGraphView so the view can be inflated from XML or created
     * in code.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun topBarTitleText() = "Movies by genre"
    override fun topBarDetailText() = "tap to show all"
    override fun noDataTextText() = "no genres in collection"
}
