/*
 * Lays out two pane views side by side or stacked, with a thin themed separator between them, and
 * lets the user move the boundary by dragging a handle view. The panes come from two
 * ResizableController objects. The pixel split position is seeded from defaultSplitPercent on the
 * first measure and clamped to each pane's minimum size. onMeasure then sizes the panes exactly to
 * it, and onLayout places pane, separator, pane and the centered handle. One touch listener,
 * shared by both handle views, moves the split while dragging and notifies two listeners at start,
 * move and end.
 */
package com.renvinia.android.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.renvinia.R
import com.renvinia.android.util.ResourceHelper

class DraggableSplitView : ViewGroup, ResizableController {

    /**
     * The getter reads the backing field, so the first check sees the old controller and the
     * second sees the new one. The old pane view is detached before the swap and the new one
     * attached after it, and assigning the same controller removes and re-adds its view.
     */
    var firstController: ResizableController? = null
        set(value) {
            if (firstController != null) {
                firstController!!.resizableView?.let { removeView(it) }
            }
            field = value
            if (firstController != null) {
                firstController!!.resizableView?.let { addView(it) }
            }
        }

    /**
     * Mirrors firstController: the old pane view is detached, then the new controller's view is
     * attached.
     */
    var secondController: ResizableController? = null
        set(value) {
            if (secondController != null) {
                secondController!!.resizableView?.let { removeView(it) }
            }
            field = value
            if (secondController != null) {
                secondController!!.resizableView?.let { addView(it) }
            }
        }

    /**
     * Created and added as a child in initialize(). Assigning a different view later does not add
     * it as a child, and onLayout places nothing while this is null.
     */
    var separator: View? = null

    var horizontalDragView: View? = null
        /**
         * Detaches the previous handle and gives the new one the shared drag listener. It is
         * attached only through updateDragView(), and only when orientation is HORIZONTAL.
         */
        set (value) {
            if (horizontalDragView != null) {
                removeView(horizontalDragView)
            }
            field = value
            if (horizontalDragView != null) {
                horizontalDragView!!.setOnTouchListener(dragOnTouchListener)
            }
            updateDragView()
        }

    var verticalDragView: View? = null
        /**
         * Same as horizontalDragView, but the handle is attached only when orientation is
         * VERTICAL.
         */
        set (value) {
            if (verticalDragView != null) {
                removeView(verticalDragView)
            }
            field = value
            if (verticalDragView != null) {
                verticalDragView!!.setOnTouchListener(dragOnTouchListener)
            }
            updateDragView()
        }

    /**
     * Set on ACTION_DOWN. It gates MOVE handling and makes the end callbacks fire once per drag.
     */
    private var isDragging = false
    /**
     * Separator thickness in dp. It is converted with dpToPx for pixel layout but added
     * unconverted to getMinimumSizeDp().
     */
    private val splitterWidthDp = 2

    /**
     * Receives start, changed-move and end events. videoZoomListener is notified alongside it.
     */
    var listener: DraggableSplitViewListener? = null

    /**
     * Told when dragging the splitter starts and ends, while the pane views (such as a camera
     * preview) are being resized.
     */
    interface Listener {
        fun videoZoomBegan()
        fun videoZoomEnded()
    }

    private var videoZoomListener: Listener? = null

    fun setListener(listener: Listener?) {
        videoZoomListener = listener
    }

    var orientation: DraggableSplitViewOrientation = DraggableSplitViewOrientation.VERTICAL
    set(value) {
        field = value
        updateDragView()
    }

    // Written directly while measuring and dragging, so the public setter's requestLayout() is skipped there
    private var _splitPosition: Int = -1

    /**
     * Pixel offset of the separator's leading edge from the left (VERTICAL) or top (HORIZONTAL).
     * The value -1 means unset and is replaced from defaultSplitPercent on the next measure.
     */
    var splitPosition: Int
    get() = _splitPosition
    set(value) {
        _splitPosition = value
        requestLayout()
    }

    var defaultSplitPercent = 0.5f

    /**
     * The getter gives the position as a fraction of width or height, e.g. 400 px in a 1000 px
     * wide VERTICAL view gives 0.4. The setter stores the fraction as defaultSplitPercent while
     * the view has no size, and that value is only used while splitPosition is still -1. Otherwise
     * it converts at once, e.g. 0.25 of 800 px gives 200.
     */
    var splitPercentage: Float
    get() {
        if (orientation == DraggableSplitViewOrientation.VERTICAL) {
            return splitPosition.toFloat() / width
        } else {
            return splitPosition.toFloat() / height
        }
    }
    set(value) {
        if (width == 0 || height == 0) {
            defaultSplitPercent = value
        } else {
            if (orientation == DraggableSplitViewOrientation.VERTICAL) {
                _splitPosition = (width * value).toInt()
            } else {
                _splitPosition = (height * value).toInt()
            }
        }
        requestLayout()
    }

