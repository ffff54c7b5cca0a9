/*
 * Builds a rounded, selectable subscription option from the subscriptionbutton layout, with a
 * title, a price and a check mark. Each constructor inflates the layout into itself and then
 * applies the inactive look. Callers then set the two texts and call setIsActive whenever the
 * selection changes.
 */
package com.renvinia.android.iap

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.view.RoundedFrameLayout

class SubscriptionButton : RoundedFrameLayout {

	/**
	 * These views are looked up lazily, so the first lookup happens after the constructor has
	 * inflated the layout. If an id is missing from the layout, the matching setter does nothing.
	 */
	private val topTextView: TextView? by lazy { findViewById(R.id.title) }
	private val priceTextView: TextView? by lazy { findViewById(R.id.price) }
	private val checkedImageView: ImageView? by lazy { findViewById(R.id.checkedImageView) }
	private val rootLayout: RoundedFrameLayout by lazy { findViewById(R.id.rootView) }

	constructor(context: Context) : super(context) {
		inflateFromXml(context)
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		inflateFromXml(context)
	}

	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
		inflateFromXml(context)
	}

	private fun inflateFromXml(context: Context) {
		val inflater = LayoutInflater.from(context)
		inflater.inflate(R.layout.subscriptionbutton, this, true)
		setIsActive(false)
	}

	fun setTitleText(text: String) {
		topTextView?.text = text
	}

	fun setPriceText(text: String) {
		priceTextView?.text = text
	}

	/**
	 * The background drawable is swapped, and the check mark uses GONE rather than INVISIBLE so it
	 * takes no space while inactive.
	 */
	fun setIsActive(active: Boolean) {
		if (active) {
			rootLayout.setBackgroundResource(R.drawable.background_clz_button_active)
			checkedImageView?.visibility = View.VISIBLE
		} else {
			rootLayout.setBackgroundResource(R.drawable.background_clz_button)
			checkedImageView?.visibility = View.GONE
		}
	}
}
