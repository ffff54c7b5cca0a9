/*
 * Number field whose value is copied into the movie's runtime when saveToCollectible runs.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class RuntimeNumberField(context: Context) : EMEditNumberField<Movie>(context, "Runtime") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.runtime = value
    }
}
