/*
 * Draws a pill-shaped handle over a RecyclerView, with its length and position taken from the
 * list's scroll range, extent and offset. The scroll listener shows the handle on any movement.
 * Once scrolling goes idle, it posts hideRunnable to hide the handle after HIDE_DELAY_MS. A
 * touch-down near the visible handle makes the touch listener claim the gesture, and later moves
 * map the finger to an adapter position and jump there. The visible and dragging flags are shared
 * by drawing, hiding and touch handling.
 */
package com.renvinia.android.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A fast scroller for a RecyclerView: a handle along the scrolling edge (right edge for vertical
 * lists, bottom edge for horizontal ones) that shows while the list scrolls and can be dragged to
 * jump through the list. The handle has `handleColor`; while dragged it takes `popupColor`.
 * It attaches itself on construction.
 */
class RFastScroller(
    private val recyclerView: RecyclerView,
    handleColor: Int,
    popupColor: Int
) : RecyclerView.ItemDecoration(), RecyclerView.OnItemTouchListener {

    /**
     * Every size below is a dp value multiplied by this density, so the handle keeps its physical
     * size at any screen density.
     */
    private val density = recyclerView.resources.displayMetrics.density
    private val handleThickness = 6 * density
    private val handleDraggingThickness = 10 * density
    private val handleMinLength = 48 * density
    private val touchWidth = 32 * density
    private val margin = 2 * density

    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = handleColor }
    private val draggingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = popupColor }
    private val handleRect = RectF()

    private var attached = false
    private var visible = false
    private var dragging = false

    /**
     * Hides only when no drag is running, so a drag that started after the post keeps the handle
     * shown.
     */
    private val hideRunnable = Runnable {
        if (!dragging) {
            visible = false
            recyclerView.invalidate()
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Calls with zero deltas are skipped, so a notification without movement does not show
            // the handle.
            if (dx != 0 || dy != 0) {
                show()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scheduleHide()
            } else {
                show()
            }
        }
    }

    init {
        attachToRecyclerView()
    }

    fun attachToRecyclerView() {
        // The flag makes repeated calls register the decoration and listeners only once.
        if (attached) return
        attached = true
        recyclerView.addItemDecoration(this)
        recyclerView.addOnItemTouchListener(this)
        recyclerView.addOnScrollListener(scrollListener)
    }

    fun removeFromRecyclerView() {
        if (!attached) return
        attached = false
        dragging = false
        visible = false
        // Drops any pending hide so it does not run after the scroller is detached.
        recyclerView.removeCallbacks(hideRunnable)
        recyclerView.removeItemDecoration(this)
        recyclerView.removeOnItemTouchListener(this)
        recyclerView.removeOnScrollListener(scrollListener)
    }

    private val isHorizontal: Boolean
        get() {
            // With no layout manager, or one that scrolls both ways, the handle runs along the
            // right edge.
            val lm = recyclerView.layoutManager ?: return false
            return lm.canScrollHorizontally() && !lm.canScrollVertically()
        }

    private fun show() {
        // A list whose content fits on screen never shows the handle.
        if (!canScroll()) return
        recyclerView.removeCallbacks(hideRunnable)
        if (!visible) {
            visible = true
            recyclerView.invalidate()
        }
    }

    private fun scheduleHide() {
        recyclerView.removeCallbacks(hideRunnable)
        recyclerView.postDelayed(hideRunnable, HIDE_DELAY_MS)
    }

    private fun canScroll(): Boolean {
        return if (isHorizontal) {
            recyclerView.computeHorizontalScrollRange() > recyclerView.computeHorizontalScrollExtent()
        } else {
            recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent()
        }
    }

    /**
     * Works out where the handle is, from the list's scroll offset. Returns false when the list
     * cannot scroll.
     */
    private fun updateHandleRect(): Boolean {
        val horizontal = isHorizontal
        val range = if (horizontal) recyclerView.computeHorizontalScrollRange() else recyclerView.computeVerticalScrollRange()
        val extent = if (horizontal) recyclerView.computeHorizontalScrollExtent() else recyclerView.computeVerticalScrollExtent()
        val offset = if (horizontal) recyclerView.computeHorizontalScrollOffset() else recyclerView.computeVerticalScrollOffset()
        // This check also keeps the later division by range minus extent away from zero.
        if (range <= extent) return false

        val trackLength = (if (horizontal) recyclerView.width else recyclerView.height).toFloat()
        // Example at density 1: a 1000-pixel track with range 5000, extent 1000 and offset 2000
        // gives length max(48, 200) = 200, fraction 2000 / 4000 = 0.5 and start (1000 - 200) * 0.5
        // = 400, so the handle spans 400 to 600.
        val length = maxOf(handleMinLength, trackLength * extent / range).coerceAtMost(trackLength)
        val fraction = offset.toFloat() / (range - extent)
        val start = (trackLength - length) * fraction.coerceIn(0f, 1f)
        val thickness = if (dragging) handleDraggingThickness else handleThickness

        if (horizontal) {
            val bottom = recyclerView.height - margin
            handleRect.set(start, bottom - thickness, start + length, bottom)
        } else {
            val right = recyclerView.width - margin
            handleRect.set(right - thickness, start, right, start + length)
        }
        return true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!visible && !dragging) return
        if (!updateHandleRect()) return
        // Using half the shorter side as the radius makes both ends fully round.
        val radius = minOf(handleRect.width(), handleRect.height()) / 2
        c.drawRoundRect(handleRect, radius, radius, if (dragging) draggingPaint else handlePaint)
    }

    private fun isOnHandleTrack(x: Float, y: Float): Boolean {
        // A hidden handle cannot be grabbed. The touch area reaches touchWidth beyond the handle
        // along the track, and touchWidth in from the edge.
        if (!visible || !updateHandleRect()) return false
        return if (isHorizontal) {
            y >= recyclerView.height - touchWidth && x >= handleRect.left - touchWidth && x <= handleRect.right + touchWidth
        } else {
            x >= recyclerView.width - touchWidth && y >= handleRect.top - touchWidth && y <= handleRect.bottom + touchWidth
        }
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN && isOnHandleTrack(e.x, e.y)) {
            dragging = true
            recyclerView.removeCallbacks(hideRunnable)
            recyclerView.stopScroll()
            // Stops parent views from taking the drag away.
            recyclerView.parent?.requestDisallowInterceptTouchEvent(true)
            recyclerView.invalidate()
            return true
        }
        // Returning true while dragging keeps the rest of the gesture going to onTouchEvent rather
        // than to the list.
        return dragging
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN -> scrollTo(if (isHorizontal) e.x else e.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                recyclerView.parent?.requestDisallowInterceptTouchEvent(false)
                recyclerView.invalidate()
                // Ending a drag starts the same hide delay as an idle scroll.
                scheduleHide()
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    /**
     * Scrolls the list so that the handle's centre follows the finger.
     */
    private fun scrollTo(touch: Float) {
        val adapter = recyclerView.adapter ?: return
        val itemCount = adapter.itemCount
        if (itemCount == 0) return
        val trackLength = (if (isHorizontal) recyclerView.width else recyclerView.height).toFloat()
        // Uses the handle length from the last updateHandleRect call.
        val handleLength = if (isHorizontal) handleRect.width() else handleRect.height()
        val usable = trackLength - handleLength
        // Maps the handle's centre to a fraction of the free track. Example: track 1000, handle
        // 200 and touch at 500 give (500 - 100) / 800 = 0.5, and with 101 items the position is
        // round(0.5 * 100) = 50.
        val fraction = if (usable <= 0f) 0f else ((touch - handleLength / 2) / usable).coerceIn(0f, 1f)
        val position = Math.round(fraction * (itemCount - 1))

        // A LinearLayoutManager puts the target item at the start edge; other layout managers only
        // bring it into view.
        when (val lm = recyclerView.layoutManager) {
            is LinearLayoutManager -> lm.scrollToPositionWithOffset(position, 0)
            else -> recyclerView.scrollToPosition(position)
        }
        recyclerView.invalidate()
    }

    companion object {
        private const val HIDE_DELAY_MS = 1500L
    }
}
