/*
 * Posts a movie to a URL given by the caller as a "submit" action, with the language fixed to
 * English. The movie's own export XML is wrapped in movieinfo and movielist elements, and the
 * reply always yields an empty result list.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.entity.Movie

class CoreSearchParametersSubmit internal constructor(
    baseParameters: CoreSearchParameters,
    private val submitUrlString: String,
    private val movie: Movie
) : CoreSearchParametersMovie(baseParameters, "en") {

    override val searchUrlString: String
        get() = submitUrlString

    override val dataSection: String
        get() {
            val xmlStringBuilder = XMLStringBuilder()
            xmlStringBuilder.appendOpenTag("movieinfo")

            xmlStringBuilder.appendOpenTag("movielist")
            // The movie supplies its own XML fragment, which goes between the movielist tags.
            xmlStringBuilder.append(movie.exportToSubmitToCoreXml())
            xmlStringBuilder.appendCloseTag("movielist")

            xmlStringBuilder.appendCloseTag("movieinfo")

            return xmlStringBuilder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        return ArrayList()
    }

    override val revision: Int
        get() = 5

    override val action: String
        get() = "submit"

}
