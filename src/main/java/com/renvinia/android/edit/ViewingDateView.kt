/*
 * "Viewing Date" row; saving copies the view's year, month and day into the Movie's viewing-date
 * parts.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class ViewingDateView(context: Context) : EMEditDateView<Movie>(context, "Viewing Date") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.viewingDateYear = year
        collectible.viewingDateMonth = month
        collectible.viewingDateDay = day
    }
}
