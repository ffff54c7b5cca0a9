package com.renvinia.android.iap

import com.renvinia.android.util.CLZResponse

/**
 * The outcome of a purchase flow, with the subscription switch it was started for.
 */
class ClzIapResponse(
    isError: Boolean,
    responseCode: Int,
    responseMessage: String?,
    result: String?,
    val subscriptionSwitch: SubscriptionSwitch
) : CLZResponse(isError, responseCode, responseMessage, result)
