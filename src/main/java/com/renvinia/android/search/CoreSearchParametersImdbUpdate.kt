/*
 * Sends a list of movie ids under the imdbupdate action with English as the language. Parsing the
 * response always yields an empty list.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchResult

class CoreSearchParametersImdbUpdate(baseParameters: CoreSearchParameters, private val movieIds: List<String>): CoreSearchParametersMovie(baseParameters, "en") {

    override val action: String
        get() = "imdbupdate"

    override val revision: Int
        get() = 5

    override val dataSection: String
        get() {
            val builder = XMLStringBuilder()

            builder.appendOpenTag("movielist")

            // Ids are written in list order, one movieid element each; an empty list gives an
            // empty movielist.
            for (movieId in movieIds) {
                builder.appendWithTagName(movieId, "movieid")
            }

            builder.appendCloseTag("movielist")

            return builder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        return ArrayList()
    }
}
