/*
 * Edit-multiple lookup row labelled "Seen Where"; saving passes its current value to the Movie's
 * seen-where string setter.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class SeenWhereLookUpItem(context: Context, listener: EditMultipleFragment<Movie>.LookUpItemFieldListener?) :
    EMEditLookUpItem<Movie>(context, "Seen Where", listener) {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setSeenWhereString(value)
    }
}
