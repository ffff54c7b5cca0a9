package com.renvinia.android.fragment

import androidx.recyclerview.widget.GridLayoutManager

/**
 * The slider header at position 0 spans the whole row; every thumb takes one column.
 */
class ThumbSpanSizeLookup(private val grid: CollectibleListFragment.ThumbLayoutGrid) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if (position < grid.numHeaderCells) grid.gridLayoutManager?.spanCount ?: 1 else 1
    }
}
