/*
 * A statistics cell that lists recently added movies as stacked rows in a vertical LinearLayout.
 * init attaches that layout to the cell's content view. setMovies rebuilds it on each call, adding
 * one fixed-height row per movie, numbered from 1, with a 1 dp separator between rows. The no-data
 * text is shown only for an empty list.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.renvinia.CLZStringUtils
import com.renvinia.CLZUtils
import com.renvinia.android.entity.Movie
import com.renvinia.javamobile.android.movies.R
import java.util.Date

internal class RecentPurchasesView : StatisticsCell {
    /**
     * Initialised after the superclass constructor has run, so context is already available here;
     * each constructor's init call then attaches it.
     */
    val linearLayout = LinearLayout(context)

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    override fun topBarTitleText() = "Most recent additions"
    override fun topBarDetailText() = "tap to show all"

    override fun noDataTextText() = "No movies in collection"

    private fun init() {
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        linearLayout.layoutParams = params
        linearLayout.orientation = LinearLayout.VERTICAL

        contentView.addView(linearLayout)
    }

    fun setMovies(movies: List<Movie>) {
        if (movies.isNotEmpty()) {
            noDataTextView.visibility = GONE
        } else {
            noDataTextView.visibility = VISIBLE
        }

        // Clears earlier rows, so each call replaces the list rather than adding to it.
        linearLayout.removeAllViews()

        for ((index, movie) in movies.withIndex()) {
            // dateAdded is in seconds; for example, 3600 becomes 3,600,000 ms.
            val date = Date(movie.dateAdded * 1000L)
            val dateString = CLZStringUtils.localizedDate(date, true)
            // A new holder is inflated for every row with nothing recycled, and linearLayout is
            // passed as the parent for inflation.
            val viewHolder = MovieCellViewHolder.getNewViewHolder(this@RecentPurchasesView.context, linearLayout)

            // All rows get the same height, taken from the statistics cover-size dimension.
            val linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.statisticsCoverSizeHeight))

            viewHolder.bind(index + 1, movie.title, movie.imdbRating, movie.primaryFormat, movie.releaseDateYear, movie.displayImagePath, dateString)
            viewHolder.itemView.layoutParams = linearLayoutParams

            linearLayout.addView(viewHolder.itemView)

            // Compares each movie with the list's last element using equals, so no separator
            // follows the final row.
            if (movie != movies.lastOrNull()) {
                val separator = View(context)
                separator.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(1))
                separator.setBackgroundResource(R.color.search_result_list_separator)
                linearLayout.addView(separator)
            }
        }
    }
}
