/*
 * Plain text edit field that copies its current value into the movie's title on save.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class TitleField(context: Context) : EMEditTextField<Movie>(context, "Title") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.title = value
    }
}
