/*
 * Exposes VTDHelp's static navigation helpers as a top-level function and VTDNav extensions. Each
 * passes its receiver on as the first argument and returns VTDHelp's result unchanged.
 */
package com.renvinia.android.util

import com.ximpleware.BookMark
import com.ximpleware.VTDNav
import java.io.File

// Kotlin forms of the VTDHelp calls.

fun rootBookMarkForXmlFile(xmlFile: File): BookMark? = VTDHelp.rootBookMarkForXmlFile(xmlFile)

fun VTDNav.toFC(tagName: String): Boolean = VTDHelp.toFC(this, tagName)

fun VTDNav.toNextSibling(): Boolean = VTDHelp.toNextSibling(this)

fun VTDNav.textForTag(tagName: String): String? = VTDHelp.textForTag(this, tagName)

fun VTDNav.intForTag(tagName: String): Int = VTDHelp.intForTag(this, tagName)
