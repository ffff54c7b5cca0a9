/*
 * Maps a Play Billing response code to a short English message for display or logging. The only
 * function sits in the companion object and keeps no state, so callers use
 * BillingResponseUtil.messageForBillingResponseCode(code) without creating an instance.
 */
package com.renvinia.android.iap

import com.android.billingclient.api.BillingClient

class BillingResponseUtil {

  companion object {

    fun messageForBillingResponseCode(code: Int): String {
      // Codes are compared with BillingClient.BillingResponseCode constants, and any value not
      // listed falls through to the generic unknown-error text, so every input yields a non-empty
      // message.
      return when (code) {
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
          "The request has reached the maximum timeout before Google Play responds."
        }
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
          "Requested feature is not supported by Play Store on the current device."
        }
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
          "Play Store service disconnected. Please restart this app and try again."
        }
        // OK is listed too, so a success code passes through the same call without a special case.
        BillingClient.BillingResponseCode.OK -> {
          "All OK."
        }
        BillingClient.BillingResponseCode.USER_CANCELED -> {
          "User canceled the purchase flow."
        }
        BillingClient.BillingResponseCode.ERROR -> {
          "Fatal error during the API action."
        }
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
          "Developer error."
        }
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
          "Failure to purchase since item is already owned."
        }
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
          "Failure to consume since item is not owned."
        }
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
          "The network connection is down."
        }
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
          "Billing API version is not supported for the type requested."
        }
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
          "Requested product is not available for purchase."
        }
        else -> {
          "Unknown Play Store error."
        }
      }
    }
  }
}
