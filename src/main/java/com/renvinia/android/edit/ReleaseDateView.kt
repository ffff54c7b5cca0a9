/*
 * "Release Date" row; saving copies the view's year, month and day into the Movie's release-date
 * fields.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class ReleaseDateView(context: Context) : EMEditDateView<Movie>(context, "Release Date") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.releaseDateYear = year
        collectible.releaseDateMonth = month
        collectible.releaseDateDay = day
    }
}
