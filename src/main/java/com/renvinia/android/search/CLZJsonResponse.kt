package com.renvinia.android.search

import com.renvinia.android.util.CLZResponse
import org.json.JSONObject

/**
 * A reply that carries JSON: the raw body and, when it could be parsed, its JSON object.
 */
class CLZJsonResponse(
    isError: Boolean,
    responseCode: Int,
    responseMessage: String?,
    val body: String?,
    val jsonObject: JSONObject?
) : CLZResponse(isError, responseCode, responseMessage, body)
