/*
 * Builds the request for the "imdbsearch" action. Its data section holds the language, then a
 * query element with the audience rating region code and the given IMDb URL, and replies are
 * parsed as movie search results.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.util.AudienceRatingRegion

class CoreSearchParametersImdbUrlSearch internal constructor(
    baseParameters: CoreSearchParameters,
    language: String,
    private val imdbUrl: String,
    private val audienceRatingRegion: AudienceRatingRegion
) : CoreSearchParametersMovie(baseParameters, language) {

    override val revision: Int
        get() = 5

    override val action: String
        get() = "imdbsearch"

    override val dataSection: String
        get() {
            val xmlStringBuilder = XMLStringBuilder()
            xmlStringBuilder.appendWithTagName(language, "lang")

            xmlStringBuilder.appendOpenTag("query")
            xmlStringBuilder.appendWithTagName(audienceRatingRegion.code, "audienceratingregion")
            xmlStringBuilder.appendWithTagName(imdbUrl, "imdbnr")
            xmlStringBuilder.appendCloseTag("query")

            return xmlStringBuilder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        // Passes null where the title and barcode search passes its barcode query, since this
        // request sends no barcode.
        return CoreSearchResultMovies.parseSearchResults(xml, null, CoreSearchMovies.QueryType.MOVIE_SEARCH)
    }
}
