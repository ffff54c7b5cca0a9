/*
 * Labels the bar graph cell that counts movies per IMDb rating, with its detail text and
 * empty-state message.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet

internal class MoviesByImdb : HorizontalBarGraphView {
    /**
     * These delegate to the base bar graph view's constructors for code or layout creation.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun topBarTitleText() = "Movies by IMDb rating"
    override fun topBarDetailText() = "# movies"
    override fun noDataTextText() = "no IMDb ratings in collection"
}
