/*
 * Limits the movie update to cast and crew. It goes to the first "movie" element under "movielist"
 * and refreshes only the parts the user has not customised. Covers are never updated.
 */
package com.renvinia.android.main

import android.content.Context
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark

class UpdateFromCoreFragmentMoviesCastCrewOnly : UpdateFromCoreFragmentMovies() {

	override fun updateCollectibleXmlData(collectible: Collectible, context: Context, collectibleInfoBookMark: BookMark, baseParameters: CoreSearchParametersBase): Boolean {
        // Anything other than a Movie reports no change.
        val movie = collectible as? Movie ?: return false

        val nav = collectibleInfoBookMark.getNav()
		VTDHelp.toFC(nav, "movielist")
		VTDHelp.toFC(nav, "movie")
		val movieBookMark = BookMark(nav)

        var isDirty = false

		if (!movie.hasCustomCast()) {
			isDirty = movie.updateCastFromCoreMovieBookMark(movieBookMark)
		}

		if (!movie.hasCustomCrew()) {
			// The non-short-circuit `or` makes the crew update run even when the cast already
			// changed.
			isDirty = isDirty or movie.updateCrewFromCoreMovieBookMark(movieBookMark)
		}

		return isDirty
	}

	override fun shouldUpdateCovers(): Boolean {
		return false
	}

}
