/*
 * Holds the outcome of a server call: an error flag, a code, a message and the raw reply XML. It
 * can build one from a reply by reading iserror, code and message under the first "response" child
 * of the root. With no navigator or no such element, the result is an error with code -1 and
 * "Invalid XML Received", and the raw string is still kept. The other factories and constructors
 * make responses that carry no XML.
 */
package com.renvinia.android.util

import com.ximpleware.BookMark
import com.ximpleware.VTDNav

open class CLZResponse(val isError: Boolean, val responseCode: Int, val responseMessage: String?, val result: String?) {

    companion object {
        /**
         * Used as the code whenever the server supplied none, including for successes and
         * exceptions.
         */
        val CLZRESPONSE_DEFAULT = -1

        fun parseResponse(xmlString: String?): CLZResponse {
            return parseResponse(VTDHelp.rootBookmarkForXMLString(xmlString), xmlString)
        }

        fun parseResponse(bookMark: BookMark?, xmlString: String?): CLZResponse {
            val root: VTDNav? = VTDHelp.getNavigatorAtBookMark(bookMark)

            val isError: Boolean
            val code: Int
            val message: String?

            if (root != null) {
                // Resetting to the root means a bookmark left at another position still searches
                // from the top.
                VTDHelp.toRoot(root)

                if (VTDHelp.toFC(root, "response")) {
                    isError = VTDHelp.boolForTag(root, "iserror")
                    code = VTDHelp.intForTag(root, "code")
                    message = VTDHelp.textForTag(root, "message")
                } else {
                    isError = true
                    code = CLZRESPONSE_DEFAULT
                    message = "Invalid XML Received"
                }
            } else {
                isError = true
                code = CLZRESPONSE_DEFAULT
                message = "Invalid XML Received"
            }

            return CLZResponse(isError, code, message, xmlString)
        }

        fun genericSuccessfulResponse(): CLZResponse {
            return CLZResponse(false, CLZRESPONSE_DEFAULT, "OK", null)
        }

        fun genericErrorResponse(message: String?): CLZResponse {
            return CLZResponse(true, CLZRESPONSE_DEFAULT, message, null)
        }
    }

    /**
     * A null exception gives a null message, and the result is still marked as an error.
     */
    constructor(error: Exception?) : this(true, CLZRESPONSE_DEFAULT, error?.message, null)

    /**
     * A response without reply XML.
     */
    constructor(isError: Boolean, responseCode: Int, responseMessage: String?) : this(isError, responseCode, responseMessage, null)

    /**
     * Turns the XML a server sent back into a response; QueryExecutor hands every reply to one.
     */
    interface ResponseParser<T : CLZResponse> {
        fun getResponseFromXml(xml: String): T
    }

    /**
     * Delegates to the string overload, so the result is always a plain CLZResponse.
     */
    class DefaultParser : QueryExecutor.ResponseParser {
        override fun getResponseFromXml(xml: String): CLZResponse {
            return parseResponse(xml)
        }
    }
}
