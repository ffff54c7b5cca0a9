/*
 * Fills the two-button popup with movie text. The left button, for scanning barcodes, maps to tab
 * 0, and the right button, for title search, maps to tab 1.
 */
package com.renvinia.android.main

import com.renvinia.R

class ChooseAddTabDialogFragmentMovies : ChooseAddTabDialogFragment() {

	override fun getTitleText(): String {
		return "Add Movies from CLZ Core"
	}

	override fun getTopText(): String {
		return "Adding movies to the app is done by searching\n" +
				"our CLZ Core central online movie database,\n" +
				"either by barcode or by title."
	}

	override fun getHowToAddText(): String {
		return "How do you want to add movies?"
	}

	override fun getLeftButtonImageResourceId(): Int {
		return R.drawable.ic_scan3_96
	}

	override fun getLeftButtonText(): String {
		return "by scanning barcodes"
	}

	/**
	 * Passed to the listener when the left button is tapped.
	 */
	override fun getLeftButtonTabIndex(): Int {
		return 0
	}

	override fun getRightButtonImageResourceId(): Int {
		return R.drawable.ic_search96
	}

	override fun getRightButtonText(): String {
		return "by searching movie titles"
	}

	/**
	 * Passed to the listener when the right button is tapped.
	 */
	override fun getRightButtonTabIndex(): Int {
		return 1
	}
}
