/*
 * Shows a movie's editions as a grid of cover cards under a header cell, with a segmented control
 * that narrows the grid to All, UHD, Blu-ray, DVD or Other. Callers push data in with
 * setSearchResults and updateTopBarsContent, and may do so before the view exists. Calls made that
 * early are stored in fields and replayed at the end of onViewCreated. The chosen format filter is
 * read from and written back to prefs. Each change of filtered results is diffed against the
 * current cell list and dispatched to the adapter. Taps on the back button and on cards go out
 * through Listener.
 */
package com.renvinia.android.add

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.main.GridSpacingItemDecoration
import com.renvinia.android.util.ExtraSpaceVerticalGridLayoutManager
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.getThemedColorForAttr
import com.renvinia.android.view.RFastScroller
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.SegmentedControl
import com.renvinia.android.view.SegmentedItemImage
import com.renvinia.android.view.SegmentedItemText
import com.renvinia.android.view.SegmentedItem
import com.renvinia.android.view.Size
import com.renvinia.javamobile.android.movies.R
import com.squareup.picasso.Picasso

/**
 * Also acts as a ResizableController, reporting its root view and a minimum size, and as an
 * OnboardingViewAddable, which places onboarding views over its root frame.
 */
class EditionsFragment : RoboORMSherlockFragment(), ResizableController, OnboardingViewAddable {

    /**
     * Callbacks to the host: a tap on the back button, and a tap on a result card, which passes
     * that card's search result.
     */
    interface Listener {
        fun onBackButtonClicked()
        fun didSelectSearchResult(selectedResult: CoreSearchResultMovies)
    }

    /**
     * When there is no parent result, the content layout is hidden (GONE). This is checked both in
     * onViewCreated and in setSearchResults.
     */
    var shouldHideUiOnEmpty = false
    /**
     * Read only in onViewCreated, so it must be set before the view is created to take effect.
     */
    var hideBackButton = false
    var listener: Listener? = null
    var highlightedSearchResult: CoreSearchResultMovies? = null

    /**
     * Taken from the application singleton when the fragment is constructed. The adapter uses
     * database to work out each card's collection status.
     */
    private val database = CLZApplicationMovies.instance.database
    private val prefs = CLZApplicationMovies.instance.prefs

    private lateinit var rootFrameLayout: FrameLayout
    /**
     * Nullable, unlike the other views, so every access to it goes through a safe call.
     */
    private var contentLinearLayout: LinearLayout? = null
    private lateinit var backButton: ImageButton
    private lateinit var titleTextView: TextView
    private lateinit var yearTextView: TextView
    private lateinit var topCastTextView: TextView
    private lateinit var formatFilterSegmentedControl: SegmentedControl
    private lateinit var segmentedItemAll: SegmentedItem
    private lateinit var segmentedItemUhd: SegmentedItem
    private lateinit var segmentedItemBluRay: SegmentedItem
    private lateinit var segmentedItemDvd: SegmentedItem
    private lateinit var segmentedItemOther: SegmentedItem
    private lateinit var recyclerView: RecyclerView
    private lateinit var spacingItemDecoration: GridSpacingItemDecoration
    private lateinit var recyclerViewLayoutManager: ExtraSpaceVerticalGridLayoutManager

    /**
     * Initialised from prefs in onCreate. setSearchResults reloads it from prefs and may
     * temporarily switch it to ALL without saving that choice.
     */
    private lateinit var currentFormatFilter: EditionFormatFilter

    /**
     * The unfiltered data from the last setSearchResults call. It is kept so that a change of
     * segment, or a later onViewCreated, can recompute the filtered list.
     */
    private var mediaResults: List<CoreSearchResultMovies> = ArrayList()
    /**
     * Holds top-bar content requested while the view was null. onViewCreated applies it and then
     * clears it.
     */
    private var resultToUpdateTopBarsContent: CoreSearchResultMovies? = null
    private var parentResult: CoreSearchResultMovies? = null

    /**
     * The adapter's backing list. It is replaced only in filterResults, right before the diff is
     * dispatched, so that the adapter's counts match the new list.
     */
    private var resultsToDisplay: List<Cell> = ArrayList()

