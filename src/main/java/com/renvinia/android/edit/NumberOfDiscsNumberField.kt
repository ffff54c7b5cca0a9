/*
 * Number field whose value is copied into the movie's number of discs when saveToCollectible runs.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class NumberOfDiscsNumberField(context: Context) : EMEditNumberField<Movie>(context, "Number of Discs") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.numberOfDiscs = value
    }
}
