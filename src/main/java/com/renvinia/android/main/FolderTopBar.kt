/*
 * Folder-screen header bar that inflates its layout into itself, looks up its child views and
 * sends back, filter, folder and sort-segment taps to an optional FolderTopBarListener. Every
 * constructor runs init, so the lateinit child views are assigned before any setter can use them.
 * Callers drive the display through setters for visibility, folder text, breadcrumbs, filter state
 * and the selected sort option. Sort-segment taps come back to the listener as
 * FolderItemSortOption values. With no listener attached, taps are dropped, because each listener
 * call uses ?.
 */
package com.renvinia.android.main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatImageButton
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.activity.BreadCrumbData
import com.renvinia.android.folder.FolderItemSortOption
import com.renvinia.android.util.getThemedColorForAttr
import com.renvinia.android.util.ThemeUtil
import com.renvinia.android.view.SegmentedControl

class FolderTopBar : TopBar {

	private lateinit var backButton: AppCompatImageButton
	private lateinit var filterButton: ImageButton
	private lateinit var folderButton: FolderButton
	private lateinit var folderSortSegmentedControl: SegmentedControl
	private lateinit var breadCrumbView: BreadCrumbView

	/**
	 * Set by the owner to receive tap events; while it is null, every tap is ignored.
	 */
	var folderTopBarListener: FolderTopBarListener? = null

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
		// Inflates with attachToRoot true so the layout's views become children of this bar. This
		// must run before the findViewById lookups, which search this view's children.
		LayoutInflater.from(context).inflate(R.layout.folder_top_bar, this, true)

		setMinHeight(CLZUtils.convertDpToPixel(40))

		// These three theme colors are read once from the current theme and reused only for the
		// segment tints below.
		val selectedColor = context.getThemedColorForAttr(R.attr.themedSecondaryButtonColor)
		val selectedTextColor = context.getThemedColorForAttr(R.attr.themedSecondaryButtonBorderColor)
		val unselectedColor = context.getThemedColorForAttr(R.attr.themedSecondaryButtonContentColor)

		backButton = findViewById(R.id.backButton)
		backButton.setOnClickListener {
			folderTopBarListener?.onFolderTopBarBackButtonPushed()
		}

		filterButton = findViewById(R.id.filterButton)
		filterButton.setOnClickListener {
			folderTopBarListener?.onFolderTopBarFolderFilterButtonPushed(filterButton)
		}
		// The filter button starts hidden, and only setFilterButtonVisible(true) shows it again.
		filterButton.visibility = View.GONE

		folderButton = findViewById(R.id.folderButton)
		folderSortSegmentedControl = findViewById(R.id.folderSortSegmentedControl)
		// The order of this list must match the index mapping in onSegmentSelected and
		// setFolderItemSortOption, where position 0 pairs with DEFAULT and position 1 with
		// QUANTITY.
		folderSortSegmentedControl.setImageResourceIds(listOf(R.drawable.ic_sort_alpha_down, R.drawable.ic_sort_amount_down))
		folderSortSegmentedControl.setTintColors(
			unselectedColor,
			selectedTextColor,
			unselectedColor,
			selectedColor,
			selectedTextColor,
		)
		folderSortSegmentedControl.setStrokeWidthDp(2F)

		folderButton.setOnClickListener {
			folderTopBarListener?.onFolderTopBarFolderButtonPushed()
		}

		folderSortSegmentedControl.setOnSegmentSelectedListener(object : SegmentedControl.OnSegmentSelectedListener {
			override fun onSegmentSelected(index: Int) {
				val folderItemSortOption: FolderItemSortOption?

				when (index) {
					0 -> {
						folderItemSortOption = FolderItemSortOption.DEFAULT
						folderTopBarListener?.onFolderTopBarFolderSortDidChange(folderItemSortOption)
					}
					1 -> {
						folderItemSortOption = FolderItemSortOption.QUANTITY
						folderTopBarListener?.onFolderTopBarFolderSortDidChange(folderItemSortOption)
					}
				}
			}
		})

		breadCrumbView = findViewById(R.id.breadCrumbView)
	}

	fun setBottomText(text: String) {
		// Intentionally empty
	}

	/**
	 * Reverses the segment mapping; for example, QUANTITY selects index 1. Any other option
	 * returns early and leaves the current selection untouched.
	 */
	fun setFolderItemSortOption(folderItemSortOption: FolderItemSortOption) {
		val index = when (folderItemSortOption) {
			FolderItemSortOption.DEFAULT -> 0
			FolderItemSortOption.QUANTITY -> 1
			else -> return
		}
		folderSortSegmentedControl.setSelectedIndex(index)
	}

	fun setFolderItemSortSegmentedControlVisible(visible: Boolean) {
		folderSortSegmentedControl.visibility = if (visible) View.VISIBLE else View.GONE
	}

	fun setFolderButtonVisible(visible: Boolean) {
		folderButton.visibility = if (visible) View.VISIBLE else View.GONE
	}

	fun setFolderText(text: String?) {
		folderButton.setFolderText(text)
	}

	fun setBreadCrumbData(breadCrumbData: BreadCrumbData) {
		breadCrumbView.setBreadCrumbData(breadCrumbData)
	}

	fun setFolderCountText(text: String?) {
		folderButton.setFolderCountText(text)
	}

	fun setFilterButtonVisible(visible: Boolean) {
		filterButton.visibility = if (visible) View.VISIBLE else View.GONE
	}

	fun setBackButtonVisible(visible: Boolean) {
		backButton.visibility = if (visible) View.VISIBLE else View.GONE
	}

	/**
	 * Swaps the filter button background between two drawables resolved from theme attributes, so
	 * both the active and inactive looks follow the current theme.
	 */
	fun setFilterActive(active: Boolean) {
		if (active) {
			filterButton.setBackgroundResource(ThemeUtil.getResourceIdFromAttr(context, R.attr.themedSecondaryButtonBackgroundFilterActive))
		} else {
			filterButton.setBackgroundResource(ThemeUtil.getResourceIdFromAttr(context, R.attr.themedSecondaryButtonBackground))
		}
	}
}
