/*
 * Plain text edit field that passes its current value to the movie's setSortTitle on save.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class SortTitleField(context: Context) : EMEditTextField<Movie>(context, "Sort Title") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.setSortTitle(value)
    }
}
