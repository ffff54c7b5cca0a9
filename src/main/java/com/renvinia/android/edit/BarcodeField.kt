/*
 * Plain text edit field that copies its current value into the movie's barcode when
 * saveToCollectible runs.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class BarcodeField(context: Context) : EMEditTextField<Movie>(context, "Barcode") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.barcode = value
    }
}
