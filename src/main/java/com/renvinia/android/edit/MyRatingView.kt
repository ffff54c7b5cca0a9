/*
 * "My Rating" rating row; saving stores its value as the Movie's myRating.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class MyRatingView(context: Context) : EMEditRatingView<Movie>(context, "My Rating") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.myRating = value
    }
}
