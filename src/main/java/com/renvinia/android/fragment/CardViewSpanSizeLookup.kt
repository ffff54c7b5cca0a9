package com.renvinia.android.fragment

import androidx.recyclerview.widget.GridLayoutManager

/**
 * Header and totals cells span the whole row; every card takes one column.
 */
class CardViewSpanSizeLookup(private val layout: CollectibleListFragment.CardViewLayout) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if (position < layout.numberOfHeaderCells) layout.cardLayoutManager.spanCount else 1
    }
}
