/*
 * Adapts the core-update fragment to movies. Movies in the local database are matched by the
 * "movieid" and "mediaid" text pair read from response XML. The multi-movie details request is
 * built from the user's data language and rating region preferences. filterOutResultsFrom drops
 * every id whose pair already appears in a "moviedetail" element. The database and preferences are
 * taken once from the application instance when the fragment is constructed.
 */
package com.renvinia.android.main

import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.ClzId
import com.renvinia.android.ClzIdMovie
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie
import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersDetailsMultipleMovie
import com.renvinia.android.search.CoreUpdateSettings
import com.renvinia.android.search.CoreUpdateSettingsMovie
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark
import gnu.trove.list.TIntList

open class UpdateFromCoreFragmentMovies : UpdateFromCoreFragment() {

	/**
	 * When true, this flag is passed into CoreUpdateSettingsMovie and turns off cover updates, so
	 * it must be set before the update settings are built.
	 */
	var justUpdateAudienceRating: Boolean = false

	private val database: MovieDatabase
    private val moviePrefs: MoviePrefs

    init {
        val clzMovie = CLZApplicationMovies.getInstance()
        database = clzMovie.database
        moviePrefs = clzMovie.prefs
    }

	override val collectibleInfoXmlTagName: String = "movieinfo"

	override val collectibleDetailXmlTagName: String = "moviedetail"

	/**
	 * Both the movie id and the media id must match, and the database may return several
	 * collectibles for one pair.
	 */
	override fun getCollectiblesForDetailBookMark(detailBookMark: BookMark): List<Collectible> {
		val nav = VTDHelp.getNavigatorAtBookMark(detailBookMark)
		val movieId = VTDHelp.textForTag(nav, "movieid")
		val mediaId = VTDHelp.textForTag(nav, "mediaid")
		return database.getMoviesForId(movieId, mediaId)
	}

	/**
	 * This getter builds a new settings object on every read, so later preference changes take
	 * effect on the next update.
	 */
	override val updateCoverSettings: Collectible.UpdateImageSettings
		get() = Movie.UpdateImageSettingsMovies(moviePrefs.downloadBackCoversEnabled(), moviePrefs.getBackdropDownloadEnabled())

    override fun getClzIdsForCollectibleIds(collectibleIds: TIntList): List<ClzIdMovie> {
        return database.getClzIdForCollectibleIds(collectibleIds)
    }

	@Suppress("UNCHECKED_CAST")
	override fun getSearchParametersForClzIds(clzIds: List<ClzId>, baseParameters: CoreSearchParametersBase): CoreSearchParameters {
		// The cast is unchecked, so callers must pass only ClzIdMovie items.
		return CoreSearchParametersDetailsMultipleMovie(baseParameters, moviePrefs.preferredDataLanguage.code, clzIds as List<ClzIdMovie>, moviePrefs.currentAudienceRatingRegion)
	}

	/**
	 * Returns the ids that have no matching detail element. For example, with ids (1,A) and (2,B)
	 * and one detail for (1,A), the result is [(2,B)]. An id is removed only when both clzId and
	 * mediaId match.
	 */
	override fun filterOutResultsFrom(clzIds: List<ClzId>, rootBookMark: BookMark): List<ClzIdMovie> {
		val nav = rootBookMark.getNav()

		@Suppress("UNCHECKED_CAST")
		var workingClzIds: ArrayList<ClzIdMovie> = ArrayList(clzIds as List<ClzIdMovie>)

		// If there is no "moviedetail" child, the copied list is returned unchanged.
		if (VTDHelp.toFC(nav, collectibleDetailXmlTagName)) {
			do {
				val movieId = VTDHelp.textForTag(nav, "movieid")
				val mediaId = VTDHelp.textForTag(nav, "mediaid")
				// Each sibling pass filters into a new list, so every detail element removes its
				// matching pairs from what is left.
				workingClzIds = workingClzIds.filterTo(ArrayList()) { it.clzId != movieId || it.mediaId != mediaId }
			} while (VTDHelp.toNextSibling(nav))
		}

		return workingClzIds
	}

	override fun getCoreUpdateSettings(updateFromCoreType: Collectible.UpdateFromCoreType, isFullUpdate: Boolean): CoreUpdateSettings {
		return CoreUpdateSettingsMovie(updateFromCoreType, isFullUpdate, justUpdateAudienceRating)
	}

	/**
	 * Covers are skipped when only the audience rating is being refreshed.
	 */
	override fun shouldUpdateCovers(): Boolean {
		return !justUpdateAudienceRating
	}

}