    // Recomputes the grid's column count whenever the width changes.
    private val onLayoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        val previousSpanCount = recyclerViewLayoutManager.spanCount
        // For example, a width of 400dp divided by 120 gives 3 columns, and 250dp gives 2. A width
        // under 120dp, including 0 before the first layout, gives 0 and leaves the current count
        // in place.
        val currentWidthDp: Int = CLZUtils.convertPixelsToDp(recyclerView.width)
        val newSpanCount = currentWidthDp / minCellWidthDp
        if (newSpanCount != 0 && previousSpanCount != newSpanCount) {
            recyclerViewLayoutManager.spanCount = newSpanCount
            // The decoration takes the span count in its constructor, so it is rebuilt. The old
            // one is removed first so that the two don't both add spacing.
            recyclerView.removeItemDecoration(spacingItemDecoration)
            spacingItemDecoration = GridSpacingItemDecoration(newSpanCount, CLZUtils.convertDpToPixel(6), true, 1)
            recyclerView.addItemDecoration(spacingItemDecoration)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the last chosen format filter.
        currentFormatFilter = prefs.addAutoTitleEditionsFormatFilter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.addauto_editions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context: Context = view.context

        // Registered on the fragment root but measures recyclerView. It is removed again in
        // onDestroyView.
        view.addOnLayoutChangeListener(onLayoutChangeListener)

        rootFrameLayout = view.findViewById(R.id.rootFrameLayout)
        contentLinearLayout = view.findViewById(R.id.contentLinearLayout)
        backButton = view.findViewById(R.id.backButton)
        titleTextView = view.findViewById(R.id.titleTextView)
        yearTextView = view.findViewById(R.id.yearTextView)
        topCastTextView = view.findViewById(R.id.topCastTextView)
        formatFilterSegmentedControl = view.findViewById(R.id.formatFilterSegmentedControl)
        recyclerView = view.findViewById(R.id.recyclerView)

        val borderColorStateList = ColorStateList.valueOf(getThemedColorForAttr(context, R.attr.listItemTextColor))
        val backgroundColorStateList = ColorStateList.valueOf(getThemedColorForAttr(context, R.attr.listItemHeaderBackgroundColor))
        val activeBackgroundColorStateList = androidx.core.content.ContextCompat.getColorStateList(context, com.renvinia.R.color.secondary_button_state_colors)!!

        formatFilterSegmentedControl.setTintColors(
            activeBackgroundColorStateList,
            backgroundColorStateList,
            activeBackgroundColorStateList,
            borderColorStateList,
            backgroundColorStateList
        )
        formatFilterSegmentedControl.setStrokeWidthDp(2F)

        backButton.setOnClickListener { listener?.onBackButtonClicked() }

        val spacing = CLZUtils.convertDpToPixel(6)
        // Starts at 3 columns until the first layout change recomputes the count from the real
        // width.
        spacingItemDecoration = GridSpacingItemDecoration(3, spacing, true, 1)

        recyclerViewLayoutManager = ExtraSpaceVerticalGridLayoutManager(context, 3)

        recyclerView.layoutManager = recyclerViewLayoutManager
        recyclerView.adapter = recyclerViewAdapter
        recyclerView.addItemDecoration(spacingItemDecoration)

        // The header cell at position 0 spans the full row.
        recyclerViewLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    // Reads the live span count, so the header still fills the row after the
                    // layout listener changes the column count.
                    recyclerViewLayoutManager.spanCount
                } else {
                    1
                }
            }
        }

        val primaryColor = ContextCompat.getColor(context, R.color.primary)
        val backgroundColor = ContextCompat.getColor(context, R.color.background)
        RFastScroller(recyclerView, primaryColor, backgroundColor)

        segmentedItemAll = SegmentedItemText(context).apply {
            text = "All"
        }
        segmentedItemUhd = SegmentedItemImage(context).apply {
            setImageResource(FormatIcon.UHD.drawableID)
        }
        segmentedItemBluRay = SegmentedItemImage(context).apply {
            setImageResource(FormatIcon.BLU_RAY.drawableID)
        }
        segmentedItemDvd = SegmentedItemImage(context).apply {
            setImageResource(FormatIcon.DVD.drawableID)
        }
        segmentedItemOther = (SegmentedItemText(context)).apply {
            text = "Other"
        }
        // The item order must match EditionFormatFilter.ordered and each filter's index. The
        // selection listener looks filters up by position in that list, and setSelectedIndex uses
        // filter.index.
        formatFilterSegmentedControl.setSegmentedItems(listOf(segmentedItemAll, segmentedItemUhd, segmentedItemBluRay, segmentedItemDvd, segmentedItemOther), 60)

        formatFilterSegmentedControl.setSelectedIndex(currentFormatFilter.index)
        // A user selection is saved to prefs first, then the grid is refiltered from the stored
        // parent and media results.
        formatFilterSegmentedControl.setOnSegmentSelectedListener { selectedIndex: Int ->
            val formatFilter = EditionFormatFilter.ordered[selectedIndex]
            currentFormatFilter = formatFilter
            prefs.addAutoTitleEditionsFormatFilter = currentFormatFilter

            val filteredResults = getNewResultsForSegmentedItem(parentResult, mediaResults, currentFormatFilter)
            filterResults(filteredResults)
        }

        if (hideBackButton) {
            backButton.visibility = View.GONE
        }

        // Uses the same visibility rule as the end of setSearchResults, applied to results that
        // were stored before the view existed.
        if (this.parentResult != null) {
            contentLinearLayout?.visibility = View.VISIBLE
        } else if (shouldHideUiOnEmpty) {
            contentLinearLayout?.visibility = View.GONE
        }

        // Replays a setSearchResults call made before the view existed. That call stopped early,
        // so no cells or segment states were set yet.
        if (this.parentResult != null || mediaResults.isNotEmpty()) {
            setSearchResults(this.parentResult, mediaResults)
        }

        // Copied into a local value so the nullable var can be smart-cast.
        val tempResultToUpdateTopBarsContent = resultToUpdateTopBarsContent
        if (tempResultToUpdateTopBarsContent != null) {
            updateTopBarsContent(tempResultToUpdateTopBarsContent)
            contentLinearLayout?.visibility = View.VISIBLE
            resultToUpdateTopBarsContent = null
        }

        // Adds the system-bar bottom inset to the starting bottom padding, so the last row can
        // scroll clear of the navigation bar. With clipToPadding off, cards still draw inside that
        // padding while scrolling.
        recyclerView.clipToPadding = false
        recyclerView.doOnApplyWindowInsetsPadding { v: View, windowInsets: WindowInsetsCompat, initialPadding: InitialPadding ->
            val systemBarsInsets: Insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottomPadding: Int = initialPadding.bottom + systemBarsInsets.bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottomPadding)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        view?.removeOnLayoutChangeListener(onLayoutChangeListener)
    }

    /**
     * With no view yet, only the argument is stored, for onViewCreated to apply. A null argument
     * clears the three texts but leaves the content layout's visibility as it is.
     */
    fun updateTopBarsContent(resultToUpdateTopBarsContent: CoreSearchResultMovies?) {
        if (view == null) {
            this.resultToUpdateTopBarsContent = resultToUpdateTopBarsContent
            return
        }

        if (resultToUpdateTopBarsContent != null) {
            val title = resultToUpdateTopBarsContent.title ?: ""
            titleTextView.text = title

            val yearText = resultToUpdateTopBarsContent.matchReleaseDate ?: ""
            yearTextView.text = yearText

            if (resultToUpdateTopBarsContent.isBoxSetResult) {
                // Box-set results show a movie count in place of the cast line.
                topCastTextView.text = "Box set: ${resultToUpdateTopBarsContent.getNumBoxSetMovies()} movies"
            } else {
                val topCast = resultToUpdateTopBarsContent.topCast ?: ""
                topCastTextView.text = topCast
            }

            contentLinearLayout?.visibility = View.VISIBLE
        } else {
            titleTextView.text = ""
            yearTextView.text = ""
            topCastTextView.text = ""
        }
    }

    /**
     * Order matters here. The data is stored and the top bar updated (which defers itself if
     * needed) before the early return, so onViewCreated can replay both. Segments and cells are
     * touched only once the view exists.
     */
    fun setSearchResults(parentResult: CoreSearchResultMovies?, mediaResults: List<CoreSearchResultMovies>) {
        this.parentResult = parentResult
        this.mediaResults = mediaResults

        val results: MutableList<CoreSearchResultMovies> = ArrayList()
        if (parentResult != null) {
            results.add(parentResult)
        }
        results.addAll(mediaResults)

        updateTopBarsContent(parentResult)

        currentFormatFilter = prefs.addAutoTitleEditionsFormatFilter

        // Results are stored and bound from onViewCreated once the view exists, since the segmented
        // items and the list are created there.
        if (view == null) {
            return
        }

        formatFilterSegmentedControl.setSelectedIndex(currentFormatFilter.index)

        var resultsToDisplayOnThisTab = getNewResultsForSegmentedItem(parentResult, mediaResults, currentFormatFilter)
        // If the saved filter matches nothing but there are results, the grid falls back to All
        // without saving that to prefs. For example, with DVD saved and only Blu-ray editions
        // present, DVD gives an empty list, so All is selected and shown.
        if (results.isNotEmpty() && resultsToDisplayOnThisTab.isEmpty()) {
            currentFormatFilter = EditionFormatFilter.ALL
            formatFilterSegmentedControl.setSelectedIndex(currentFormatFilter.index)
            resultsToDisplayOnThisTab = getNewResultsForSegmentedItem(parentResult, mediaResults, currentFormatFilter)
        }

        filterResults(resultsToDisplayOnThisTab)

        // Each segment is enabled only when its filter would show at least one result. All is
        // enabled exactly when there is a parent or at least one media result.
        segmentedItemAll.setIsEnabled(getNewResultsForSegmentedItem(parentResult, mediaResults, EditionFormatFilter.ALL).isNotEmpty())
        segmentedItemUhd.setIsEnabled(getNewResultsForSegmentedItem(parentResult, mediaResults, EditionFormatFilter.UHD).isNotEmpty())
        segmentedItemBluRay.setIsEnabled(getNewResultsForSegmentedItem(parentResult, mediaResults, EditionFormatFilter.BLU_RAY).isNotEmpty())
        segmentedItemDvd.setIsEnabled(getNewResultsForSegmentedItem(parentResult, mediaResults, EditionFormatFilter.DVD).isNotEmpty())
        segmentedItemOther.setIsEnabled(getNewResultsForSegmentedItem(parentResult, mediaResults, EditionFormatFilter.OTHER).isNotEmpty())

        if (parentResult != null) {
            contentLinearLayout?.visibility = View.VISIBLE
        } else if (shouldHideUiOnEmpty) {
            contentLinearLayout?.visibility = View.GONE
        }
    }

    /**
     * Does nothing without a view. The next onViewCreated rebuilds from the stored results
     * instead.
     */
    private fun filterResults(results: List<CoreSearchResultMovies>) {
        val view: View? = view
        if (view == null) {
            return
        }

        val oldCells = resultsToDisplay
        val newCells = makeCells(results)

        // Both lists are built from the same cell scheme, with a header at index 0 only when
        // non-empty. An empty list therefore diffs to removing every cell.
        val diffUtilCallback: DiffUtil.Callback = SearchResultDiffUtilCallback(oldCells, newCells)
        val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(diffUtilCallback)

        resultsToDisplay = newCells
        result.dispatchUpdatesTo(recyclerViewAdapter)

        // Jumps to the top because the filtered set may share nothing with what was on screen.
        recyclerView.scrollToPosition(0)
    }

    /**
     * Rebinds every cell without a diff, which also recomputes each card's collection-status
     * colour.
     */
    fun reload() {
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Goes through the normal path, so the top bar is blanked, the grid empties, every segment is
     * disabled, and the content is hidden if shouldHideUiOnEmpty is set.
     */
    fun clearContent() {
        setSearchResults(null, emptyList())
    }

    /**
     * Places the view at the horizontal centre, 4dp from the top of the root frame.
     * rootFrameLayout is lateinit, so this needs the view to have been created.
     */
    override fun addOnboardingView(onboardingView: ViewGroup, leftMarginDp: Int, topMarginDp: Int) {
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = CLZUtils.convertDpToPixel(4)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        onboardingView.layoutParams = layoutParams
        rootFrameLayout.addView(onboardingView)
    }

    /**
     * This is the fragment's root view, so it is null before onCreateView and after the view is
     * destroyed.
     */
    override fun getResizableView(): View? =
        view

    /**
     * The smallest size, in dp, that this fragment's view reports to the resizing controller.
     */
    override fun getMinimumSizeDp(): Size =
        Size(100, 100)

    /**
     * Reads resultsToDisplay directly, so the list must be replaced before any notify call reaches
     * this adapter.
     */
    private val recyclerViewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View types come from CellType. Any other value throws, which would only happen if a
            // new CellType were added without a layout here.
            if (viewType == CellType.HEADER.viewType) {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.addauto_editions_tapeditionheader, parent, false)
                return TapEditionViewHolder(view)
            } else if (viewType == CellType.RESULT.viewType) {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.addauto_editions_card, parent, false)
                return CardViewHolder(view)
            }
            throw IllegalStateException("unrecognized viewtype")
        }

        override fun getItemCount(): Int {
            return resultsToDisplay.size
        }

        override fun getItemViewType(position: Int): Int {
            val item = resultsToDisplay[position]
            return item.cellType.viewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Header holders have no bound data. Only result cards are filled in.
            if (holder is CardViewHolder) {
                val cell = resultsToDisplay[position]
                // Result cells always carry a result. Only header cells hold null.
                val searchResult: CoreSearchResultMovies = cell.result ?: return

                val mediaId = searchResult.mediaID
                // A media ID that is null, empty or "0" is labelled Default instead of showing the
                // UPC.
                if (mediaId.isNullOrEmpty() || searchResult.mediaID == "0") {
                    holder.barcodeTextView.text = "Default"
                } else {
                    holder.barcodeTextView.text = searchResult.upc
                }

                val formatIcon = FormatIcon.iconForFormatName(searchResult.format)
                // A known, non-Other format shows its icon. Otherwise the raw format text is
                // shown, and if there is no format at all, both views are hidden.
                if (formatIcon == null || formatIcon.isOther) {
                    if (searchResult.format.isNullOrEmpty()) {
                        holder.formatImageView.visibility = View.GONE
                        holder.formatTextView.visibility = View.GONE
                    } else {
                        holder.formatImageView.visibility = View.GONE
                        holder.formatTextView.visibility = View.VISIBLE
                        holder.formatTextView.text = searchResult.format
                    }
                } else {
                    holder.formatImageView.setImageResource(formatIcon.drawableID)
                    holder.formatImageView.visibility = View.VISIBLE
                    holder.formatTextView.visibility = View.GONE
                }

                // The holder may be recycled, so any pending load for this ImageView is cancelled
                // first. Otherwise a slower earlier request could overwrite the new cover.
                Picasso.get().cancelRequest(holder.coverImageView)
                val coverMedium2x = searchResult.coverMedium2x
                if (coverMedium2x != null && !TextUtils.isEmpty(coverMedium2x)) {
                    Picasso.get()
                        .load(coverMedium2x)
                        .into(holder.coverImageView)
                } else {
                    // The placeholder is sized as 180dp wide times the thumbnail aspect ratio. For
                    // example, 540px wide with a ratio of 1.5 gives 810px high. onlyScaleDown
                    // means it is never enlarged past its own size.
                    val thumbnailWidth: Int = CLZUtils.convertDpToPixel(180)
                    val aspectRatio: Float = ResourcesCompat.getFloat(resources, R.dimen.thumbnailAspectRatio)
                    val thumbnailHeight: Int = (thumbnailWidth * aspectRatio).toInt()
                    Picasso.get()
                        .load(R.drawable.placeholder_movie_cover)
                        .resize(thumbnailWidth, thumbnailHeight)
                        .centerCrop()
                        .onlyScaleDown()
                        .into(holder.coverImageView)
                }

                // The listener is set again on every bind, so a recycled card reports its current
                // result.
                holder.itemView.setOnClickListener { listener?.didSelectSearchResult(searchResult) }

                // The barcode text uses the theme's primary text colour by default. When
                // getExistsStatus returns a status for the current collection, that status's list
                // colour replaces it.
                val typedValue = TypedValue()
                val theme = holder.itemView.context.theme
                theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
                var barcodeColor = typedValue.data

                val existsStatus: CollectionStatus? = searchResult.getExistsStatus(
                    database,
                    true,
                    prefs.currentCollectionHash
                )
                if (existsStatus != null) {
                    barcodeColor = ContextCompat.getColor(holder.itemView.context, existsStatus.listBarColorId)
                }

                holder.barcodeTextView.setTextColor(barcodeColor)
            }
        }
    }

    /**
     * Identity and content checks compare the same things: cell type plus result equality. A
     * result that is no longer equal therefore shows as a remove and an insert, not as an in-place
     * change.
     */
    private class SearchResultDiffUtilCallback(
        private val oldList: List<Cell>,
        private val newList: List<Cell>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return oldItem.cellType == newItem.cellType && oldItem.result == newItem.result
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return oldItem.cellType == newItem.cellType && oldItem.result == newItem.result
        }
    }

    /**
     * HEADER cells carry a null result, and RESULT cells carry the search result to bind.
     */
    private data class Cell(
        val cellType: CellType,
        val result: CoreSearchResultMovies?
    )

    /**
     * The viewType numbers are what getItemViewType returns and onCreateViewHolder switches on.
     */
    private enum class CellType(val viewType: Int) {
        HEADER(0),
        RESULT(1)
    }

    private inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverImageView: ImageView
        val barcodeTextView: TextView
        val formatImageView: ImageView
        val formatTextView: TextView

        init {
            coverImageView = itemView.findViewById(R.id.coverImageView)
            barcodeTextView = itemView.findViewById(R.id.barcodeTextView)
            formatImageView = itemView.findViewById(R.id.formatImageView)
            formatTextView = itemView.findViewById(R.id.formatTextView)
        }
    }

    private inner class TapEditionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * The narrowest a column may be. The layout listener divides the grid width in dp by this
         * to get the column count.
         */
        const val minCellWidthDp = 120

        /**
         * A header is put first only when there are results. For example, 3 results give 4 cells
         * with the header at position 0, which the span lookup stretches across the row.
         */
        private fun makeCells(results: List<CoreSearchResultMovies>): List<Cell> {
            val cells = ArrayList<Cell>()
            if (results.isNotEmpty()) {
                cells.add(Cell(CellType.HEADER, null))
            }
            for (result in results) {
                cells.add(Cell(CellType.RESULT, result))
            }
            return cells
        }

        /**
         * All returns the parent followed by the media results. The other filters scan only
         * mediaResults, so the parent appears only under All. Formats are compared in lower case,
         * and a null format becomes an empty string. For example, "Blu-ray 3D" counts as Blu-ray,
         * while a null or empty format counts as Other.
         */
        private fun getNewResultsForSegmentedItem(
            parentResult: CoreSearchResultMovies?,
            mediaResults: List<CoreSearchResultMovies>,
            formatFilter: EditionFormatFilter
        ): List<CoreSearchResultMovies> {
            val results = ArrayList<CoreSearchResultMovies>()
            if (parentResult != null) {
                results.add(parentResult)
            }
            results.addAll(mediaResults)

            return if (formatFilter == EditionFormatFilter.ALL) {
                results
            } else if (formatFilter == EditionFormatFilter.UHD) {
                val filteredResults = ArrayList<CoreSearchResultMovies>()
                for (result in mediaResults) {
                    val lowerFormat: String = result.format?.lowercase() ?: ""
                    if (lowerFormat == "4k uhd") {
                        filteredResults.add(result)
                    }
                }
                filteredResults
            } else if (formatFilter == EditionFormatFilter.BLU_RAY) {
                val filteredResults = ArrayList<CoreSearchResultMovies>()
                for (result in mediaResults) {
                    val lowerFormat: String = result.format?.lowercase() ?: ""
                    if (lowerFormat == "blu-ray" || lowerFormat == "blu-ray 3d") {
                        filteredResults.add(result)
                    }
                }
                filteredResults
            } else if (formatFilter == EditionFormatFilter.DVD) {
                val filteredResults = ArrayList<CoreSearchResultMovies>()
                for (result in mediaResults) {
                    val lowerFormat: String = result.format?.lowercase() ?: ""
                    if (lowerFormat == "dvd") {
                        filteredResults.add(result)
                    }
                }
                filteredResults
            } else if (formatFilter == EditionFormatFilter.OTHER) {
                val filteredResults = ArrayList<CoreSearchResultMovies>()
                for (result in mediaResults) {
                    val lowerFormat: String = result.format?.lowercase() ?: ""
                    // Other is exactly what the UHD, Blu-ray and DVD filters leave out, so every
                    // media result falls under one of the four.
                    if (lowerFormat != "4k uhd" && lowerFormat != "blu-ray" && lowerFormat != "blu-ray 3d" && lowerFormat != "dvd") {
                        filteredResults.add(result)
                    }
                }
                filteredResults
            } else {
                ArrayList()
            }
        }
    }
}
