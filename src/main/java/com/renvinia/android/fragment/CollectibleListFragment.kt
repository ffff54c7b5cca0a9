package com.renvinia.android.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.ScaleGestureDetector
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import com.renvinia.CLZStringUtils
import com.renvinia.CLZUtils
import com.renvinia.android.activity.NavigationStep
import com.renvinia.android.database.Database
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.folder.Folder
import com.renvinia.android.main.GridSpacingItemDecoration
import com.renvinia.android.main.ThumbGridLayoutManager
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.RFastScroller
import com.renvinia.android.view.Size
import com.fivehundredpx.greedolayout.GreedoLayoutManager
import com.fivehundredpx.greedolayout.GreedoLayoutSizeCalculator
import com.fivehundredpx.greedolayout.GreedoSpacingItemDecoration
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import kotlin.math.min
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.BreadCrumbData
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.database.PartialResult
import com.renvinia.android.main.IListViewItem
import com.renvinia.android.main.ListTopBar
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.main.OnScrollListener
import com.renvinia.android.main.PixelScrollDetector
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.util.PinnedHeaderListView
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.SectionedBaseAdapter
import com.renvinia.android.view.ResizableController
import com.google.android.material.slider.Slider
import java.util.BitSet
import org.apache.commons.collections4.ListUtils

/**
 * Abstract base for collectible lists. Because the instance is retained (see init), fields such as
 * mCollectibles, selectionBitSet and the top-bar flags outlive the views they fill, and each new
 * view picks them up again in onViewCreated, onActivityCreated and onResume.
 */
abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener
{
    // Receives taps on the clickable text of the header cell's link view, which onViewCreated sets
    // up; the fragment passes itself so one listener can serve several lists.
    interface HeaderCellLinkListener
    {
        fun onHeaderCellLinkPushed(fragment: CollectibleListFragment)
    }

    companion object {
        private const val LIST_VIEWTYPE_ALL_COLLECTIBLES = 1
        private const val LIST_VIEWTYPE_COLLECTIBLE = 0
        /**
         * Minimum thumbnail width in dp; maxThumbsForCurrentWidth and the width clamps in both
         * thumbnail layouts use the same 55 dp as a literal.
         */
        private const val THUMB_COVER_MIN_SIZE_DP = 55
        /**
         * In the two ListView adapters, VIEWTYPE_CARD_CELL is returned for header rows and
         * VIEWTYPE_CARD_HEADER for collectible rows, so a recycled header view is never handed
         * back as a collectible row. CardViewLayout.headerCells uses the values 0 and 2 for the
         * header-text and totals cells.
         */
        private const val VIEWTYPE_CARD_CELL = 1
        private const val VIEWTYPE_CARD_HEADER = 0
        private const val VIEWTYPE_CARD_TOTALS = 2
        /**
         * ThumbLayout.getHeaderCells lists a single header entry with the value 0, the same value
         * as VIEWTYPE_THUMB_SLIDER.
         */
        private const val VIEWTYPE_THUMB_IMAGE = 1
        private const val VIEWTYPE_THUMB_SLIDER = 0
    }

    // Counter read by the card layout listener. While it is zero or more, every layout pass
    // rebuilds the columns and decrements it. onResume sets it to 10, so the first eleven layout
    // passes after resuming rebuild even when the column count has not changed.
    private var initialLoad = 0
    // Index passed to scrollToIndex while no view existed; onResume posts the scroll to the shown
    // view and clears it, so it is applied once.
    private var initialScrollTo: Int? = null
    // Pending column count for the grid thumbnail layout.
    // ThumbLayoutGrid.updateDesiredNumberOfThumbs applies it once a width is known and then resets
    // it to 0; a value of 0 or less means nothing is pending.
    private var mDesiredNumberOfThumbs: Int = 0
    // Assigned in onCreate before super.onCreate, so anything reading it
    // (collectibleListFragmentOptions, thumb layout initialize, list binding) needs onCreate to
    // have run.
    internal lateinit var mPrefs: Prefs
    var scrollListener: OnScrollListener? = null
    // False in the one-panel layout (set in onActivityCreated), so the persistent highlight only
    // shows when list and detail share the screen; the one-second brief highlight ignores this
    // flag.
    private var showHighlightedCells = true

    // Shared by the thumbnail and card recycler views; it forwards each vertical delta dy to
    // scrollListener.
    private val recyclerViewScrollListener = object : RecyclerView.OnScrollListener()
    {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
        {
            super.onScrolled(recyclerView, dx, dy)
            val scrollListener = this@CollectibleListFragment.scrollListener
            scrollListener?.onListViewScroll(dy)
        }
    }

    // Shared by both ListViews; PixelScrollDetector delivers a pixel offset, which is forwarded
    // the same way as the recycler deltas.
    private val listViewScrollListener = object : PixelScrollDetector()
    {
        override fun onScroll(view: AbsListView, offset: Int) {
            val scrollListener = this@CollectibleListFragment.scrollListener
            scrollListener?.onListViewScroll(offset)
        }
    }

    // Header text shown above the collectibles when non-empty; it then adds one regular header row
    // in the list adapters and one card header cell.
    private var mHeaderText: String? = null
    private var mShowHeaderLink = false
    // Top-bar state lives in these fields, not only in mTopBar, so it can be set before the view
    // exists. refreshTopBar pushes every field each time one of them changes.
    private var mTopBarFolderButtonVisible = false
    private var mTopBarBackButtonVisible = true
    private var mTopBarChangeViewButtonVisible = false
    private var mTopBarSortingButtonVisible = false
    // Each change is pushed to the top bar at once; before the view exists mTopBar is null and the
    // value waits for the refresh in onViewCreated.
    var topBarJumpToButtonVisible = false
        set(value) {
            field = value
            refreshTopBar()
        }
    private var mTopBarFolderText = ""
    private var mTopBarFolderCountText = ""
    // Starts empty; clearList resets it to empty again.
    private var mBreadCrumbData = BreadCrumbData.getEmpty()
    // Flat list that every index in this class refers to: selection bits, pick callbacks,
    // highlight lookups and scroll targets.
    internal var mCollectibles: List<PartialResult>? = null
    // Optional split of the same collectibles into sections. convertSectionedToFlatIndex adds up
    // section sizes and the result indexes mCollectibles, so the sections laid end to end must
    // match mCollectibles in order and size.
    private var mSectionedCollectibles: List<List<PartialResult>>? = null
    // Compared with == (equals) against each bound result; setting it redraws highlights at once
    // when a view exists, otherwise the next bind shows it.
    var highlightedResult: PartialResult? = null
        set(value) {
            field = value

            if (view == null) return

            updateHighlightForAllVisibleCells()
        }
    // Set for one second by brieflyHighlightIndex; cells matching it show the highlight even when
    // showHighlightedCells is false.
    private var brieflyHighlightedResult: PartialResult? = null
    private var resultToHighlightBriefly: PartialResult? = null
    protected var mLayout: MainLayoutActivity.Layout? = null
    private lateinit var mSectionedListView: PinnedHeaderListView
    internal lateinit var mThumbRecyclerView: RecyclerView
    private var mGridViewHeight = 0
    private lateinit var mListView: ListView
    // Row height from resources; the scroll methods subtract it from the list height to centre the
    // target row.
    private var mListViewHeight = 0
    private var mListTopBarListener: ListTopBarListener? = null
    var onCollectiblePickedListener: OnCollectiblePickListener? = null
    // The view setViewMode made visible. Scroll methods dispatch on it by identity, and
    // setViewMode compares the new view against it to decide whether to move the scroll position
    // across.
    protected var mCurrentlyShownListView: View? = null
    // One prebuilt header view returned as a header row by both ListView adapters; it is built in
    // onViewCreated and never recycled.
    private var mHeaderCell: LinearLayout? = null
    private var mHeaderCellTextView: TextView? = null
    private var mHeaderCellLinkListener: HeaderCellLinkListener? = null
    private var mHeaderCellLinkTextView: TextView? = null
    // Empty view returned as the section header of the pseudo-section that holds the regular
    // header rows in the sectioned list.
    private var mHeaderSectionCell: FrameLayout? = null
    // Titles by section index; a section without a title is shown as "#".
    protected var mSectionTitles: List<String>? = null
    private var mTotalsCell: View? = null
    private var mTotalsTextView: TextView? = null
    lateinit var selectMenuButton: Button
        private set
    private lateinit var mFrameLayout: FrameLayout
    private var mTopBar: ListTopBar? = null
    private lateinit var mSelectionBottomBar: LinearLayout
    private lateinit var mSelectAllButton: Button
    private var tabletSyncAnchor: View? = null
    private var tabletAddAnchor: View? = null
    private lateinit var mNumSelectedTextView: TextView
    var bottomSystemBarMarginEnabled = false
    private lateinit var cardViewLayout: CardViewLayout
    private lateinit var cardViewRecyclerView: RecyclerView

    // The setter replaces only the flat list, leaving sections, titles and header text as they
    // are, and then reloads all adapters if a view exists.
    var collectibles: List<PartialResult>?
        get() = mCollectibles
        set(collectiblesList)
        {
            mCollectibles = collectiblesList

            reloadLists()
        }

    protected var mViewMode: ViewMode = ViewMode.defaultViewMode

    private var _topBarTextViewText: CharSequence? = null

    // While true, taps toggle bits in selectionBitSet instead of picking, and cells show selection
    // state instead of the highlight.
    internal var mInSelectionMode = false
    // Null means no totals row; showTotals and both header-cell counts read it.
    private var totalsText: CharSequence? = null
    // Bit i set means mCollectibles[i] is selected. It is created on the first selecting tap with
    // the list size and set to null when selection mode ends, so a null bitset counts as nothing
    // selected.
    internal var selectionBitSet: BitSet? = null

    private val database = CLZApplication.getInstance().database

    // Both thumbnail layouts exist for the fragment's whole life and take turns attaching to
    // mThumbRecyclerView; mCurrentThumbLayout is the attached one, chosen from the saved style in
    // onViewCreated and changed by the style popup.
    private val mThumbLayoutGrid = ThumbLayoutGrid()
    private val mThumbLayoutGreedo = ThumbLayoutGreedo()
    private var mCurrentThumbLayout: ThumbLayout? = null
    // configureSlider returns early while slider is null and skips the toggle button while it is
    // null, so both may be set at any time.
    internal var slider: Slider? = null
    internal var toggleThumbLayoutImageButton: ImageButton? = null

    private var mSelectionModeListener: SelectionModeListener? = null

    // All positions passed to these callbacks are flat indices into the list passed with them,
    // which is mCollectibles.
    interface OnCollectiblePickListener {
        fun onPick(
            fragment: CollectibleListFragment,
            collectibles: List<PartialResult>,
            position: Int
        )

        fun onLongPick(
            fragment: CollectibleListFragment,
            collectibles: List<PartialResult>,
            position: Int
        )

        fun onSelectionPick(
            fragment: CollectibleListFragment,
            collectibles: List<PartialResult>,
            position: Int
        )

        /**
         * Gives the initial grid column count and the first pending value of
         * mDesiredNumberOfThumbs; ThumbLayoutGrid.initialize calls it through !!, so the listener
         * must be set before onViewCreated.
         */
        fun getNumberOfHorizontalThumbs(): Int

        /**
         * Called from ThumbLayoutGrid.updateSpanCount each time the grid's column count changes,
         * including automatic reductions when columns get narrower than 55 dp.
         */
        fun didSetNumberOfHorizontalThumbs(i: Int)
    }

    // Callbacks for the two buttons of the selection bottom bar.
    interface SelectionModeListener {
        fun selectAllButtonPushed(fragment: CollectibleListFragment)

        fun menuButtonPushed(fragment: CollectibleListFragment, anchorButton: Button)
    }

    // Passed to every row and card bind so cells can render according to the active sort.
    open class CollectibleListFragmentOptions(val sortOption: SortOption<*>)

    // Adapter for the pinned-header list. When regular header rows exist, section 0 is a
    // pseudo-section holding them and every real section index is shifted up by one; each method
    // first undoes that shift. Example: with header text and totals, section 0 has 2 rows and
    // section 3 maps to mSectionedCollectibles[2].
    private val mSectionedListAdapter =
        object : SectionedBaseAdapter() {

            /**
             * Returns null for the header pseudo-section, prefers the sectioned lists, and falls
             * back to the flat list by position. The result is forced with !!, so asking for an
             * item while neither list is set throws.
             */
            override fun getItem(section: Int, position: Int): Any? {
                var sectionIndex = section
                if (getNumberOfRegularListHeaderCells() > 0) {
                    if (sectionIndex == 0) return null
                    sectionIndex -= 1
                }
                var o: Any? = null
                val listNotCombined = mSectionedCollectibles
                val collectibleList = mCollectibles

                if (listNotCombined != null) {
                    o = listNotCombined[sectionIndex][position]
                } else if (collectibleList != null) {
                    o = collectibleList[position]
                }
                return o!!
            }

            /**
             * Counts only non-empty sections, plus one for the header pseudo-section; e.g. sizes
             * [3, 0, 4] with header rows give 3. With no sections but a non-empty flat list it
             * returns 1 without adding the pseudo-section.
             */
            override fun getSectionCount(): Int {
                var count = 0
                if (getNumberOfRegularListHeaderCells() > 0) {
                    count += 1
                }
                return if (ListUtils.emptyIfNull(mSectionedCollectibles).size > 0) {
                    for (sectionList in mSectionedCollectibles!!) if (sectionList.size > 0) count += 1

                    count
                } else if (ListUtils.emptyIfNull(mCollectibles).size > 0) {
                    1
                } else
                    count
            }

            /**
             * The header pseudo-section reports one row per regular header cell; real sections
             * report their own size, or the whole flat list when there are no sections.
             */
            override fun getCountForSection(section: Int): Int {
                var sectionIndex = section
                if (getNumberOfRegularListHeaderCells() > 0) {
                    if (sectionIndex == 0) {
                        return getNumberOfRegularListHeaderCells()
                    }

                    sectionIndex -= 1
                }

                return if (ListUtils.emptyIfNull(mSectionedCollectibles).size > 0) {
                    mSectionedCollectibles!![sectionIndex].size
                } else if (ListUtils.emptyIfNull(mCollectibles).size > 0) {
                    mCollectibles!!.size
                } else
                    0
            }

            /**
             * Builds a collectible row; rows of the header pseudo-section are the prebuilt header
             * views, returned unchanged by position.
             */
            override fun getItemView(section: Int, position: Int, view: View?, parent: ViewGroup?): View? {
                var sectionIndex = section
                if (getNumberOfRegularListHeaderCells() > 0) {
                    if (sectionIndex == 0) return getRegularListHeaderCells()[position]
                    sectionIndex -= 1
                }

                // A recycled view is cast straight back to IListViewItem, so the view that
                // getNewListViewItemForContext's item returns from getView must itself implement
                // IListViewItem.
                val item: IListViewItem? = if (view != null) view as IListViewItem else getNewListViewItemForContext(requireContext(), parent!!)

                var coll: PartialResult? = null
                // Looks in the sections first when both indices are in range, then in the flat
                // list by position; if neither matches, coll stays null and the row is bound
                // empty.
                run loop@ {
                    if (mSectionedCollectibles != null && sectionIndex < mSectionedCollectibles!!.size && position < mSectionedCollectibles!![sectionIndex].size) {
                        coll = mSectionedCollectibles!![sectionIndex][position]
                        return@loop
                    }
                    if (mCollectibles != null && position < mCollectibles!!.size) {
                        coll = mCollectibles!![position]
                    } else {
                        return@loop
                    }
                }

                // prepareForReuse runs only before binding a real result; an empty row is bound
                // with null directly.
                if (coll != null)
                {
                    item!!.prepareForReuse()
                    item.setCollectible(coll, collectibleListFragmentOptions, mPrefs)
                } else
                {
                    item!!.setCollectible(null, collectibleListFragmentOptions, mPrefs)
                }

                // Set listItemIndex to actual listview-position
                val listItemIndex = convertSectionedToFlatIndex(sectionIndex, position)

                // listItemIndex is the flat index; e.g. sections of sizes [3, 4], section 1
                // position 2 gives 5, and bit 5 decides the selected background. Outside selection
                // mode the row is highlighted when it equals highlightedResult (if shown) or the
                // brief highlight.
                if (mInSelectionMode)
                {
                    if (selectionBitSet != null)
                    {
                        item.setBackgroundForSelected(selectionBitSet!![listItemIndex])
                    }
                }
                else
                {
                    if ((showHighlightedCells && coll == highlightedResult) || coll == brieflyHighlightedResult)
                    {
                        item.setBackgroundForHighlighted(true)
                    }
                    else
                    {
                        item.setBackgroundForHighlighted(false)
                    }
                }

                return item.getView()
            }

            fun updateSelection() {

            }

            /**
             * Packs section and position into one id, distinct while a section has fewer than
             * 100000 rows; section 2 position 7 gives 200007.
             */
            override fun getItemId(section: Int, position: Int): Long {
                return (section * 100000 + position).toLong()
            }

            /**
             * Two header and two item types: one for the header pseudo-section and one for real
             * sections, so header views and collectible rows are never recycled into each other.
             */
            override fun getSectionHeaderViewTypeCount(): Int {
                return 2
            }

            override fun getItemViewTypeCount(): Int {
                return 2
            }

            override fun getItemViewType(section: Int, position: Int): Int {
                return if (section == 0 && getNumberOfRegularListHeaderCells() > 0) {
                    VIEWTYPE_CARD_CELL
                } else {
                    VIEWTYPE_CARD_HEADER
                }
            }

            override fun getSectionHeaderViewType(section: Int): Int {
                return if (section == 0 && getNumberOfRegularListHeaderCells() > 0) {
                    VIEWTYPE_CARD_CELL
                } else {
                    VIEWTYPE_CARD_HEADER
                }
            }

            /**
             * Section header for a real section is a recycled or newly inflated TextView; the
             * pseudo-section gets the empty FrameLayout.
             */
            override fun getSectionHeaderView(section: Int, view: View?, parent: ViewGroup): View? {
                var sectionIndex = section
                if (getNumberOfRegularListHeaderCells() > 0) {
                    if (sectionIndex == 0) return mHeaderSectionCell

                    sectionIndex -= 1
                }

                if (mSectionedCollectibles != null) {
                    var sectionTitle = "#"
                    // A title is used only when the list has one at that index; otherwise the
                    // header keeps the "#" default.
                    if (mSectionTitles != null && sectionIndex < mSectionTitles!!.size) {
                        sectionTitle = mSectionTitles!![sectionIndex]
                    }

                    val headerView = (view ?: LayoutInflater.from(
                        activity
                    ).inflate(R.layout.listheaderview, parent, false)) as TextView

                    // An empty section gets a 0 by 0 layout and GONE, so it takes no height.
                    if (sectionIndex < mSectionedCollectibles!!.size && mSectionedCollectibles!![sectionIndex].size == 0)
                    {
                        headerView.layoutParams = AbsListView.LayoutParams(0, 0)
                        headerView.visibility = View.GONE
                        headerView.text = sectionTitle
                    } else
                    {
                        headerView.layoutParams = AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        headerView.text = sectionTitle
                    }

                    return headerView
                }

                // Without sections the header view is hidden and no header is returned
                val headerView = (view ?: LayoutInflater.from(activity).inflate(R.layout.listheaderview, parent, false)) as TextView

                // Without sections the inflated header is hidden and blanked, and null is returned
                // so the list draws no section header.
                headerView.layoutParams = AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                headerView.visibility = View.GONE
                headerView.text = ""

                mHeaderCell
                return null
            }
        }

    // Flat adapter: regular header rows come first, then every collectible; with two header rows,
    // position 5 shows mCollectibles[3].
    private val mListAdapter =
        object : BaseAdapter() {

            override fun getCount(): Int {
                val collectibleList = mCollectibles
                // Count is header rows plus the flat list size, 0 for a null list.
                return getNumberOfRegularListHeaderCells() + (collectibleList?.size
                    ?: 0)
            }

            // Header positions give a negative index and return null, as do indices past the list.
            override fun getItem(position: Int): Any? {
                var index = position
                if (getNumberOfRegularListHeaderCells() > 0) {
                    index -= getNumberOfRegularListHeaderCells()
                }
                if (index < 0) return null

                val collectibleList = mCollectibles
                return if (collectibleList != null && index < collectibleList.size) {
                    collectibleList[index]
                } else
                    null
            }

            // Header rows get id -1; collectible rows use their flat index as id.
            override fun getItemId(position: Int): Long {
                var index = position
                if (getNumberOfRegularListHeaderCells() > 0)
                    index -= getNumberOfRegularListHeaderCells()
                return if (index < 0) -1 else index.toLong()

            }

            override fun getViewTypeCount(): Int {
                return 2
            }

            // Header rows return VIEWTYPE_CARD_CELL (1) and collectible rows VIEWTYPE_CARD_HEADER
            // (0), keeping the prebuilt header views out of row recycling.
            override fun getItemViewType(position: Int): Int {
                var index = position
                if (getNumberOfRegularListHeaderCells() > 0)
                    index -= getNumberOfRegularListHeaderCells()

                return if (index < 0) VIEWTYPE_CARD_CELL else VIEWTYPE_CARD_HEADER
            }

            override fun hasStableIds(): Boolean {
                return false
            }

            // Header positions return the prebuilt header views in getRegularListHeaderCells
            // order: header text first, then totals.
            override fun getView(position: Int, view: View?, parent: ViewGroup?): View? {
                if (getNumberOfRegularListHeaderCells() > 0 && position < getNumberOfRegularListHeaderCells()) {
                    return getRegularListHeaderCells()[position]
                }

                val index = position - getNumberOfRegularListHeaderCells()

                val item: IListViewItem? = if (view != null) view as IListViewItem else getNewListViewItemForContext(requireContext(), parent!!)

                // Recycled rows are reset before binding so no state from their previous
                // collectible remains.
                item!!.prepareForReuse()

                val aPart = mCollectibles!![index]

                item.setCollectible(aPart, collectibleListFragmentOptions, mPrefs)

                // Set selection of current item
                if (selectionBitSet != null)
                {
                    item.setSelected(selectionBitSet!![index])
                }

                if (mInSelectionMode)
                {
                    if (selectionBitSet != null)
                    {
                        item.setBackgroundForSelected(selectionBitSet!![index])
                    }
                }
                else
                {
                    // Outside selection mode a row is highlighted when it equals highlightedResult
                    // (if highlights are shown) or the briefly highlighted result.
                    if ((showHighlightedCells && aPart == highlightedResult) || aPart == brieflyHighlightedResult)
                    {
                        item.setBackgroundForHighlighted(true)
                    }
                    else
                    {
                        item.setBackgroundForHighlighted(false)
                    }
                }
                return item.getView()
            }

            fun updateSelection() {

            }
        }

    init
    {
        // Retaining the instance keeps this object and its data fields across activity recreation;
        // only the views are rebuilt.
        retainInstance = true
    }

    // Totals count as a header row exactly when totals text was supplied, even an empty one.
    fun showTotals(): Boolean = totalsText != null

    fun setSelectionModeListener(selectionModeListener: SelectionModeListener?) {
        mSelectionModeListener = selectionModeListener
    }

    private fun applyTabletInsets(fragment: CollectibleListFragment, view: View, insets: WindowInsetsCompat, padding: InitialPadding) {
        val systemBarMargin = if (fragment.bottomSystemBarMarginEnabled) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
        if (view.paddingBottom != padding.bottom + systemBarMargin) {
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding.bottom + systemBarMargin)
        }

        val baseAddAnchorMarginPx = CLZUtils.convertDpToPixel(44)
        val baseSyncAnchorMarginPx = CLZUtils.convertDpToPixel(114)
        val addAnchorBottomMargin = baseAddAnchorMarginPx + systemBarMargin
        val syncAnchorBottomMargin = baseSyncAnchorMarginPx + systemBarMargin

        val addAnchorLayoutParams = fragment.tabletAddAnchor!!.layoutParams as ViewGroup.MarginLayoutParams
        if (addAnchorLayoutParams.bottomMargin != addAnchorBottomMargin) {
            addAnchorLayoutParams.bottomMargin = addAnchorBottomMargin
        }

        val syncAnchorLayoutParams = fragment.tabletSyncAnchor!!.layoutParams as ViewGroup.MarginLayoutParams
        if (syncAnchorLayoutParams.bottomMargin != syncAnchorBottomMargin) {
            syncAnchorLayoutParams.bottomMargin = syncAnchorBottomMargin
        }
    }

    private fun applyBottomPadding(fragment: CollectibleListFragment, view: View, insets: WindowInsetsCompat, padding: InitialPadding) {
        val systemBarMargin = if (fragment.bottomSystemBarMarginEnabled) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
        val newPaddingBottom = padding.bottom + systemBarMargin
        if (view.paddingBottom != newPaddingBottom) view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, newPaddingBottom)
    }

    private fun applyBottomPaddingSecond(fragment: CollectibleListFragment, view: View, insets: WindowInsetsCompat, padding: InitialPadding) {
        val systemBarMargin = if (fragment.bottomSystemBarMarginEnabled) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
        val newPaddingBottom = padding.bottom + systemBarMargin
        if (view.paddingBottom != newPaddingBottom) view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, newPaddingBottom)
    }

    private fun applyBottomPaddingThird(fragment: CollectibleListFragment, view: View, insets: WindowInsetsCompat, padding: InitialPadding) {
        val systemBarMargin = if (fragment.bottomSystemBarMarginEnabled) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
        val newPaddingBottom = padding.bottom + systemBarMargin
        if (view.paddingBottom != newPaddingBottom) view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, newPaddingBottom)
    }

    private fun applyBottomPaddingFourth(fragment: CollectibleListFragment, view: View, insets: WindowInsetsCompat, padding: InitialPadding) {
        val systemBarMargin = if (fragment.bottomSystemBarMarginEnabled) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
        val newPaddingBottom = padding.bottom + systemBarMargin
        if (view.paddingBottom != newPaddingBottom) view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, newPaddingBottom)
    }

    // Highlights the collectible at a flat index for one second in every presentation; a null list
    // leaves nothing to highlight.
    fun brieflyHighlightIndex(index: Int) {
        val result = this.collectibles?.get(index)

        if (result != null) {
            brieflyHighlightedResult = result

            updateHighlightForAllVisibleCells()

            // After 1000 ms on the main thread the brief highlight is cleared and all visible
            // cells are redrawn without it.
            Handler(Looper.getMainLooper()).postDelayed({
                brieflyHighlightedResult = null
                updateHighlightForAllVisibleCells()
            }, 1000)
        }
    }

    // Without a view there is nothing to redraw. Recycler layouts only update their bound holders,
    // while the ListView adapters rebind every visible row through notifyDataSetChanged.
    private fun updateHighlightForAllVisibleCells() {
        if (view == null) return  // if view isn't there, dont update highlighted cells

        mCurrentThumbLayout?.updateHighlightForAllVisibleCells()
        cardViewLayout.updateHighlightForAllVisibleCells()
        updateHighlightForAllVisibleSectionedListCells()
        updateHightlightForAllVisisbleRegularListCells()
    }

    // Redraws selection state in every presentation; called after toggleSelection changes many
    // bits at once.
    private fun updateSelectionBackgroundForAllVisibleCells() {
        mCurrentThumbLayout?.updateBackgroundsForAllVisibleCells()
        cardViewLayout.updateBackgroundsForAllVisibleCells()
        mSectionedListAdapter.notifyDataSetChanged()
        mListAdapter.notifyDataSetChanged()
    }

    private fun updateHighlightForAllVisibleSectionedListCells() {
        mSectionedListAdapter.notifyDataSetChanged()
    }

    private fun updateHightlightForAllVisisbleRegularListCells() {
        mListAdapter.notifyDataSetChanged()
    }

    fun setListTopBarListener(listTopBarListener: ListTopBarListener?) {
        mListTopBarListener = listTopBarListener
    }

    fun setHeaderCellLinkListener(headerCellLinkListener: HeaderCellLinkListener?) {
        mHeaderCellLinkListener = headerCellLinkListener
    }

    // Returns 0, 1 or 2: one row for header text when non-empty and one for totals when totals
    // text is set.
    fun getNumberOfRegularListHeaderCells(): Int {
        var numberOfViews = 0
        if (showTotals()) numberOfViews += 1
        if (!TextUtils.isEmpty(mHeaderText)) numberOfViews += 1
        return numberOfViews
    }

    // Order is header text, then totals, matching how positions are counted in both adapters. It
    // needs the views from onViewCreated, since both cells are read with !!.
    fun getRegularListHeaderCells(): List<View> {
        val views: MutableList<View> = ArrayList<View>()
        if (!TextUtils.isEmpty(mHeaderText)) {
            views.add(mHeaderCell!!)
        }
        if (showTotals()) {
            views.add(mTotalsCell!!)
        }
        return views
    }

    // Each top-bar setter stores its value and refreshes, so calls before the view exists are kept
    // and shown later.
    fun setTopBarBackButtonVisible(visible: Boolean) {
        mTopBarBackButtonVisible = visible
        refreshTopBar()
    }

    fun setTopBarFolderButtonVisible(visible: Boolean) {
        mTopBarFolderButtonVisible = visible
        refreshTopBar()
    }

    fun setTopBarChangeViewButtonVisible(visible: Boolean) {
        mTopBarChangeViewButtonVisible = visible
        refreshTopBar()
    }

    fun setTopBarSortButtonVisible(visible: Boolean) {
        mTopBarSortingButtonVisible = visible
        refreshTopBar()
    }

    fun setTopBarFolderText(topBarFolderText: String) {
        mTopBarFolderText = topBarFolderText
        refreshTopBar()
    }

    fun setTopBarFolderCountText(topBarFolderCountText: String) {
        mTopBarFolderCountText = topBarFolderCountText
        refreshTopBar()
    }

    fun setBreadCrumbData(breadCrumbData: BreadCrumbData) {
        mBreadCrumbData = breadCrumbData
        refreshTopBar()
    }

    // Preferences are read from the application before super.onCreate, so they are ready for
    // everything that follows in the lifecycle.
    override fun onCreate(savedInstanceState: Bundle?) {
        mPrefs = CLZApplication.getInstance().prefs

        super.onCreate(savedInstanceState)
    }

    // Inflates a fresh layout each time; the retained fragment gets new views after every
    // recreation.
    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, viewGroup, savedInstanceState)

        return inflater.inflate(R.layout.fragment_list, viewGroup, false)
    }

    // The numeric id is what preferences store; getStyleForId maps 1 to GREEDO and any other id,
    // including unknown ones, to GRID.
    enum class ThumbViewLayoutStyle(val id: Int) {
        GRID(0), GREEDO(1);

        companion object {
            fun getStyleForId(id: Int): ThumbViewLayoutStyle {
                return if (id == GREEDO.id) GREEDO else GRID
            }
        }
    }

    // Looks up all four list views and builds the shared header, totals and section cells, then
    // attaches the card layout and the thumbnail layout chosen from preferences.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mFrameLayout = view.findViewById(R.id.collectiblelistfragment_framelayout)
        mThumbRecyclerView = view.findViewById(R.id.collectiblelistfragment_gridview)
        mSectionedListView = view.findViewById(R.id.collectiblelistfragment_sectionedlistview)
        mListView = view.findViewById(R.id.collectiblelistfragment_listview)
        tabletAddAnchor = view.findViewById(R.id.tablet_add_anchor)
        tabletSyncAnchor = view.findViewById(R.id.tablet_sync_anchor)
        mTopBar = view.findViewById(R.id.topBarFragment)
        // Top-bar events arrive at this fragment, which passes them on to mListTopBarListener.
        mTopBar?.listTopBarListener = this
        refreshTopBar()

        view as ViewGroup
        // The totals cell comes from the overridable getTotalsCell and gets the stored totalsText
        // at once, since setCollectibles may have run before this view existed.
        mTotalsCell = getTotalsCell(view)
        mTotalsTextView = mTotalsCell!!.findViewById(R.id.totalsTextView)
        mTotalsTextView?.text = totalsText


        val inflater = LayoutInflater.from(view.context)
        // Inflated without a parent because both ListView adapters return this single instance as
        // a header row.
        mHeaderCell = inflater.inflate(R.layout.list_headerview, null, false) as LinearLayout
        mHeaderCellTextView = mHeaderCell!!.findViewById(R.id.list_headerview_text)
        mHeaderCellLinkTextView = mHeaderCell!!.findViewById(R.id.list_headerview_link)

        // The span covers characters 0 to 19, the whole 19-character text, so a tap anywhere on
        // the link calls mHeaderCellLinkListener if one is set.
        val ss =SpannableString("Find missing comics")
        ss.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                  if ( mHeaderCellLinkListener != null) {
                      mHeaderCellLinkListener!!.onHeaderCellLinkPushed(this@CollectibleListFragment)
                  }
                }
        }, 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        mHeaderCellLinkTextView?.text = ss
        // LinkMovementMethod lets the TextView pass taps to the ClickableSpan.
        mHeaderCellLinkTextView?.movementMethod = LinkMovementMethod.getInstance()


        mHeaderSectionCell = FrameLayout(view.context)


        // CardViewLayout's init reads headerCells, so the header text and totals stored now size
        // its first spacing decoration until the first layout pass rebuilds it.
        cardViewLayout = getNewCardViewLayout(view.getContext())

        cardViewRecyclerView = view.findViewById(R.id.cardViewRecyclerView)
        val recyclerView = cardViewRecyclerView

        val foregroundColor = ContextCompat.getColor(view.context, R.color.textColorSecondary)
        val backgroundColor = ContextCompat.getColor(view.context, R.color.colorPrimary)
        // A fast scroller with the theme's secondary text colour and primary colour is attached to
        // the card recycler.
        RFastScroller(recyclerView, foregroundColor, backgroundColor)

        cardViewLayout.attachToRecyclerView(recyclerView)
        mSelectionBottomBar = view.findViewById(R.id.selectionBottomBar)
        mSelectAllButton = view.findViewById(R.id.selectAllButton)
        mNumSelectedTextView = view.findViewById(R.id.numSelectedTextView)
        selectMenuButton = view.findViewById(R.id.selectionMenuButton)

        // Both thumbnail layouts are initialized before either is attached;
        // ThumbLayoutGrid.initialize calls onCollectiblePickedListener with !!, so that listener
        // must already be set.
        mThumbLayoutGrid.initialize()
        mThumbLayoutGreedo.initialize()


        // The saved style decides which layout attaches first; any style other than GRID uses
        // Greedo.
        val currentThumbLayout: ThumbLayout = if (mPrefs.getThumbnailViewLayoutStyle() == ThumbViewLayoutStyle.GRID) {
            mThumbLayoutGrid
        } else {
            mThumbLayoutGreedo
        }
        mCurrentThumbLayout = currentThumbLayout
        currentThumbLayout.attachToRecyclerView()


        // Applies a pending thumbnail count if the width is already known; otherwise the grid's
        // layout listener applies it later.
        updateDesiredNumberOfThumbs()

        hideSelectionBottomBar()

        mSelectAllButton.setOnClickListener {
            if (mSelectionModeListener != null) {
                mSelectionModeListener!!.selectAllButtonPushed(this)
            }
        }

        selectMenuButton.setOnClickListener {
            mSelectionModeListener?.menuButtonPushed(this@CollectibleListFragment, selectMenuButton)
        }

        // Every presentation reports vertical scrolling to scrollListener through the two shared
        // listeners.
        mSectionedListView.setOnScrollListener(listViewScrollListener)
        mListView.setOnScrollListener(listViewScrollListener)
        mThumbRecyclerView.setOnScrollListener(recyclerViewScrollListener)
        recyclerView.setOnScrollListener(recyclerViewScrollListener)

        refreshTopBar()


        mSectionedListView.clipToPadding = false
        // Adds the top system-bar inset to the padding the helper supplies; with clipToPadding
        // off, rows still scroll under the padded area.
        mSectionedListView.doOnApplyWindowInsetsPadding { v, insets, padding ->
            v.updatePadding(top = padding.top + insets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
        }

        mListView.clipToPadding = false
        mListView.doOnApplyWindowInsetsPadding { v, insets, padding ->
            v.updatePadding(top = padding.top + insets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
        }

        mThumbRecyclerView.clipToPadding = false
        mThumbRecyclerView.doOnApplyWindowInsetsPadding { v, insets, padding ->
            v.updatePadding(top = padding.top + insets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
        }

        recyclerView.clipToPadding = false
        recyclerView.doOnApplyWindowInsetsPadding { v, insets, padding ->
            v.updatePadding(top = padding.top + insets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
        }

        // The selection bar gets the bottom system-bar inset so its buttons sit above the
        // navigation bar.
        mSelectionBottomBar.doOnApplyWindowInsetsPadding { v, insets, padding ->
            v.updatePadding(bottom = padding.bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
        }
    }

    // Greedo is detached explicitly and then the current layout, so whichever layout is attached
    // releases mThumbRecyclerView; the card layout drops its adapter, layout manager and
    // listeners.
    override fun onDestroyView() {
        super.onDestroyView()
        mThumbLayoutGreedo.deattachFromRecyclerView()
        mCurrentThumbLayout?.deattachFromRecyclerView()
        cardViewLayout.detachRecyclerView(cardViewRecyclerView)
    }

    // Stores the desired column count and tries to apply it now; if the width is not known yet it
    // stays pending until the grid's layout listener runs.
    fun setNumberOfThumbs(desiredNumber: Int) {
        mDesiredNumberOfThumbs = desiredNumber
        updateDesiredNumberOfThumbs()
    }


    // Subclasses may supply another totals layout; the text only appears if it contains a view
    // with id totalsTextView.
    protected open fun getTotalsCell(rootView: ViewGroup): View {
        return LayoutInflater.from(rootView.getContext()).inflate(R.layout.mail_list_header_totalscell, rootView, false)
    }

    private fun updateDesiredNumberOfThumbs() {
        mCurrentThumbLayout?.updateDesiredNumberOfThumbs()
    }

    // How many 55 dp thumbnails fit across the thumbnail recycler; e.g. 1080 px wide with 55 dp
    // converting to 165 px gives 6. Returns 0 without a view.
    val maxThumbsForCurrentWidth: Int get() {
        if (view == null) return 0
        return mThumbRecyclerView.getWidth() / CLZUtils.convertDpToPixel(55)
    }

    // Shows a popup below the toggle button to choose between the flex and grid thumbnail layouts.
    private fun toggleThumbnailViewLayout() {
        // Returns at once without a view, since the popup is inflated against the root view.
        val rootView = view ?: return
        val popupView = LayoutInflater.from(rootView.context).inflate(R.layout.toggle_thumbview_popup, rootView as ViewGroup, false)
        val flexLayoutView = popupView.findViewById<View>(R.id.flexLayoutView)
        val gridLayoutView = popupView.findViewById<View>(R.id.gridLayoutView)
        // The checkmark goes on the row of the style currently saved in preferences.
        val checkMarkImageView: ImageView = if (mPrefs.getThumbnailViewLayoutStyle() == ThumbViewLayoutStyle.GREEDO) {
            popupView.findViewById(R.id.flexLayoutCheckMarkImageView)
        } else {
            popupView.findViewById(R.id.gridLayoutCheckMarkImageView)
        }
        checkMarkImageView.setImageResource(R.drawable.ic_checked)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Choosing flex saves GREEDO, detaches whatever layout is attached, attaches Greedo,
        // closes the popup and updates the toggle icon.
        flexLayoutView.setOnClickListener {
            mPrefs.setThumbnailViewLayoutStyle(ThumbViewLayoutStyle.GREEDO)
            mCurrentThumbLayout?.deattachFromRecyclerView()
            mCurrentThumbLayout = mThumbLayoutGreedo
            mThumbLayoutGreedo.attachToRecyclerView()
            popupWindow.dismiss()
            toggleThumbLayoutImageButton?.setImageResource(R.drawable.ic_flexlayout24)
        }
        // Choosing grid does the same for the grid layout; it reads mCurrentThumbLayout with !!,
        // which onViewCreated always sets.
        gridLayoutView.setOnClickListener {
            mPrefs.setThumbnailViewLayoutStyle(ThumbViewLayoutStyle.GRID)
            mCurrentThumbLayout!!.deattachFromRecyclerView()
            mCurrentThumbLayout = mThumbLayoutGrid
            mThumbLayoutGrid.attachToRecyclerView()
            popupWindow.dismiss()
            toggleThumbLayoutImageButton?.setImageResource(R.drawable.ic_gridlayout24)
        }
        // Focusable and outside-touchable let a tap outside close the popup.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.showAsDropDown(toggleThumbLayoutImageButton)
    }

    // Pushes every stored top-bar value; before the view exists mTopBar is null and nothing
    // happens.
    private fun refreshTopBar() {
        mTopBar?.setBreadCrumbData(mBreadCrumbData)
        mTopBar?.setFolderButtonVisible(mTopBarFolderButtonVisible)
        mTopBar?.setSortButtonVisible(mTopBarSortingButtonVisible)
        mTopBar?.setBackButtonVisible(mTopBarBackButtonVisible)
        mTopBar?.setViewMode(mViewMode)
        mTopBar?.setFolderText(mTopBarFolderText)
        mTopBar?.setFolderCountText(mTopBarFolderCountText)
        mTopBar?.setTextViewText(_topBarTextViewText)
        mTopBar?.setJumpToButtonVisible(topBarJumpToButtonVisible)
    }

    // Without a view the new data is only stored and shows when views are built. Assigning the
    // adapters again makes both ListViews rebuild their rows from scratch.
    private fun reloadLists() {
        if (view == null) return

        mListAdapter.notifyDataSetChanged()
        mListView.adapter = mListAdapter

        mSectionedListAdapter.notifyDataSetChanged()
        mSectionedListView.adapter = mSectionedListAdapter

        mCurrentThumbLayout?.reloadLists()

        cardViewLayout.reloadData()
    }

    // Top-bar events are passed on unchanged to mListTopBarListener when one is set.
    override fun onListTopBarBackButtonPushed() {
        mListTopBarListener?.onListTopBarBackButtonPushed()
    }

    override fun onListTopBarFolderButtonPushed() {
        if (mListTopBarListener != null) {
            mListTopBarListener!!.onListTopBarFolderButtonPushed()
        }
    }

    override fun onListTopBarViewModeChanged(viewMode: ViewMode) {
        mListTopBarListener?.onListTopBarViewModeChanged(viewMode)
    }

    override fun onListTopBarSortButtonPushed() {
        if (mListTopBarListener != null) {
            mListTopBarListener!!.onListTopBarSortButtonPushed()
        }
    }

    override fun onListTopBarChangeViewButtonPushed(source: View) {
        mListTopBarListener?.onListTopBarChangeViewButtonPushed(source)
    }

    override fun onListTopBarJumpToButtonPushed() {
        mListTopBarListener?.onListTopBarJumpToButtonPushed()
    }

    // Changes the stored mode and the top-bar icon only; setViewMode is what switches the visible
    // view.
    fun setTopBarViewMode(viewMode: ViewMode) {
        mViewMode = viewMode
        refreshTopBar()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A retained instance may already have a top bar from its earlier view, so it is redrawn
        // on attach.
        mTopBar?.invalidate()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        TextView(activity).text = ""
        // Decided per activity, so a change of panel layout after recreation also changes whether
        // highlights show.
        showHighlightedCells = mLayout !== MainLayoutActivity.Layout.ONE_PANEL

        mListView.isFastScrollEnabled = true
        mListView.adapter = mListAdapter
        // Positions include header rows; taps on them give a negative row and are ignored. Outside
        // selection mode the collectible is picked and highlighted; in selection mode its bit is
        // flipped and the listener told.
        mListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                val row = position - getNumberOfRegularListHeaderCells()
                if (row >= 0) {
                    if (!mInSelectionMode) {
                        mListAdapter.updateSelection()
                        val collectibles = mCollectibles
                        if (collectibles != null) {
                            onCollectiblePickedListener?.onPick(this@CollectibleListFragment, collectibles, row)
                        }

                        highlightedResult = mCollectibles?.get(row)
                    } else {
                        if (selectionBitSet == null) {
                            val collectibles = mCollectibles
                            // The bitset is created on the first selecting tap with the list size;
                            // a null list gives size 0.
                            selectionBitSet = BitSet(collectibles?.size ?: 0)
                        }

                        selectionBitSet?.flip(row)
                        mListAdapter.notifyDataSetChanged()

                        val collectibles = mCollectibles
                        if (collectibles != null) {
                            onCollectiblePickedListener?.onSelectionPick(this@CollectibleListFragment,
                                    collectibles, row)
                        }
                    }
                }
            }
        }

        // Header rows consume long presses without effect. On a collectible the bit is flipped
        // whatever the mode, then onLongPick is called with the same flat row.
        mListView.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
                val row = position - getNumberOfRegularListHeaderCells()
                if (row < 0) {
                    return true
                }

                mListAdapter.updateSelection()
                mListAdapter.notifyDataSetChanged()

                if (selectionBitSet == null) {
                    val collectibles = mCollectibles
                    selectionBitSet = BitSet(collectibles?.size ?: 0)
                }
                selectionBitSet?.flip(row)

                val collectibles = mCollectibles
                if (collectibles != null) {
                    onCollectiblePickedListener?.onLongPick(this@CollectibleListFragment, collectibles, row)
                }
                return true
            }
        }

        mSectionedListView.isFastScrollEnabled = true
        mSectionedListView.adapter = mSectionedListAdapter
        // Rows are mapped to flat indices through convertSectionedToFlatIndex; when the header
        // pseudo-section exists the row is reduced by one first.
        mSectionedListView.setOnItemClickListener(object : PinnedHeaderListView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, section: Int, id: Long) {
                var row = position
                if (getNumberOfRegularListHeaderCells() > 0) {
                    row--
                }

                if (row >= 0) {
                    if (!mInSelectionMode) {
                        mSectionedListAdapter.updateSelection()
                        val collectibles = mCollectibles
                        if (collectibles != null) {
                            onCollectiblePickedListener?.onPick(this@CollectibleListFragment, collectibles,
                                    convertSectionedToFlatIndex(row, section))
                        }

                        // The highlight uses the same flat index as the onPick call above, so list
                        // and callback refer to the same collectible.
                        highlightedResult = mCollectibles?.get(convertSectionedToFlatIndex(row, section))

                    } else {
                        val flatIndex = convertSectionedToFlatIndex(row, section)
                        if (selectionBitSet == null) {
                            val collectibles = mCollectibles
                            selectionBitSet = BitSet(collectibles?.size ?: 0)
                        }
                        selectionBitSet?.flip(flatIndex)
                        mSectionedListAdapter.notifyDataSetChanged()

                        val collectibles = mCollectibles
                        if (collectibles != null) {
                            onCollectiblePickedListener?.onSelectionPick(this@CollectibleListFragment,
                                    collectibles, flatIndex)
                        }
                    }
                }
            }

            override fun onSectionClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {}
        })
        // The long-pressed collectible's bit is flipped, the listener sees the flipped state in
        // onLongPick, and afterwards the bit is set to true, so the collectible ends up selected
        // after every long press.
        mSectionedListView.onItemLongClickListener = object : PinnedHeaderListView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, section: Int, id: Long, viewType: Int) {
                var row = position
                if (getNumberOfRegularListHeaderCells() > 0) {
                    row--
                }

                if (row >= 0) {
                    mSectionedListAdapter.updateSelection()

                    val flatIndex = convertSectionedToFlatIndex(row, section)
                    if (selectionBitSet == null) {
                        val collectibles = mCollectibles
                        selectionBitSet = BitSet(collectibles?.size ?: 0)
                    }
                    selectionBitSet?.flip(flatIndex)
                    mSectionedListAdapter.notifyDataSetChanged()

                    val collectibles = mCollectibles
                    if (collectibles != null) {
                        onCollectiblePickedListener?.onLongPick(this@CollectibleListFragment, collectibles,
                                flatIndex)
                    }
                    selectionBitSet?.set(flatIndex, true)
                }
            }

            override fun onSectionLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long, section: Int) {}
        }

        // In list mode the sectioned view is chosen only when sections exist; onResume's
        // setViewMode makes the final choice.
        mCurrentlyShownListView = when (mViewMode) {
            ViewMode.LIST -> if (mSectionedCollectibles != null) {
                mSectionedListView
            } else {
                mListView
            }
            ViewMode.COVERWALL -> mThumbRecyclerView
            ViewMode.CARDVIEW -> cardViewRecyclerView
        }

        mListViewHeight = resources.getDimension(R.dimen.listviewitem_height).toInt()
        mGridViewHeight = resources.getDimension(R.dimen.gridviewitem_height).toInt()

        // Without a pick listener the grid starts with one pending column.
        mDesiredNumberOfThumbs = if (onCollectiblePickedListener != null) onCollectiblePickedListener!!.getNumberOfHorizontalThumbs() else 1

        updateDesiredNumberOfThumbs()
    }

    override fun onResume() {
        super.onResume()

        // Re-applies stored header text to the newly built header cell, which may not have existed
        // when the text was set.
        setListHeaderViewText(mHeaderText, mShowHeaderLink)

        // Shows the stored view mode without moving a scroll position from the previously shown
        // view.
        setViewMode(mViewMode, false)

        // Forces the card layout to rebuild its columns on the next eleven layout passes.
        initialLoad = 10
        val scrollTo = initialScrollTo
        if (scrollTo != null) {
            // The scroll is posted so it runs after the shown view has laid out; the pending index
            // is then cleared.
            mCurrentlyShownListView?.post { scrollToIndex(scrollTo) }

            initialScrollTo = null
        }
    }

    // Header rows change the positions of every row, so both list adapters and the card adapter
    // are refreshed.
    fun headerViewTextChanged() {
        mSectionedListAdapter.notifyDataSetChanged()
        mListAdapter.notifyDataSetChanged()

        cardViewLayout.reloadData()
    }

    // Stores text and link flag even without views; onResume calls this again to fill the header
    // cell. Adapters are refreshed only when the text changed, not when only the link flag
    // changed.
    protected fun setListHeaderViewText(headerText: String?, showHeaderLink: Boolean) {
        val oldHeaderText = mHeaderText
        mHeaderText = headerText
        mShowHeaderLink = showHeaderLink
        if (mHeaderCellTextView == null) {
            return
        }
        mHeaderCellTextView!!.text = headerText
        if (showHeaderLink) {
            mHeaderCellLinkTextView!!.visibility = View.VISIBLE
        } else {
            mHeaderCellLinkTextView!!.visibility = View.GONE
        }

        if (!CLZStringUtils.equals(oldHeaderText, headerText)) {
            headerViewTextChanged()
        }
    }

  /**
   * @return The count of selected items.
   */
  override fun getNumSelected(): Int {
    val b = selectionBitSet
    // With no bitset nothing counts as selected.
    return b?.cardinality() ?: 0
  }

  /**
   * Selects all collectibles, or deselects all of them if all are already selected.
   */
  override fun toggleSelection() {
    // If every collectible is selected all bits are cleared, otherwise all are set; e.g. with 4
    // collectibles, 2 selected becomes 4, and 4 selected becomes 0.
    if (selectionBitSet == null) {
      selectionBitSet = BitSet(mCollectibles?.size ?: 0)
    }
    selectionBitSet?.takeIf { it.cardinality() == mCollectibles!!.size }?.set(0, mCollectibles!!.size, false)
        ?: selectionBitSet?.set(0, mCollectibles!!.size, true)
    updateHighlightForAllVisibleCells()
    updateSelectionBackgroundForAllVisibleCells()
  }

  // Forwarded to the attached thumbnail layout; the grid layout rebinds all collectible cells,
  // Greedo does nothing.
  fun didStopResizing() {
    mCurrentThumbLayout?.didStopResizing()
  }

  override fun areAllCollectiblesSelected(): Boolean {
    // An empty or null list with nothing selected counts as all selected, since 0 equals 0.
    return ListUtils.emptyIfNull<Any>(mCollectibles).size == getNumSelected()
  }

  /**
   * @param selectionMode Whether the list is in selection mode.
   */
  override fun setInSelectionMode(selectionMode: Boolean) {
    // Without an activity the call is ignored and the mode stays as it was.
    if (activity == null) {
      return
    }
    mInSelectionMode = selectionMode
    if (!mInSelectionMode) {
      // Leaving selection mode discards the bitset, so the next selection starts empty.
      selectionBitSet = null
      mListView
      mListView
      mListAdapter.notifyDataSetChanged()
      mCurrentThumbLayout!!.notifyDataSetChanged()
      mSectionedListAdapter.notifyDataSetChanged()
      clearChoices()
    } else {
      clearChoices()
      mListView
      mListAdapter.notifyDataSetChanged()
      mCurrentThumbLayout!!.notifyDataSetChanged()
      mSectionedListAdapter.notifyDataSetChanged()
      // Entering selection mode drops the persistent highlight so only selection state is shown.
      highlightedResult = null
    }
    // Recycler holders are updated directly, since their selection overlay is not redrawn by a
    // data-set change alone.
    cardViewLayout.updateBackgroundsForAllVisibleCells()
    mCurrentThumbLayout?.updateBackgroundsForAllVisibleCells()
  }

  fun clearList() {
    // Empty but non-null sections make the sectioned adapter treat the data as sectioned, while
    // setViewMode still uses the flat list because there are no more than 25 collectibles.
    setCollectibles(ArrayList(), ArrayList(), ArrayList(), null, false, null, null, null)
    setBreadCrumbData(BreadCrumbData.getEmpty())
  }

  fun setTopBarTextViewText(s: CharSequence?) {
    _topBarTextViewText = s
    refreshTopBar()
  }

  /**
   * @param items
   * The list of [PartialResult] objects.
   * @param sectionedItems
   * @param sectionTitles
   * The titles of the individual sections.
   * @param headerText
   * The header text.
   * @param showHeaderLink
   * Whether a header link will be displayed on the title area or not.
   */
  open fun setCollectibles(items: List<PartialResult>, sectionedItems: List<List<PartialResult>>?, sectionTitles: List<String>?, headerText: String?, showHeaderLink: Boolean, totalsText: CharSequence?, savedFilterFolder: Folder?, item: NavigationStep?) {
    // Stores all data first, then updates totals and header, and finally re-runs setViewMode,
    // which picks flat or sectioned list for the new data and refreshes the visible adapter.
    mCollectibles = items
    mSectionedCollectibles = sectionedItems
    mSectionTitles = sectionTitles
    this.totalsText = totalsText
    if (mTotalsTextView != null) {
      mTotalsTextView!!.text = totalsText
    }
   setListHeaderViewText(headerText, showHeaderLink)
    // The card layout exists only after onViewCreated, so it is refreshed only once built.
    if (::cardViewLayout.isInitialized) {
      cardViewLayout.reloadData()
    }

    // Update view mode.
    setViewMode(mViewMode, false)
  }

  /**
   * Clears all previously selected choices.
   */
  fun clearChoices() {
    // Both lists may not exist yet, so each is cleared only when initialized.
    if (::mListView.isInitialized) {
      mListView.clearChoices()
    }
    if (::mSectionedListView.isInitialized) {
      mSectionedListView.clearChoices()
    }
  }

  /**
   * Set a listener to receive callbacks for when a collectible is picked from the list.
   * @param listener The listener to get notified when a collectible is picked.
   */
  fun setOnCollectiblePickListener(listener: OnCollectiblePickListener?) {
    onCollectiblePickedListener = listener
  }

  /**
   * Returns all the ids of the selected collectibles.
   * @return The selected ids, empty never null.
   */
  override fun getSelectedCollectibles(): TIntList {
    // Ids come out in list order; without a bitset the result is empty.
    val selectedCollectibleIds = TIntArrayList()
    if (selectionBitSet != null) {
      for (i in 0 until mCollectibles!!.size) {
        if (selectionBitSet!![i]) {
          selectedCollectibleIds.add(mCollectibles!![i].id)
        }
      }
    }
    return selectedCollectibleIds
  }

  override fun getAllCollectibles(): TIntList {
    val result = TIntArrayList()
    // Every collectible id in list order; the list must be set, as it is read with !!.
    for (i in 0 until mCollectibles!!.size) {
      result.add(mCollectibles!![i].id)
    }
    return result
  }

  /**
   * Converts the sectioned index into the overall index our mCollectibles variable.
   *
   * @param sectionIndex The section.
   * @param itemIndex The index inside the section.
   * @return The overall index into the mCollectibles list.
   */
  private fun convertSectionedToFlatIndex(sectionIndex: Int, itemIndex: Int): Int {
    var index = 0
    // Adds the sizes of all sections before sectionIndex, then the position inside it; e.g. sizes
    // [3, 4], section 1 item 2 gives 3 + 2 = 5. A sectionIndex past the last section is clamped to
    // the number of sections.
    for (i in 0 until min(sectionIndex, mSectionedCollectibles?.size ?: 0)) {
      index += mSectionedCollectibles!![i].size
    }
    return index + itemIndex
  }

  /**
   * Updates the view mode icon in the top bar.
   */
  private fun updateViewIcon() {
    // Only the top-bar icon is updated; the visible view is left as is.
    setTopBarViewMode(mViewMode)
  }

    // Switches to viewMode. When saveScrollState is true, the first visible collectible in the
    // current view is converted to a flat index and scrolled to in the new view.
    fun setViewMode(viewMode: ViewMode, saveScrollState: Boolean) {
        // -1 means no position to carry over.
        var firstShownCollectibleIndex = -1

        if (saveScrollState) {
            val listView: View? = mCurrentlyShownListView
            if (listView != null) {
                if (listView == mSectionedListView) {
                    // Sectioned positions count section headers and, when regular headers exist,
                    // those rows plus one header for the pseudo-section; those are subtracted to
                    // reach a flat index.
                    firstShownCollectibleIndex = mSectionedListView.getFirstVisiblePosition()
                    if (firstShownCollectibleIndex != 0) {
                        if (getNumberOfRegularListHeaderCells() > 0) {
                            // Remove the count of regular header cells and also one for the "inflated header"
                            firstShownCollectibleIndex -= getNumberOfRegularListHeaderCells() + 1
                        }

                        // Adjust for section header
                        var remaining = firstShownCollectibleIndex
                        // Counts section headers up to the section that holds the position; e.g.
                        // sizes [3, 4] and position 5 give 2 headers and flat index 3, the first
                        // item of the second section.
                        var actualSectionCellCount = 0
                        run {
                            var i = 0
                            val c = ListUtils.emptyIfNull(mSectionedCollectibles).size
                            while (i < c) {
                                actualSectionCellCount += 1

                                val subSections = mSectionedCollectibles!![i]
                                remaining -= subSections.size
                                if (remaining <= 0) {
                                    break
                                }
                                i += 1
                            }
                        }

                        firstShownCollectibleIndex -= actualSectionCellCount
                    }
                } else if (listView == mListView) {
                    // Flat list positions only need the header rows removed.
                    firstShownCollectibleIndex = mListView.getFirstVisiblePosition()
                    if (getNumberOfRegularListHeaderCells() > 0) {
                        firstShownCollectibleIndex -= getNumberOfRegularListHeaderCells()
                    }
                } else if (listView == mThumbRecyclerView) {
                    // Thumbnail and card layouts report a flat index themselves, already without
                    // their header cells.
                    firstShownCollectibleIndex = mCurrentThumbLayout?.getFirstVisibleCollectibleIndex() ?: -1
                } else if (listView == cardViewRecyclerView) {
                    firstShownCollectibleIndex = cardViewLayout.firstVisibleCollectibleIndex
                }
            }
        }
        Log.e("FirstShownIndex", firstShownCollectibleIndex.toString())

        mViewMode = viewMode

        // Without a view only the mode and icon change; onResume calls this again to apply it. All
        // four views are hidden and exactly one is shown below.
        if (view != null) {
            mListView.clearAnimation()
            mSectionedListView.clearAnimation()
            mThumbRecyclerView.clearAnimation()
            mListView.setVisibility(View.GONE)
            mSectionedListView.setVisibility(View.GONE)
            mThumbRecyclerView.setVisibility(View.GONE)
            cardViewRecyclerView.setVisibility(View.GONE)

            val collectibleCount = mCollectibles?.size ?: 0

            when (viewMode) {
                // The sectioned list is used only with sections and more than 25 collectibles; 25
                // sectioned items still use the flat list.
                ViewMode.LIST -> if (mSectionedCollectibles != null && collectibleCount > 25) {
                    mSectionedListView.setVisibility(View.VISIBLE)
                    mSectionedListAdapter.notifyDataSetChanged()
                    mFrameLayout.bringChildToFront(mSectionedListView)

                    // The index is moved only when switching from another view. Section headers
                    // are added back; e.g. sizes [3, 4] and flat index 4 give 2 headers and
                    // position 6.
                    if (firstShownCollectibleIndex != -1 && mCurrentlyShownListView !== mSectionedListView) {
                        var remaining = firstShownCollectibleIndex
                        var actualSectionCellCount = 0
                        var i = 0
                        while (i < mSectionedCollectibles!!.size) {
                            actualSectionCellCount += 1
                            val subSections = mSectionedCollectibles!![i]
                            remaining -= subSections.size
                            if (remaining <= 0) {
                                break
                            }
                            i += 1
                        }

                        mSectionedListView.setSelection(firstShownCollectibleIndex + actualSectionCellCount)
                    }

                    mCurrentlyShownListView = mSectionedListView
                } else {
                    mListView.setVisibility(View.VISIBLE)

                    mListAdapter.notifyDataSetChanged()

                    mFrameLayout.bringChildToFront(mListView)

                    // The flat list counts header rows, so they are added back; e.g. flat index 3
                    // with two header rows gives position 5.
                    if (firstShownCollectibleIndex != -1 && getNumberOfRegularListHeaderCells() > 0) {
                        firstShownCollectibleIndex += getNumberOfRegularListHeaderCells()
                    }

                    if (firstShownCollectibleIndex != -1 && mCurrentlyShownListView !== mListView) {
                        mListView.setSelection(firstShownCollectibleIndex)
                    }

                    mCurrentlyShownListView = mListView
                }

                ViewMode.COVERWALL -> {
                    mThumbRecyclerView.setVisibility(View.VISIBLE)

                    mCurrentThumbLayout!!.notifyDataSetChanged()

                    mFrameLayout.bringChildToFront(mThumbRecyclerView)

                    // The thumbnail scroll runs 10 ms later, after the recycler has been made
                    // visible; the index is copied into a val for the delayed lambda.
                    if (firstShownCollectibleIndex != -1 && mCurrentlyShownListView !== mThumbRecyclerView) {
                        val f = firstShownCollectibleIndex
                        mThumbRecyclerView.postDelayed({ mCurrentThumbLayout?.scrollCollectibleIndexToTop(f) }, 10)
                    }

                    mCurrentlyShownListView = mThumbRecyclerView
                }

                ViewMode.CARDVIEW -> {
                    cardViewRecyclerView.setVisibility(View.VISIBLE)
                    cardViewLayout.reloadData()
                    // The card scroll is posted so it runs after the reload that reloadData also
                    // posts.
                    if (firstShownCollectibleIndex != -1 && mCurrentlyShownListView != cardViewRecyclerView) {
                        cardViewRecyclerView.post { cardViewLayout.scrollCollectibleIndexToTop(firstShownCollectibleIndex) }
                    }
                    mCurrentlyShownListView = cardViewRecyclerView
                }

                else -> {}
            }
        }

        updateViewIcon()

        // Highlights are redrawn after the new view has bound its cells.
        view?.post { updateHighlightForAllVisibleCells() }
    }

	// Scrolls a flat index into view. Without a view the index is kept and applied in onResume;
	// out-of-range indices are ignored.
	fun scrollToIndex( element: Int ) {
		val view = view
		if ( view == null ) {
			// not attached to a view yet, remember the index for later.
			initialScrollTo = element
			return
		}
		
		val currentlyShownListView = mCurrentlyShownListView ?: return;
		if ( element < 0 ) return;
		if ( element >= ( mCollectibles?.size?: 0 ) ) return;
		
		var ref = element;
		if ( currentlyShownListView === mSectionedListView ) {
			// in case we have a sectioned listview
			
			var headerCount = 0;
			for ( list in (mSectionedCollectibles?: listOf())) {
				headerCount++;
				ref -= list.size
				if ( ref < 0 ) break;
			}
			// Adds one header for every section up to the one holding the element; e.g. sizes [3,
			// 4] and element 5 give 2 headers and position 7, the third item of the second
			// section.
			ref = element + headerCount;
		}
		
		var jOffset = 0;
		if ( currentlyShownListView === mSectionedListView ) {
			if (mSectionedListView.height > 0 ) {
				// Offset that centres the row; e.g. a 1200 px list with 120 px rows gives 540.
				jOffset = ( mSectionedListView.height - mListViewHeight ) / 2;
			}
			// With regular header rows, those rows and the pseudo-section header come before the
			// first real section.
			if ( getNumberOfRegularListHeaderCells() > 0 ) ref += ( 1 + getNumberOfRegularListHeaderCells() );
			val firstVisiblePosition: Int = mSectionedListView.firstVisiblePosition;
			val lastVisiblePosition: Int = mSectionedListView.lastVisiblePosition;
			// Nothing happens if the target row is already on screen.
			if ( ref in firstVisiblePosition..lastVisiblePosition ) return;
			
			// The sectioned scroll runs 200 ms later.
			mSectionedListView.postDelayed( {
				mSectionedListView.setSelectionFromTop( ref, jOffset )
			}, 200 );
			
		} else if ( currentlyShownListView === mListView ) {
			if ( mListView.height > 0 )
				jOffset = ( mListView.height - mListViewHeight ) / 2;
			
			if ( getNumberOfRegularListHeaderCells() > 0 ) ref += getNumberOfRegularListHeaderCells()
			
			val firstVisiblePosition: Int = mListView.firstVisiblePosition
			val lastVisiblePosition: Int = mListView.lastVisiblePosition
			if ( ref in firstVisiblePosition..lastVisiblePosition ) return
			
			mListView.setSelectionFromTop( ref, jOffset );
			
		} else if ( currentlyShownListView === mThumbRecyclerView ) {
			
			val thumbLayout: ThumbLayout? = mCurrentThumbLayout;
			// Thumbnail layouts take the flat index and add their own header cell.
			thumbLayout?.scrollCollectibleIndexToTop( ref );
			
		} else if ( currentlyShownListView == cardViewRecyclerView ) {
			
			// The card layout checks visibility itself and centres the card when it is off screen.
			cardViewLayout.scrolCollectibleIndexToMiddle( element ); // when in a card view, do not do the visibility check, just always scroll
		}
	}
	
	// Like scrollToIndex but without keeping a pending index when there is no current view, and
	// the sectioned list scrolls immediately instead of after a delay.
	fun scrollToIndexIfNotVisible( iNonAdjustedRef: Int ) {
		val currentlyShownListView = mCurrentlyShownListView ?: return;
		if ( iNonAdjustedRef < 0 ) return;
		if ( iNonAdjustedRef >= ( mCollectibles?.size?: 0 ) ) return;
		if ( currentlyShownListView == null ) return;
		
		var iAdjusted = iNonAdjustedRef;
		
		var jOffset = 0;
		if ( currentlyShownListView === mSectionedListView ) {
			// every section up to the target one adds a header row
			var headerCount = 0;
			for ( list in (mSectionedCollectibles?: listOf())) {
				headerCount++;
				iAdjusted -= list.size
				if ( iAdjusted < 0 ) break;
			}
			
			// Same section-header count as in scrollToIndex; e.g. sizes [3, 4] and index 3 give 2
			// headers and position 5, the first item of the second section.
			iAdjusted = iNonAdjustedRef + headerCount;
		}
		
		if ( currentlyShownListView === mSectionedListView ) {
			
			if ( mSectionedListView.height > 0 ) {
				jOffset = ( mSectionedListView.height - mListViewHeight ) / 2;
			}
			if ( getNumberOfRegularListHeaderCells() > 0 ) iAdjusted += ( 1 + getNumberOfRegularListHeaderCells() )
			
			// Scrolls only when the target row is outside the visible range, centring it with
			// jOffset.
			if ( iAdjusted < mSectionedListView.firstVisiblePosition || iAdjusted > mSectionedListView.lastVisiblePosition ) {
				mSectionedListView.setSelectionFromTop( iAdjusted, jOffset )
			}
			
		} else if ( currentlyShownListView === mListView ) {
			
			if ( mListView.height > 0 ) {
				jOffset = ( mListView.height - mListViewHeight ) / 2;
			}
			if ( getNumberOfRegularListHeaderCells() > 0 ) iAdjusted += getNumberOfRegularListHeaderCells()
			
			if ( iAdjusted < mListView.firstVisiblePosition || iAdjusted > mListView.lastVisiblePosition ) {
				mListView.setSelectionFromTop( iAdjusted, jOffset )
			}
			
		} else if ( currentlyShownListView === mThumbRecyclerView ) {
			
			if ( mThumbRecyclerView.height > 0 )
				jOffset = mThumbRecyclerView.height;
					
			val thumbLayout: ThumbLayout? = mCurrentThumbLayout;
			thumbLayout?.scrollCollectibleIndexToTop( iAdjusted );
			
		} else if ( currentlyShownListView == cardViewRecyclerView ) {
			val firstVisiblePosition = cardViewLayout.getFirstVisiblePosition()
			val lastVisiblePosition = cardViewLayout.getLastVisiblePosition()
			
			if (( firstVisiblePosition <= iAdjusted ) && ( lastVisiblePosition >= iAdjusted ) ) return
			
			// The card scroll is posted and takes the flat index; scrollCollectibleIndexToTop adds
			// the card header cells itself.
			cardViewRecyclerView.post {
				cardViewLayout.scrollCollectibleIndexToTop( iNonAdjustedRef )
			}
		}
	}
	
	
	// Each scroll is posted so it runs after pending layout; the card recycler is left as it is.
	fun scrollToTop() {
		if ( view == null ) return
		
		mSectionedListView.post {
			mSectionedListView.setSelection( 0 )
		}
		mListView.post {
			mListView.setSelection( 0 )
		}
		mThumbRecyclerView.post {
			mThumbRecyclerView.scrollTo( 0, 0 )
		}
	}
	
	
	// Read in onActivityCreated, so it must be set before then to decide whether highlights are
	// shown.
	fun setLayout( layout: MainLayoutActivity.Layout? ) {
		mLayout = layout
	}
	
	override fun getResizableView(): View {
		// The whole fragment view is what gets resized; requireView throws if there is none.
		return requireView()
	}
	
	override fun getMinimumSizeDp(): Size? {
		return Size( 200, 200 )
	}
	
	// Recomputed on every access from the current collection hash and the sort option saved for
	// its collection type, so each row or card bind reads preferences and the database again. A
	// missing sub-collection uses type 0.
	open val collectibleListFragmentOptions: CollectibleListFragmentOptions
		get() {
			val subCollectionHash = mPrefs.currentCollectionHash
			val subCollection: SubCollectionBase? = database.getSubCollection( subCollectionHash )
			val collectionTypeId: Int = subCollection?.collectionTypeId ?: 0
			
			val sortOption: SortOption<*> = mPrefs.getSavedSortOptionConfig( collectionTypeId )
			return CollectibleListFragmentOptions( sortOption )
		}
	
	// Subclasses may supply another slider layout; SliderViewHolder looks up views with ids slider
	// and totalsTextView in it.
	open fun getNewSliderViewHolder( parent: ViewGroup ): SliderViewHolder {
		val view: View = LayoutInflater.from( parent.context ).inflate(R.layout.thumbview_scroller, parent, false )
		view.tag = -999
		
		return SliderViewHolder( view )
	}

    enum class ThumbViewScaleType {
        ASPECT_FILL,
        ASPECT_FIT
    }

    open inner class SliderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val slider: Slider = itemView.findViewById(R.id.slider)
        val totalsTextView: TextView = itemView.findViewById(R.id.totalsTextView)
    }

    // Subclasses can override how totals appear in the thumbnail slider cell; the default shows
    // the stored totals text.
    open fun configureTotalsInSlider(sliderViewHolder: SliderViewHolder) {
        sliderViewHolder.totalsTextView.text = totalsText
    }

    // These bottom-bar methods do nothing without a view.
    override fun showSelectionBottomBar() {
        if (this.view == null) {
            return
        }
        mSelectionBottomBar.setVisibility(View.VISIBLE)
    }

    override fun hideSelectionBottomBar() {
        if (this.view == null) {
            return
        }
        mSelectionBottomBar.setVisibility(View.GONE)
    }

    // Zero shows the tap prompt and disables the menu button; any other count shows "N selected".
    override fun setNumSelected(num: Int) {
        if (this.view == null) {
            return
        }
        if (num == 0) {
            mNumSelectedTextView.text = "Tap to select"
        } else {
            mNumSelectedTextView.text = num.toString() + " selected"
        }
        selectMenuButton.isEnabled = (num > 0)
    }

    override fun setSelectButtonToSelectAll() {
        if (this.view == null) {
            return
        }
        mSelectAllButton.text = "All"
    }

    override fun setSelectButtonToSelectNone() {
        if (this.view == null) {
            return
        }
        mSelectAllButton.text = "None"
    }

    // Forwards a card tap with the flat index; a null list sends nothing.
    fun cardViewDidPickPosition(position: Int) {
        if (mCollectibles != null) {
            val checked = onCollectiblePickedListener
            checked?.onPick(this, mCollectibles!!, position)
        }
    }

    fun cardViewDidLongPickPosition(position: Int) {
        if (mCollectibles != null) {
            val checked = onCollectiblePickedListener
            checked?.onLongPick(this, mCollectibles!!, position)
        }
    }

    override val fragment: Fragment
        get() = this

    // The returned item's view is later cast back to IListViewItem when recycled, so that view
    // must implement IListViewItem.
    abstract fun getNewListViewItemForContext(context: Context, parent: ViewGroup): IListViewItem?
    abstract fun showThumbViewStyleToggle(): Boolean

    abstract fun getNewCardViewLayout(context: Context): CardViewLayout

    abstract val thumbnailViewScaleType: ThumbViewScaleType

    // Card presentation on a grid RecyclerView: regular header cells come first, then one card per
    // collectible, and the column count is recalculated from the width on layout passes.
    abstract inner class CardViewLayout {
        /**
         * Each column must be at least 120 dp wide.
         */
        private val minCellWidthDp = 120
        private val adapter: CardViewLayoutAdapter
        val cardLayoutManager: CardLayoutManager
        private val lookup: CardViewSpanSizeLookup
        private val onLayoutListener: View.OnLayoutChangeListener
        private var spacingItemDecoration: GridSpacingItemDecoration

        /**
         * The holders iterated by the visible-cell refreshes; cards outside this set are not
         * touched by those updates.
         */
        val boundViewHolders: HashSet<CardViewHolder> = HashSet()
        protected var attachedRecyclerView: RecyclerView? = null

        init {
            this.adapter = CardViewLayoutAdapter(this, this@CollectibleListFragment)
            this.cardLayoutManager = CardLayoutManager(getContext())
            this.lookup = CardViewSpanSizeLookup(this)

            // The span size lookup lets header cells use a different span from the cards.
            cardLayoutManager.setSpanSizeLookup(lookup)

            // Recalculates the number of columns from the available width and rebuilds the spacing
            onLayoutListener = View.OnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                var anAttachedRecyclerView = attachedRecyclerView
                // Columns are the width in dp divided by 120, rounded down; e.g. 360 dp gives 3.
                // They are rebuilt when the count changes or while initialLoad is still zero or
                // more.
                if (anAttachedRecyclerView != null) {
                    var spanCount: Int = cardLayoutManager.getSpanCount()
                    val widthDp: Int = CLZUtils.convertPixelsToDp(anAttachedRecyclerView.getWidth())
                    val newSpanCount: Int = widthDp / minCellWidthDp
                    if (spanCount != newSpanCount || initialLoad >= 0) {
                        initialLoad--
                        spanCount = newSpanCount
                        cardLayoutManager.setSpanCount(spanCount)
                        // The spacing decoration is swapped in a post, removing the previous one
                        // first so spacings do not add up, and it is rebuilt with the new column
                        // count and current header count.
                        anAttachedRecyclerView.post(Runnable {
                            anAttachedRecyclerView!!.removeItemDecoration(spacingItemDecoration)
                            val margin: Int = CLZUtils.convertDpToPixel(6)
                            spacingItemDecoration = GridSpacingItemDecoration(
                                newSpanCount,
                                margin,
                                true,
                                headerCells.size
                            )
                            anAttachedRecyclerView.addItemDecoration(spacingItemDecoration)
                        })
                    }
                }
            }


            // Placeholder of 10 columns, replaced on the first layout pass since initialLoad
            // starts at 0.
            val margin: Int = CLZUtils.convertDpToPixel(6)
            spacingItemDecoration =
                GridSpacingItemDecoration(10, margin, true, headerCells.size)
        }

        abstract fun getNewViewHolder(): CardViewHolder

        /**
         * Expects views with ids selectionView and imageView in the card layout.
         */
        abstract inner class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val selectionView: View = itemView.findViewById(R.id.selectionView)
            val imageView: ImageView = itemView.findViewById(R.id.imageView)

            var boundPartialResult: PartialResult? = null
            var boundPosition: Int = -1
            /**
             * boundPosition is used directly as the bit index and as the index passed to the
             * callbacks, so it must be the collectible's flat index, not the adapter position that
             * includes header cells.
             */
            open fun bind(
                partialResult: PartialResult,
                boundPosition: Int,
                options: CollectibleListFragmentOptions,
            ) {
                boundPartialResult = partialResult
                this.boundPosition = boundPosition

                itemView.setOnClickListener(View.OnClickListener {
                    // In selection mode a tap flips the card's bit and reports onSelectionPick;
                    // otherwise it picks and highlights the card. The selection overlay is
                    // refreshed either way.
                    if (mInSelectionMode) {
                        if (selectionBitSet == null) {
                            selectionBitSet = BitSet(
                                if (mCollectibles == null) 0 else mCollectibles!!.size
                            )
                        }
                        selectionBitSet?.flip(boundPosition)
                        val collectibleListListener: OnCollectiblePickListener? =
                            this@CollectibleListFragment.onCollectiblePickedListener
                        if (mCollectibles != null) {
                            collectibleListListener?.onSelectionPick(
                                this@CollectibleListFragment,
                                mCollectibles!!,
                                boundPosition
                            )
                        }
                    } else {
                        val fragment: CollectibleListFragment = this@CollectibleListFragment
                        fragment.cardViewDidPickPosition(boundPosition)
                        fragment.highlightedResult = partialResult
                    }
                    updateBackgroundForSelection()
                })

                // A long press flips the bit whatever the mode, reports onLongPick and consumes
                // the event.
                itemView.setOnLongClickListener(View.OnLongClickListener {
                    if (selectionBitSet == null) {
                        selectionBitSet = BitSet(
                            if (mCollectibles == null) 0 else mCollectibles!!.size
                        )
                    }
                    selectionBitSet?.flip(boundPosition)
                    this@CollectibleListFragment.cardViewDidLongPickPosition(boundPosition)
                    updateBackgroundForSelection()
                    true
                })

                updateBackgroundForHighlight()

                updateBackgroundForSelection()
            }

            /**
             * Highlighted when the bound result equals highlightedResult (if shown) or the brief
             * highlight; this uses the background drawable, not a separate overlay.
             */
            fun updateBackgroundForHighlight() {
                if (showHighlightedCells && boundPartialResult == highlightedResult
                    || boundPartialResult == brieflyHighlightedResult
                ) {
                    itemView.setBackgroundResource(R.drawable.issue_cell_background_selected)
                    return
                }
                itemView.setBackgroundResource(R.drawable.issue_cell_background)
            }

            /**
             * The selection overlay is shown only in selection mode with the card's bit set.
             */
            fun updateBackgroundForSelection() {
                if (mInSelectionMode) {
                    if ((selectionBitSet != null) && selectionBitSet!!.get(boundPosition)) {
                        selectionView.setVisibility(View.VISIBLE)
                    } else {
                        selectionView.setVisibility(View.GONE)
                    }
                } else {
                    selectionView.setVisibility(View.GONE)
                }
            }
        }

        /**
         * Centres a card that is off screen; cellHeight is taken from whichever bound holder the
         * set yields last, and is 0 when none is bound. E.g. a 1600 px recycler with 400 px cards
         * gives an offset of 600.
         */
        fun scrolCollectibleIndexToMiddle(collectibleIndex: Int) {
            var cellHeight = 0
            for (cardViewHolder in boundViewHolders) {
                cellHeight = cardViewHolder.itemView.height
            }
            val screenHeight = this@CollectibleListFragment.cardViewRecyclerView.height
            val padding = (screenHeight - cellHeight) / 2
            val collectionItemPosition = collectibleIndex + numberOfHeaderCells
            val firstVisiblePosition = cardLayoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = cardLayoutManager.findLastVisibleItemPosition()

            if (collectionItemPosition >= firstVisiblePosition &&
                collectionItemPosition <= lastVisiblePosition
            ) {
                return
            }
            cardLayoutManager.scrollToPositionWithOffset(
                collectionItemPosition,
                padding
            )
        }

        fun updateBackgroundsForAllVisibleCells() {
            for (cardViewHolder in boundViewHolders) {
                cardViewHolder.updateBackgroundForSelection()
            }
        }

        fun updateHighlightForAllVisibleCells() {
            for (cardViewHolder in boundViewHolders) {
                cardViewHolder.updateBackgroundForHighlight()
            }
        }

        abstract fun configureHeaderViewHolder(headerViewHolder: HeaderViewHolder)

        /**
         * One entry per header cell, in order: 0 for header text, 2 for totals. Its size is the
         * offset between adapter positions and flat indices.
         */
        val headerCells: List<Int>
            get() {
                val sectionViewTypes = ArrayList<Int>()
                if (TextUtils.isEmpty(mHeaderText) == false) {
                    sectionViewTypes.add(0)
                }
                if (showTotals()) {
                    sectionViewTypes.add(2)
                }
                return sectionViewTypes
            }

        val numberOfHeaderCells: Int
            get() = headerCells.size

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val titleTextView: TextView = itemView.findViewById(R.id.list_headerview_text)
            val linkTextView: TextView = itemView.findViewById(R.id.list_headerview_link)
        }

        open inner class TotalsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val totalsTextView: TextView = itemView.findViewById(R.id.totalsTextView)
        }

        /**
         * Subclasses may replace the totals cell; the default layout must contain totalsTextView.
         */
        open fun getTotalsViewHolder(parent: ViewGroup): TotalsViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.mail_list_header_totalscell, parent, false)
            return TotalsViewHolder(view)
        }

        open fun bindTotalsViewHolder(totalsViewHolder: TotalsViewHolder) {
            totalsViewHolder.totalsTextView.text = totalsText
        }

        /**
         * Installs adapter, layout manager, spacing and the layout listener; the recycler is
         * remembered so the layout listener can read its width.
         */
        fun attachToRecyclerView(recyclerView: RecyclerView) {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = cardLayoutManager
            recyclerView.addItemDecoration(spacingItemDecoration)
            recyclerView.addOnLayoutChangeListener(onLayoutListener)

            attachedRecyclerView = recyclerView
        }

        /**
         * Reverses attachToRecyclerView; the layout listener does nothing after this, since
         * attachedRecyclerView is null.
         */
        fun detachRecyclerView(recyclerView: RecyclerView) {
            recyclerView.setAdapter(null)
            recyclerView.setLayoutManager(null)
            recyclerView.removeItemDecoration(spacingItemDecoration)
            recyclerView.removeOnLayoutChangeListener(onLayoutListener)

            attachedRecyclerView = null
        }

        /**
         * The refresh is posted, so it happens after the current layout pass.
         */
        fun reloadData() {
            cardViewRecyclerView.post { adapter.notifyDataSetChanged() }
        }

        fun getFirstVisiblePosition(): Int {
            return cardLayoutManager.findFirstVisibleItemPosition()
        }

        fun getLastVisiblePosition(): Int {
            return cardLayoutManager.findLastVisibleItemPosition()
        }

        val firstVisibleCollectibleIndex: Int
            get() = cardLayoutManager.findFirstVisibleItemPosition() - this.numberOfHeaderCells

        /**
         * Puts the card at the top of the recycler, adding the header cells to the flat index.
         */
        fun scrollCollectibleIndexToTop(collectibleIndex: Int) {
            val collectionItemPosition = collectibleIndex + this.numberOfHeaderCells
            cardLayoutManager.scrollToPositionWithOffset(collectionItemPosition, 0)
        }
    }

	/*
	 * Base for the thumbnail layouts: the slider, the layout toggle button,
	 * scrolling and updating the bound cells.
	 */
	abstract inner class ThumbLayout
	{
		/**
		 * Should initialize this layout.
		 */
		abstract fun initialize()

		/**
		 * Should attach to the recycler view.
		 *
		 */
		abstract fun attachToRecyclerView()

		/**
		 * Should de-attach from the recycler view.
		 */
		abstract fun deattachFromRecyclerView()

		/**
		 * Should scroll a certain collectible index to the top
		 * @param index the index of an element
		 */
		abstract fun scrollCollectibleIndexToTop(index: Int)

		/*
		 * Should return the collectible index of the first visible thumbnail.
		 *
		 */
		abstract fun getFirstVisibleCollectibleIndex(): Int

		/**
		 * @return first visible position
		 */
		abstract fun getFirstVisiblePosition(): Int

		// Adapter position of the last visible cell, header included.
		abstract fun getLastVisiblePosition(): Int

		/**
		 * Shows or hides the layout toggle button and sets its icon for the current layout style.
		 * Subclasses also configure the slider.
		 */
		open fun configureSlider()
		{
			// Shows the toggle only when the subclass allows it, and shows the icon of the style
			// currently saved in preferences.
			val toggleButton = toggleThumbLayoutImageButton
			if (toggleButton != null)
			{
				//setting the button image based on current layout style
				toggleButton.visibility = if (showThumbViewStyleToggle()) View.VISIBLE else View.GONE
				toggleButton.setOnClickListener { toggleThumbnailViewLayout() }
				when (mPrefs.thumbnailViewLayoutStyle)
				{
					ThumbViewLayoutStyle.GREEDO -> toggleButton.setImageResource(
							R.drawable.ic_flexlayout24
					)
					else                        -> toggleButton.setImageResource(
							R.drawable.ic_gridlayout24
					)
				}
			}
		}

		// One header cell at position 0, which both thumbnail layouts subtract to reach flat
		// indices.
		fun getHeaderCells(): List<Int>
		{
			val r: MutableList<Int> = ArrayList()
			//the first position is taken by the header cell
			r.add(0)
			return r
		}

		abstract fun didStopResizing()

		abstract fun reloadLists()

		abstract fun notifyDataSetChanged()

		/**
		 * Updates the selection background of all bound cells
		 */
		abstract fun updateBackgroundsForAllVisibleCells()

		/**
		 * Updates the highlight of all bound cells.
		 */
		abstract fun updateHighlightForAllVisibleCells()

		/**
		 * This method tells the layout that the number of desired thumbs was possibly updated
		 */
		abstract fun updateDesiredNumberOfThumbs()
	}

	// Row layout where each thumbnail keeps its cover's aspect ratio and rows are fitted to a
	// maximum height calculated from the desired thumbnail width.
	inner class ThumbLayoutGreedo : ThumbLayout(), GreedoLayoutSizeCalculator.SizeCalculatorDelegate
	{
		// Spacing of 2 dp between thumbnails.
		private val itemSpacing = CLZUtils.convertDpToPixel(2)
		// Desired thumbnail width in pixels, from preferences and at least 55 dp.
		var desiredWidth = 0
		var actualWidth = 0
		var actualHeight = 0
		var attached = false
		var initialized = false
		// The layout manager asks this class for each item's aspect ratio.
		val mGreedoLayoutManager = GreedoLayoutManager(this)
		private val mAspectRatioMap: MutableMap<PartialResult, Double> = HashMap()
		private val mItemDecoration: RecyclerView.ItemDecoration = GreedoSpacingItemDecoration(itemSpacing)
		// On each layout pass with a known width, the number of columns nearest the desired width
		// decides the cell width, and the row height follows from it; the slider is reconfigured
		// afterwards in every case.
		private val mOnLayoutChangeListener: View.OnLayoutChangeListener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
			val parentWidth = view.width
			if (parentWidth > 0 && desiredWidth > 0)
			{
				// number of columns closest to the desired width, one pixel between the cells
				val parentWidthDouble = parentWidth.toDouble()
				// E.g. width 1080 px and desired width 300 px give round(3.6) = 4 columns; 1 px is
				// left for each gap, so the width is floor((1080 − 5) / 4) = 268 px.
				val columns = Math.round(parentWidthDouble / desiredWidth).toInt()
				actualWidth = Math.floor((parentWidthDouble - (columns + 1) * 1.0) / columns).toInt()
				// The width is never smaller than 55 dp.
				if (actualWidth < CLZUtils.convertDpToPixel(55))
				{
					actualWidth = CLZUtils.convertDpToPixel(55)
				}
				// Row height is the cell width times the aspect ratio from resources, rounded
				// down.
				actualHeight = Math.floor((actualWidth * ResourcesCompat.getFloat(resources, R.dimen.thumbnailAspectRatio)).toDouble()).toInt()
				// The row height is applied in a post, outside the layout pass that triggered it.
				mThumbRecyclerView.post(Runnable {
					mGreedoLayoutManager.setMaxRowHeight(actualHeight)
					mGreedoLayoutManager.requestLayout()
				})
			}
			configureSlider()
		}
		private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener()
		{
		}
		private val recyclerViewAdapter: ThumbLayoutGreedoRecyclerViewAdapter = ThumbLayoutGreedoRecyclerViewAdapter(this@CollectibleListFragment, this).apply { setHasStableIds(false) }

		override fun didStopResizing()
		{
		}

		override fun updateDesiredNumberOfThumbs()
		{
		}

		// Width divided by height of the cover when both are positive, e.g. 600 by 900 gives
		// 0.667; otherwise the inverse of the resource aspect ratio. Indices past the list give
		// 1.0.
		override fun aspectRatioForIndex(index: Int): Double
		{
			if (index >= mCollectibles!!.size) return 1.0
			val result = mCollectibles!![index]
			val width = result.displayCoverWidth
			val height = result.displayCoverHeight
			return if (result.displayCoverWidth > 0 && result.displayCoverHeight > 0)
			{
				result.displayCoverWidth / result.displayCoverHeight.toDouble()
			}
			else
			{
				(1 / ResourcesCompat.getFloat(resources, R.dimen.thumbnailAspectRatio)).toDouble()
			}
		}

		// Holders iterated by the selection and highlight refreshes below.
		val boundThumbViewHolders: HashSet<ThumbViewHolderGreedo> = HashSet()
		override fun updateBackgroundsForAllVisibleCells()
		{
			val backgroundSelectionThumbViewHolderGreedoIterator: Iterator<ThumbViewHolderGreedo> = boundThumbViewHolders.iterator()
			while (backgroundSelectionThumbViewHolderGreedoIterator.hasNext())
			{
				backgroundSelectionThumbViewHolderGreedoIterator.next().updateBackgroundForSelection()
			}
		}

		override fun updateHighlightForAllVisibleCells()
		{
			val holderIterator: Iterator<ThumbViewHolderGreedo> = boundThumbViewHolders.iterator()
			while (holderIterator.hasNext())
			{
				holderIterator.next().updateBackgroundForHighlight()
			}
		}

		// Runs once; later calls return at once, so a changed preference only takes effect in a
		// new fragment.
		override fun initialize()
		{
			if (initialized) return
			desiredWidth = if (mPrefs.desiredThumbnailWidthDp < 55)
			{
				CLZUtils.convertDpToPixel(55)
			}
			else
			{
				CLZUtils.convertDpToPixel(mPrefs.desiredThumbnailWidthDp)
			}
			// The first cell is treated as a header by the layout manager, matching
			// getHeaderCells.
			mGreedoLayoutManager.setFirstViewAsHeader(true)
			initialized = true
		}

		// Installs the Greedo layout manager, spacing, adapter and listeners on the shared
		// thumbnail recycler; deattachFromRecyclerView removes the same set.
		override fun attachToRecyclerView()
		{
			mThumbRecyclerView.setLayoutManager(mGreedoLayoutManager)
			mThumbRecyclerView.addItemDecoration(mItemDecoration)
			mThumbRecyclerView.adapter = recyclerViewAdapter
			mThumbRecyclerView.addOnLayoutChangeListener(mOnLayoutChangeListener)
			attached = true
			mThumbRecyclerView.addOnScrollListener(onScrollListener)
		}

		override fun deattachFromRecyclerView()
		{
			mThumbRecyclerView.setLayoutManager(null)
			mThumbRecyclerView.removeItemDecoration(mItemDecoration)
			mThumbRecyclerView.adapter = null
			mThumbRecyclerView.removeOnLayoutChangeListener(mOnLayoutChangeListener)
			attached = false
			mThumbRecyclerView.removeOnScrollListener(onScrollListener)
		}

		override fun reloadLists()
		{
			// update collectibles to the recyclerview
			mThumbRecyclerView.adapter = recyclerViewAdapter
		}

		// Clears the aspect-ratio map before rebinding every cell.
		override fun notifyDataSetChanged()
		{
			mAspectRatioMap.clear()
			recyclerViewAdapter.notifyDataSetChanged()
		}

		override fun getFirstVisiblePosition(): Int
		{
			return mGreedoLayoutManager.findFirstVisibleItemPosition()
		}

		override fun getLastVisiblePosition(): Int
		{
			return mGreedoLayoutManager.findLastVisibleItemPosition()
		}

		override fun getFirstVisibleCollectibleIndex(): Int
		{
			// Subtracts the single header cell; while that cell is on screen the result is -1.
			return mGreedoLayoutManager.findFirstVisibleItemPosition() - getHeaderCells().size
		}

		// Scrolls the collectible to the top only when its cell is not already visible.
		override fun scrollCollectibleIndexToTop(index: Int)
		{
			//offset with the addition of an extra cell
			val position = index + getHeaderCells().size
			val firstPosition = mGreedoLayoutManager.findFirstVisibleItemPosition()
			val lastPosition = mGreedoLayoutManager.findLastVisibleItemPosition()
			if (position >= firstPosition && position <= lastPosition) return
			mGreedoLayoutManager.scrollToPositionWithOffset(position, 0)
		}

		// The slider runs from 0 to one less than the maximum column count; a higher value means
		// fewer, wider thumbnails. E.g. 6 maximum columns and 4 actual columns give position 2,
		// clamped to 0..5.
		override fun configureSlider()
		{
			super.configureSlider()
			val slider = slider ?: return
			val maxThumbs = maxThumbsForCurrentWidth
			val maxThumbsTmp = maxThumbs - 1
			val minValue = 0
			slider.valueFrom = minValue.toFloat()
			slider.valueTo = maxThumbsTmp.toFloat()
			slider.stepSize = 1f
			var position = maxThumbs - Math.round((mThumbRecyclerView.width / desiredWidth.toDouble())).toInt()
			if (position < 0)
			{
				position = 0
			}
			if (position > maxThumbsTmp)
			{
				position = maxThumbsTmp
			}
			slider.value = position.toFloat()
		}
	}

  /**
   * ThumbLayout for the Grid view.
   */
  inner class ThumbLayoutGrid : ThumbLayout() {
    /**
     * Built in each initialize call and attached only while this layout is attached.
     */
    private lateinit var mFastScroller: RFastScroller
    var gridLayoutManager: ThumbGridLayoutManager? = null
    var initialized = false
    var attached = false

    /**
     * Placeholder for 2 columns with one header cell, replaced by updateSpanCount.
     */
    private var mItemDecoration: RecyclerView.ItemDecoration =
      GridSpacingItemDecoration(2, CLZUtils.convertDpToPixel(2), true, 1)

    /**
     * Touches go to the pinch detector; returning false lets the recycler still scroll.
     */
    private val mOnTouchListener = View.OnTouchListener { v, event ->
      scaleGestureDetector!!.onTouchEvent(event)

      false
    }

    private var scaleGestureDetector: ScaleGestureDetector? = null

    /**
     * Once a width is known the pending desired count is applied; columns narrower than 55 dp are
     * then reduced to as many as fit, and the slider is reconfigured.
     */
    private val mOnLayoutChangeListener = View.OnLayoutChangeListener {
        v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
      val width = v.width

      if (width > 0) {
        updateDesiredNumberOfThumbs()
      }

      // E.g. 1080 px with 8 columns gives 135 px per column; if 55 dp is 165 px that is too
      // narrow, so 1080 / 165 = 6 columns are used.
      if (width / gridLayoutManager!!.spanCount < CLZUtils.convertDpToPixel(55)) {
        val spanCount = width / CLZUtils.convertDpToPixel(55)
        updateSpanCount(spanCount)
      }

      configureSlider()
    }

    /**
     * Sets the column count, replaces the spacing decoration (removing the old one first so
     * spacings do not add up) and reports the count through onCollectiblePickedListener, which
     * must be set since it is called with !!.
     */
    fun updateSpanCount(spanCount: Int) {
      gridLayoutManager!!.spanCount = spanCount

      mThumbRecyclerView.removeItemDecoration(mItemDecoration)
      mItemDecoration = GridSpacingItemDecoration(
        spanCount,
        CLZUtils.convertDpToPixel(2),
        true,
        1
      )
      mThumbRecyclerView.addItemDecoration(mItemDecoration)

      onCollectiblePickedListener!!.didSetNumberOfHorizontalThumbs(spanCount)
    }

    override fun initialize() {
      // Safe to call repeatedly; the fast scroller is built on every call for the current
      // RecyclerView, while only the first call builds the layout manager and gesture detector.
      val activity = activity!!
      val textColor = ContextCompat.getColor(activity, R.color.textColorSecondary)
      val accentColor = ContextCompat.getColor(activity, R.color.colorPrimary)
      mFastScroller = RFastScroller(mThumbRecyclerView, textColor, accentColor)
      mFastScroller.removeFromRecyclerView()
      if (initialized) {
        return
      }
      // The starting column count comes from the pick listener.
      val spanCount = onCollectiblePickedListener!!.getNumberOfHorizontalThumbs()

      gridLayoutManager = ThumbGridLayoutManager(requireContext(), spanCount)
      // Cell height follows the aspect ratio from resources.
      gridLayoutManager!!.aspectRatio = ResourcesCompat.getFloat(resources, R.dimen.thumbnailAspectRatio)
      // The span size lookup lets the header cell use a different span from the thumbnails.
      gridLayoutManager!!.spanSizeLookup = ThumbSpanSizeLookup(this)

      // Pinch gestures go to the scale listener, which gets both this layout and the fragment.
      scaleGestureDetector = ScaleGestureDetector(
        context!!, ThumbLayoutGridScaleListener(this, this@CollectibleListFragment)
      )

      initialized = true
    }

    /**
     * Needs initialize first: the layout manager and fast scroller are created there.
     */
    override fun attachToRecyclerView() {
      mThumbRecyclerView.setLayoutManager(gridLayoutManager)

      mFastScroller.attachToRecyclerView()
      mThumbRecyclerView.setAdapter(recyclerViewAdapter)
      mThumbRecyclerView.addOnLayoutChangeListener(mOnLayoutChangeListener)
      mThumbRecyclerView.addItemDecoration(mItemDecoration)
      mThumbRecyclerView.setOnTouchListener(mOnTouchListener)

      attached = true
    }

    /**
     * Reverses attachToRecyclerView, including the touch listener.
     */
    override fun deattachFromRecyclerView() {
      mThumbRecyclerView.setLayoutManager(null)

      mFastScroller.removeFromRecyclerView()
      mThumbRecyclerView.setAdapter(null)
      mThumbRecyclerView.removeOnLayoutChangeListener(mOnLayoutChangeListener)
      mThumbRecyclerView.removeItemDecoration(mItemDecoration)
      mThumbRecyclerView.setOnTouchListener(null)

      attached = false
    }

    /**
     * Applies a pending column count, capped at the maximum that fits, then clears it. E.g. 10
     * desired with room for 6 gives 6 columns. Without a layout manager or width the value stays
     * pending.
     */
    override fun updateDesiredNumberOfThumbs() {
      if (mDesiredNumberOfThumbs <= 0) {
        return
      }

      if (gridLayoutManager != null && maxThumbsForCurrentWidth > 0) {
        if (mDesiredNumberOfThumbs > maxThumbsForCurrentWidth) {
          mDesiredNumberOfThumbs = maxThumbsForCurrentWidth
        }

        updateSpanCount(mDesiredNumberOfThumbs)
        mDesiredNumberOfThumbs = 0
      }
    }

    /**
     * Holders iterated by the selection and highlight refreshes below.
     */
    val boundThumbViewHolders = HashSet<ThumbViewHolder>()

    val recyclerViewAdapter: RecyclerView.Adapter<*> =
      ThumbRecyclerViewAdapter(this@CollectibleListFragment, this)

    override fun reloadLists() {
      mThumbRecyclerView.setAdapter(recyclerViewAdapter)
    }

    /**
     * Same mapping as the Greedo slider: value = maximum columns minus current columns, clamped to
     * 0..max−1; e.g. 6 and 4 give 2.
     */
    override fun configureSlider() {
      super.configureSlider()

      val slider = slider ?: return

      val maxThumbs = maxThumbsForCurrentWidth

      slider.valueFrom = 0f
      slider.valueTo = (maxThumbs - 1).toFloat()
      slider.stepSize = 1f
      val spanOffset = maxThumbs - gridLayoutManager!!.spanCount
      slider.value = (if (spanOffset >= 0) spanOffset else 0).coerceAtMost(maxThumbs - 1)
        .toFloat()
    }

    /**
     * The slider cell at position 0 is the only header cell.
     */
    val numHeaderCells = 1
    /**
     * Rebinds every collectible cell after a resize, leaving the header cell alone.
     */
    override fun didStopResizing() {
      recyclerViewAdapter.notifyItemRangeChanged(
        numHeaderCells,
        mCollectibles!!.size
      )
    }

    override fun notifyDataSetChanged() {
      recyclerViewAdapter.notifyDataSetChanged()
    }

    override fun getFirstVisiblePosition(): Int {
      return gridLayoutManager?.findFirstVisibleItemPosition() ?: -1
    }

    override fun getLastVisiblePosition(): Int {
      return gridLayoutManager?.findLastVisibleItemPosition() ?: -1
    }

    override fun getFirstVisibleCollectibleIndex(): Int {
      // Subtracts the header cell; -1 comes out when the slider cell is first, and -2 when no
      // layout manager exists.
      return getFirstVisiblePosition() - numHeaderCells
    }

    override fun updateBackgroundsForAllVisibleCells() {
      for (holder in boundThumbViewHolders) {
        holder.updateBackgroundForSelection()
      }
    }

    override fun updateHighlightForAllVisibleCells() {
      for (holder in boundThumbViewHolders) {
        holder.updateBackgroundForHighlight()
      }
    }

    /**
     * Scrolls to the top only when the target cell is outside the visible range.
     */
    override fun scrollCollectibleIndexToTop(index: Int) {
      val recyclerViewIndex = index + numHeaderCells
      val firstIndex = gridLayoutManager?.findFirstVisibleItemPosition() ?: -1
      val lastIndex = gridLayoutManager?.findLastVisibleItemPosition() ?: -1
      if (recyclerViewIndex < firstIndex || recyclerViewIndex > lastIndex) {
        gridLayoutManager?.scrollToPositionWithOffset(recyclerViewIndex, 0)
      }
    }
  }

