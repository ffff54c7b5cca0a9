/*
 * Configures the shared IapHelper for the movies app: it declares subscription-only features,
 * supplies the monthly and yearly subscription product identifiers with their prefixes and the
 * limit-pack prefix, and adds no extra setup steps.
 */
package com.renvinia.android.iap

import android.content.Context
import com.renvinia.android.AppConstants
import com.renvinia.android.util.Prefs

class IapHelperMovies(context: Context, appConstants: AppConstants, prefs: Prefs) : IapHelper(context, appConstants, prefs) {
    override val appHasSubscriptionOnlyFeatures = true

    override val monthlySubscriptionIdentifier = "renvinia.clzmoviessubscription.monthly.1half"
    override val yearlySubscriptionIdentifier = "renvinia.clzmoviessubscription.yearly.15"
    /**
     * Each prefix is the matching full identifier above with its last dot-separated part removed.
     */
    override val monthlySubscriptionIdentifierPrefix: String = "renvinia.clzmoviessubscription.monthly"
    override val yearlySubscriptionIdentifierPrefix: String = "renvinia.clzmoviessubscription.yearly"

    override val limitPackPrefix = "renvinia.clzmovieslimit."

    override fun performAdditionalSetupSteps() {
    }
}
