/*
 * Requests details for several movies in one batchdetail call. Each ClzIdMovie becomes its own
 * detail element inside a details wrapper, and the response is parsed like a single detail
 * request.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.ClzIdMovie
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.util.AudienceRatingRegion

class CoreSearchParametersDetailsMultipleMovie(
        baseParameters: CoreSearchParameters,
        language: String,
        private val idList: List<ClzIdMovie>,
        private val audienceRatingRegion: AudienceRatingRegion) : CoreSearchParametersMovie(baseParameters, language) {

    override val action: String
        get() = "batchdetail"

    override val revision: Int
        get() = 5

    override val dataSection: String
        get() {
            val builder = XMLStringBuilder()

            builder.appendWithTagName(language, "lang")
            builder.appendOpenTag("details")

            // Every entry repeats the same audience rating region code. An empty idList still
            // writes an empty details element.
            for (movie in idList) {
                builder.appendOpenTag("detail")
                builder.appendWithTagName(movie.clzId, "id")
                builder.appendWithTagName(movie.mediaId, "media")
                builder.appendWithTagName(audienceRatingRegion.code, "audienceratingregion")
                builder.appendCloseTag("detail")
            }

            builder.appendCloseTag("details")

            return builder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        // Parsing matches the single-movie request, so results come back in the same form
        // regardless of how many ids were sent.
        return CoreSearchResultMovies.parseSearchResults(xml, null, CoreSearchMovies.QueryType.MOVIE_DETAILS)
    }
}
