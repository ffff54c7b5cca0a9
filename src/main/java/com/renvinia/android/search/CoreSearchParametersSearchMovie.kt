/*
 * Abstract base for movie searches by title or barcode. It writes the language, both query
 * strings, the audience rating region and four Boolean filters into a "search" request, and parses
 * replies as movie search results, handing the barcode query to the parser. Subclasses choose
 * which query string to fill; the title search passes null for the barcode.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.util.AudienceRatingRegion

abstract class CoreSearchParametersSearchMovie internal constructor(
    baseParameters: CoreSearchParameters,
    language: String,
    private val titleQuery: String?,
    private val barcodeQuery: String?,
    private val searchAdult: Boolean,
    private val searchMovies: Boolean,
    private val searchBoxSet: Boolean,
    private val searchTvSeries: Boolean,
    private val audienceRatingRegion: AudienceRatingRegion
) : CoreSearchParametersMovie(baseParameters, language) {

    override val revision: Int
        get() = 5

    override val action: String
        get() = "search"

    override val dataSection: String
        get() {
            val xmlStringBuilder = XMLStringBuilder()
            xmlStringBuilder.appendWithTagName(language, "lang")

            xmlStringBuilder.appendOpenTag("query")
            // Title and barcode are both appended without a check, so one of them may be null
            // here.
            xmlStringBuilder.appendWithTagName(titleQuery, "title")
            xmlStringBuilder.appendWithTagName(barcodeQuery, "barcode")
            xmlStringBuilder.appendWithTagName(audienceRatingRegion.code, "audienceratingregion")

            // The filter element sits inside query, so it must be closed before query is closed
            // below.
            xmlStringBuilder.appendOpenTag("filter")
            xmlStringBuilder.appendOneZeroWithTagName(searchAdult, "showadult")
            xmlStringBuilder.appendOneZeroWithTagName(searchTvSeries, "tvseries")
            xmlStringBuilder.appendOneZeroWithTagName(searchMovies, "movies")
            xmlStringBuilder.appendOneZeroWithTagName(searchBoxSet, "boxsets")
            xmlStringBuilder.appendCloseTag("filter")

            xmlStringBuilder.appendCloseTag("query")

            return xmlStringBuilder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        return CoreSearchResultMovies.parseSearchResults(xml, barcodeQuery, CoreSearchMovies.QueryType.MOVIE_SEARCH)
    }
}
