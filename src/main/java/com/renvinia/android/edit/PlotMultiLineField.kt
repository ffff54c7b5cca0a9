/*
 * Multi-line text edit field that copies its current value into the movie's plot on save.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class PlotMultiLineField(context: Context) : EMEditMultipleLineTextField<Movie>(context, "Plot") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.plot = value
    }
}
