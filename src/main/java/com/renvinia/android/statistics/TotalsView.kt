/*
 * Fills a totals cell with up to four text lines built from a StatisticsHelperMovie: item counts,
 * total runtime, purchase price and current value. init inflates the layout, binds the four
 * TextViews into lateinit fields and adds the inflated view to the inherited contentView. Every
 * constructor therefore calls init, and updateWithStatisticsHelper must only run afterwards. Each
 * line is assembled in a SpannableStringBuilder with its numbers in bold, shown when its total is
 * positive and set to GONE otherwise. Prices are formatted with the currency from the passed
 * MoviePrefs.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renvinia.CLZStringUtils
import com.renvinia.android.MoviePrefs
import com.renvinia.android.util.PriceStringUtils
import com.renvinia.javamobile.android.movies.R


internal class TotalsView : StatisticsCell {

    /**
     * Inflated statistics_totals layout that holds the four text views below.
     */
    private lateinit var totalsContent: View
    private lateinit var totalMoviesTextView: TextView
    private lateinit var runtimeTextView: TextView
    private lateinit var purchasePriceTextView: TextView
    private lateinit var currentValueTextView: TextView

    // Public

    fun updateWithStatisticsHelper(statisticsHelper: StatisticsHelperMovie, prefs: MoviePrefs) {
        val totalMovies: Int = statisticsHelper.totalMovies
        val totalTvSeries: Int = statisticsHelper.totalTvSeries
        val totalEpisodes: Int = statisticsHelper.totalEpisodes
        // The count line is shown when any of the three counts is positive; a zero count leaves
        // its builder empty.
        if (totalMovies > 0 || totalTvSeries > 0 || totalEpisodes > 0) {
            val movieCountWithLabel : SpannableStringBuilder = SpannableStringBuilder()
            val tvSeriesCountWithLabel : SpannableStringBuilder = SpannableStringBuilder()
            val episodeCountWithLabel : SpannableStringBuilder = SpannableStringBuilder()

            if (totalMovies > 0) {
                var styleSpan: StyleSpan
                var startLength: Int

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = movieCountWithLabel.length
                // The bold span covers exactly the digits: it starts at the length before
                // appending and ends at the length after, and its exclusive end keeps the label
                // appended next out of the bold text, e.g. bold 12 then plain movies.
                movieCountWithLabel.append("" + totalMovies)
                movieCountWithLabel.setSpan(styleSpan, startLength, movieCountWithLabel.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                movieCountWithLabel.append(" movie")
                // Plural s for any count other than 1, e.g. 1 movie, 3 movies; the tv series label
                // never gets a plural form.
                if (totalMovies != 1) {
                    movieCountWithLabel.append("s")
                }
            }

            if (totalTvSeries > 0) {
                var styleSpan: StyleSpan
                var startLength: Int

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = tvSeriesCountWithLabel.length
                tvSeriesCountWithLabel.append("" + totalTvSeries)
                tvSeriesCountWithLabel.setSpan(styleSpan, startLength, tvSeriesCountWithLabel.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                tvSeriesCountWithLabel.append(" tv series")
            }

            if (totalEpisodes > 0) {
                var styleSpan: StyleSpan
                var startLength: Int

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = episodeCountWithLabel.length
                episodeCountWithLabel.append("" + totalEpisodes)
                episodeCountWithLabel.setSpan(styleSpan, startLength, episodeCountWithLabel.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                episodeCountWithLabel.append(" episode")
                if (totalEpisodes != 1) {
                    episodeCountWithLabel.append("s")
                }
            }

            // The movie and series parts are joined with " and ", then the episode part with ", ",
            // e.g. 3 movies and 1 tv series, 10 episodes.
            val firstSeparator = CLZStringUtils.concatCharSequenceWithSeparatorNotNull(movieCountWithLabel, tvSeriesCountWithLabel, " and ")
            val completeText = CLZStringUtils.concatCharSequenceWithSeparatorNotNull(firstSeparator, episodeCountWithLabel, ", ")

            this.totalMoviesTextView.text = completeText
            this.totalMoviesTextView.visibility = View.VISIBLE

        } else {
            this.totalMoviesTextView.visibility = View.GONE
        }

        // DurationResult splits totalRunTime into days, hours and minutes; the first nonzero unit
        // decides how many units are printed.
        if (statisticsHelper.totalRunTime > 0) {
            val duration = DurationResult(statisticsHelper.totalRunTime)

            val builder: SpannableStringBuilder = SpannableStringBuilder()
            builder.append("Runtime: ")

            // Once days are present, hours and minutes are always printed, so 1 day, 0 hours and 5
            // minutes reads as 1 day, 0 hours, 5 minutes.
            if (duration.days > 0) {
                var styleSpan: StyleSpan
                var startLength: Int

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = builder.length
                builder.append("" + duration.days)
                builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(" day")
                if (duration.days != 1) {
                    builder.append("s")
                }
                builder.append(", ")

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = builder.length
                builder.append("" + duration.hours)
                builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(" hour")
                if (duration.hours != 1) {
                    builder.append("s")
                }
                builder.append(", ")

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = builder.length
                builder.append("" + duration.minutes)
                builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(" minute")
                if (duration.minutes != 1) {
                    builder.append("s")
                }
            } else if (duration.hours > 0) {
                // Without days, hours lead and minutes follow even when zero, e.g. 2 hours, 0
                // minutes.
                var styleSpan: StyleSpan
                var startLength: Int

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = builder.length
                builder.append("" + duration.hours)
                builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(" hour")
                if (duration.hours != 1) {
                    builder.append("s")
                }
                builder.append(", ")

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = builder.length
                builder.append("" + duration.minutes)
                builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(" minute")
                if (duration.minutes != 1) {
                    builder.append("s")
                }
            } else if (duration.minutes > 0) {
                // Minutes alone; if all three units are zero the line holds only the Runtime
                // label.
                val styleSpan: StyleSpan
                val startLength: Int

                styleSpan = StyleSpan(Typeface.BOLD)
                startLength = builder.length
                builder.append("" + duration.minutes)
                builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(" minute")
                if (duration.minutes != 1) {
                    builder.append("s")
                }
            }

            this.runtimeTextView.text = builder
            this.runtimeTextView.visibility = View.VISIBLE
        } else {
            this.runtimeTextView.visibility = View.GONE
        }

        // The summed purchase price and the count of movies it is based on come from one
        // TotalValue; the line is hidden when the sum is not positive.
        if (statisticsHelper.totalPurchasePrice.totalValue > 0) {

            val builder: SpannableStringBuilder = SpannableStringBuilder()
            builder.append("Price Purchased: ")

            var styleSpan: StyleSpan
            var startLength: Int

            styleSpan = StyleSpan(Typeface.BOLD)
            startLength = builder.length
            // The amount is formatted together with the currency chosen in the prefs, then bolded
            // the same way as the counts.
            builder.append(PriceStringUtils.toPriceStringWithCurrency(statisticsHelper.totalPurchasePrice.totalValue, prefs.currentClzCurrency))
            builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(" based on ")

            styleSpan = StyleSpan(Typeface.BOLD)
            startLength = builder.length
            // The movie count is shown as a bold number with a singular or plural label, e.g.
            // based on 1 movie, based on 4 movies.
            builder.append(statisticsHelper.totalPurchasePrice.totalMovies.toString())
            builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(" movie")
            if (statisticsHelper.totalPurchasePrice.totalMovies != 1) {
                builder.append("s")
            }

            this.purchasePriceTextView.text = builder
            this.purchasePriceTextView.visibility = View.VISIBLE

        } else {
            this.purchasePriceTextView.visibility = View.GONE
        }

        // Built the same way as the purchase line, but from the totalValue TotalValue.
        if (statisticsHelper.totalValue.totalValue > 0) {
            val builder: SpannableStringBuilder = SpannableStringBuilder()
            builder.append("Current value: ")

            var styleSpan: StyleSpan
            var startLength: Int

            styleSpan = StyleSpan(Typeface.BOLD)
            startLength = builder.length
            builder.append(PriceStringUtils.toPriceStringWithCurrency(statisticsHelper.totalValue.totalValue, prefs.currentClzCurrency))
            builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(" based on ")

            styleSpan = StyleSpan(Typeface.BOLD)
            startLength = builder.length
            builder.append("" + statisticsHelper.totalValue.totalMovies)
            builder.setSpan(styleSpan, startLength, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(" movie")
            if (statisticsHelper.totalValue.totalMovies != 1) {
                builder.append("s")
            }

            this.currentValueTextView.text = builder
            this.currentValueTextView.visibility = View.VISIBLE
        } else {
            this.currentValueTextView.visibility = View.GONE
        }
    }

    /**
     * Each constructor calls init so the lateinit views are bound no matter how the view is
     * created.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Title for this cell; detail and no-data texts are empty because each line hides itself when
     * it has nothing to show.
     */
    override fun topBarTitleText(): String = "Totals"

    override fun topBarDetailText(): String = ""

    override fun noDataTextText(): String = ""

    // Private

    private fun init() {
        // Inflated with attachToRoot false so it can be added explicitly to the inherited
        // contentView rather than directly to this view.
        this.totalsContent = LayoutInflater.from(this.context).inflate(R.layout.statistics_totals, this, false)

        // Lookups run against the inflated layout, and the as casts throw if an id is missing or
        // names a view that is not a TextView.
        this.totalMoviesTextView = this.totalsContent.findViewById<View>(R.id.totalMoviesTextView) as TextView
        this.runtimeTextView = this.totalsContent.findViewById<View>(R.id.runtimeTextView) as TextView
        this.purchasePriceTextView = this.totalsContent.findViewById<View>(R.id.purchasePriceTextView) as TextView
        this.currentValueTextView = this.totalsContent.findViewById<View>(R.id.currentValueTextView) as TextView

        val contentView: ViewGroup = this.contentView

        // Attaching happens last, after all four fields are bound.
        contentView.addView(this.totalsContent)

    }
}
