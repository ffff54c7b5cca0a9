/*
 * "Current Value" price field; saving passes the parsed decimalValue to the Movie's current-value
 * setter.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class CurrentValueField(context: Context) : EMEditPriceField<Movie>(context, "Current Value") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setCurrentValueDecimal(decimalValue)
    }
}
