/*
 * Lays out grid cells at a size taken from the RecyclerView's width and span count rather than
 * each child's measurement; children tagged VIEW_TAG_IGNORE keep their own measured size.
 */
package com.renvinia.android.main

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ThumbGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
	var aspectRatio = 1.5f

	override fun getDecoratedMeasuredHeight(child: View): Int {
		if (child.tag == VIEW_TAG_IGNORE) {
			return child.measuredHeight
		}
		// Example: width 1080 and 3 spans give 360 px per cell, times 1.5 gives 540 px high.
		return (width / spanCount * aspectRatio).toInt()
	}

	override fun getDecoratedMeasuredWidth(child: View): Int {
		if (child.tag == VIEW_TAG_IGNORE) {
			return child.measuredWidth
		}
		return width / spanCount
	}

	override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
		// Lays out half a screen height beyond each edge.
		extraLayoutSpace[0] = height / 2
		extraLayoutSpace[1] = height / 2
	}

	companion object {
		const val VIEW_TAG_IGNORE = -999
	}
}
