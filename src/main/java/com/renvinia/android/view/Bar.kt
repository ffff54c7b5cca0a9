/*
 * Draws one row of a horizontal bar chart. The row's own background drawable is the full track, a
 * child view with the foreground drawable is the filled part, and a title and value label are laid
 * over both. init builds the children in code, and the value setter refreshes the labels once they
 * exist. onMeasure gives the filled child a width proportional to value.value / maxValue after
 * removing rightSpacing. desiredRightSpace reports the width the value label needs, so a parent
 * can reserve that space and pass it back as rightSpacing.
 */
package com.renvinia.android.view

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvinia.CLZUtils
import com.renvinia.R

internal class Bar : FrameLayout {
    private lateinit var titleView: TextView
    private lateinit var valueView: TextView

    private lateinit var linearLayout: LinearLayout

    private lateinit var backgroundView: View
    /**
     * Divisor for the fill ratio in onMeasure; both constructors set it to 10.
     */
    var maxValue: Int // we need the maxValue for calculation the bar width
    var rightSpacing: Int
    /**
     * The declared initializer runs before any constructor body, and the first constructor assigns
     * value before init() creates the labels, so the isInitialized check prevents touching
     * titleView too early; init copies the texts itself afterwards.
     */
    var value: HorizontalBarGraphicValue = HorizontalBarGraphicValue(0, "", "")
        set(value) {
            field = value
            if (::titleView.isInitialized) {
                titleView.text = value.title
                valueView.text = value.valueDisplay
            }
        }

    /**
     * Measures the value label with no constraint to get its natural width, then adds
     * TEXT_SIDE_SPACING dp on each side; for example, a 40 px label with 8 dp converting to 16 px
     * gives 72.
     */
    val desiredRightSpace: Int
        get() {
            valueView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            return valueView.measuredWidth + CLZUtils.convertDpToPixel(TEXT_SIDE_SPACING) * 2
        }

    constructor(context: Context, graphValue: HorizontalBarGraphicValue) : super(context) {
        value = graphValue
        maxValue = 10
        rightSpacing = 0

        init()
    }

    constructor(context: Context) : super(context) {
        maxValue = 10
        rightSpacing = 0

        init()
    }

    private fun init() {
        backgroundView = View(context)
        val margin = CLZUtils.convertDpToPixel(8)
        // The fill starts out full width, but onMeasure re-measures it at the bar width, and
        // FrameLayout lays children out at their measured size.
        val backViewLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(BAR_HEIGHT_DP))
        backgroundView.layoutParams = backViewLayoutParams
        addView(backgroundView)

        linearLayout = LinearLayout(context) // layout for the text views.  we need the layout in order to evenly distribute the left margin and layout text alignment
        linearLayout.orientation = LinearLayout.HORIZONTAL

        val linearLayoutParent = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        linearLayoutParent.gravity = Gravity.CENTER_VERTICAL
        linearLayout.layoutParams = linearLayoutParent
        addView(linearLayout)

        // the text view can have a set margin.  in the layout we can then add the right margin so that it's also a set width.
        titleView = TextView(context)
        val titleLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Weight 1 lets the title take all leftover width, which pushes the value label to the
        // right end.
        titleLayoutParams.weight = 1f
        titleLayoutParams.leftMargin = margin
        titleLayoutParams.rightMargin = margin
        titleView.layoutParams = titleLayoutParams

        valueView = TextView(context)
        val valueLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        valueLayoutParams.rightMargin = margin
        valueView.layoutParams = valueLayoutParams

        linearLayout.addView(titleView)
        linearLayout.addView(valueView)

        titleView.text = value.title
        valueView.text = value.valueDisplay
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.setTextColor(ContextCompat.getColor(context, R.color.white))
        valueView.setTextColor(ContextCompat.getColor(context, R.color.white))
        setBackgroundResource(R.drawable.bar_graphic_background)
        backgroundView.setBackgroundResource(R.drawable.bar_graphic_foreground)
    }

    /**
     * super measures every child first, giving the fill its full-width size, and the explicit
     * measure below then overrides that width. Example: a spec size of 500, rightSpacing 100,
     * value 3 and maxValue 10 give 3 / 10 × 400 = 120 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width: Int = MeasureSpec.getSize(widthMeasureSpec)
        width -= rightSpacing
        val barWidth = (value.value.toFloat() / maxValue * width).toInt()

        backgroundView.measure(MeasureSpec.makeMeasureSpec(barWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(CLZUtils.convertDpToPixel(BAR_HEIGHT_DP), MeasureSpec.EXACTLY))
    }

    companion object {
        const val BAR_HEIGHT_DP: Int = 32
        const val TEXT_SIDE_SPACING: Int = 8
    }
}
