/*
 * "Price Purchased" price field; saving hands its decimalValue to the Movie's purchase-price
 * setter.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class PricePurchasedField(context: Context) :
    EMEditPriceField<Movie>(context, "Price Purchased") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setPurchasePriceDecimal(decimalValue)
    }
}
