/*
 * Turns list scroll callbacks into pixel distances by following one child near the middle of the
 * visible rows. `syncState` picks that child and records its top and adapter position. Each
 * `onScroll` checks that the child still belongs to the list at the same position, then reports
 * how far its top moved and picks a child again. If the child was recycled or moved elsewhere,
 * tracking resets and the next callback syncs again without reporting a distance.
 */
package com.renvinia.android.main

import android.view.View
import android.widget.AbsListView

abstract class PixelScrollDetector : AbsListView.OnScrollListener {

    private var trackedChild: View? = null
    private var trackedChildPrevTop: Int = 0
    private var trackedChildPrevPosition: Int = 0

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
            || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
        ) {
            if (trackedChild == null) {
                syncState(view)
            }
        }
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (trackedChild == null) {
            syncState(view)
            return
        }

        if (trackedChild!!.parent != view || view.getPositionForView(trackedChild) != trackedChildPrevPosition) {
            // A recycled view's top no longer matches the recorded one, so nothing is reported for
            // this step.
            trackedChild = null
        } else {
            val top = trackedChild!!.top
            // For example, a top going from 100 to 80 gives dh = 20, so content moving up yields a
            // positive value.
            val dh = -(top - trackedChildPrevTop)
            onScroll(view, dh)

            syncState(view)
        }
    }

    // Receives the pixel distance the list scrolled since the last tracked position.
    abstract fun onScroll(view: AbsListView, dh: Int)

    private fun syncState(view: AbsListView) {
        // With no children there is nothing to follow, so the current state is kept.
        if (view.childCount == 0) return
        trackedChild = getChildInTheMiddle(view)
        trackedChildPrevTop = trackedChild!!.top
        trackedChildPrevPosition = view.getPositionForView(trackedChild)
    }

    private fun getChildInTheMiddle(view: AbsListView): View {
        // For example, five children give index 2.
        return view.getChildAt(view.childCount / 2)
    }
}
