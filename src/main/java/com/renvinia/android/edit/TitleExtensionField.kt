/*
 * Plain text edit field that copies its current value into the movie's title extension on save.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class TitleExtensionField(context: Context) : EMEditTextField<Movie>(context, "Title Extension") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.titleExtension = value
    }
}
