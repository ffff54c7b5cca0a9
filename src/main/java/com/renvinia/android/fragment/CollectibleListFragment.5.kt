package com.renvinia.android.fragment

import android.widget.ListView
import android.widget.TextView
import com.renvinia.android.activity.BreadCrumbData
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.activity.NavigationStep
import com.renvinia.android.database.PartialResult
import com.renvinia.android.folder.Folder
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.util.PinnedHeaderListView
import com.renvinia.android.view.ResizableController
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import java.util.BitSet
import kotlin.math.min
import org.apache.commons.collections4.ListUtils

abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener {
  private lateinit var mListView: ListView
  private lateinit var mSectionedListView: PinnedHeaderListView
  private lateinit var cardViewLayout: CardViewLayout
  /** List of all the [PartialResult]s in this list.  */
  private var mCollectibles: List<PartialResult>? = null
  /** Sectioned lists of all the [PartialResult]s in this list.  */
  private var mSectionedCollectibles: List<List<PartialResult>>? = null
  private var mSectionTitles: List<String>? = null
  /** Keeps track of the items that are selected.  */
  var selectionBitSet: BitSet? = null
  var mInSelectionMode = false
  private var _topBarTextViewText: CharSequence? = null
  private var mCurrentThumbLayout: ThumbLayout? = null
  private var onCollectiblePickedListener: OnCollectiblePickListener? = null
  private var mViewMode: ViewMode = ViewMode.defaultViewMode
  private var mTotalsTextView: TextView? = null
  private var totalsText: CharSequence? = null

  interface OnCollectiblePickListener {
    /** Called if the user picks an item from the collectible list.  */
    fun onPick(fragment: CollectibleListFragment?, collectibles: List<PartialResult>, position: Int)

    /** Called if the user picks the select button from the collectible list.  */
    fun onSelectionPick(fragment: CollectibleListFragment?, collectibles: List<PartialResult>, position: Int)

    /** Called if the user picks an item but holds down pick.  */
    fun onLongPick(fragment: CollectibleListFragment?, collectibles: List<PartialResult>, position: Int)

    fun getNumberOfHorizontalThumbs(): Int
    fun didSetNumberOfHorizontalThumbs(numberOfHorizontalThumbs: Int)
  }

  /**
   * @return The count of selected items.
   */
  override fun getNumSelected(): Int {
    val b = selectionBitSet
    return b?.cardinality() ?: 0
  }

  /**
   * Selects all collectibles, or deselects all of them if all are already selected.
   */
  override fun toggleSelection() {
    if (selectionBitSet == null) {
      // The size is only an initial capacity; a BitSet grows when higher bits are set.
      selectionBitSet = BitSet(mCollectibles?.size ?: 0)
    }
    // Clears every bit when all items are already selected, otherwise sets every bit. An empty
    // list counts as all selected, so nothing changes. The `!!` throws if mCollectibles is null.
    selectionBitSet?.takeIf { it.cardinality() == mCollectibles!!.size }?.set(0, mCollectibles!!.size, false)
        ?: selectionBitSet?.set(0, mCollectibles!!.size, true)
    updateHighlightForAllVisibleCells()
    updateSelectionBackgroundForAllVisibleCells()
  }

  fun didStopResizing() {
    mCurrentThumbLayout?.didStopResizing()
  }

  override fun areAllCollectiblesSelected(): Boolean {
    // A null list counts as size 0, so with no selection it reports all selected.
    return ListUtils.emptyIfNull<Any>(mCollectibles).size == getNumSelected()
  }

  /**
   * @param selectionMode Whether the list is in selection mode.
   */
  override fun setInSelectionMode(selectionMode: Boolean) {
    // When the fragment is detached, the mode stays unchanged.
    if (activity == null) {
      return
    }
    mInSelectionMode = selectionMode
    if (!mInSelectionMode) {
      // Dropping the bit set makes getNumSelected return 0 and getSelectedCollectibles return an
      // empty list.
      selectionBitSet = null
      mListView
      mListView
      mListAdapter.notifyDataSetChanged()
      // Requires a thumb layout; the `!!` throws without one.
      mCurrentThumbLayout!!.notifyDataSetChanged()
      mSectionedListAdapter.notifyDataSetChanged()
      clearChoices()
    } else {
      clearChoices()
      mListView
      mListAdapter.notifyDataSetChanged()
      mCurrentThumbLayout!!.notifyDataSetChanged()
      mSectionedListAdapter.notifyDataSetChanged()
      // Entering selection mode also removes any highlighted result.
      setHighlightedResult(null)
    }
    cardViewLayout.updateBackgroundsForAllVisibleCells()
    mCurrentThumbLayout?.updateBackgroundsForAllVisibleCells()
  }

  fun clearList() {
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
  open fun setCollectibles(items: List<PartialResult>, sectionedItems: List<List<PartialResult>>, sectionTitles: List<String>?, headerText: String?, showHeaderLink: Boolean, totalsText: CharSequence?, savedFilterFolder: Folder?, item: NavigationStep?) {
    mCollectibles = items
    mSectionedCollectibles = sectionedItems
    mSectionTitles = sectionTitles
    this.totalsText = totalsText
    // The totals are always kept in the field; the view is updated only if it exists.
    if (mTotalsTextView != null) {
      mTotalsTextView!!.text = totalsText
    }
   setListHeaderViewText(headerText, showHeaderLink)
    // The card layout is lateinit and may not exist yet; reading it uninitialized would throw.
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
    // Both list views are lateinit, so this can safely run before they are created.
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
    val selectedCollectibleIds = TIntArrayList()
    if (selectionBitSet != null) {
      // Bit i refers to mCollectibles[i], so the bit set must follow the current list order. With
      // no bit set the result is empty.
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
    // The flat index is the sum of all earlier section sizes plus itemIndex. For sections of sizes
    // 3, 2 and 4, (2, 1) gives 3 + 2 + 1 = 6. A sectionIndex past the last section adds every
    // section, and itemIndex is not bounds-checked.
    for (i in 0 until min(sectionIndex, mSectionedCollectibles?.size ?: 0)) {
      index += mSectionedCollectibles!![i].size
    }
    return index + itemIndex
  }

  /**
   * Updates the view mode icon in the top bar.
   */
  private fun updateViewIcon() {
    setTopBarViewMode(mViewMode)
  }
}
