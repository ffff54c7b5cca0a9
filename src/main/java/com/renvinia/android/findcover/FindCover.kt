/*
 * Assembles the two parts of a cover image search request: a meta section naming the application,
 * its version and the user, and a data section holding the result limit, the adult filter and one
 * keyword taken from the collectible's title. Both sections are built as XML strings with
 * XMLStringBuilder and then passed to an XMLQueryBuilder's meta and data sections.
 */
package com.renvinia.android.findcover

import android.content.Context
import com.renvinia.XMLStringBuilder
import com.renvinia.android.entity.Collectible
import com.renvinia.android.util.XMLQueryBuilder
import org.apache.commons.codec.jarjar.digest.DigestUtils

/**
 * Helper class for building FindCover API queries.
 */
class FindCover {
    companion object {
        /**
         * Kept as a string because it is written directly as the text of the maxresults element.
         */
        const val MAX_RESULTS = "40"

        fun findCover(context: Context, collectible: Collectible?, appName: String, appVersion: String, userName: String, password: String) {
            // build the meta section
            val metaBuilder = XMLStringBuilder()
            metaBuilder.appendWithTagName(appName, "application")
            metaBuilder.appendWithTagName(appVersion, "appversion")
            metaBuilder.appendWithTagName("6", "datasetversion")
            metaBuilder.appendWithTagName("A", "platform")
            // The user element wraps both the user name and the password, and the password is
            // written only as its hex MD5 digest.
            metaBuilder.appendOpenTag("user")
            metaBuilder.appendWithTagName(userName, "user")
            metaBuilder.appendWithTagName(DigestUtils.md5Hex(password), "password")
            metaBuilder.appendCloseTag("user")
            metaBuilder.appendWithTagName("searchimages", "action")
            metaBuilder.appendWithTagName("1", "revision")

            val dataBuilder = XMLStringBuilder()
            dataBuilder.appendWithTagName(MAX_RESULTS, "maxresults")
            dataBuilder.appendWithTagName("0", "showadult") // don't show adult
            dataBuilder.appendOpenTag("keywords")

            // The keyword element has a type attribute of string. Because collectible is nullable,
            // a null collectible passes a null title to appendEscaped.
            dataBuilder.appendOpenTagWithAttr("keyword", "type", "string").appendEscaped(collectible?.title).appendCloseTag("keyword")

            dataBuilder.appendCloseTag("keywords")

            val queryBuilder = XMLQueryBuilder()
            queryBuilder.appendToMetaSection(metaBuilder.toString())
            queryBuilder.appendToDataSection(dataBuilder.toString())
        }
    }
}
