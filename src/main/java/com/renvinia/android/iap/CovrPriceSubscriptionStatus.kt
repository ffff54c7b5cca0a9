/*
 * Subscription state read from XML identifier strings; unknown strings map to NONE.
 */
package com.renvinia.android.iap

enum class CovrPriceSubscriptionStatus(val xmlIdentifierString: String) {
  NONE("none"),
  SUBSCRIBED("subscribed"),
  NOT_SUBSCRIBED("not-subscribed");

  companion object {
    val DEFAULT = NONE

    @JvmStatic
    fun statusForStatusString(status: String): CovrPriceSubscriptionStatus {
      // The match is exact and case-sensitive, so "Subscribed" yields DEFAULT.
      val match = values().firstOrNull { it.xmlIdentifierString == status }
      return match ?: DEFAULT
    }
  }
}
