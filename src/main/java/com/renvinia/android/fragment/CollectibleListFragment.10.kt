package com.renvinia.android.fragment

import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.database.PartialResult
import com.renvinia.android.main.GridSpacingItemDecoration
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.main.ThumbGridLayoutManager
import com.renvinia.android.view.RFastScroller
import com.renvinia.android.view.ResizableController
import com.google.android.material.slider.Slider
import java.util.BitSet

abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener {
  companion object

  interface OnCollectiblePickListener {
    fun onPick(f: CollectibleListFragment, results: List<PartialResult>, index: Int)

    fun onLongPick(f: CollectibleListFragment, results: List<PartialResult>, index: Int)

    fun onSelectionPick(f: CollectibleListFragment, results: List<PartialResult>, index: Int)

    fun didSetNumberOfHorizontalThumbs(number: Int)

    fun getNumberOfHorizontalThumbs(): Int
  }

  enum class ThumbViewLayoutStyle(val id: Int) {
    GRID(0),
    GREEDO(1);

    companion object {
      /**
       * Unknown ids fall back to GRID.
       */
      fun getStyleForId(styleId: Int): ThumbViewLayoutStyle {
        return when (styleId) {
          1 -> GREEDO
          else -> GRID
        }
      }
    }
  }

  enum class ThumbViewScaleType {
    ASPECT_FILL,
    ASPECT_FIT
  }

  /**
   * ThumbLayout for the Grid view.
   */
  protected inner class ThumbLayoutGrid : ThumbLayout() {
    private lateinit var mFastScroller: RFastScroller
    private var gridLayoutManager: ThumbGridLayoutManager? = null
    var initialized = false
    var attached = false

    private var mItemDecoration: RecyclerView.ItemDecoration =
      GridSpacingItemDecoration(2, CLZUtils.convertDpToPixel(2), true, 1)

    /**
     * Returning false lets the RecyclerView still scroll and handle taps while pinches are
     * detected. This relies on initialize having created the detector.
     */
    private val mOnTouchListener = View.OnTouchListener { v, event ->
      scaleGestureDetector!!.onTouchEvent(event)

      false
    }

    private var scaleGestureDetector: ScaleGestureDetector? = null

    private val mOnLayoutChangeListener = View.OnLayoutChangeListener {
        v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
      val width = v.width

      // A pending desired thumb count can only be clamped to the width once the view has been laid
      // out, so it is applied here, after layout.
      if (width > 0) {
        updateDesiredNumberOfThumbs()
      }

      // When each column would be narrower than 55dp, the span count drops to as many 55dp columns
      // as fit. For example, at a density of 3, 55dp is 165px, so a 1080px width gives 1080 / 165
      // = 6 columns.
      if (width / gridLayoutManager!!.spanCount < CLZUtils.convertDpToPixel(55)) {
        val spanCount = width / CLZUtils.convertDpToPixel(55)
        updateSpanCount(spanCount)
      }

      configureSlider()
    }

    private fun updateSpanCount(spanCount: Int) {
      gridLayoutManager!!.spanCount = spanCount

      // The spacing decoration depends on the span count. The old one must be removed before the
      // field is replaced, or it would stay attached to the RecyclerView.
      mThumbRecyclerView.removeItemDecoration(mItemDecoration)
      mItemDecoration = GridSpacingItemDecoration(
        spanCount,
        CLZUtils.convertDpToPixel(2),
        true,
        1
      )
      mThumbRecyclerView.addItemDecoration(mItemDecoration)

      // The listener is told the new column count so it can report it from
      // getNumberOfHorizontalThumbs on the next initialize.
      onCollectiblePickedListener!!.didSetNumberOfHorizontalThumbs(spanCount)
    }

    override fun initialize() {
      // Safe to call repeatedly; only the first call builds the layout manager, fast scroller and
      // gesture detector.
      if (initialized) {
        return
      }
      val spanCount = onCollectiblePickedListener!!.getNumberOfHorizontalThumbs()

      gridLayoutManager = ThumbGridLayoutManager(context, spanCount)
      gridLayoutManager!!.setAspectRatio(ResourcesCompat.getFloat(resources, R.dimen.thumbnailAspectRatio))
      gridLayoutManager!!.spanSizeLookup = ThumbSpanSizeLookup(this)

      val activity = activity!!
      val textColor = ContextCompat.getColor(activity, R.color.textColorSecondary)
      val accentColor = ContextCompat.getColor(activity, R.color.colorPrimary)
      mFastScroller = RFastScroller(mThumbRecyclerView, textColor, accentColor)
      // The scroller starts detached and is only attached in attachToRecyclerView.
      mFastScroller.removeFromRecyclerView()

      scaleGestureDetector = ScaleGestureDetector(
        context!!, ThumbScaleListener(this, this@CollectibleListFragment)
      )

      initialized = true
    }

    /**
     * initialize must have run first, because mFastScroller is lateinit and gridLayoutManager
     * would otherwise be null.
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
     * Undoes every step of attachToRecyclerView, so another ThumbLayout can take over the same
     * RecyclerView.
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

    override fun updateDesiredNumberOfThumbs() {
      // Zero means no request is pending. A request is clamped to the most thumbs that fit the
      // current width, applied once, and then reset to 0.
      if (mDesiredNumberOfThumbs <= 0) {
        return
      }

      if (gridLayoutManager != null && getMaxThumbsForCurrentWidth() > 0) {
        if (mDesiredNumberOfThumbs > getMaxThumbsForCurrentWidth()) {
          mDesiredNumberOfThumbs = getMaxThumbsForCurrentWidth()
        }

        updateSpanCount(mDesiredNumberOfThumbs)
        mDesiredNumberOfThumbs = 0
      }
    }

    private val boundThumbViewHolders = HashSet<ThumbViewHolder>()

    private val recyclerViewAdapter: RecyclerView.Adapter<*> =
      ThumbAdapter(this@CollectibleListFragment, this)

    override fun reloadLists() {
      mThumbRecyclerView.setAdapter(recyclerViewAdapter)
    }

    override fun configureSlider() {
      super.configureSlider()

      val slider = slider ?: return

      val maxThumbs = getMaxThumbsForCurrentWidth()

      slider.valueFrom = 0f
      slider.valueTo = (maxThumbs - 1).toFloat()
      slider.stepSize = 1f
      // The slider is inverted: its value is maxThumbs minus the span count, so moving it right
      // means fewer, larger thumbs. For example, with maxThumbs 8 and 3 columns the value is 5 on
      // a 0..7 range. The value is clamped to that range.
      val spanOffset = maxThumbs - gridLayoutManager!!.spanCount
      slider.value = (if (spanOffset >= 0) spanOffset else 0).coerceAtMost(maxThumbs - 1)
        .toFloat()
    }

    /**
     * Adapter position 0 is a header cell, so collectible index = adapter position -
     * numHeaderCells.
     */
    val numHeaderCells = 1
    override fun didStopResizing() {
      // Rebinds every collectible cell after a resize, leaving the header untouched.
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
     * Scrolls only when the target is outside the visible range, and then puts it at the top with
     * offset 0.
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
  private inner class ThumbViewHolder(val greedoLayoutCell: GreedoLayoutCell) : RecyclerView.ViewHolder(greedoLayoutCell) {
    var boundPartialResult: PartialResult? = null
    var boundPosition = -1

    fun updateBackgroundForSelection() {
      if (mInSelectionMode) {
        val bitset = selectionBitSet
        // Selection bits are indexed by the holder's bound position. The overlay shows only in
        // selection mode with that bit set.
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
      // The briefly highlighted result shows regardless of showHighlightedCells. The regular
      // highlight needs that flag.
      if ((showHighlightedCells && boundPartialResult == highlightedResult)
        || boundPartialResult == brieflyHighlightedResult
      ) {
        greedoLayoutCell.highlightView.visibility = View.VISIBLE
      } else {
        greedoLayoutCell.highlightView.visibility = View.GONE
      }
    }
  }

  protected var mCollectibles: List<PartialResult>? = null

  private var mDesiredNumberOfThumbs = 0

  internal lateinit var mThumbRecyclerView: RecyclerView
  var onCollectiblePickedListener: OnCollectiblePickListener? = null
  private var brieflyHighlightedResult: PartialResult? = null

  internal var mInSelectionMode = false
  internal var selectionBitSet: BitSet? = null
  internal var slider: Slider? = null

  private inner class ThumbViewHolderGreedo(val greedoLayoutCell: GreedoLayoutCell) : RecyclerView.ViewHolder(greedoLayoutCell) {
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

  enum class ViewMode private constructor(
    val identifier: String, val iconResourceId: Int, val displayName: String
  ) {
    LIST("LIST", R.drawable.ic_view_list, "List"),
    CARDVIEW("CARDVIEW", R.drawable.ic_view_cards, "Cards"),
    COVERWALL("COVERWALL", R.drawable.ic_view_thumbs, "Images");

    companion object {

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

      @JvmStatic
      val defaultViewMode: ViewMode
        get() = LIST
    }
  }
}
