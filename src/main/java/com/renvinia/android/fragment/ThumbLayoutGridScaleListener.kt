/*
 * Changes the grid's column count in response to pinch gestures. Spreading the fingers removes a
 * column, and pinching adds one, within the range 1 to fragment.maxThumbsForCurrentWidth. The
 * didScale flag allows one step per gesture and is reset in onScaleEnd.
 */
package com.renvinia.android.fragment

import android.content.res.Resources
import android.view.ScaleGestureDetector
import com.renvinia.CLZUtils
import com.renvinia.android.fragment.CollectibleListFragment.ThumbLayoutGrid
import kotlin.math.max
import kotlin.math.min

class ThumbLayoutGridScaleListener(private val grid: ThumbLayoutGrid, private val fragment: CollectibleListFragment) : ScaleGestureDetector.OnScaleGestureListener {
    var didScale = false

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // A step is taken only once per gesture, when the fingers are more than 32 dp apart and
        // more than 50 ms have passed.
        if (!didScale && detector.currentSpan > 32 * Resources.getSystem().displayMetrics.density && detector.timeDelta > 50) {
            var spanCount = grid.gridLayoutManager!!.spanCount
            // Spreading enlarges thumbnails, so 3 columns become 2, while 1 column stays at 1.
            if (detector.currentSpan > detector.previousSpan) {
                spanCount = max(1, spanCount - 1)
            } else {
                spanCount = min(fragment.maxThumbsForCurrentWidth, spanCount + 1)
            }

            didScale = true
            grid.recyclerViewAdapter.notifyItemRangeChanged(1, fragment.mCollectibles!!.size)
            grid.updateSpanCount(spanCount)
            return true
        }
        // Returning false lets the detector keep accumulating span change until the thresholds are
        // met.
        return false
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        didScale = false
    }
}
