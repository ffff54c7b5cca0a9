/*
 * Switch edit field that passes its current value to the movie's setSeenIt when saveToCollectible
 * runs.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class SeenItSwitchField(context: Context) : EMEditSwitchView<Movie>(context, "Seen It") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.setSeenIt(value)
    }
}
