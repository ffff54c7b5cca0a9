/*
 * Movie-specific implementation of SubmitToCoreWorkFragment that loads collectibles from
 * MovieDatabase and builds the request parameters for a submission and for a cover upload. Each
 * request wraps a new CoreSearchParametersBase built from the attached context, iapHelperMovies
 * and prefs.
 */
package com.renvinia.android.main

import com.renvinia.android.AppConstants
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersSubmit
import com.renvinia.android.search.CoreSearchParametersUploadCover
import com.renvinia.android.search.SubmitToCoreCoverType

class SubmitToCoreWorkFragmentMovies(
		val movieDatabase: MovieDatabase, listener: SubmitToCoreWorkFragment.Listener, appConstants: AppConstants, val iapHelperMovies: IapHelperMovies, prefs: MoviePrefs) : SubmitToCoreWorkFragment(listener, appConstants, prefs) {

	override fun getCollectibleFor(collectibleId: Int): Collectible {
		return movieDatabase.getCollectible(collectibleId)
	}

	override fun getCoreSubmitQuery(collectible: Collectible): CoreSearchParameters {
		// The cast throws ClassCastException for anything other than a Movie, so the collectible
		// must come from the movie database.
		val movie = collectible as Movie
		// requireContext throws IllegalStateException when the fragment is not attached, so both
		// query builders must run while it is attached.
		val base: CoreSearchParametersBase = CoreSearchParametersBase(requireContext(), iapHelperMovies, prefs)

		return CoreSearchParametersSubmit(base, appConstants.submitToCoreUrlString, movie)
	}

	override fun getUploadCoverQuery(submitId: String, coverType: SubmitToCoreCoverType): CoreSearchParameters {
		// submitId and coverType are passed through unchanged to the cover upload parameters.
		val base = CoreSearchParametersBase(requireContext(), iapHelperMovies, prefs)

		return CoreSearchParametersUploadCover(base, submitId, coverType)
	}
}
