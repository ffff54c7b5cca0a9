/*
 * An abstract dialog fragment that pops up a menu of actions for the selected collectibles, placed
 * above a source view. The six option views are built with the fragment, and onCreate routes each
 * click to the matching Listener callback. Subclasses choose which options appear, and in what
 * order, through getAvailableOptions. onCreateView inflates the popup, sets the title and stacks
 * separator and option pairs. setDialogPosition needs the source, the dialog window and the
 * inflated content, so it runs from the source setter, onCreateView and onResume, and whichever
 * call comes once all three exist does the placement.
 */
package com.renvinia.android.main

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database

import gnu.trove.list.TIntList

@Suppress("DEPRECATION")
abstract class SelectionMenuDialogFragment(
	myContext: Context,
	val database: Database,
	val appConstants: AppConstants,
	val selectedCollectibles: TIntList,
	val listener: Listener
) : DialogFragment() {

	/**
	 * Option views are created at construction with the constructor context, so they exist before
	 * onCreate attaches click handlers and before onCreateView adds them to the layout.
	 */
	protected val editOption = SelectionMenuOption(myContext, "Edit", R.drawable.ic_edit)
	protected val updateFromCoreOption = SelectionMenuOption(myContext, "Update from Core", R.drawable.ic_download)
	protected val moveToCollectionOption = SelectionMenuOption(myContext, "Move to other collection", R.drawable.ic_database)
	protected val duplicateOption = SelectionMenuOption(myContext, "Duplicate", R.drawable.ic_outline_content_copy_24)
	protected val removeOption = SelectionMenuOption(myContext, "Remove", R.drawable.ic_delete)
	protected val submitToCoreOption = SelectionMenuOption(myContext, "Submit to Core", R.drawable.ic_upload_24dp)
	/**
	 * Assigned in onCreateView; null until the view is created.
	 */
	private var titleTextView: TextView? = null

	var hideEdit: Boolean = false

	/**
	 * When set, the title shows only the action prompt instead of the selection count.
	 */
	var hideFirstRow: Boolean = false

	/**
	 * Root of the inflated popup; while it is null, setDialogPosition does nothing.
	 */
	private var menuContent: ViewGroup? = null
	/**
	 * Setting the source repositions at once; if the dialog or content is not ready yet, the call
	 * is a no-op and a later onCreateView or onResume places the popup.
	 */
	var source: View? = null
		set(value) {
			field = value
			setDialogPosition()
		}

	interface Listener {
		fun editMultipleOptionClicked(fragment: SelectionMenuDialogFragment)
		fun updateFromCoreOptionClicked(fragment: SelectionMenuDialogFragment)
		fun moveToCollectionOptionClicked(fragment: SelectionMenuDialogFragment)
		fun duplicateOptionClicked(fragment: SelectionMenuDialogFragment)
		fun removeOptionClicked(fragment: SelectionMenuDialogFragment)
		fun submitToCoreOptionClicked(fragment: SelectionMenuDialogFragment)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Each click hands this fragment to the listener, so one listener can tell which menu
		// raised the action.
		editOption.setOnClickListener { listener.editMultipleOptionClicked(this@SelectionMenuDialogFragment) }
		updateFromCoreOption.setOnClickListener { listener.updateFromCoreOptionClicked(this@SelectionMenuDialogFragment) }
		moveToCollectionOption.setOnClickListener { listener.moveToCollectionOptionClicked(this@SelectionMenuDialogFragment) }
		duplicateOption.setOnClickListener { listener.duplicateOptionClicked(this@SelectionMenuDialogFragment) }
		removeOption.setOnClickListener { listener.removeOptionClicked(this@SelectionMenuDialogFragment) }
		submitToCoreOption.setOnClickListener { listener.submitToCoreOptionClicked(this@SelectionMenuDialogFragment) }
	}

	override fun onStart() {
		super.onStart()

		// Light background dim
		val dialog = dialog!!
		val window = dialog.window!!
		val windowLayoutParams = window.attributes
		// A dim amount of 0.2 on the 0 to 1 scale darkens the screen only slightly; the modified
		// params take effect only when written back to window.attributes.
		windowLayoutParams.dimAmount = 0.2f
		window.attributes = windowLayoutParams

		// Make background transparent
		window.setBackgroundDrawableResource(R.color.transparent)
	}

	override fun onResume() {
		super.onResume()

		// Covers the case where source was set before the dialog window existed.
		setDialogPosition()
	}

	/**
	 * For a count of 3, the text is "3 " plus the lowercased name from collectibleNameForCount(3),
	 * then " selected.", a line break and the action prompt.
	 */
	protected open fun getTopTitleText(): String {
		val count = selectedCollectibles.size()
		var collectible = appConstants.collectibleNameForCount(count)

		collectible = collectible.lowercase()

		return "$count $collectible selected.\nSelect your action:"
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		menuContent = LayoutInflater.from(context)
			.inflate(R.layout.selection_menu_popup, container, false) as ViewGroup
		if (menuContent == null) {
			return null
		}

		val contentLinearLayout = menuContent!!.findViewById<LinearLayout>(R.id.contentLinearLayout)
		titleTextView = menuContent!!.findViewById<TextView>(android.R.id.text1)
		if (hideFirstRow) {
			titleTextView?.text = "Select your action:"
		} else {
			titleTextView?.text = getTopTitleText()
		}

		// Determine the widest option first, so all separators get the same width
		var maxWidth = 0
		// Measuring with UNSPECIFIED specs gives each option its natural width;
		// getAvailableOptions is called again below, so it must return the same options both times
		// for the widths to match.
		for (option in getAvailableOptions()) {
			option.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
			if (option.measuredWidth > maxWidth) {
				maxWidth = option.measuredWidth
			}
		}

		// Every option is preceded by a 1 dp separator of the widest option's width, so the first
		// separator sits under the title and none follows the last option.
		for (option in getAvailableOptions()) {
			// Divider
			val v = LayoutInflater.from(context).inflate(R.layout.selection_menu_separator, container, false)
			val params = LinearLayout.LayoutParams(maxWidth, CLZUtils.convertDpToPixel(1))
			v.layoutParams = params
			contentLinearLayout.addView(v)

			// Option
			contentLinearLayout.addView(option)
		}

		// Positions the popup here in case source was set before the content existed.
		setDialogPosition()

		return menuContent
	}

	/**
	 * Places the dialog window so that its right edge lines up with the source's right edge and
	 * its bottom sits 28 dp above the source's top; it does nothing unless source, dialog, window
	 * and menuContent are all present.
	 */
	private fun setDialogPosition() {
		if (source != null) {
			val dialog = dialog
			if (dialog != null) {
				val window = dialog.window
				if (window != null && menuContent != null) {
					val source = source!!
					val popContent = menuContent!!

					// Origin of host button view
					val locationOnScreen = intArrayOf(0, 0)
					source.getLocationOnScreen(locationOnScreen)

					// Align the window to the top left, so x and y are screen coordinates.
					window.setGravity(Gravity.TOP or Gravity.LEFT)

					// Get layout params
					val layoutParams = window.attributes

					// Hackerish way to get the size of the popup contents linear layout
					popContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
					// The source's width comes from its last measure pass; only the popup content
					// is measured here.
					val sourceWidth = source.measuredWidth
					val popHeight = popContent.measuredHeight
					val popWidth = popContent.measuredWidth

					// Set the x and y based on the button's origin
					layoutParams.x = locationOnScreen[0] - (popWidth - sourceWidth)
					// Example: a source at x 900 and y 1500 that is 100 wide, with a popup 300
					// wide and 400 tall and 28 dp converted to 84 px, gives x = 900 - 200 = 700
					// and y = 1500 - 484 = 1016.
					layoutParams.y = locationOnScreen[1] - (popHeight + CLZUtils.convertDpToPixel(28))

					// Apply layout params
					window.attributes = layoutParams
				}
			}
		}
	}

	/**
	 * Subclasses return the subset and order of the option properties to show.
	 */
	abstract fun getAvailableOptions(): List<SelectionMenuOption>
}
