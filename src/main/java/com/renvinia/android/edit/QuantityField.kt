/*
 * "Quantity" number field; saving stores its numeric value as the Movie's quantity.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class QuantityField(context: Context) : EMEditNumberField<Movie>(context, "Quantity") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.quantity = value
    }
}
