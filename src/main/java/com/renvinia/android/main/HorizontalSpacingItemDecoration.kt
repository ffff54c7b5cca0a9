package com.renvinia.android.main

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves `spacing` pixels between the items of a horizontal list (none before the first item).
 */
class HorizontalSpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.set(if (position > 0) spacing else 0, 0, 0, 0)
    }
}
