package com.renvinia.android.fragment

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.database.PartialResult
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.util.PinnedHeaderListView
import com.renvinia.android.view.ResizableController
import org.apache.commons.collections4.ListUtils

abstract class CollectibleListFragment : RoboORMSherlockFragment(), MainLayoutActivity.SelectionModeFragment, ResizableController, ListTopBarListener {

    private var mViewMode: ViewMode = ViewMode.defaultViewMode
    private var mCurrentlyShownListView: View? = null

    private lateinit var mFrameLayout: FrameLayout
    private lateinit var mListView: ListView
    private lateinit var mSectionedListView: PinnedHeaderListView
    protected lateinit var mThumbRecyclerView: RecyclerView
    private lateinit var cardViewRecyclerView: RecyclerView
    private var mCurrentThumbLayout: ThumbLayout? = null
    private lateinit var cardViewLayout: CardViewLayout

    private var mCollectibles: List<out PartialResult>? = null
    private var mSectionedCollectibles: List<List<PartialResult>>? = null

    fun setViewMode(viewMode: ViewMode, saveScrollState: Boolean) {
        // -1 means there is no position to restore.
        var firstShownCollectibleIndex = -1

        if (saveScrollState) {
            val listView: View? = mCurrentlyShownListView
            if (listView != null) {
                if (listView == mSectionedListView) {
                    firstShownCollectibleIndex = mSectionedListView.getFirstVisiblePosition()
                    // Position 0 stays 0, so the top of the list maps to the first collectible
                    // without section adjustment.
                    if (firstShownCollectibleIndex != 0) {
                        if (numberOfRegularListHeaderCells > 0) {
                            // Remove the count of regular header cells and also one for the "inflated header"
                            firstShownCollectibleIndex -= numberOfRegularListHeaderCells + 1
                        }

                        // Adjust for section header
                        var remaining = firstShownCollectibleIndex
                        // Each pass counts one section header cell and subtracts that section's
                        // rows; the loop stops at the section holding the position. For sections
                        // sized [3, 4] and position 6, it counts 2 headers, giving collectible
                        // index 4.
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
                    firstShownCollectibleIndex = mListView.getFirstVisiblePosition()
                    if (numberOfRegularListHeaderCells > 0) {
                        firstShownCollectibleIndex -= numberOfRegularListHeaderCells
                    }
                } else if (listView == mThumbRecyclerView) {
                    // Gives -1 when there is no thumb layout, so nothing is restored.
                    firstShownCollectibleIndex = mCurrentThumbLayout?.getFirstVisibleCollectibleIndex() ?: -1
                } else if (listView == cardViewRecyclerView) {
                    firstShownCollectibleIndex = cardViewLayout.firstVisibleCollectibleIndex
                }
            }
        }
        Log.e("FirstShownIndex", firstShownCollectibleIndex.toString())

        mViewMode = viewMode

        // Without a view, only the mode is stored, and the child views are left untouched.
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
                // The sectioned list is used only when sections exist and there are more than 25
                // collectibles; otherwise the plain list is shown.
                ViewMode.LIST -> if (mSectionedCollectibles != null && collectibleCount > 25) {
                    mSectionedListView.setVisibility(View.VISIBLE)
                    mSectionedListAdapter.notifyDataSetChanged()
                    mFrameLayout.bringChildToFront(mSectionedListView)

                    // The scroll is restored only when switching from another view; a view that
                    // was already shown keeps its own scroll position.
                    if (firstShownCollectibleIndex != -1 && mCurrentlyShownListView !== mSectionedListView) {
                        // This reverses the mapping above by adding one header cell per section up
                        // to the one holding the index. For sections sized [3, 4], index 4 gives
                        // selection 6.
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

                    // Plain list positions are offset by the regular header cells, so they are
                    // added back before selecting.
                    if (numberOfRegularListHeaderCells > 0) {
                        firstShownCollectibleIndex += numberOfRegularListHeaderCells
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

                    if (firstShownCollectibleIndex != -1 && mCurrentlyShownListView !== mThumbRecyclerView) {
                        val f = firstShownCollectibleIndex
                        // The scroll is posted to run after the visibility and data changes above
                        // have been handled.
                        mThumbRecyclerView.postDelayed({ mCurrentThumbLayout?.scrollCollectibleIndexToTop(f) }, 10)
                    }

                    mCurrentlyShownListView = mThumbRecyclerView
                }

                ViewMode.CARDVIEW -> {
                    cardViewRecyclerView.setVisibility(View.VISIBLE)
                    cardViewLayout.reloadData()
                    if (firstShownCollectibleIndex != -1 && mCurrentlyShownListView != cardViewRecyclerView) {
                        cardViewRecyclerView.post { cardViewLayout.scrollCollectibleIndexToTop(firstShownCollectibleIndex) }
                    }
                    mCurrentlyShownListView = cardViewRecyclerView
                }

                else -> {}
            }
        }

        updateViewIcon()

        // The highlight refresh is posted so it runs on the cells of the newly shown view.
        view?.post { updateHighlightForAllVisibleCells() }
    }

}
