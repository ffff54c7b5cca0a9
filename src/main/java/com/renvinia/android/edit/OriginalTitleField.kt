/*
 * Plain text edit field that copies its current value into the movie's original title on save.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class OriginalTitleField(context: Context) : EMEditTextField<Movie>(context, "Original Title") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.originalTitle = value
    }
}
