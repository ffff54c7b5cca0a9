/*
 * Assembles the XML query for a search request. App version, purchase receipts and the free-mode
 * token fill a shared meta section, and subclasses supply the action, revision and data section.
 * xmlQueryString reads those abstract members each time it is accessed.
 */
package com.renvinia.android.search

import com.renvinia.XMLStringBuilder
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.iap.Receipt
import com.renvinia.android.util.XMLQueryBuilder

abstract class CoreSearchParameters(
        private val appVersion: String,
        private val receipts: Collection<Receipt>,
        private val freeModeToken: String?) {

    /**
     * Copies the three request-wide values from another instance, so a subclass can reuse them
     * without reloading receipts or the token.
     */
    constructor(baseParameters: CoreSearchParameters) : this(
            baseParameters.appVersion,
            baseParameters.receipts,
            baseParameters.freeModeToken)

    abstract val applicationName: String

    abstract val action: String

    abstract val revision: Int

    abstract val dataSection: String

    abstract val searchUrlString: String

    val xmlQueryString: String
        get() {
            val builder = XMLStringBuilder()

            builder.appendWithTagName(applicationName, "application")
            builder.appendWithTagName(appVersion, "appversion")
            builder.appendWithTagName("android", "os")

            builder.appendOpenTag("user")
            builder.appendOpenTag("purchases")

            // Each receipt becomes a purchase element holding its JSON and signature; with no
            // receipts the purchases element is written empty.
            for (receipt in receipts) {
                builder.appendOpenTag("purchase")
                builder.appendWithTagName(receipt.originalJson, "receipt")
                builder.appendWithTagName(receipt.signature, "signature")
                builder.appendCloseTag("purchase")
            }

            builder.appendCloseTag("purchases")

            // A null or empty token produces an empty freemodetoken element, so the element is
            // present in every request.
            if(freeModeToken != null && freeModeToken.isNotEmpty()) {
                builder.appendWithTagName(freeModeToken, "freemodetoken")
            }
            else {
                builder.appendOpenTag("freemodetoken")
                builder.appendCloseTag("freemodetoken")
            }

            builder.appendCloseTag("user")
            builder.appendWithTagName(action, "action")
            builder.appendWithTagName(revision, "revision")

            val queryBuilder = XMLQueryBuilder()

            // The meta section is added before the data section, and dataSection is read only at
            // this point.
            queryBuilder.appendToMetaSection(builder.toString())
            queryBuilder.appendToDataSection(dataSection)

            return queryBuilder.queryString()
        }

    abstract fun parseSearchResultsFromXml(xml: String): ArrayList<CoreSearchResult>
}
