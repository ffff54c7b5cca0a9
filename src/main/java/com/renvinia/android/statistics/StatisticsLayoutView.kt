/*
 * Arranges a list of views vertically, either as one full-width column or as rows of two
 * side-by-side views, depending on the view's width in dp. Setting either list, or a size change
 * that crosses the 600dp threshold, triggers a full rebuild. Each rebuild first detaches existing
 * children and helper rows, then lays out the chosen list again. Two-column mode prefers the
 * double-column list and falls back to the content list; one-column mode only uses the content
 * list.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.renvinia.CLZUtils

class StatisticsLayoutView : LinearLayout {

    companion object {
        /**
         * Width in dp at or above which two columns are used; onSizeChanged compares both the old
         * and new widths against it.
         */
        const val DOUBLE_COLUMN_THRESHOLD_DP: Float = 600.0f
    }

    private var contentViews: List<View>? = null
    /**
     * Optional alternate list for two-column mode; when null the content list is used there too.
     */
    private var doubleColumnViews: List<View>? = null
    /**
     * Spacer for the right half of a row with a single view; only the last row can need it, so one
     * instance is enough.
     */
    private val fillerView: View = View(this.context)
    /**
     * Row layouts built in two-column mode, kept so clearLayout can empty them before their
     * children are re-parented.
     */
    private val supportLinearLayouts: MutableList<LinearLayout> = ArrayList()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    fun getContentViews(): List<View>? = this.contentViews

    /**
     * Rebuilds at once using the current measured width; before the first measure that width is 0,
     * so one column is built until onSizeChanged corrects it.
     */
    fun setContentViews(contentViewList: List<View>?) {
        this.contentViews = contentViewList
        changeLayout()
    }

    fun getDoubleColumnViews(): List<View>? = this.doubleColumnViews

    fun setDoubleColumnViews(doubleColumnViewList: List<View>?) {
        this.doubleColumnViews = doubleColumnViewList
        changeLayout()
    }

    // Private

    private fun init() {
        orientation = VERTICAL
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only a crossing of the threshold needs a rebuild; e.g. going from 0 to 700dp does, while
        // going from 650dp to 700dp does not.
        val isDouble = CLZUtils.convertPixelsToDp(w.toFloat()) >= DOUBLE_COLUMN_THRESHOLD_DP
        val wasDouble = CLZUtils.convertPixelsToDp(oldw.toFloat()) >= DOUBLE_COLUMN_THRESHOLD_DP
        if (isDouble != wasDouble) {
            // Rebuild outside the current layout pass once the new width is known.
            post { changeLayout() }
        }
    }

    private fun changeLayout() {
        val widthInDip: Float = CLZUtils.convertPixelsToDp(this.measuredWidth.toFloat())

        // Children must leave their old parents first, since adding a view that still has a parent
        // throws.
        clearLayout()

        if (widthInDip >= DOUBLE_COLUMN_THRESHOLD_DP) {
            val double = this.doubleColumnViews ?: this.contentViews

            val numberOfViews: Int = (double?.size ?: 0)

            // Based on the number of views, calculate the number of rows we need
            val numberOfRows: Int = (numberOfViews + 1) / 2

            var rowLayout: LinearLayout
            // With 5 views the loop makes 3 rows: indices 0-1, 2-3, and 4 with the filler;
            // getOrNull yields null past the end.
            for (i in 0 until numberOfRows) {
                val leftView: View? = double?.getOrNull(i * 2)
                // Equal weights over zero width split a row evenly, and the 4dp margins on each
                // side add up to an 8dp gutter.
                var leftParams: LinearLayout.LayoutParams? = LinearLayout.LayoutParams(
                        0, LayoutParams.WRAP_CONTENT, 1.0f)
                if (leftParams != null) {
                    leftParams.rightMargin = CLZUtils.convertDpToPixel(4)
                }
                if (leftView != null) leftView.layoutParams = leftParams

                val rightView: View? = double?.getOrNull(i * 2 + 1)
                var rightParams: LinearLayout.LayoutParams? = LinearLayout.LayoutParams(
                        0, LayoutParams.WRAP_CONTENT, 1.0f)
                if (rightParams != null) {
                    rightParams.weight = 1.0f
                    rightParams.leftMargin = CLZUtils.convertDpToPixel(4)
                }
                if (rightView != null) rightView.layoutParams = rightParams

                rowLayout = LinearLayout(this.context)
                rowLayout.orientation = HORIZONTAL

                val rowLayoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                if (i != 0)
                    rowLayoutParams.topMargin = CLZUtils.convertDpToPixel(8)
                rowLayout.layoutParams = rowLayoutParams

                if (leftView != null)
                    rowLayout.addView(leftView)

                if (rightView != null)
                    rowLayout.addView(rightView)
                else if (leftView != null) {
                    // Keep a lone left view at half width
                    this.fillerView.layoutParams = rightParams
                    // The filler takes the right-hand params, so its weight of 1 matches the left
                    // view's.
                    rowLayout.addView(this.fillerView)
                }

                this.addView(rowLayout)
                this.supportLinearLayouts.add(rowLayout)
            }

        } else {
            // A null content list adds nothing.
            for (contentView in this.contentViews ?: emptyList()) {
                val lparams = LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

                // Every view not equal to the first gets an 8dp top gap.
                if (contentView != this.contentViews?.firstOrNull()) {
                    lparams.topMargin = CLZUtils.convertDpToPixel(8)
                }
                contentView.layoutParams = lparams

                this.addView(contentView)
            }
        }
    }

    private fun clearLayout() {
        // Rows are emptied before this view's own children are removed, which frees each content
        // view held inside a row so it can be added again.
        for (layout in this.supportLinearLayouts) {
            layout.removeAllViews()
        }
        supportLinearLayouts.clear()

        this.removeAllViews()
    }

}
