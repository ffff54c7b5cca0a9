/*
 * Builds an image-search request over a fixed English movie base. The data section asks for at
 * most 10 results and sends each keyword as an escaped string element.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchResult

class CoreParametersFindCover(baseParametersBase: CoreSearchParametersBase, private val keywords: List<String>) : CoreSearchParametersMovie(baseParametersBase, "en") {

    override val searchUrlString: String
        get() = "https://xml.mediadb.example"

    override val dataSection: String
        get() {
            val builder = XMLStringBuilder()

            builder.appendWithTagName(10, "maxresults")
            builder.appendOpenTag("keywords")

            for (keyword in keywords) {
                // Each keyword gets its own keyword element with type="string", and its text is
                // escaped before it is written.
                builder.appendOpenTagWithAttr("keyword", "type", "string")
                builder.appendEscaped(keyword)
                builder.appendCloseTag("keyword")
            }

            builder.appendCloseTag("keywords")

            return builder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        // Responses to this action are not parsed here, so callers always get an empty list.
        return ArrayList()
    }

    override val action: String
        get() = "searchimages"

    override val revision: Int
        get() = 5

}
