package com.renvinia.android.fragment

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.main.ListTopBar
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.main.OnScrollListener
import com.renvinia.android.util.PinnedHeaderListView
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.RFastScroller
import com.renvinia.android.view.ResizableController

// This part of the CollectibleListFragment class sets up the views, scroll and inset handling
// and the thumbnail layout toggle.
// Members used here but declared in other parts:
//   companion object Companion
//   private val recyclerViewScrollListener
//   private val listViewScrollListener
//   fun setListTopBarListener(mListTopBarListener: ListTopBarListener)
//   private fun refreshTopBar()
//   open fun hideSelectionBottomBar()
//   abstract fun getNewCardViewLayout(context: Context): CardViewLayout
//   abstract class CardViewLayout
//   protected abstract inner class ThumbLayout
//   protected inner class ThumbLayoutGreedo : ThumbLayout, GreedoLayoutSizeCalculator.SizeCalculatorDelegate
//   protected inner class ThumbLayoutGrid : ThumbLayout
abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener {
    private var mFrameLayout: FrameLayout? = null
    private val mThumbLayoutGrid = ThumbLayoutGrid()
    private val mThumbLayoutGreedo = ThumbLayoutGreedo()
    lateinit var mThumbRecyclerView: RecyclerView
    var toggleThumbLayoutImageButton: ImageButton? = null
    private lateinit var cardViewRecyclerView: RecyclerView
    private lateinit var cardViewLayout: CardViewLayout
    private var mCurrentThumbLayout: ThumbLayout? = null
    private lateinit var mSectionedListView: PinnedHeaderListView
    lateinit var mPrefs: Prefs
    private lateinit var mSelectAllButton: Button
    private var mNumSelectedTextView: TextView? = null
    private lateinit var mSelectionBottomBar: LinearLayout
    private lateinit var mListView: ListView
    var scrollListener: OnScrollListener? = null
    private var mSelectionModeListener: SelectionModeListener? = null
    lateinit var selectMenuButton: Button
        private set
    private var mDesiredNumberOfThumbs = 0
    private var tabletAddAnchor: View? = null
    private var tabletSyncAnchor: View? = null
    private var mTopBar: ListTopBar? = null
    private var mTotalsCell: View? = null
    private var mTotalsTextView: TextView? = null
    private var totalsText: CharSequence? = null
    private var mHeaderCell: LinearLayout? = null
    private var mHeaderCellTextView: TextView? = null
    private var mHeaderCellLinkTextView: TextView? = null
    private var mHeaderSectionCell: FrameLayout? = null
    protected var mHeaderCellLinkListener: HeaderCellLinkListener? = null

    interface SelectionModeListener {
        fun selectAllButtonPushed(frag: CollectibleListFragment)
        fun menuButtonPushed(frag: CollectibleListFragment, button: Button)
    }

    enum class ThumbViewLayoutStyle(val id: Int) {
        GRID(0), GREEDO(1);

        companion object {
            /**
             * Any id other than GREEDO's, including unknown stored values, falls back to GRID.
             */
            fun getStyleForId(id: Int): ThumbViewLayoutStyle {
                return if (id == GREEDO.id) GREEDO else GRID
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mFrameLayout = view.findViewById(R.id.collectiblelistfragment_framelayout)
        mThumbRecyclerView = view.findViewById(R.id.collectiblelistfragment_gridview)
        mSectionedListView = view.findViewById(R.id.collectiblelistfragment_sectionedlistview)
        mListView = view.findViewById(R.id.collectiblelistfragment_listview)
        tabletAddAnchor = view.findViewById(R.id.tablet_add_anchor)
        tabletSyncAnchor = view.findViewById(R.id.tablet_sync_anchor)
        mTopBar = view.findViewById(R.id.topBarFragment)
        mTopBar?.setListTopBarListener(this)
        refreshTopBar()

        // The root view must be a ViewGroup because it becomes the inflation parent for the totals
        // cell.
        view as ViewGroup
        mTotalsCell = getTotalsCell(view)
        mTotalsTextView = mTotalsCell!!.findViewById(R.id.totalsTextView)
        // Totals text set before the view existed is applied here.
        mTotalsTextView?.text = totalsText


        val inflater = LayoutInflater.from(view.context)
        // With a null parent, the XML root's layout params are not applied until the cell is added
        // to a list.
        mHeaderCell = inflater.inflate(R.layout.list_headerview, null, false) as LinearLayout
        mHeaderCellTextView = mHeaderCell!!.findViewById(R.id.list_headerview_text)
        mHeaderCellLinkTextView = mHeaderCell!!.findViewById(R.id.list_headerview_link)

        // The span end of 19 is the full length of this text, so the whole phrase is clickable;
        // changing the text means changing that end offset too.
        val ss =SpannableString("Find missing comics")
        ss.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                  // Clicks arriving while no listener is set are dropped.
                  if ( mHeaderCellLinkListener != null) {
                      mHeaderCellLinkListener!!.onHeaderCellLinkPushed(this@CollectibleListFragment)
                  }
                }
        }, 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        mHeaderCellLinkTextView?.text = ss
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        mHeaderCellLinkTextView?.movementMethod = LinkMovementMethod.getInstance()


        mHeaderSectionCell = FrameLayout(view.context)


        cardViewLayout = getNewCardViewLayout(view.getContext())

        cardViewRecyclerView = view.findViewById(R.id.cardViewRecyclerView)
        val recyclerView = cardViewRecyclerView

        val foregroundColor = ContextCompat.getColor(view.context, R.color.textColorSecondary)
        val backgroundColor = ContextCompat.getColor(view.context, R.color.colorPrimary)
        RFastScroller(recyclerView, foregroundColor, backgroundColor)

        cardViewLayout.attachToRecyclerView(recyclerView)
        mSelectionBottomBar = view.findViewById(R.id.selectionBottomBar)
        mSelectAllButton = view.findViewById(R.id.selectAllButton)
        mNumSelectedTextView = view.findViewById(R.id.numSelectedTextView)
        selectMenuButton = view.findViewById(R.id.selectionMenuButton)

        // Both layouts are initialized up front because the toggle popup can switch to either one
        // later without running this again.
        mThumbLayoutGrid.initialize()
        mThumbLayoutGreedo.initialize()


        // Every stored style other than GRID selects the Greedo layout.
        val currentThumbLayout: ThumbLayout = if (mPrefs.getThumbnailViewLayoutStyle() == ThumbViewLayoutStyle.GRID) {
            mThumbLayoutGrid
        } else {
            mThumbLayoutGreedo
        }
        mCurrentThumbLayout = currentThumbLayout
        currentThumbLayout.attachToRecyclerView()


        // This must run after mCurrentThumbLayout is assigned; before that the null-safe call does
        // nothing.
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

        mSectionedListView.setOnScrollListener(listViewScrollListener)
        mListView.setOnScrollListener(listViewScrollListener)
        mThumbRecyclerView.setOnScrollListener(recyclerViewScrollListener)
        recyclerView.setOnScrollListener(recyclerViewScrollListener)

        refreshTopBar()


        // Padding is not clipped, so rows scroll under the system bar while the first row starts
        // below it. The top padding is the original padding plus the system bar inset.
        mSectionedListView.clipToPadding = false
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

        // The selection bar grows by the bottom system bar inset so its buttons stay above the
        // navigation area.
        mSelectionBottomBar.doOnApplyWindowInsetsPadding { v, insets, padding ->
            v.updatePadding(bottom = padding.bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Greedo is detached whether or not it is the current layout, and then the current layout
        // is detached as well.
        mThumbLayoutGreedo.deattachFromRecyclerView()
        mCurrentThumbLayout?.deattachFromRecyclerView()
        // cardViewLayout is lateinit, so this requires onViewCreated to have run.
        cardViewLayout.detachRecyclerView(cardViewRecyclerView)
    }

    /**
     * Before the view is created, only the stored value changes; onViewCreated applies it through
     * updateDesiredNumberOfThumbs.
     */
    fun setNumberOfThumbs(desiredNumber: Int) {
        mDesiredNumberOfThumbs = desiredNumber
        updateDesiredNumberOfThumbs()
    }


    protected open fun getTotalsCell(rootView: ViewGroup): View {
        return LayoutInflater.from(rootView.getContext()).inflate(R.layout.mail_list_header_totalscell, rootView, false)
    }

    private fun updateDesiredNumberOfThumbs() {
        mCurrentThumbLayout?.updateDesiredNumberOfThumbs()
    }

    /**
     * Returns 0 when there is no view, and also before layout while the width is still 0.
     */
    fun getMaxThumbsForCurrentWidth(): Int {
        if (view == null) return 0
        // Each thumb gets at least 55dp. For example, 1080px wide at density 3 gives 1080 / 165 =
        // 6 thumbs, since the division truncates.
        return mThumbRecyclerView.getWidth() / CLZUtils.convertDpToPixel(55)
    }

    // Shows a popup below the toggle button to choose between the flex and grid thumbnail layouts.
    private fun toggleThumbnailViewLayout() {
        // If the view is already gone, no popup is shown.
        val rootView = view ?: return
        val popupView = LayoutInflater.from(rootView.context).inflate(R.layout.toggle_thumbview_popup, rootView as ViewGroup, false)
        val flexLayoutView = popupView.findViewById<View>(R.id.flexLayoutView)
        val gridLayoutView = popupView.findViewById<View>(R.id.gridLayoutView)
        // The check mark goes on the option that matches the stored style.
        val checkMarkImageView: ImageView = if (mPrefs.getThumbnailViewLayoutStyle() == ThumbViewLayoutStyle.GREEDO) {
            popupView.findViewById(R.id.flexLayoutCheckMarkImageView)
        } else {
            popupView.findViewById(R.id.gridLayoutCheckMarkImageView)
        }
        checkMarkImageView.setImageResource(R.drawable.ic_checked)
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Order matters: the old layout detaches before the reference is swapped, so both layouts
        // are never attached at once.
        flexLayoutView.setOnClickListener {
            mPrefs.setThumbnailViewLayoutStyle(ThumbViewLayoutStyle.GREEDO)
            mCurrentThumbLayout?.deattachFromRecyclerView()
            mCurrentThumbLayout = mThumbLayoutGreedo
            mThumbLayoutGreedo.attachToRecyclerView()
            popupWindow.dismiss()
            toggleThumbLayoutImageButton?.setImageResource(R.drawable.ic_flexlayout24)
        }
        gridLayoutView.setOnClickListener {
            mPrefs.setThumbnailViewLayoutStyle(ThumbViewLayoutStyle.GRID)
            mCurrentThumbLayout!!.deattachFromRecyclerView()
            mCurrentThumbLayout = mThumbLayoutGrid
            mThumbLayoutGrid.attachToRecyclerView()
            popupWindow.dismiss()
            toggleThumbLayoutImageButton?.setImageResource(R.drawable.ic_gridlayout24)
        }
        // Being focusable lets the popup take the back key, and outside touches dismiss it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.showAsDropDown(toggleThumbLayoutImageButton)
    }

    interface HeaderCellLinkListener {
        fun onHeaderCellLinkPushed(fragment: CollectibleListFragment)
    }
}
