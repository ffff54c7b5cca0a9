/*
 * Movie variant of the pre-fill field picker dialog; each read of quickFillFieldPickerFragment
 * builds a fresh movie picker.
 */
package com.renvinia.android.add

class PreFillFieldPickerDialogFragmentMovies : PreFillFieldPickerDialogFragment() {

	override val alwaysShowText: String
		get() = "Show Pre-fill screen when adding movies"
	override val quickFillFieldPickerFragment: QuickFillFieldPickerFragment
		get() = QuickFillFieldPickerFragmentMovies()
}
