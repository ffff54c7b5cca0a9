package com.renvinia.android.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts `horizontalSpace` pixels left and right of every item and `verticalSpace` pixels between
 * the items (and above the first one).
 */
class SpacesItemDecoration(private val horizontalSpace: Int, private val verticalSpace: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = horizontalSpace
        outRect.right = horizontalSpace
        outRect.bottom = verticalSpace
        outRect.top = if (parent.getChildAdapterPosition(view) == 0) verticalSpace else 0
    }
}
