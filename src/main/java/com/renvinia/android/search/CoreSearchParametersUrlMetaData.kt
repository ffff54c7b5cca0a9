/*
 * Asks the server, through the "urlmetadata" action, for metadata about a given URL, limited to
 * the title field. The language is fixed to English, and the reply is not parsed into results.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchResult

class CoreSearchParametersUrlMetaData internal constructor(baseParameters: CoreSearchParameters, private val url: String) : CoreSearchParametersMovie(baseParameters, "en") {

    override val dataSection: String
        get() {
            val xmlStringBuilder = XMLStringBuilder()

            xmlStringBuilder.appendWithTagName(url, "url")

            // Each requested field gets its own field element inside fields; only title is asked
            // for.
            xmlStringBuilder.appendOpenTag("fields")
            xmlStringBuilder.appendWithTagName("title", "field")
            xmlStringBuilder.appendCloseTag("fields")

            return xmlStringBuilder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        return ArrayList()
    }

    override val revision: Int
        get() = 5

    override val action: String
        get() = "urlmetadata"
}
