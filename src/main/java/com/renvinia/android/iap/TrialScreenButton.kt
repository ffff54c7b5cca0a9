/*
 * Wraps the trialbutton layout in a rounded frame and exposes its two text lines, found by the
 * platform ids text1 and text2, as a top label and a bottom label.
 */
package com.renvinia.android.iap

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.view.RoundedFrameLayout

class TrialScreenButton : RoundedFrameLayout {

	/**
	 * These views are resolved on first use, which comes after inflation in the constructor. If
	 * the layout lacks either id, the matching setter silently does nothing.
	 */
	private val topTextView: TextView? by lazy { findViewById(android.R.id.text1) }
	private val bottomTextView: TextView? by lazy { findViewById(android.R.id.text2) }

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
		inflater.inflate(R.layout.trialbutton, this, true)
	}

	fun setTopText(text: String) {
		topTextView?.text = text
	}

	fun setBottomText(text: String) {
		bottomTextView?.text = text
	}
}
