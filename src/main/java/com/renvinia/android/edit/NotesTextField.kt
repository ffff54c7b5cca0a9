/*
 * Multi-line "Notes" text field; saving copies its text into the Movie's notes.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class NotesTextField(context: Context) : EMEditMultipleLineTextField<Movie>(context, "Notes") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.notes = value
    }
}