// -------------------------------------------------------------------------------------------------
  inner class ThumbViewHolder(val greedoLayoutCell: GreedoLayoutCell) : RecyclerView.ViewHolder(greedoLayoutCell) {
    /**
     * boundPosition is read as a bit index into selectionBitSet, so it holds the flat index of the
     * bound collectible.
     */
    var boundPartialResult: PartialResult? = null
    var boundPosition = -1

    /**
     * The selection overlay shows only in selection mode with this cell's bit set.
     */
    fun updateBackgroundForSelection() {
      if (mInSelectionMode) {
        val bitset = selectionBitSet
        if (bitset != null && bitset[boundPosition]) {
          greedoLayoutCell.selectionView.visibility = View.VISIBLE
        } else {
          greedoLayoutCell.selectionView.visibility = View.GONE
        }
      } else {
        greedoLayoutCell.selectionView.visibility = View.GONE
      }
    }

    /**
     * Highlighting uses a separate overlay view, shown for highlightedResult (if shown) or the
     * brief highlight.
     */
    fun updateBackgroundForHighlight() {
      if ((showHighlightedCells && boundPartialResult == highlightedResult)
        || boundPartialResult == brieflyHighlightedResult
      ) {
        greedoLayoutCell.highlightView.visibility = View.VISIBLE
      } else {
        greedoLayoutCell.highlightView.visibility = View.GONE
      }
    }
  }

  // Same selection and highlight logic as ThumbViewHolder, for cells in the Greedo layout.
  inner class ThumbViewHolderGreedo(val greedoLayoutCell: GreedoLayoutCell) : RecyclerView.ViewHolder(greedoLayoutCell) {
    var boundPartialResult: PartialResult? = null
    var boundPosition = -1

    fun updateBackgroundForSelection() {
      if (mInSelectionMode) {
        val bitset = selectionBitSet
        if (bitset != null && bitset[boundPosition]) {
          greedoLayoutCell.selectionView.visibility = View.VISIBLE
        } else {
          greedoLayoutCell.selectionView.visibility = View.GONE
        }
      } else {
        greedoLayoutCell.selectionView.visibility = View.GONE
      }
    }

    fun updateBackgroundForHighlight() {
      if ((showHighlightedCells && boundPartialResult == highlightedResult)
        || boundPartialResult == brieflyHighlightedResult
      ) {
        greedoLayoutCell.highlightView.visibility = View.VISIBLE
      } else {
        greedoLayoutCell.highlightView.visibility = View.GONE
      }
    }
  }

  // Each mode has an identifier string, a top-bar icon and a display name.
  enum class ViewMode private constructor(
    val identifier: String, val iconResourceId: Int, val displayName: String
  ) {
    LIST("LIST", R.drawable.ic_view_list, "List"),
    CARDVIEW("CARDVIEW", R.drawable.ic_view_cards, "Cards"),
    COVERWALL("COVERWALL", R.drawable.ic_view_thumbs, "Images");

    companion object {

      /**
       * Any unknown or null identifier maps to the default mode.
       */
      @JvmStatic
      fun viewModeForIdentifier(s: String?): ViewMode {
        if (LIST.identifier == s) {
          return LIST
        }

        if (COVERWALL.identifier == s) {
          return COVERWALL
        }

        if (CARDVIEW.identifier == s) {
          return CARDVIEW
        }

        // Return LIST as the default.
        return defaultViewMode
      }

      /**
       * LIST is the mode new fragments start with and the fallback for unknown identifiers.
       */
      @JvmStatic
      val defaultViewMode: ViewMode
        get() = LIST
    }
  }
}
