/*
 * Builds a "result" request for one movie by its id. The data section holds the language and a
 * result element with the id and a getmedia flag, and replies are parsed with the
 * MOVIEID_MEDIA_SEARCH query type.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies

class CoreSearchParametersResultMovie internal constructor(
    baseParameters: CoreSearchParameters,
    language: String,
    private val clzMovieIdQuery: String,
    private val getMedia: Boolean
) : CoreSearchParametersMovie(baseParameters, language) {

    override val revision: Int
        get() = 5

    override val action: String
        get() = "result"

    override val dataSection: String
        get() {
            val xmlStringBuilder = XMLStringBuilder()
            xmlStringBuilder.appendWithTagName(language, "lang")
            xmlStringBuilder.appendOpenTag("result")
            xmlStringBuilder.appendWithTagName(clzMovieIdQuery, "id")
            // getMedia is written through the one/zero helper, the same one the search filter
            // flags use, rather than as free text.
            xmlStringBuilder.appendOneZeroWithTagName(getMedia, "getmedia")
            xmlStringBuilder.appendCloseTag("result")

            return xmlStringBuilder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        return CoreSearchResultMovies.parseSearchResults(xml, null, CoreSearchMovies.QueryType.MOVIEID_MEDIA_SEARCH)
    }
}
