/*
 * Adds a gap after every row except the last and paints the divider into that gap. The thickness
 * is fixed in the constructor. getItemOffsets reserves the space and onDraw fills it, and both
 * skip the last adapter item through isLastItem. The orientation decides whether the gap and the
 * divider sit below each row or to its right.
 */
package com.renvinia.android.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider between the rows of a RecyclerView (below each row but the last).
 * The thickness is `dividerHeight` pixels, or the dimension `dividerHeightResId` when given; 0 means
 * the divider drawable's own height.
 */
class DividerItemDecoration @JvmOverloads constructor(
    context: Context?,
    private val orientation: Int,
    dividerHeight: Int,
    @DimenRes dividerHeightResId: Int = 0
) : RecyclerView.ItemDecoration() {

    private val divider: Drawable
    private val thickness: Int
    private val bounds = Rect()

    init {
        var drawable: Drawable? = null
        if (context != null) {
            val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
            drawable = a.getDrawable(0)
            a.recycle()
        }
        // Without a context, or when the theme has no listDivider, a translucent ColorDrawable is
        // used instead.
        divider = drawable ?: ColorDrawable(0x1F000000)

        // This is the drawable's own size across the divider: its height for vertical lists, its
        // width for horizontal ones. A ColorDrawable reports -1 here, so when no size is given the
        // thickness falls to 1 pixel.
        val intrinsic = if (orientation == VERTICAL) divider.intrinsicHeight else divider.intrinsicWidth
        // The first match wins. A dimension resource beats the pixel value, so passing both uses
        // the resource.
        thickness = when {
            dividerHeightResId != 0 && context != null -> context.resources.getDimensionPixelSize(dividerHeightResId)
            dividerHeight > 0 -> dividerHeight
            intrinsic > 0 -> intrinsic
            else -> 1
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (isLastItem(view, parent, state)) {
            outRect.set(0, 0, 0, 0)
        } else if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, thickness)
        } else {
            outRect.set(0, 0, thickness, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.layoutManager == null) return
        c.save()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLastItem(child, parent, state)) continue
            parent.getDecoratedBoundsWithMargins(child, bounds)
            if (orientation == VERTICAL) {
                // Adding translationY keeps the divider with its row while that row is being
                // animated.
                val bottom = bounds.bottom + Math.round(child.translationY)
                divider.setBounds(parent.paddingLeft, bottom - thickness, parent.width - parent.paddingRight, bottom)
            } else {
                val right = bounds.right + Math.round(child.translationX)
                divider.setBounds(right - thickness, parent.paddingTop, right, parent.height - parent.paddingBottom)
            }
            divider.draw(c)
        }
        c.restore()
    }

    private fun isLastItem(view: View, parent: RecyclerView, state: RecyclerView.State): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // A child the adapter no longer knows reports NO_POSITION, so it is not counted as last
        // and still gets a divider.
        return position != RecyclerView.NO_POSITION && position == state.itemCount - 1
    }

    companion object {
        const val HORIZONTAL = RecyclerView.HORIZONTAL
        const val VERTICAL = RecyclerView.VERTICAL
    }
}
