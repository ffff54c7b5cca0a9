/*
 * List-screen header bar that inflates its layout into itself, binds its buttons, breadcrumb view
 * and single-line title, and forwards each button tap to an optional ListTopBarListener. All three
 * constructors call init, so the lateinit views are set before any setter runs. Owners update the
 * bar through setters for text, breadcrumbs, view-mode icon and button visibility. With no
 * listener set, taps do nothing.
 */
package com.renvinia.android.main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.renvinia.R
import com.renvinia.android.activity.BreadCrumbData
import com.renvinia.android.fragment.CollectibleListFragment

class ListTopBar : TopBar {

	private lateinit var backButton: AppCompatImageButton
	private lateinit var breadCrumbView: BreadCrumbView
	private lateinit var changeViewButton: AppCompatImageButton
	private lateinit var folderButton: FolderButton
	private lateinit var sortButton: AppCompatImageButton
	private lateinit var jumpToButton: AppCompatImageButton
	private lateinit var textView: TextView

	/**
	 * Receives the tap callbacks. Unlike the other callbacks, the change-view callback also
	 * receives the button itself.
	 */
	var listTopBarListener: ListTopBarListener? = null

	constructor(context: Context) : super(context) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		init()
	}

	private fun init() {
		// Inflation must come first so that the lookups below find the layout's children inside
		// this bar.
		LayoutInflater.from(context).inflate(R.layout.list_top_bar, this, true)

		backButton = findViewById(R.id.backButton)
		folderButton = findViewById(R.id.folderButton)
		breadCrumbView = findViewById(R.id.breadCrumbView)
		textView = findViewById(R.id.singleLineTextView)
		sortButton = findViewById(R.id.sortButton)
		jumpToButton = findViewById(R.id.jumpToButton)
		changeViewButton = findViewById(R.id.changeViewButton)

		backButton.setOnClickListener { listTopBarListener?.onListTopBarBackButtonPushed() }
		folderButton.setOnClickListener { listTopBarListener?.onListTopBarFolderButtonPushed() }
		sortButton.setOnClickListener { listTopBarListener?.onListTopBarSortButtonPushed() }
		changeViewButton.setOnClickListener { listTopBarListener?.onListTopBarChangeViewButtonPushed(changeViewButton) }
		jumpToButton.setOnClickListener { listTopBarListener?.onListTopBarJumpToButtonPushed() }
	}

	fun setBreadCrumbData(breadCrumbData: BreadCrumbData) {
		breadCrumbView.setBreadCrumbData(breadCrumbData)
	}

	/**
	 * A null title is passed straight to the TextView, which then shows empty text.
	 */
	fun setTextViewText(title: CharSequence?) {
		textView.text = title
	}

	fun setFolderText(text: String?) {
		folderButton.setFolderText(text)
	}

	fun setFolderCountText(text: String?) {
		folderButton.setFolderCountText(text)
	}

	/**
	 * The button's icon comes from the mode's iconResourceId, so each ViewMode supplies its own
	 * drawable.
	 */
	fun setViewMode(viewMode: CollectibleListFragment.ViewMode) {
		changeViewButton.setImageResource(viewMode.iconResourceId)
	}

	fun setFolderButtonVisible(visible: Boolean) {
		// Uses GONE rather than INVISIBLE, so a hidden button gives up its space in the bar's
		// layout.
		folderButton.visibility = if (visible) View.VISIBLE else View.GONE
	}

	fun setBackButtonVisible(visible: Boolean) {
		backButton.visibility = if (visible) View.VISIBLE else View.GONE
	}

	fun setSortButtonVisible(visible: Boolean) {
		sortButton.visibility = if (visible) View.VISIBLE else View.GONE
	}

	fun setJumpToButtonVisible(visible: Boolean) {
		jumpToButton.visibility = if (visible) View.VISIBLE else View.GONE
	}
}
