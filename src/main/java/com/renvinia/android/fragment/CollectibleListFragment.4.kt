package com.renvinia.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.activity.BreadCrumbData
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.activity.MainLayoutActivity.Layout
import com.renvinia.android.database.PartialResult
import com.renvinia.android.main.ListTopBar
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.util.PinnedHeaderListView
import com.renvinia.android.view.ResizableController
import java.util.BitSet

/**
 * Base fragment that shows one collectible list as a plain list, a sectioned list with pinned
 * headers, a thumb grid or cards. It also keeps the top bar state, the highlighted item and the
 * multi-selection bits.
 */
abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener {
    private var mLayout: Layout? = null
    protected var mCollectibles: List<PartialResult>? = null
    private var mSectionedCollectibles: List<List<PartialResult>>? = null
    private var mHeaderCellTextView: TextView? = null
    private var mHeaderCellLinkTextView: TextView? = null

    private var mHeaderText: String? = null
    private var mShowHeaderLink: Boolean = false

    var onCollectiblePickedListener: OnCollectiblePickListener? = null
    private var mListTopBarListener: ListTopBarListener? = null

    private var mTopBarFolderButtonVisible: Boolean = false
    private var mTopBarSortingButtonVisible: Boolean = false

    private lateinit var mListView: ListView
    private lateinit var mSectionedListView: PinnedHeaderListView

    internal lateinit var mThumbRecyclerView: RecyclerView

    private lateinit var cardViewRecyclerView: RecyclerView

    private var mCurrentlyShownListView: View? = null

    internal var mInSelectionMode = false
    internal var selectionBitSet: BitSet? = null

    private var mCurrentThumbLayout: ThumbLayout? = null
    private lateinit var cardViewLayout: CardViewLayout
    private var mViewMode: ViewMode = ViewMode.getDefaultViewMode()

    private var mBreadCrumbData = BreadCrumbData.empty
    private var mTopBarFolderText = ""
    private var mTopBarFolderCountText = ""
    private var mTopBarBackButtonVisible = true
    private var topBarJumpToButtonVisible: Boolean = false
    private var showHighlightedCells = true

    private var mTopBar: ListTopBar? = null

    private var mListViewHeight: Int = 0
    private var mGridViewHeight: Int = 0
    private var mDesiredNumberOfThumbs: Int = 0

    private var _topBarTextViewText: CharSequence? = null

    /**
     * Each top bar setter is skipped while mTopBar is null. The cached fields are the source of
     * truth and are pushed again in full on every call.
     */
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

    /**
     * Every position passed here is an index into the flat collectibles list given with it, even
     * when the tap came from the sectioned list.
     */
    interface OnCollectiblePickListener {
        fun onPick(fragment: CollectibleListFragment, collectibles: List<PartialResult>, position: Int)

        fun onLongPick(fragment: CollectibleListFragment, collectibles: List<PartialResult>, position: Int)

        fun onSelectionPick(fragment: CollectibleListFragment, collectibles: List<PartialResult>, position: Int)

        fun didSetNumberOfHorizontalThumbs(numberOfHorizontalThumbs: Int)

        fun getNumberOfHorizontalThumbs(): Int
    }

    private var initialLoad: Int = 0
    private var initialScrollTo: Int? = null

    private fun reloadLists() {
        // Without a view the lateinit list views and layouts may not be set up yet, so nothing is
        // reloaded.
        if (view == null) return

        mListAdapter.notifyDataSetChanged()
        mListView.adapter = mListAdapter

        mSectionedListAdapter.notifyDataSetChanged()
        mSectionedListView.adapter = mSectionedListAdapter

        mCurrentThumbLayout?.reloadLists()

        cardViewLayout.reloadData()
    }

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

    /**
     * This only stores the mode and updates the top bar. onResume later passes the stored mode to
     * setViewMode.
     */
    fun setTopBarViewMode(viewMode: ViewMode) {
        mViewMode = viewMode
        refreshTopBar()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mTopBar?.invalidate()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        TextView(activity).text = ""
        // Persistent highlighting of the tapped row is turned off in the one-panel layout.
        showHighlightedCells = mLayout !== Layout.ONE_PANEL

        mListView.isFastScrollEnabled = true
        mListView.adapter = mListAdapter
        mListView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // Header cells come before the data rows, so a negative row is a header tap and is
                // ignored.
                val row = position - numberOfRegularListHeaderCells
                if (row >= 0) {
                    if (!mInSelectionMode) {
                        mListAdapter.updateSelection()
                        val collectibles = mCollectibles
                        if (collectibles != null) {
                            onCollectiblePickedListener?.onPick(this@CollectibleListFragment, collectibles, row)
                        }

                        // This is the same flat index passed to onPick. It must be within
                        // mCollectibles, or get throws.
                        highlightedResult = mCollectibles?.get(row)
                    } else {
                        if (selectionBitSet == null) {
                            val collectibles = mCollectibles
                            // The BitSet is created lazily on the first selection. Its size is
                            // only an initial capacity (0 when there are no collectibles), and it
                            // grows on demand.
                            selectionBitSet = BitSet(collectibles?.size ?: 0)
                        }

                        // Flipping toggles this row's selection. A second tap on the same row
                        // deselects it.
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

        mListView.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
                val row = position - numberOfRegularListHeaderCells
                if (row < 0) {
                    // Returning true consumes the long press, so a header long press does not also
                    // fire a normal click.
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
        mSectionedListView.setOnItemClickListener(object : PinnedHeaderListView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, section: Int, id: Long) {
                // Here one is subtracted when any header cell exists, whatever their count.
                var row = position
                if (numberOfRegularListHeaderCells > 0) {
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

                        // convertSectionedToFlatIndex maps (row within section, section) to the
                        // index in mCollectibles. That index also keys selectionBitSet.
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
        mSectionedListView.onItemLongClickListener = object : PinnedHeaderListView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, section: Int, id: Long, viewType: Int) {
                var row = position
                if (numberOfRegularListHeaderCells > 0) {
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
                    // Whatever the flip and the listener did, the long-pressed item always ends up
                    // selected.
                    selectionBitSet?.set(flatIndex, true)
                }
            }

            override fun onSectionLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long, section: Int) {}
        }

        // LIST mode uses the pinned-header list only when sectioned data exists.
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

        // Without a listener the grid falls back to one thumb per row.
        mDesiredNumberOfThumbs = if (onCollectiblePickedListener != null) onCollectiblePickedListener!!.getNumberOfHorizontalThumbs() else 1

        updateDesiredNumberOfThumbs()
    }

    override fun onResume() {
        super.onResume()

        setListHeaderViewText(mHeaderText, mShowHeaderLink)

        setViewMode(mViewMode, false)

        initialLoad = 10
        val scrollTo = initialScrollTo
        if (scrollTo != null) {
            // Posting delays the scroll until after the view is laid out. Clearing initialScrollTo
            // makes the pending scroll run once, not on every resume.
            mCurrentlyShownListView?.post { scrollToIndex(scrollTo) }

            initialScrollTo = null
        }
    }

    fun headerViewTextChanged() {
        mSectionedListAdapter.notifyDataSetChanged()
        mListAdapter.notifyDataSetChanged()

        cardViewLayout.reloadData()
    }

    /**
     * The text and link flag are stored even before the header cell exists, so onResume can apply
     * them once it does.
     */
    protected fun setListHeaderViewText(headerText: String?, showHeaderLink: Boolean) {
        val oldHeaderText = mHeaderText
        mHeaderText = headerText
        mShowHeaderLink = showHeaderLink
        if (mHeaderCellTextView == null) {
            return
        }
        // Both header text views are assumed to be created together. A non-null text view implies
        // the link view is non-null.
        mHeaderCellTextView!!.text = headerText
        if (showHeaderLink) {
            mHeaderCellLinkTextView!!.visibility = View.VISIBLE
        } else {
            mHeaderCellLinkTextView!!.visibility = View.GONE
        }

        // Only a changed text reloads the lists. Toggling just the link visibility does not.
        if (!CLZStringUtils.equals(oldHeaderText, headerText)) {
            headerViewTextChanged()
        }
    }

}
