/*
 * "Index" number field; saving stores its numeric value as the Movie's index.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

internal class IndexField(context: Context) : EMEditNumberField<Movie>(context, "Index") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.index = value
    }
}
