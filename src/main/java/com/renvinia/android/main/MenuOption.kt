/*
 * Builds a menu row by inflating the same option layout as the selection sheet rows into itself,
 * then filling in the title text and the icon.
 */
package com.renvinia.android.main

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renvinia.R

/**
 * One row of a MenuDialogFragment: an icon and a title.
 */
class MenuOption(
	context: Context,
	val title: String,
	val resourceId: Int
) : FrameLayout(context) {

	init {
		// Attaching to this makes the layout a child of the FrameLayout, so the findViewById calls
		// below search it.
		LayoutInflater.from(context).inflate(R.layout.selection_sheet_option, this, true)
		findViewById<TextView>(android.R.id.text1).text = title
		findViewById<ImageView>(android.R.id.icon).setImageResource(resourceId)
	}
}
