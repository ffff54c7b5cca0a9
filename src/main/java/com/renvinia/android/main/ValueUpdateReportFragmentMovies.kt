/*
 * Shows a scrollable report of movie IMDb update results, with a heading that counts them and a
 * two-segment control that switches between a rating view and a votes view. The results in
 * updateResultSet are sorted by updateSortedUpdateResults into sortedUpdateResults, which the
 * adapter reads directly for its count and rows. Choosing a segment sets viewMode, re-sorts,
 * scrolls to the top and redraws the whole list. In onViewCreated the order matters:
 * noContentMessageTextView must be bound before the first sort, and that sort must run before the
 * heading is built or the adapter is asked for rows.
 */
package com.renvinia.android.main

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.Movie
import com.renvinia.android.util.ImdbUpdateResult
import com.renvinia.android.util.ImdbUpdateResultSet
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.RFastScroller
import com.renvinia.android.view.SegmentedControl
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso
import java.io.File
import java.util.Date

class ValueUpdateReportFragmentMovies : ValueUpdateReportFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var noContentMessageTextView: TextView
    private lateinit var totalUpdatedTextView: TextView
    private lateinit var viewModeSegmentedControl: SegmentedControl
    private lateinit var database: MovieDatabase
    private lateinit var prefs: MoviePrefs

    /**
     * Defaults to no results dated now. After onViewCreated, a new value shows only once
     * updateSortedUpdateResults runs and the adapter is notified.
     */
    var updateResultSet: ImdbUpdateResultSet = ImdbUpdateResultSet(emptyList(), Date())
    /**
     * When false, the heading stops after "updated from IMDb" and gives no date.
     */
    var showDate: Boolean = true
    var viewMode: ViewMode = ViewMode.default

    /**
     * Reading this before updateSortedUpdateResults first runs throws
     * UninitializedPropertyAccessException. Both ViewMode values assign it, so it is set after
     * that first call.
     */
    lateinit var sortedUpdateResults: List<ImdbUpdateResult>

    enum class ViewMode(val id: Int, val displayName: String) {
        RATING(1, "Rating"),
        VOTES(2, "Votes");

        companion object {
            /**
             * The segment labels are built from this list, so segment index i means ordered[i].
             */
            val ordered = listOf(RATING, VOTES)
            val default = RATING
        }
    }

    /**
     * Builds the heading from the sorted list's size. For example, 1 result gives "1 movie updated
     * from IMDb" and 3 results give "3 movies ...". When showDate is set, the localized date is
     * appended in bold.
     */
    fun updateTotalUpdatedTextView() {
        val total = SpannableStringBuilder()
        total.append("${sortedUpdateResults.size}")
        total.append(" movie")
        total.append(if (sortedUpdateResults.size == 1) "" else "s")
        total.append(" updated from IMDb")

        if(showDate) {
            // The non-breaking space keeps "on" on the same line as the date.
            total.append(" on\u00A0")
            var date = CLZStringUtils.localizedDate(updateResultSet.date, true)
            // Swapping the date's spaces for non-breaking ones keeps the whole date from wrapping
            // across lines.
            date = date.replace(" ", "\u00A0")
            val boldSpan = StyleSpan(Typeface.BOLD)
            // The length is captured before the date is appended, so the bold span covers only the
            // date text.
            val start = total.length
            total.append(date)
            total.setSpan(boldSpan, start, total.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        totalUpdatedTextView.text = total
    }
    /**
     * Both are assigned before super.onCreate runs, so they are already set during it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        database = CLZApplicationMovies.getInstance().database
        prefs = CLZApplicationMovies.getInstance().prefs
        super.onCreate(savedInstanceState)
    }

    /**
     * The layout is inflated with attachToRoot false, because the fragment's container attaches
     * the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_value_update_report, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        noContentMessageTextView = v.findViewById(R.id.noContentMessageTextView)
        // This first sort sets sortedUpdateResults before the adapter is attached and before
        // updateTotalUpdatedTextView reads its size.
        updateSortedUpdateResults()

        linearLayoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(
            context,
            LinearLayout.VERTICAL,
            2,
            R.dimen.recyclerViewDividerHeight
        )
        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView.apply {
            layoutManager = linearLayoutManager
            addItemDecoration(dividerItemDecoration)
            // The qualifier is needed because, inside apply, a bare "adapter" would refer to the
            // RecyclerView's own property.
            adapter = this@ValueUpdateReportFragmentMovies.adapter
            // Rows can draw into the bottom padding added below for the system bars, so the last
            // row scrolls clear of them.
            setClipToPadding(false)
        }
        RFastScroller(recyclerView, ContextCompat.getColor(v.context, R.color.RFastScrollerHandle), ContextCompat.getColor(v.context, R.color.RFastScrollerPopupBackground))
        totalUpdatedTextView = v.findViewById(R.id.totalUpdatedTextView)

        viewModeSegmentedControl = v.findViewById(R.id.viewModeSegmentedControl)
        viewModeSegmentedControl.apply {
            val buttonColor = resources.getColor(com.renvinia.R.color.secondaryButtonColorDark)
            val buttonBorderColor = resources.getColor(com.renvinia.R.color.secondaryButtonBorderDark)
            setTintColors(
                resources.getColor(com.renvinia.R.color.secondaryButtonContentColorDark), // unselected text
                buttonBorderColor, // unselected border
                resources.getColor(com.renvinia.R.color.secondaryButtonContentColorDark), // selected text
                buttonColor, // selected background
                buttonBorderColor // selected border
            )
            setStrokeWidthDp(2.0f)
            setOptionStrings(ViewMode.ordered.map { it.displayName })
            onSegmentSelectedListener = object : SegmentedControl.OnSegmentSelectedListener {
                override fun onSegmentSelected(index: Int) {
                    // Segment index maps to ViewMode.ordered, so that list's order must match
                    // the option strings.
                    viewMode = ViewMode.ordered[index]
                    updateSortedUpdateResults()
                    // The order changes completely, so the list returns to the top instead of
                    // keeping a position from the old order.
                    linearLayoutManager.scrollToPosition(0)
                    // Every position can change after a re-sort, so the whole data set is reported
                    // as changed.
                    adapter.notifyDataSetChanged()
                }
            }
            // The control starts on the current viewMode's segment. For example, the default
            // RATING is index 0.
            setSelectedIndex(ViewMode.ordered.indexOf(viewMode))
        }

        updateTotalUpdatedTextView()

        // The bottom padding becomes the view's original bottom padding plus the system-bar inset,
        // and the other sides keep their current values.
        recyclerView.doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding.bottom + systemBarsInsets.bottom)
        }
    }

    /**
     * VOTES sorts all results with numVotesComparator and always hides the empty message, even
     * when the list is empty. RATING takes whatever sortForRatingsView returns and shows "No
     * ratings were updated" only when that is empty.
     */
    fun updateSortedUpdateResults() {
        if (viewMode == ViewMode.VOTES) {
            sortedUpdateResults = updateResultSet.imdbUpdateResults.sortedWith(ImdbUpdateResult.numVotesComparator)
            noContentMessageTextView.visibility = View.GONE
        } else if (viewMode == ViewMode.RATING) {
            sortedUpdateResults = ImdbUpdateResult.sortForRatingsView(updateResultSet.imdbUpdateResults)

            if (sortedUpdateResults.isEmpty()) {
                noContentMessageTextView.text = "No ratings were updated"
                noContentMessageTextView.visibility = View.VISIBLE
            } else {
                noContentMessageTextView.visibility = View.GONE
            }
        }
    }

    /**
     * This is an inner class so bind can use the fragment's database and resources.
     */
    private inner class UpdateResultViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView){

        val coverImageView: ImageView = itemView.findViewById(R.id.coverImageView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val releaseYearTextView: TextView = itemView.findViewById(R.id.releaseYearTextView)
        val oldRatingTextView: TextView = itemView.findViewById(R.id.oldRatingTextView)
        val newRatingTextView: TextView = itemView.findViewById(R.id.newRatingTextView)
        val newNumVotesTextView: TextView = itemView.findViewById(R.id.newNumVotesTextView)
        val deltaNumVotesTextView: TextView = itemView.findViewById(R.id.deltaNumVotesTextView)
        val ratingDifferenceArrowImageView: ImageView = itemView.findViewById(R.id.ratingDifferenceArrowImageView)

        fun bind(updateResult: ImdbUpdateResult) {
            // Recycled holders may still have a load in flight for an earlier row, so it is
            // cancelled before a new one starts.
            Picasso.get().cancelRequest(coverImageView)

            // The safe cast gives null when the lookup returns something other than a Movie, and
            // that null leads to the default thumbnail.
            val collectible = database.getCollectible(updateResult.movieId) as? Movie
            val imagePath = collectible?.displayImagePath

            if (collectible != null && !imagePath.isNullOrEmpty()) {
                val targetWidth = resources.getDimensionPixelSize(R.dimen.updateValueResultCoverSizeWidth)
                val targetHeight = resources.getDimensionPixelSize(R.dimen.updateValueResultCoverSizeHeight)
                // The cover is resized to the dimension targets and centre-cropped to fill them.
                // onlyScaleDown leaves images smaller than the target at their own size.
                Picasso.get().load(File(collectible.frontCoverLargePath))
                    .resize(targetWidth, targetHeight)
                    .centerCrop()
                    .onlyScaleDown() // prevent scale up
                    .into(coverImageView)
            } else {
                Picasso.get().load(R.drawable.default_thumbnail).into(coverImageView)
            }

            titleTextView.text = updateResult.title
            releaseYearTextView.text = updateResult.releaseYear.toString()
            oldRatingTextView.text = CLZStringUtils.beautifyImdbRatingString(updateResult.oldImdbRating)
            newRatingTextView.text = CLZStringUtils.beautifyImdbRatingString(updateResult.newImdbRating)
            // "%,d" adds grouping separators for the default locale, so 12345 becomes "12,345" in
            // an English locale.
            val newNumVotesString = String.format("%,d", updateResult.newNumVotes)
            newNumVotesTextView.text = newNumVotesString
            deltaNumVotesTextView.text = updateResult.votesDifferenceText

            // The arrow comes from comparing the integer ratings: equal shows a forward arrow, a
            // rise shows an up arrow, and a fall shows a down arrow. Each branch sets a
            // background, and 0 clears it, so a recycled view keeps no earlier colour.
            if (updateResult.oldRatingInt == updateResult.newRatingInt) {
                ratingDifferenceArrowImageView.setImageResource(com.renvinia.R.drawable.ic_baseline_arrow_forward_24)
                ratingDifferenceArrowImageView.setBackgroundResource(0)
            } else if (updateResult.oldRatingInt < updateResult.newRatingInt) {
                ratingDifferenceArrowImageView.setImageResource(com.renvinia.R.drawable.ic_baseline_arrow_upward_24)
                ratingDifferenceArrowImageView.setBackgroundResource(R.drawable.imdb_change_background_asc)
            } else {
                ratingDifferenceArrowImageView.setImageResource(com.renvinia.R.drawable.ic_baseline_arrow_downward_24)
                ratingDifferenceArrowImageView.setBackgroundResource(R.drawable.imdb_change_background_desc)
            }
        }
    }

    /**
     * The adapter reads sortedUpdateResults at call time, so any reassignment of that list must be
     * followed by a notify call.
     */
    private val adapter = object : RecyclerView.Adapter<UpdateResultViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UpdateResultViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_imdb_update_result, parent, false)

            return UpdateResultViewHolder(view)
        }

        override fun onBindViewHolder(holder: UpdateResultViewHolder, position: Int) {
            holder.bind(sortedUpdateResults[position])
        }

        override fun getItemCount(): Int {
            return sortedUpdateResults.size
        }
    }
}
