/*
 * "Edition Release Date" row; saving copies the view's year, month and day into the Movie's three
 * edition-release date parts.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class EditionReleaseDateView(context: Context) : EMEditDateView<Movie>(context, "Edition Release Date") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.editionReleaseYear = year
        collectible.editionReleaseMonth = month
        collectible.editionReleaseDay = day
    }
}
