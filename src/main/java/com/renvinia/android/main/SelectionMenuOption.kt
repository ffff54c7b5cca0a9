/*
 * A FrameLayout menu row that inflates selection_sheet_option into itself and fills its label and
 * icon from the title and drawable resource.
 */
package com.renvinia.android.main

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renvinia.R

class SelectionMenuOption(
	context: Context,
	val title: String,
	val resourceId: Int
) : FrameLayout(context) {

	init {
		LayoutInflater.from(context).inflate(R.layout.selection_sheet_option, this, true)
	}

	/**
	 * Declared after the inflating init block because initializers run in order, and the lookup
	 * needs the inflated children.
	 */
	private val textView = findViewById<TextView>(android.R.id.text1)

	init {
		textView.text = title
		val imageView = findViewById<ImageView>(android.R.id.icon)
		imageView.setImageResource(resourceId)
	}

	fun setTitleText(titleText: String) {
		textView.text = titleText
	}
}
