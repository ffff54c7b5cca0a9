/*
 * Requests full details for one movie. The data section carries the language and then one detail
 * element with the movie id, the optional media id and the audience rating region code. The
 * response is parsed as movie details.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.util.AudienceRatingRegion

class CoreSearchParametersDetailsMovie(
        baseParameters: CoreSearchParameters,
        language: String,
        private val clzMovieIdQuery: String,
        private val clzMediaIdQuery: String?,
        private val audienceRatingRegion: AudienceRatingRegion) : CoreSearchParametersMovie(baseParameters, language) {

    override val action: String
        get() = "detail"

    override val revision: Int
        get() = 5

    /**
     * Elements are written in order: lang, then a detail element with id, media and
     * audienceratingregion inside it.
     */
    override val dataSection: String
        get() = XMLStringBuilder()
                .appendWithTagName(language, "lang")
                .appendOpenTag("detail")
                .appendWithTagName(clzMovieIdQuery, "id")
                .appendWithTagName(clzMediaIdQuery, "media")
                .appendWithTagName(audienceRatingRegion.code, "audienceratingregion")
                .appendCloseTag("detail")
                .toString()

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        // The null second argument and the MOVIE_DETAILS type are the same ones the batch detail
        // request uses.
        return CoreSearchResultMovies.parseSearchResults(xml, null, CoreSearchMovies.QueryType.MOVIE_DETAILS)
    }
}
