// Stands in for com.mobidevelop.spl.widget.SplitPaneLayout (android-split-pane-layout, not served by
// Maven Central): a layout that shows its first two children side by side (orientation 0) or one
// above the other (orientation 1), split at a position the user can drag; only the members the app
// calls, plus the layout work.
package com.mobidevelop.spl.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import kotlin.math.max
import kotlin.math.min

/**
 * Splits its space between its first two children, giving the first pane splitterPosition (a
 * fraction, starting at one half) of the space left after an 8 dp splitter, and the second pane
 * the rest. Measure, layout and the splitter drawable's bounds all derive that split from
 * firstPaneSize, so they agree. A touch that goes down within one splitter width before to two
 * after the split starts a drag, and each move sets the fraction from the touch position, clamped
 * to 0 through 1.
 */
class SplitPaneLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    /** 0: panes side by side; 1: panes stacked. */
    var orientation: Int = ORIENTATION_HORIZONTAL
        set(value) {
            field = value
            requestLayout()
        }

    private var splitterDrawable: Drawable? = null
    private val splitterSize: Int = (8 * resources.displayMetrics.density).toInt()

    /** Fraction of the space given to the first pane. */
    private var splitterPosition = 0.5f
    private var isDragging = false

    init {
        setWillNotDraw(false)
    }

    fun setSplitterDrawable(drawable: Drawable?) {
        splitterDrawable = drawable
        invalidate()
    }

    private fun firstPaneSize(total: Int): Int = ((total - splitterSize) * splitterPosition).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        if (childCount < 2) {
            if (childCount == 1) {
                getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            }
            return
        }
        if (orientation == ORIENTATION_HORIZONTAL) {
            val first = firstPaneSize(width)
            getChildAt(0).measure(
                MeasureSpec.makeMeasureSpec(first, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
            getChildAt(1).measure(
                MeasureSpec.makeMeasureSpec(width - first - splitterSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            val first = firstPaneSize(height)
            getChildAt(0).measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(first, MeasureSpec.EXACTLY))
            getChildAt(1).measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - first - splitterSize, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        if (childCount < 2) {
            if (childCount == 1) getChildAt(0).layout(0, 0, width, height)
            return
        }
        if (orientation == ORIENTATION_HORIZONTAL) {
            val first = firstPaneSize(width)
            getChildAt(0).layout(0, 0, first, height)
            getChildAt(1).layout(first + splitterSize, 0, width, height)
            splitterDrawable?.setBounds(first, 0, first + splitterSize, height)
        } else {
            val first = firstPaneSize(height)
            getChildAt(0).layout(0, 0, width, first)
            getChildAt(1).layout(0, first + splitterSize, width, height)
            splitterDrawable?.setBounds(0, first, width, first + splitterSize)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (childCount >= 2) {
            splitterDrawable?.draw(canvas)
        }
    }

    private fun isOnSplitter(x: Float, y: Float): Boolean {
        val position = if (orientation == ORIENTATION_HORIZONTAL) firstPaneSize(width) else firstPaneSize(height)
        val touch = if (orientation == ORIENTATION_HORIZONTAL) x else y
        return touch >= position - splitterSize && touch <= position + 2 * splitterSize
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return childCount >= 2 && ev.actionMasked == MotionEvent.ACTION_DOWN && isOnSplitter(ev.x, ev.y)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> isDragging = childCount >= 2 && isOnSplitter(event.x, event.y)
            MotionEvent.ACTION_MOVE -> if (isDragging) {
                val total = (if (orientation == ORIENTATION_HORIZONTAL) width else height) - splitterSize
                if (total > 0) {
                    val touch = if (orientation == ORIENTATION_HORIZONTAL) event.x else event.y
                    splitterPosition = min(1f, max(0f, touch / total))
                    requestLayout()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isDragging = false
        }
        return isDragging || super.onTouchEvent(event)
    }

    companion object {
        const val ORIENTATION_HORIZONTAL = 0
        const val ORIENTATION_VERTICAL = 1
    }
}
