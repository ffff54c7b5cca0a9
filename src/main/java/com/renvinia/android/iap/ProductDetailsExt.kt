package com.renvinia.android.iap

import com.android.billingclient.api.ProductDetails

// The base plan for a subscription is the offerId of null.  Use that to get the price.
fun ProductDetails.getBasePlanPricingPhase(): ProductDetails.PricingPhase? {
    // first() throws if the base plan's pricing phase list is empty.
    return subscriptionOfferDetails?.firstOrNull { it.offerId == null }?.pricingPhases?.pricingPhaseList?.first()
}
