package com.renvinia.android.iap

/**
 * How a purchase changes an existing subscription: not at all (a new subscription), or from one
 * plan to the other.
 */
enum class SubscriptionSwitch {
    NONE,
    MONTHLY_TO_YEARLY,
    YEARLY_TO_MONTHLY
}
