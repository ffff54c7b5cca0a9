package com.renvinia.android.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.BreadCrumbData
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.database.PartialResult
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.Prefs
import com.renvinia.android.view.ResizableController

abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener {

    lateinit var mPrefs: Prefs

    protected var mHeaderText: String? = null

    protected var mShowHeaderLink = false

    private var brieflyHighlightedResult: PartialResult? = null

    var showHighlightedCells = true

    var bottomSystemBarMarginEnabled = false

    protected var mHeaderCell: LinearLayout? = null
    protected var mHeaderSectionCell: FrameLayout? = null
    protected var mHeaderCellTextView: TextView? = null
    protected var mHeaderCellLinkTextView: TextView? = null
    protected var mTotalsCell: View? = null
    protected var mTotalsTextView: TextView? = null

    protected var mHeaderCellLinkListener: HeaderCellLinkListener? = null

    private var mBreadCrumbData: BreadCrumbData = BreadCrumbData.empty

    private var mListTopBarListener: ListTopBarListener? = null

    /**
     * Every top bar setter refreshes the bar right away, so the last value set is what is shown.
     */
    var topBarJumpToButtonVisible = false
        set(value) {
            field = value
            refreshTopBar()
        }

    private var mTopBarChangeViewButtonVisible = false

    private var mTopBarFolderButtonVisible = false

    private var mTopBarSortingButtonVisible = false

    private var mTopBarFolderText = ""

    private var mTopBarFolderCountText = ""

    /**
     * The back button is the only top bar button visible by default.
     */
    private var mTopBarBackButtonVisible = true

    private var mSelectionModeListener: SelectionModeListener? = null

    var resultToHighlightBriefly: PartialResult? = null

    var highlightedResult: PartialResult? = null
        set(value) {
            field = value

            // The value is kept even without a view; cells pick it up when they are next bound.
            if (view == null) return

            updateHighlightForAllVisibleCells()
        }

    var onCollectiblePickedListener: OnCollectiblePickListener? = null
        private set

    /**
     * Null means no totals cell is shown; any non-null text, even empty, shows it.
     */
    private var totalsText: CharSequence? = null
    fun showTotals(): Boolean = totalsText != null

    fun setSelectionModeListener(selectionModeListener: SelectionModeListener?) {
        mSelectionModeListener = selectionModeListener
    }

    /**
     * Bottom padding is the view's initial bottom padding plus the system bar inset, the inset
     * counting only when bottomSystemBarMarginEnabled is set. For example, initial 16 px and a 48
     * px inset give 64 px; with the flag off it stays 16 px.
     */
    private fun applyTabletInsets(fragment: CollectibleListFragment, view: View, insets: WindowInsetsCompat, padding: InitialPadding) {
        val systemBarMargin = if (fragment.bottomSystemBarMarginEnabled) insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom else 0
        // Padding is only set when it differs, so repeated inset passes with the same values leave
        // the view untouched.
        if (view.paddingBottom != padding.bottom + systemBarMargin) {
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding.bottom + systemBarMargin)
        }

        // The add and sync anchors sit 44 dp and 114 dp above the bottom, shifted up by the same
        // system bar inset as the padding.
        val baseAddAnchorMarginPx = CLZUtils.convertDpToPixel(44)
        val baseSyncAnchorMarginPx = CLZUtils.convertDpToPixel(114)
        val addAnchorBottomMargin = baseAddAnchorMarginPx + systemBarMargin
        val syncAnchorBottomMargin = baseSyncAnchorMarginPx + systemBarMargin

        // The margin is written into the existing layout params without setLayoutParams, so it
        // applies on the next layout pass.
        val addAnchorLayoutParams = fragment.tabletAddAnchor.layoutParams as ViewGroup.MarginLayoutParams
        if (addAnchorLayoutParams.bottomMargin != addAnchorBottomMargin) {
            addAnchorLayoutParams.bottomMargin = addAnchorBottomMargin
        }

        val syncAnchorLayoutParams = fragment.tabletSyncAnchor.layoutParams as ViewGroup.MarginLayoutParams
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

    interface HeaderCellLinkListener {
        fun onHeaderCellLinkPushed(fragment: CollectibleListFragment?)
    }

    interface SelectionModeListener {
        fun selectAllButtonPushed(fragment: CollectibleListFragment?)

        fun menuButtonPushed(fragment: CollectibleListFragment?, leftMenuButton: Button?)
    }

    interface OnCollectiblePickListener {
        fun getNumberOfHorizontalThumbs(): Int

        fun didSetNumberOfHorizontalThumbs(numberOfThumbs: Int)

        fun onPick(fragment: CollectibleListFragment?, collectibles: List<PartialResult>, itemIndex: Int)

        fun onSelectionPick(fragment: CollectibleListFragment?, collectibles: List<PartialResult>?, itemIndex: Int)

        fun onLongPick(fragment: CollectibleListFragment?, collectibles: List<PartialResult?>?, itemIndex: Int)
    }

    /**
     * Throws if index is outside the current collectibles. Each call posts its own clear after
     * 1000 ms, so an earlier timer can clear a newer brief highlight before its full second.
     */
    fun brieflyHighlightIndex(index: Int) {
        val result = this.getCollectibles()?.get(index)

        if (result != null) {
            brieflyHighlightedResult = result

            updateHighlightForAllVisibleCells()

            // Posted on the main looper so the clear runs on the UI thread that owns the cells.
            Handler(Looper.getMainLooper()).postDelayed({
                brieflyHighlightedResult = null
                updateHighlightForAllVisibleCells()
            }, 1000)
        }
    }

    /**
     * The list adapters are notified in full, so every bound row is redrawn, not only highlighted
     * ones.
     */
    private fun updateHighlightForAllVisibleCells() {
        if (view == null) return  // if view isn't there, dont update highlighted cells

        mCurrentThumbLayout?.updateHighlightForAllVisibleCells()
        cardViewLayout.updateHighlightForAllVisibleCells()
        updateHighlightForAllVisibleSectionedListCells()
        updateHightlightForAllVisisbleRegularListCells()
    }

    /**
     * Unlike the highlight refresh, this does not check for a view first.
     */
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

    /**
     * Must stay in step with getRegularListHeaderCells: one cell for non-empty header text, one
     * when totals are shown.
     */
    fun getNumberOfRegularListHeaderCells(): Int {
        var numberOfViews = 0
        if (showTotals()) numberOfViews += 1
        if (!TextUtils.isEmpty(mHeaderText)) numberOfViews += 1
        return numberOfViews
    }

    /**
     * Header cell comes before the totals cell. The cells must already exist whenever header text
     * is non-empty or totals text is set.
     */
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

    private lateinit var cardViewLayout: CardViewLayout
    private var mCurrentThumbLayout: ThumbLayout? = null

    private lateinit var tabletAddAnchor: View
    private lateinit var tabletSyncAnchor: View

    /**
     * mPrefs is assigned before super.onCreate so it is already set for anything that step
     * triggers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mPrefs = CLZApplication.instance.prefs

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The super call's view is ignored; this layout is returned instead.
        super.onCreateView(inflater, viewGroup, savedInstanceState)

        // Not attached to the container here; the fragment manager adds it, and the container only
        // supplies layout params.
        val itemGridView: View = inflater.inflate(R.layout.fragment_list, viewGroup, false)
        return itemGridView
    }

}
