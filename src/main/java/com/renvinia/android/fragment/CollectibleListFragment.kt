package com.renvinia.android.fragment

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

abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener
{
    interface HeaderCellLinkListener
    {
        fun onHeaderCellLinkPushed(fragment: CollectibleListFragment)
    }

    companion object {
        /**
         * The VIEWTYPE values below are returned as adapter view types and must stay within 0
         * until the type count.
         */
        private const val LIST_VIEWTYPE_ALL_COLLECTIBLES = 1
        private const val LIST_VIEWTYPE_COLLECTIBLE = 0
        private const val THUMB_COVER_MIN_SIZE_DP = 55
        private const val VIEWTYPE_CARD_CELL = 1
        private const val VIEWTYPE_CARD_HEADER = 0
        private const val VIEWTYPE_CARD_TOTALS = 2
        private const val VIEWTYPE_THUMB_IMAGE = 1
        private const val VIEWTYPE_THUMB_SLIDER = 0
    }

    private var initialLoad = 0
    private var initialScrollTo: Int? = null
    private var mDesiredNumberOfThumbs: Int = 0
    internal lateinit var mPrefs: Prefs
    private var scrollListener: OnScrollListener? = null
    private var showHighlightedCells = true

    private val recyclerViewScrollListener = object : RecyclerView.OnScrollListener()
    {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
        {
            super.onScrolled(recyclerView, dx, dy)
            // The listener is read on every event, so a replaced listener takes effect without
            // registering this one again.
            val scrollListener = this@CollectibleListFragment.getScrollListener()
            scrollListener?.onListViewScroll(dy)
        }
    }

    private val listViewScrollListener = object : PixelScrollDetector()
    {
        // Forwards the pixel offset for list views, while the RecyclerView listener above forwards
        // dy, so the scroll listener gets the same kind of value from both.
        override fun onScroll(view: AbsListView, offset: Int) {
            val scrollListener = this@CollectibleListFragment.getScrollListener()
            scrollListener?.onListViewScroll(offset)
        }
    }

    private var mHeaderText: String? = null
    private var mShowHeaderLink = false
    private var mTopBarFolderButtonVisible = false
    private var mTopBarBackButtonVisible = true
    private var mTopBarChangeViewButtonVisible = false
    private var mTopBarSortingButtonVisible = false
    private var topBarJumpToButtonVisible = false
    private var mTopBarFolderText = ""
    private var mTopBarFolderCountText = ""
    private var mBreadCrumbData = BreadCrumbData.getEmpty()
    protected var mCollectibles: List<PartialResult>? = null
    private var mSectionedCollectibles: List<List<PartialResult>>? = null
    private var highlightedResult: PartialResult? = null
    private var brieflyHighlightedResult: PartialResult? = null
    private var resultToHighlightBriefly: PartialResult? = null
    protected var mLayout: MainLayoutActivity.Layout? = null
    private var mSectionedListView: PinnedHeaderListView? = null
    internal var mThumbRecyclerView: RecyclerView? = null
    private var mGridViewHeight = 0
    private var mListView: ListView? = null
    private var mListViewHeight = 0
    private var mListTopBarListener: ListTopBarListener? = null
    private var onCollectiblePickedListener: OnCollectiblePickListener? = null
    protected var mCurrentlyShownListView: View? = null
    private var mHeaderCell: LinearLayout? = null
    private var mHeaderCellTextView: TextView? = null
    private var mHeaderCellLinkListener: HeaderCellLinkListener? = null
    private var mHeaderCellLinkTextView: TextView? = null
    private var mHeaderSectionCell: FrameLayout? = null
    protected var mSectionTitles: List<String>? = null
    private var mTotalsCell: View? = null
    private var mTotalsTextView: TextView? = null
    lateinit var selectMenuButton: Button
        private set
    private var mFrameLayout: FrameLayout? = null
    private var mTopBar: ListTopBar? = null
    private var mSelectionBottomBar: LinearLayout? = null
    private var mSelectAllButton: Button? = null
    private var tabletSyncAnchor: View? = null
    private var tabletAddAnchor: View? = null
    private var mNumSelectedTextView: TextView? = null
    private var bottomSystemBarMarginEnabled = false
    private var cardViewLayout: CardViewLayout? = null
    private var cardViewRecyclerView: RecyclerView? = null

    var collectibles: List<PartialResult>?
        get() = mCollectibles
        set(collectiblesList)
        {
            // Assigning a new list reloads the shown lists right away, so callers don't refresh
            // them themselves.
            mCollectibles = collectiblesList

            reloadLists()
        }

    protected var mViewMode: ViewMode = ViewMode.getDefaultViewMode()

    private var _topBarTextViewText: CharSequence? = null

    internal var mInSelectionMode = false
    private var totalsText: CharSequence? = null
    internal var selectionBitSet: BitSet? = null

    private val database = CLZApplication.getInstance().database

    private val mThumbLayoutGrid = ThumbLayoutGrid()
    private val mThumbLayoutGreedo = ThumbLayoutGreedo()
    private var mCurrentThumbLayout: ThumbLayout? = null
    internal var slider: Slider? = null
    internal var toggleThumbLayoutImageButton: ImageButton? = null

    private var mSelectionModeListener: SelectionModeListener? = null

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

        fun getNumberOfHorizontalThumbs(): Int

        fun didSetNumberOfHorizontalThumbs(i: Int)
    }

    interface SelectionModeListener {
        fun selectAllButtonPushed(fragment: CollectibleListFragment)

        fun menuButtonPushed(fragment: CollectibleListFragment, anchorButton: Button)
    }

    open class CollectibleListFragmentOptions(val sortOption: SortOption<*>)

    private val mSectionedListAdapter =
        object : SectionedBaseAdapter() {

            override fun getItem(section: Int, position: Int): Any? {
                var sectionIndex = section
                // When regular list header cells exist, section 0 holds them and every collectible
                // section moves up by one. Each method below undoes that shift before indexing the
                // lists.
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
                // Needs either the sectioned or the flat list to be set; if both are null this
                // throws instead of returning null.
                return o!!
            }

            override fun getSectionCount(): Int {
                var count = 0
                if (getNumberOfRegularListHeaderCells() > 0) {
                    count += 1
                }
                // Only non-empty sections are counted. Without sections, a non-empty flat list is
                // reported as one section.
                return if (ListUtils.emptyIfNull(mSectionedCollectibles).size > 0) {
                    for (sectionList in mSectionedCollectibles!!) if (sectionList.size > 0) count += 1

                    count
                } else if (ListUtils.emptyIfNull(mCollectibles).size > 0) {
                    1
                } else
                    count
            }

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

            override fun getItemView(section: Int, position: Int, view: View?, parent: ViewGroup?): View? {
                var sectionIndex = section
                if (getNumberOfRegularListHeaderCells() > 0) {
                    if (sectionIndex == 0) return getRegularListHeaderCells()[position]
                    sectionIndex -= 1
                }

                val item: IListViewItem? = if (view != null) view as IListViewItem else getNewListViewItemForContext(context, parent)

                var coll: PartialResult? = null
                run loop@ {
                    // Looks up the sectioned list first and falls back to the flat list by row
                    // position. If neither has the row, the cell is bound with a null collectible.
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

                // A recycled cell is reset before it is rebound. The null case binds straight
                // away.
                if (coll != null)
                {
                    item!!.prepareForReuse()
                    item.setCollectible(coll, getCollectibleListFragmentOptions(), mPrefs)
                } else
                {
                    item!!.setCollectible(null, getCollectibleListFragmentOptions(), mPrefs)
                }

                // Set listItemIndex to actual listview-position
                val listItemIndex = convertSectionedToFlatIndex(sectionIndex, position)

                // Selection mode takes precedence, so highlight backgrounds are not applied while
                // selecting.
                if (mInSelectionMode)
                {
                    if (selectionBitSet != null)
                    {
                        item.setBackgroundForSelected(selectionBitSet!![listItemIndex])
                    }
                }
                else
                {
                    // The brief highlight shows even when highlighted cells are turned off; the
                    // lasting highlight needs both the setting and a match.
                    if ((getShowHighlightedCells() && coll == getHighlightedResult()) || coll == brieflyHighlightedResult)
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

            override fun getItemId(section: Int, position: Int): Long {
                // Ids pack the section and row into one number, so section 2, row 15 gives 200015.
                // They stay distinct only while every section has fewer than 100000 rows.
                return (section * 100000 + position).toLong()
            }

            override fun getSectionHeaderViewTypeCount(): Int {
                return 2
            }

            override fun getItemViewTypeCount(): Int {
                return 2
            }

            override fun getItemViewType(section: Int, position: Int): Int {
                // The header section uses view type 1 and collectible rows use 0. Both must stay
                // below the type counts of 2 returned above, or the list cannot recycle views.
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

            override fun getSectionHeaderView(section: Int, view: View?, parent: ViewGroup): View? {
                var sectionIndex = section
                if (getNumberOfRegularListHeaderCells() > 0) {
                    // The header section returns its own prebuilt cell and never uses the recycled
                    // view.
                    if (sectionIndex == 0) return getMHeaderSectionCell()

                    sectionIndex -= 1
                }

                if (mSectionedCollectibles != null) {
                    // Used as the title when there are fewer titles than sections.
                    var sectionTitle = "#"
                    if (mSectionTitles != null && sectionIndex < mSectionTitles!!.size) {
                        sectionTitle = mSectionTitles!![sectionIndex]
                    }

                    val headerView = (view ?: LayoutInflater.from(
                        activity
                    ).inflate(R.layout.listheaderview, parent, false)) as TextView

                    // An empty section keeps its header view but collapses it to 0x0 and GONE, so
                    // no title shows for it.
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

                headerView.layoutParams = AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                headerView.visibility = View.GONE
                headerView.text = ""

                getMHeaderCell()
                return null
            }
        }

    private val mListAdapter =
        object : BaseAdapter() {

            // Header cells come first, followed by one row per collectible.
            override fun getCount(): Int {
                val collectibleList = mCollectibles
                return getNumberOfRegularListHeaderCells() + (collectibleList?.size
                    ?: 0)
            }

            override fun getItem(position: Int): Any? {
                var index = position
                if (getNumberOfRegularListHeaderCells() > 0) {
                    index -= getNumberOfRegularListHeaderCells()
                }
                // Header rows and rows past the end of the list have no item.
                if (index < 0) return null

                val collectibleList = mCollectibles
                return if (collectibleList != null && index < collectibleList.size) {
                    collectibleList[index]
                } else
                    null
            }

            override fun getItemId(position: Int): Long {
                var index = position
                if (getNumberOfRegularListHeaderCells() > 0)
                    index -= getNumberOfRegularListHeaderCells()
                // Header rows report -1; collectible rows report their index within mCollectibles.
                return if (index < 0) -1 else index.toLong()

            }

            override fun getViewTypeCount(): Int {
                return 2
            }

            override fun getItemViewType(position: Int): Int {
                var index = position
                if (getNumberOfRegularListHeaderCells() > 0)
                    index -= getNumberOfRegularListHeaderCells()

                // Header rows use view type 1 and collectible rows use 0, matching the count of 2
                // above.
                return if (index < 0) VIEWTYPE_CARD_CELL else VIEWTYPE_CARD_HEADER
            }

            // Ids are list positions and change whenever the list or the header count changes, so
            // they cannot be stable.
            override fun hasStableIds(): Boolean {
                return false
            }

            override fun getView(position: Int, view: View?, parent: ViewGroup?): View? {
                // Header rows return the prebuilt header cells as they are, without using the
                // recycled view.
                if (getNumberOfRegularListHeaderCells() > 0 && position < getNumberOfRegularListHeaderCells()) {
                    return getRegularListHeaderCells()[position]
                }

                val index = position - getNumberOfRegularListHeaderCells()

                val item: IListViewItem? = if (view != null) view as IListViewItem else getNewListViewItemForContext(context, parent)

                item!!.prepareForReuse()

                // getCount limits positions past the headers to the size of mCollectibles, so this
                // index is in range whenever the list is set.
                val aPart = mCollectibles!![index]

                item.setCollectible(aPart, getCollectibleListFragmentOptions(), mPrefs)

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
                    // Same highlight rule as the sectioned adapter: a brief highlight always
                    // shows, while the lasting one depends on the setting.
                    if ((getShowHighlightedCells() && aPart == getHighlightedResult()) || aPart == brieflyHighlightedResult)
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
        // The fragment instance is kept across configuration changes, so fields such as the
        // collectibles and the selection survive while the views are rebuilt.
        retainInstance = true
    }
}
