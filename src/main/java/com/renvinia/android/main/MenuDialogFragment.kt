package com.renvinia.android.main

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

/**
 * Popup menu: a title above the option views from `menuOptions`, placed next to a source view as
 * `anchor` says (right edges lined up; TOP_RIGHT covers the source from its top, BOTTOM_RIGHT sits
 * above it).
 */
abstract class MenuDialogFragment : DialogFragment() {

	abstract val menuOptions: List<View>
	abstract val menuTitle: String

	private var source: View? = null
	private var menuContent: ViewGroup? = null

	var anchor: Anchor = Anchor.TOP_RIGHT
		set(value) {
			field = value
			setDialogPosition()
		}

	enum class Anchor {
		TOP_RIGHT, BOTTOM_RIGHT
	}

	fun setSource(source: View?) {
		this.source = source
		setDialogPosition()
	}

	override fun onStart() {
		super.onStart()

		val window = dialog!!.window!!
		val windowLayoutParams = window.attributes
		windowLayoutParams.dimAmount = 0.2f
		window.attributes = windowLayoutParams
		window.setBackgroundDrawableResource(R.color.transparent)
	}

	override fun onResume() {
		super.onResume()
		setDialogPosition()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val content = inflater.inflate(R.layout.selection_menu_popup, container, false) as ViewGroup
		menuContent = content

		val contentLinearLayout = content.findViewById<LinearLayout>(R.id.contentLinearLayout)
		val titleTextView = content.findViewById<TextView>(android.R.id.text1)
		val title = menuTitle
		titleTextView.text = title
		titleTextView.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE

		val options = menuOptions
		// The widest option sets the width of all separators.
		var maxWidth = 0
		for (option in options) {
			option.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
			if (option.measuredWidth > maxWidth) {
				maxWidth = option.measuredWidth
			}
		}

		for ((index, option) in options.withIndex()) {
			// An option view can only have one parent; a re-created dialog takes it back.
			(option.parent as? ViewGroup)?.removeView(option)
			if (index > 0 || title.isNotEmpty()) {
				val separator = inflater.inflate(R.layout.selection_menu_separator, contentLinearLayout, false)
				separator.layoutParams = LinearLayout.LayoutParams(maxWidth, CLZUtils.convertDpToPixel(1))
				contentLinearLayout.addView(separator)
			}
			contentLinearLayout.addView(option)
		}

		setDialogPosition()
		return content
	}

	override fun onDestroyView() {
		super.onDestroyView()
		menuContent = null
	}

	/**
	 * Does nothing until both the dialog window and the content exist; onCreateView and onResume
	 * call it again.
	 */
	private fun setDialogPosition() {
		val source = source ?: return
		val window = dialog?.window ?: return
		val content = menuContent ?: return

		val locationOnScreen = intArrayOf(0, 0)
		source.getLocationOnScreen(locationOnScreen)

		window.setGravity(Gravity.TOP or Gravity.LEFT)
		val layoutParams = window.attributes

		content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
		val popWidth = content.measuredWidth
		val popHeight = content.measuredHeight

		layoutParams.x = locationOnScreen[0] - (popWidth - source.width)
		layoutParams.y = when (anchor) {
			Anchor.TOP_RIGHT -> locationOnScreen[1]
			Anchor.BOTTOM_RIGHT -> locationOnScreen[1] - popHeight
		}
		window.attributes = layoutParams
	}
}
