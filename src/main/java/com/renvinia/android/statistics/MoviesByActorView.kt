/*
 * Sets the fixed title, hint and empty-state texts for the horizontal bar graph cell that counts
 * movies per actor.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet

internal class MoviesByActorView : HorizontalBarGraphView {
    /**
     * Mirrors the standard view constructors, so the view can be created in code or inflated from
     * a layout.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun topBarTitleText() = "Movies by actor"
    override fun topBarDetailText() = "tap to show all"
    override fun noDataTextText() = "no actors in collection"
}
