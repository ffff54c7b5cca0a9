/*
 * Kotlin builders over XmlSerializer, so XML can be written as nested lambdas, with every tag in
 * the empty namespace.
 */
package com.renvinia.android.util

import org.xmlpull.v1.XmlSerializer
import java.io.StringWriter

//
// Util methods
//

inline fun XmlSerializer.document(docName: String = "UTF-8",
                                  xmlStringWriter: StringWriter = StringWriter(),
                                  init: XmlSerializer.() -> Unit): String {
    // Clearing the buffer first means a reused writer returns only this document; docName goes to
    // startDocument as the encoding, with standalone set.
    xmlStringWriter.buffer.setLength(0)
    setOutput(xmlStringWriter)
    startDocument(docName, true)
    init()
    endDocument()
    return xmlStringWriter.toString()
}

fun XmlSerializer.element(name: String, init: XmlSerializer.() -> Unit) {
    startTag("", name)
    init()
    endTag("", name)
}

inline fun XmlSerializer.element(name: String, content: String, init: XmlSerializer.() -> Unit) {
    startTag("", name)
    // init runs before the text, so any attributes it adds land on the start tag.
    init()
    text(content)
    endTag("", name)
}

fun XmlSerializer.element(name: String, content: String) {
    element(name) {text(content)}
}

fun XmlSerializer.attribute(name: String, value: String): XmlSerializer {
    return attribute("", name, value)
}
