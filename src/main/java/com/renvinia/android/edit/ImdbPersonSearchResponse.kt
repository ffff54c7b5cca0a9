package com.renvinia.android.edit

import com.renvinia.android.util.CLZResponse

/**
 * Outcome of an online person search: the server's status plus the persons it found (empty on
 * error).
 */
class ImdbPersonSearchResponse(
    isError: Boolean,
    responseCode: Int,
    responseMessage: String?,
    result: String?,
    val results: List<PersonSearchResult>
) : CLZResponse(isError, responseCode, responseMessage, result)
