/*
 * Describes an "upload" action at revision 4 that names a submitted entry by id and gives the
 * cover type's XML name. The language is fixed to English, and the reply always yields an empty
 * result list.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchResult

class CoreSearchParametersUploadCover internal constructor(baseParameters: CoreSearchParameters, private val submitId: String, private val coverType: SubmitToCoreCoverType) : CoreSearchParametersMovie(baseParameters, "en") {

    override val revision: Int
        get() = 4

    override val action: String
        get() = "upload"

    override val dataSection: String
        get() {
            val xmlStringBuilder = XMLStringBuilder()

            // Unlike the other movie requests, no language element is written here.
            xmlStringBuilder.appendWithTagName(submitId, "id")
            xmlStringBuilder.appendWithTagName(coverType.xmlName, "covertype")

            return xmlStringBuilder.toString()
        }

    override fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult> {
        return ArrayList()
    }
}
