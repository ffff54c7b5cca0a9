package com.renvinia.android.fragment

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/**
 * Grid of cards. The column count follows the list width (set by the card layout on every layout
 * change); a list narrower than one card still shows one column.
 */
class CardLayoutManager(context: Context?) : GridLayoutManager(context, 1) {
    override fun setSpanCount(spanCount: Int) {
        super.setSpanCount(if (spanCount < 1) 1 else spanCount)
    }
}
