/*
 * Base dialog fragment that shows a toolbar titled for pre-fill field selection and embeds a field
 * picker, supplied by the subclass, as a child fragment. The dialog window is sized on resume and
 * again on each configuration change: 540 by 800 dp, each side capped at 99% of the current screen
 * size.
 */
package com.renvinia.android.add

import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.renvinia.R
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment

abstract class PreFillFieldPickerDialogFragment : RoboORMSherlockDialogFragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_quickfillfieldpickerdialog, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		view.findViewById<Toolbar>(R.id.toolbar).title = "Select Pre-fill Fields"

		// The child fragment manager restores the picker after recreation; adding only when none
		// is found under the tag keeps a single picker.
		val ft = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_PICKER)
		if (ft !is QuickFillFieldPickerFragment) {
			val quickFillFieldPickerFragment = quickFillFieldPickerFragment

			val fragmentTransaction = childFragmentManager.beginTransaction()
			fragmentTransaction.add(R.id.root_framelayout, quickFillFieldPickerFragment, FRAGMENT_TAG_PICKER)
			fragmentTransaction.commit()
		}
	}

	override fun onResume() {
		super.onResume()
		val config = this.resources.configuration
		setDialogSizeForConfig(config)
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		setDialogSizeForConfig(newConfig)
	}

	private fun setDialogSizeForConfig(config: Configuration) {
		// With no dialog there is no window to size, so the method does nothing.
		if (dialog != null) {
			val desiredDialogWidthDp = 540
			// Example: at density 2.0, 540 dp is 1080 px; on a 400 dp wide screen the cap is 800
			// px times 0.99, which is 792, so the width becomes 792.
			var desiredDialogWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredDialogWidthDp.toFloat(), this.resources.displayMetrics).toInt()
			if (desiredDialogWidthPx > getCurrentAlmostFullScreenWidth(config)) {
				desiredDialogWidthPx = getCurrentAlmostFullScreenWidth(config)
			}

			val desiredDialogHeightDp = 800
			// Height follows the same rule: 800 dp is 1600 px at density 2.0, kept unless the
			// screen height cap is smaller.
			var desiredDialogHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredDialogHeightDp.toFloat(), this.resources.displayMetrics).toInt()
			if (desiredDialogHeightPx > getCurrentAlmostFullScreenHeight(config)) {
				desiredDialogHeightPx = getCurrentAlmostFullScreenHeight(config)
			}

			dialog?.window?.setLayout(desiredDialogWidthPx, desiredDialogHeightPx)
		}
	}

	private fun getCurrentAlmostFullScreenWidth(config: Configuration): Int {
		// Uses the width from the given configuration rather than the display, so a rotation
		// passed to onConfigurationChanged is reflected immediately.
		val currentDeviceWidth = OptionalFullscreenDialogFragment.convertDpToPixel(config.screenWidthDp.toFloat(), this.context).toInt()
		val widthPadding = 0.99
		return (currentDeviceWidth * widthPadding).toInt()
	}

	private fun getCurrentAlmostFullScreenHeight(config: Configuration): Int {
		val currentDeviceHeight = OptionalFullscreenDialogFragment.convertDpToPixel(config.screenHeightDp.toFloat(), this.context).toInt()
		val heightPadding = 0.99
		return (currentDeviceHeight * heightPadding).toInt()
	}

	abstract val alwaysShowText: String
	abstract val quickFillFieldPickerFragment: QuickFillFieldPickerFragment

	companion object {
		val FRAGMENT_TAG_PICKER = "FRAGMENT_TAG_PICKER"
	}
}
