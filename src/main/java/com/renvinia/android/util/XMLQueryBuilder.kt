/*
 * Builds a request document with a meta part and a data part under a renvinia root, from raw
 * fragments that callers append over time. The two sections grow separately and get their tags
 * only when queryString runs.
 */
package com.renvinia.android.util

import com.renvinia.XMLStringBuilder

class XMLQueryBuilder {
    class XMLQueryBuilderVars(
        val action: String,
        val appName: String,
        val appVersion: String,
        val deviceSize: String
    )

    private val metaSection = XMLStringBuilder()
    private val dataSection = XMLStringBuilder()
    private var vars: XMLQueryBuilderVars? = null

    /**
     * With no vars, the meta section starts empty.
     */
    constructor()

    /**
     * Seeds the meta part in a fixed order: action, appversion, app, device, then os set to
     * android.
     */
    constructor(vars: XMLQueryBuilderVars) {
        this.vars = vars
        metaSection.appendWithTagName(vars.action, "action")
        metaSection.appendWithTagName(vars.appVersion, "appversion")
        metaSection.appendWithTagName(vars.appName, "app")
        metaSection.appendWithTagName(vars.deviceSize, "device")
        metaSection.appendWithTagName("android", "os")
    }

    /**
     * Null fragments are skipped, and others go after anything already there.
     */
    fun appendToMetaSection(s: String?) {
        if (s != null) {
            metaSection.append(s)
        }
    }

    fun appendToDataSection(s: String?) {
        if (s != null) {
            dataSection.append(s)
        }
    }

    /**
     * Sections are not cleared, so repeated calls give the same document. Meta always comes before
     * data inside the renvinia root.
     */
    fun queryString(): String {
        val builder = XMLStringBuilder()
        builder.appendDeclaration()
        builder.appendOpenTag("renvinia")
        builder.appendOpenTag("meta")
        builder.append(metaSection.toString())
        builder.appendCloseTag("meta")
        builder.appendOpenTag("data")
        builder.append(dataSection.toString())
        builder.appendCloseTag("data")
        builder.appendCloseTag("renvinia")
        return builder.toString()
    }
}
