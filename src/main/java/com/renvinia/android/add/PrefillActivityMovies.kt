/*
 * Movie variant of the pre-fill activity, hosting a PrefillFragmentMovies.
 */
package com.renvinia.android.add

class PrefillActivityMovies : PreFillActivity() {
	override val toolBarTitle: String
		get() = "Pre-fill Movie Details"

	override fun getNewPrefillFragment(): PrefillFragment {
		return PrefillFragmentMovies()
	}
}