    /**
     * Along the split axis it sums both minima plus the separator; across the axis it takes the
     * larger one. For example, VERTICAL with minima 100x50 and 120x80 gives 222x80.
     */
    override fun getMinimumSizeDp(): Size {
        if (orientation == DraggableSplitViewOrientation.HORIZONTAL) {
            val width = max(firstController?.minimumSizeDp?.width ?: 0, secondController?.minimumSizeDp?.width ?: 0)
            val height = (firstController?.minimumSizeDp?.height ?: 0) + (secondController?.minimumSizeDp?.height ?: 0) + splitterWidthDp
            return Size(width, height)
        } else {
            val width = (firstController?.minimumSizeDp?.width ?: 0) + (secondController?.minimumSizeDp?.width ?: 0) + splitterWidthDp
            val height = max(firstController?.minimumSizeDp?.height ?: 0, secondController?.minimumSizeDp?.height ?: 0)
            return Size(width, height)
        }
    }

    /**
     * The event coordinates are relative to the handle, so adding v.left or v.top converts them to
     * this view's coordinates. For example, a handle at left 490 touched at x 12 gives a split of
     * 502. Consuming ACTION_DOWN is what makes the handle receive the later MOVE and UP events.
     */
    private val dragOnTouchListener = OnTouchListener { v, event ->
        if (v == null) {
            return@OnTouchListener false
        }

        if (event == null) {
            return@OnTouchListener false
        }

        // Captured before the MOVE update, so a relayout and onDraggableSplitViewDidDrag happen
        // only when the pixel position actually changed.
        val initialPos = splitPosition
        when (event.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                isDragging = true
                this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

                listener?.onDraggableSplitViewDidStartDragging(this)
                videoZoomListener?.videoZoomBegan()
                return@OnTouchListener true
            }
            // An UP or CANCEL without a preceding DOWN falls through and returns false.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    listener?.onDraggableSplitViewDidEndDragging(this)
                    videoZoomListener?.videoZoomEnded()
                    return@OnTouchListener true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (isDragging) {
                    if (orientation == DraggableSplitViewOrientation.HORIZONTAL) {
                        // The raw finger position is stored without clamping.
                        // validateSplitterPosition runs on the next measure, so
                        // onDraggableSplitViewDidDrag can observe an out-of-range value.
                        _splitPosition = (v.top + event.y).toInt()
                    } else {
                        _splitPosition = (v.left + event.x).toInt()
                    }
                    if (initialPos != splitPosition) {
                        requestLayout()
                        listener?.onDraggableSplitViewDidDrag(this)
                    }
                    return@OnTouchListener true
                }
            }
        }

        return@OnTouchListener false
    }

    /**
     * Removes both handles, then re-adds only the one matching orientation, so at most one handle
     * is ever a child.
     */
    private fun updateDragView() {
        horizontalDragView?.let { removeView(it) }
        verticalDragView?.let { removeView(it) }

        if (orientation == DraggableSplitViewOrientation.HORIZONTAL) {
            horizontalDragView?.let { addView(it) }
        } else {
            verticalDragView?.let { addView(it) }
        }
    }

    constructor(context: Context): super(context) {
        initialize()
    }

    constructor(context: Context, attributeSet: AttributeSet): super(context, attributeSet) {
        initialize()
    }

    constructor(context: Context, attributeSet: AttributeSet, i: Int): super(context, attributeSet, i) {
        initialize()
    }

    /**
     * The separator is the first child; pane views are added later by the controller setters or
     * onMeasure. Its color comes from a theme attribute.
     */
    private fun initialize() {
        val sep = View(context)
        separator = sep
        val color = ResourceHelper.getColorForAttr(context, R.attr.themedDraggableSplitViewSeparatorColor)
        sep.setBackgroundColor(color)
        addView(sep)
    }

    /**
     * Returns this view itself, so the split view can stand as the view of a ResizableController.
     */
    override fun getResizableView(): View? {
        return this
    }

    /**
     * All children are placed relative to this view using only its frame size. If either pane view
     * or the separator is missing, nothing is laid out.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val frameWidth = right - left
        val frameHeight = bottom - top

        val splitterWidth = dpToPx(splitterWidthDp)

        val view1 = firstController?.resizableView ?: return
        val sep = separator ?: return
        val view2 = secondController?.resizableView ?: return

        when (orientation) {
            DraggableSplitViewOrientation.HORIZONTAL -> {
                view1.layout(0, 0, frameWidth, splitPosition)

                sep.layout(0, splitPosition, frameWidth, splitPosition + splitterWidth)

                view2.layout(0, splitPosition + splitterWidth, frameWidth, frameHeight)

                val dragView = horizontalDragView
                val dragViewHeight = dragView?.measuredHeight ?: 0
                val dragViewWidth = dragView?.measuredWidth ?: 0

                // Centers the handle on the separator. For example, with split 900, a 6 px
                // separator and a 60 px tall handle, startY = 900 + 3 - 30 = 873.
                val startY = splitPosition + splitterWidth / 2 - dragViewHeight / 2
                val startX = (frameWidth - dragViewWidth) / 2

                dragView?.layout(startX, startY, startX + dragViewWidth, startY + dragViewHeight)
                // Moves the handle to the end of the child list, so it draws above the panes and
                // gets touches before them.
                dragView?.bringToFront()
            }
            DraggableSplitViewOrientation.VERTICAL -> {
                view1.layout(0, 0, splitPosition, frameHeight)

                sep.layout(splitPosition, 0, splitPosition + splitterWidth, frameHeight)

                view2.layout(splitPosition + splitterWidth, 0, frameWidth, frameHeight)

                val dragView = verticalDragView
                val dragViewHeight = dragView?.measuredHeight ?: 0
                val dragViewWidth = dragView?.measuredWidth ?: 0

                val startX = splitPosition + splitterWidth / 2 - dragViewWidth / 2
                val startY = (frameHeight - dragViewHeight) / 2

                dragView?.layout(startX, startY, startX + dragViewWidth, startY + dragViewHeight)
                dragView?.bringToFront()
            }
        }
    }

    /**
     * Uses the spec sizes regardless of mode. Panes are measured EXACTLY to the split, while the
     * handle is measured UNSPECIFIED so it keeps its own size for onLayout's centering.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // First measure only. For example, height 1920 with defaultSplitPercent 0.5 gives 960 in
        // HORIZONTAL.
        if (splitPosition == -1) {
            _splitPosition = when (orientation) {
                DraggableSplitViewOrientation.HORIZONTAL -> (height * defaultSplitPercent).toInt()
                else -> (width * defaultSplitPercent).toInt()
            }
        }

        validateSplitterPosition(width, height)

        // Attaches any pane view that currently has no parent, so both panes are children before
        // they are measured.
        if (firstController?.resizableView?.parent == null) firstController?.resizableView?.let { addView(it) }
        if (secondController?.resizableView?.parent == null) secondController?.resizableView?.let { addView(it) }

        if (orientation == DraggableSplitViewOrientation.HORIZONTAL) {
            firstController?.resizableView?.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(splitPosition, MeasureSpec.EXACTLY)
            )
            // The second pane gets whatever remains after the split and the separator.
            secondController?.resizableView?.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - (splitPosition + dpToPx(splitterWidthDp)), MeasureSpec.EXACTLY)
            )
            horizontalDragView?.let {
                it.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
                )
            }
        } else {
            firstController?.resizableView?.measure(
                    MeasureSpec.makeMeasureSpec(splitPosition, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            secondController?.resizableView?.measure(
                    MeasureSpec.makeMeasureSpec(width - (splitPosition + dpToPx(splitterWidthDp)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            verticalDragView?.let {
                it.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
                )
            }
        }

        setMeasuredDimension(width, height)
    }

    /**
     * The first pane's minimum is applied first and the second pane's last, so when both cannot
     * fit, the second wins. For example, width 1000 at density 2 with a 300 dp second minimum (600
     * px) and a 4 px splitter turns a split of 500 into 1000 - 4 - 600 = 396.
     */
    private fun validateSplitterPosition(width: Int, height: Int) {
        if (orientation == DraggableSplitViewOrientation.HORIZONTAL) {
            val firstMinHeight = dpToPx(firstController?.minimumSizeDp?.height ?: 0)
            val secondMinHeight = dpToPx(secondController?.minimumSizeDp?.height ?: 0)

            if (splitPosition < firstMinHeight) {
                _splitPosition = firstMinHeight
            }

            if (height - (splitPosition + dpToPx(splitterWidthDp)) < secondMinHeight) {
                _splitPosition = height - dpToPx(splitterWidthDp) - secondMinHeight
            }
        } else {
            val firstMinWidth = dpToPx(firstController?.minimumSizeDp?.width ?: 0)
            val secondMinWidth = dpToPx(secondController?.minimumSizeDp?.width ?: 0)

            if (splitPosition < firstMinWidth) {
                _splitPosition = firstMinWidth
            }

            if (width - (splitPosition + dpToPx(splitterWidthDp)) < secondMinWidth) {
                _splitPosition = width - dpToPx(splitterWidthDp) - secondMinWidth
            }
        }
    }

    /**
     * Truncates toward zero, e.g. 2 dp at density 2.625 gives 5.25, which becomes 5 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                getResources().getDisplayMetrics()
        ).toInt()
    }

    /**
     * Tells the framework to delay the pressed state of child views on touch down.
     */
    override fun shouldDelayChildPressedState(): Boolean {
        return true
    }

    /**
     * Local integer maximum used by getMinimumSizeDp().
     */
    private fun max(a: Int, b: Int): Int {
        return if (a > b) a else b
    }
}
