/*
 * Builds a reusable statistics card: a vertical stack of a title bar, a hidden "no data" label and
 * a content frame that subclasses fill. All three constructors call init, which lays out and
 * styles the views and reads the three texts from abstract methods. Subclasses can add extra
 * controls to the title bar through addViewToTopBar.
 */
package com.renvinia.android.statistics

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvinia.CLZUtils
import com.renvinia.R

abstract class StatisticsCell : LinearLayout {

	/**
	 * These child views are created before any constructor body runs, so init can use them. They
	 * are built with the context passed to super.
	 */
	val topBar: LinearLayout = LinearLayout(context)
	val topBarTitleTextView: TextView = TextView(context)
	val topBarDetailTextView: TextView = TextView(context)
	val contentView = FrameLayout(context)
	val noDataTextView = TextView(context)

	constructor(context: Context) : super(context) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
		init()
	}

	private fun init() {
		orientation = VERTICAL

		topBar.orientation = HORIZONTAL
		topBar.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
		addView(topBar)

		// A zero width with weight 1 lets the title take all the leftover space. This pushes the
		// detail text and any added views to the right edge.
		var params = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)
		params.weight = 1.0f
		params.leftMargin = CLZUtils.convertDpToPixel(16)
		params.topMargin = CLZUtils.convertDpToPixel(4)
		params.bottomMargin = CLZUtils.convertDpToPixel(4)
		topBarTitleTextView.layoutParams = params
		topBar.addView(topBarTitleTextView)

		params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
		params.rightMargin = CLZUtils.convertDpToPixel(8)
		params.gravity = Gravity.CENTER_VERTICAL
		topBarDetailTextView.layoutParams = params
		topBar.addView(topBarDetailTextView)

		params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
		params.leftMargin = CLZUtils.convertDpToPixel(8)
		params.topMargin = CLZUtils.convertDpToPixel(4)
		params.bottomMargin = CLZUtils.convertDpToPixel(4)
		noDataTextView.layoutParams = params
		// Starts hidden, so the label takes no space until a subclass shows it.
		noDataTextView.visibility = View.GONE
		addView(noDataTextView)

		contentView.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
		addView(contentView)

		// The card and its top bar both use half-transparent black, so the bar looks darker where
		// the two overlap.
		setBackgroundColor(Color.argb(128, 0, 0, 0))
		topBar.setBackgroundColor(Color.argb(128, 0, 0, 0))
		topBarTitleTextView.setTypeface(null, Typeface.BOLD)
		topBarTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
		topBarTitleTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
		topBarDetailTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
		noDataTextView.setTextColor(ContextCompat.getColor(context, R.color.white))

		// These abstract methods are called while the base class is still being built, before
		// subclass properties are set. Implementations must not depend on subclass state.
		topBarTitleTextView.text = topBarTitleText()
		topBarDetailTextView.text = topBarDetailText()
		noDataTextView.text = noDataTextText()
	}

	abstract fun topBarTitleText(): String

	abstract fun topBarDetailText(): String

	abstract fun noDataTextText(): String

	/**
	 * Views added here go after the detail text, in call order. They get the same right margin and
	 * vertical centering as the detail text.
	 */
	protected fun addViewToTopBar(view: View) {
		val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
		params.rightMargin = CLZUtils.convertDpToPixel(8)
		params.gravity = Gravity.CENTER_VERTICAL
		view.layoutParams = params
		topBar.addView(view)
	}

}
