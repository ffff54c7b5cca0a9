package com.renvinia.android.fragment

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.database.PartialResult
import com.renvinia.android.main.GridSpacingItemDecoration
import com.renvinia.android.main.IListViewItem
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.view.ResizableController
import com.google.android.material.slider.Slider
import java.util.BitSet

/**
 * Fragment that shows collectibles, either as list items or as a grid of cards,
 * and handles selecting them.
 */
abstract class CollectibleListFragment : RoboORMSherlockFragment(),
    MainLayoutActivity.SelectionModeFragment,
    ResizableController,
    ListTopBarListener {
    open class CollectibleListFragmentOptions(val sortOption: SortOption<*>)
    interface SelectionModeListener {
        fun selectAllButtonPushed(fragment: CollectibleListFragment)
        fun menuButtonPushed(fragment: CollectibleListFragment, button: Button)
    }

    interface OnCollectiblePickListener {
        fun onPick(fragment: CollectibleListFragment, collectibles: List<PartialResult>, position: Int)
        fun onSelectionPick(
            fragment: CollectibleListFragment,
            collectibles: List<PartialResult>,
            position: Int,
        )

        fun onLongPick(fragment: CollectibleListFragment, collectibles: List<PartialResult>, position: Int)
        fun getNumberOfHorizontalThumbs(): Int
        fun didSetNumberOfHorizontalThumbs(numberOfHorizontalThumbs: Int)
    }

    enum class ThumbViewScaleType {
        ASPECT_FILL,
        ASPECT_FIT
    }

    /**
     * While true, taps toggle bits in selectionBitSet instead of picking an item.
     */
    var mInSelectionMode = false
    var selectionBitSet: BitSet? = null
    protected var mCollectibles: List<PartialResult>? = null
    var onCollectiblePickedListener: OnCollectiblePickListener? = null
    private lateinit var mSelectionBottomBar: LinearLayout

    private lateinit var mNumSelectedTextView: TextView
    private lateinit var mSelectAllButton: Button
    private var totalsText: CharSequence? = null

    /**
     * Matched by equality against each cell's bound result, and shown regardless of
     * showHighlightedCells.
     */
    private var brieflyHighlightedResult: PartialResult? = null

    open inner class SliderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val slider: Slider = itemView.findViewById(R.id.slider)
        val totalsTextView: TextView = itemView.findViewById(R.id.totalsTextView)
    }

    open fun configureTotalsInSlider(sliderViewHolder: SliderViewHolder) {
        sliderViewHolder.totalsTextView.text = totalsText
    }

    override fun showSelectionBottomBar() {
        // Does nothing while the fragment has no view.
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

    override fun setNumSelected(num: Int) {
        if (this.view == null) {
            return
        }
        // With nothing selected the label prompts for a tap, and the menu button is disabled.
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

    fun cardViewDidPickPosition(position: Int) {
        // Listeners receive the full list plus the tapped position, not the single item.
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

    abstract fun getNewListViewItemForContext(context: Context?, parent: ViewGroup?): IListViewItem
    abstract fun showThumbViewStyleToggle(): Boolean

    abstract fun getNewCardViewLayout(context: Context?): CardViewLayout?

    abstract fun getThumbnailViewScaleType(): ThumbViewScaleType

    private lateinit var cardViewRecyclerView: RecyclerView

    interface HeaderCellLinkListener {
        fun onHeaderCellLinkPushed(quickDetailFragment: CollectibleListFragment?)
    }

    private var initialLoad = 0

    abstract inner class CardViewLayout {
        private val minCellWidthDp = 120
        private val adapter: CardViewLayoutAdapter
        val cardLayoutManager: CardLayoutManager
        private val lookup: CardViewSpanSizeLookup
        private val onLayoutListener: View.OnLayoutChangeListener
        private var spacingItemDecoration: GridSpacingItemDecoration

        /**
         * Iterated to refresh visible cells in place without rebinding, and to read a cell height.
         */
        val boundViewHolders: HashSet<CardViewHolder> = HashSet()
        protected var attachedRecyclerView: RecyclerView? = null

        init {
            this.adapter = CardViewLayoutAdapter(this)
            this.cardLayoutManager = CardLayoutManager(getContext())
            this.lookup = CardViewSpanSizeLookup(this)

            cardLayoutManager.setSpanSizeLookup(lookup)

            // Recalculates the number of columns from the available width and rebuilds the spacing
            onLayoutListener = View.OnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                var anAttachedRecyclerView = attachedRecyclerView
                if (anAttachedRecyclerView != null) {
                    var spanCount: Int = cardLayoutManager.getSpanCount()
                    val widthDp: Int = CLZUtils.convertPixelsToDp(anAttachedRecyclerView.getWidth())
                    // Integer division rounds down to whole columns of at least 120dp. For
                    // example, a 380dp-wide list gives 3 columns.
                    val newSpanCount: Int = widthDp / minCellWidthDp
                    // initialLoad starts at 0, so the first layout always rebuilds the spacing
                    // even when the span count is unchanged. After that, initialLoad is below zero
                    // and only a change in column count triggers a rebuild.
                    if (spanCount != newSpanCount || initialLoad >= 0) {
                        initialLoad--
                        spanCount = newSpanCount
                        cardLayoutManager.setSpanCount(spanCount)
                        // Posted so the decoration swap runs after the current layout pass,
                        // because RecyclerView rejects adding or removing item decorations during
                        // layout.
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


            // Placeholder spacing for 10 columns. The first layout change replaces it with one
            // sized to the real width.
            val margin: Int = CLZUtils.convertDpToPixel(6)
            spacingItemDecoration =
                GridSpacingItemDecoration(10, margin, true, headerCells.size)
        }

        abstract fun getNewViewHolder(): CardViewHolder

        abstract inner class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val selectionView: View = itemView.findViewById(R.id.selectionView)
            val imageView: ImageView = itemView.findViewById(R.id.imageView)

            var boundPartialResult: PartialResult? = null
            /**
             * -1 until the first bind.
             */
            var boundPosition: Int = -1
            open fun bind(
                partialResult: PartialResult,
                boundPosition: Int,
                options: CollectibleListFragmentOptions,
            ) {
                boundPartialResult = partialResult
                this.boundPosition = boundPosition

                itemView.setOnClickListener(View.OnClickListener {
                    if (mInSelectionMode) {
                        if (selectionBitSet == null) {
                            // Created lazily and sized to the current list. The size is only a
                            // starting capacity, since flip grows the set for any larger index.
                            selectionBitSet = BitSet(
                                if (mCollectibles == null) 0 else mCollectibles!!.size
                            )
                        }
                        // Bits are indexed by collectible position, not adapter position, so
                        // header cells never occupy bits.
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
                        // Outside selection mode a tap also moves the persistent highlight to this
                        // item.
                        fragment.highlightedResult = partialResult
                    }
                    updateBackgroundForSelection()
                })

                // A long press toggles selection whether or not selection mode is on. Returning
                // true consumes the press so the click listener does not also fire.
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

            fun updateBackgroundForHighlight() {
                // && binds tighter than ||, so the brief highlight shows even when
                // showHighlightedCells is false. The persistent highlight needs both conditions.
                if (showHighlightedCells && boundPartialResult == highlightedResult
                    || boundPartialResult == brieflyHighlightedResult
                ) {
                    itemView.setBackgroundResource(R.drawable.issue_cell_background_selected)
                    return
                }
                itemView.setBackgroundResource(R.drawable.issue_cell_background)
            }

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

        fun scrolCollectibleIndexToMiddle(collectibleIndex: Int) {
            // The cell height comes from whichever bound holder is visited last. With no bound
            // holders it stays 0, and the offset becomes half the list height.
            var cellHeight = 0
            for (cardViewHolder in boundViewHolders) {
                cellHeight = cardViewHolder.itemView.height
            }
            val screenHeight = this@CollectibleListFragment.cardViewRecyclerView.height
            // Offset that centres the cell. For example, a 1000px list with 200px cells gives
            // (1000 - 200) / 2 = 400px from the top.
            val padding = (screenHeight - cellHeight) / 2
            // Adapter positions are collectible indexes shifted past the header cells.
            val collectionItemPosition = collectibleIndex + numberOfHeaderCells
            val firstVisiblePosition = cardLayoutManager.findFirstVisibleItemPosition()
            val lastVisiblePosition = cardLayoutManager.findLastVisibleItemPosition()

            // Does not scroll when the item is already anywhere on screen.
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

        abstract fun configureHeaderViewHolder(headerViewHolder: HeaderViewHolder?)

        /**
         * View types in display order: 0 for the header text row, 2 for the totals row. Either can
         * be absent, so the count ranges from 0 to 2.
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

        open fun getTotalsViewHolder(parent: ViewGroup): TotalsViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.mail_list_header_totalscell, parent, false)
            return TotalsViewHolder(view)
        }

        open fun bindTotalsViewHolder(totalsViewHolder: TotalsViewHolder) {
            totalsViewHolder.totalsTextView.text = totalsText
        }

        /**
         * Keeps the same decoration and listener instances so that detachRecyclerView can remove
         * exactly these.
         */
        fun attachToRecyclerView(recyclerView: RecyclerView) {
            recyclerView.adapter = adapter
            recyclerView.layoutManager = cardLayoutManager
            recyclerView.addItemDecoration(spacingItemDecoration)
            recyclerView.addOnLayoutChangeListener(onLayoutListener)

            attachedRecyclerView = recyclerView
        }

        fun detachRecyclerView(recyclerView: RecyclerView) {
            recyclerView.setAdapter(null)
            recyclerView.setLayoutManager(null)
            recyclerView.removeItemDecoration(spacingItemDecoration)
            recyclerView.removeOnLayoutChangeListener(onLayoutListener)

            // With no attached view the layout listener does nothing.
            attachedRecyclerView = null
        }

        fun reloadData() {
            // Posted so the change notification is not issued while the RecyclerView is in a
            // layout pass.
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

        fun scrollCollectibleIndexToTop(collectibleIndex: Int) {
            val collectionItemPosition = collectibleIndex + this.numberOfHeaderCells
            cardLayoutManager.scrollToPositionWithOffset(collectionItemPosition, 0)
        }
    }

    companion object
}
