/*
 * Shows movie search results in a RecyclerView, optionally followed by one extra row for adding a
 * movie manually, and passes taps to a host-supplied Listener. The host pushes data in through
 * searchResults, which rebinds every row, and through highlightedSearchResult, which restyles only
 * the rows on screen. Each bind colours the title from the result's exists status, looked up in
 * the database for the current collection in prefs. Both of those are assigned in onCreate, before
 * any row can be bound. The fragment also takes onboarding overlays into its root FrameLayout and
 * hands out its view as the resizable view.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView

import com.renvinia.CLZUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.util.ExtraSpaceVerticalLinearLayoutManager
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.RFastScroller
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso

class NewCoreSearchResultsFragmentMovies : RoboORMSherlockFragment(), ResizableController, OnboardingViewAddable {

    /**
     * Callbacks to the host for a chosen result, a tap on the manual-add row, or a tap on a
     * thumbnail that has a large cover URL.
     */
    interface Listener {
        fun didSelectSearchResult(searchResult: CoreSearchResultMovies)
        fun didSelectAddManually()
        fun shouldShowFullCover(coverUrl: String)
    }

    private lateinit var database: MovieDatabase
    private lateinit var prefs: MoviePrefs

    private lateinit var rootFrameLayout: FrameLayout
    private lateinit var recyclerView:RecyclerView
    private lateinit var layoutManager: ExtraSpaceVerticalLinearLayoutManager

    /**
     * A new list scrolls back to the first row only when the view exists, because recyclerView is
     * assigned in onViewCreated; then every row is rebound. A null list shows no rows at all, not
     * even the can't-find row.
     */
    var searchResults: List<CoreSearchResultMovies>? = null
        set(searchResults) {
            field = searchResults
            if (view != null) {
                recyclerView.scrollToPosition(0)
            }
            adapter.notifyDataSetChanged()
        }

    var listener: Listener? = null

    /**
     * When true the list gets one trailing row after the results, counted in getItemCount and
     * typed in getItemViewType.
     */
    var showNotFoundCell: Boolean = true
    /**
     * Only when this is true does updateBackgroundForSelection mark the matching row as activated.
     */
    var showHighlightedCells: Boolean = false

    var highlightedSearchResult: CoreSearchResultMovies? = null
        set(highlightedSearchResult) {
            field = highlightedSearchResult

            // Only rows from the first to the last visible position are restyled here. Off-screen
            // rows pick up the new highlight when they are next bound, since onBindViewHolder also
            // calls updateBackgroundForSelection.
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            for (i in firstVisiblePosition..lastVisiblePosition) {
                // A position with no holder gives null, and the can't-find row's holder is not a
                // MovieViewHolder, so the safe cast skips both.
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(i)
                (viewHolder as? MovieViewHolder)?.updateBackgroundForSelection()
            }
        }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            if (viewType == VIEWTYPE_MOVIE) {
                val view = layoutInflater.inflate(R.layout.addauto_searchresult_cell, parent, false)
                return MovieViewHolder(view)
            }
            else {
                val view = layoutInflater.inflate(R.layout.addauto_cantfind_cell, parent, false)
                return CantFindViewHolder(view)
            }
        }

        // For example, 5 results with showNotFoundCell gives 6 rows, and the sixth is the
        // can't-find row at position 5.
        override fun getItemCount(): Int {
            val searchResults = searchResults ?: return 0
            if (showNotFoundCell) {
                return searchResults.size + 1
            }
            return searchResults.size
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val searchResults = searchResults ?: return
            val context = viewHolder.itemView.context ?: return
            if (viewHolder.itemViewType == VIEWTYPE_MOVIE) {
                val searchResult = searchResults[position]

                val movieViewHolder = viewHolder as MovieViewHolder
                movieViewHolder.searchResult = searchResult
                // The placeholder shows until the thumbnail loads.
                Picasso.get().load(searchResult.thumbURLString).placeholder(R.drawable.nocover_thumb).into(movieViewHolder.thumbnailImageView)
                movieViewHolder.titleTextView.text = searchResult.title
                movieViewHolder.yearTextView.text = searchResult.matchReleaseDate

                if (searchResult.isBoxSetResult) {
                    movieViewHolder.topCastTextView.text = "Box set: ${searchResult.numBoxSetMovies} movies"
                } else {
                    movieViewHolder.topCastTextView.text = searchResult.topCast
                }

                // The count and the chevron are shown or hidden together, and are shown only when
                // the result has at least one media item.
                if (searchResult.numMedia > 0) {
                    movieViewHolder.numMediaTextView.text = searchResult.numMedia.toString()
                    movieViewHolder.numMediaTextView.visibility = View.VISIBLE
                    movieViewHolder.chevronRightImageView.visibility = View.VISIBLE
                } else {
                    movieViewHolder.numMediaTextView.visibility = View.GONE
                    movieViewHolder.chevronRightImageView.visibility = View.GONE
                }

                // Holders are recycled, so the thumbnail listener is cleared explicitly when there
                // is no large cover. Otherwise a tap would still open the previous result's cover.
                if (TextUtils.isEmpty(searchResult.coverLargeUrl) == false) {
                    movieViewHolder.thumbnailImageView.setOnClickListener { _ ->
                        listener?.shouldShowFullCover(searchResult.coverLargeUrl!!)
                    }
                } else {
                    movieViewHolder.thumbnailImageView.setOnClickListener(null)
                    movieViewHolder.thumbnailImageView.isClickable = false
                }

                movieViewHolder.itemView.setOnClickListener { _ ->
                    listener?.didSelectSearchResult(searchResult)
                }

                // The title defaults to the theme's primary text colour. A non-null exists status
                // replaces it with that status's list bar colour.
                val typedValue = TypedValue()
                context.theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)

                var titleColor = typedValue.data
                val existsStatus = searchResult.getExistsStatus(database, false, prefs.currentCollectionHash)
                if (existsStatus != null) {
                    titleColor = ContextCompat.getColor(context, existsStatus.listBarColorId)
                }
                movieViewHolder.titleTextView.setTextColor(titleColor)

                movieViewHolder.updateBackgroundForSelection()
            } else {
                // Any row that is not a movie row is the can't-find row, and its only behaviour is
                // this click.
                viewHolder.itemView.setOnClickListener { _ -> listener?.didSelectAddManually() }
            }
        }

        // The "can't find" cell sits right after the last search result
        override fun getItemViewType(position: Int): Int {
            // With 3 results, positions 0 to 2 are movie rows and position 3 is the can't-find
            // row. Position 3 exists only if showNotFoundCell is true.
            val searchResults = searchResults ?: return VIEWTYPE_MOVIE
            return if (position == searchResults.size) VIEWTYPE_CANT_FIND else VIEWTYPE_MOVIE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both are taken from the application instance here, before any view or binding code that
        // reads them runs.
        database = CLZApplicationMovies.instance.database
        prefs = CLZApplicationMovies.instance.prefs
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.addauto_movie_searchresults, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context!!

        rootFrameLayout = view.findViewById(R.id.rootFrameLayout) as FrameLayout

        recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.adapter = adapter

        layoutManager = ExtraSpaceVerticalLinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager

        recyclerView.addItemDecoration(DividerItemDecoration(context, 1, 2))

        val fastScrollerHandleColor = ContextCompat.getColor(context, R.color.fast_scroller_handle_color)
        val fastScrollerBubbleColor = ContextCompat.getColor(context, R.color.fast_scroller_bubble_color)
        RFastScroller(recyclerView, fastScrollerHandleColor, fastScrollerBubbleColor)

        // The bottom padding grows by the system bar inset, and clipToPadding is off. This lets
        // the last rows scroll clear of the navigation bar while content still draws behind it.
        recyclerView.clipToPadding = false
        recyclerView.doOnApplyWindowInsetsPadding { innerView, windowInsets, initialPadding ->
            val navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Adding to the initial padding rather than the current padding means repeated inset
            // dispatches do not stack up.
            innerView.setPadding(innerView.paddingLeft, innerView.paddingTop, innerView.paddingRight, initialPadding.bottom + navBarInsets.bottom)
        }
    }

    /**
     * Rebinds all rows but keeps the scroll position, unlike the searchResults setter.
     */
    fun reload() = adapter.notifyDataSetChanged()

    fun scrollToTop() {
    }

    /**
     * This is null before onCreateView and after the view is destroyed.
     */
    override fun getResizableView(): View? {
        return view
    }

    override fun getMinimumSizeDp(): Size {
        return Size(100, 100)
    }

    /**
     * The overlay is centred horizontally, 4 dp below the top of the root FrameLayout, with the dp
     * converted to pixels by CLZUtils.
     */
    override fun addOnboardingView(onboardingView: ViewGroup, leftMarginDp: Int, topMarginDp: Int) {
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams.topMargin = CLZUtils.convertDpToPixel(4)
        onboardingView.layoutParams = layoutParams
        // rootFrameLayout is assigned in onViewCreated, so this call needs the view to have been
        // created.
        rootFrameLayout.addView(onboardingView)
    }

    /* PRIVATE */

    private inner class MovieViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val thumbnailImageView: ImageView
        internal val titleTextView: TextView
        internal val yearTextView: TextView
        internal val topCastTextView: TextView
        internal val numMediaTextView: TextView
        internal val chevronRightImageView: ImageView

        /**
         * Stored so that updateBackgroundForSelection can compare it with the fragment's
         * highlightedSearchResult.
         */
        var searchResult: CoreSearchResultMovies? = null

        init {
            thumbnailImageView = itemView.findViewById(R.id.thumbnailImageView) as ImageView
            titleTextView = itemView.findViewById(R.id.titleTextView) as TextView
            yearTextView = itemView.findViewById(R.id.yearTextView) as TextView
            topCastTextView = itemView.findViewById(R.id.topCastTextView) as TextView
            numMediaTextView = itemView.findViewById(R.id.numMediaTextView) as TextView
            chevronRightImageView = itemView.findViewById(R.id.chevronRightImageView) as ImageView
        }

        fun updateBackgroundForSelection() {
            // The comparison uses ==, so CoreSearchResultMovies equality, not identity, decides
            // which row is activated.
            if (showHighlightedCells && searchResult == highlightedSearchResult) {
                itemView.isActivated = true
            } else {
                itemView.isActivated = false
            }
        }
    }

    /**
     * Holds no views, because the can't-find row only needs the item click listener set in
     * onBindViewHolder.
     */
    private inner class CantFindViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {

        /**
         * These values are returned by getItemViewType and checked in onCreateViewHolder and
         * onBindViewHolder.
         */
        private val VIEWTYPE_MOVIE = 0
        private val VIEWTYPE_CANT_FIND = 1
    }
}
