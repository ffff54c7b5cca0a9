/*
 * Edit field for a movie's genres, built on the multiple look-up base with singular and plural
 * labels. It saves through genreStringList and setGenres.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class GenreMultipleLookUpField(context: Context, hostStateKey: Int, landingParentHostTag: String, multipleLookUpItemFieldListener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener) : EMEditMultipleLookUpItem<Movie>(context, "Genre", "genres", hostStateKey, landingParentHostTag, multipleLookUpItemFieldListener) {

    // Picked values are added to the existing ones; an empty selection clears the list.
    override fun saveToCollectible(collectible: Movie) {
        if (values.isNotEmpty()) {
            // Duplicates are not removed: existing [A] plus picked [A, B] is saved as [A, A, B].
            val genreStringList = collectible.genreStringList.toMutableList()
            genreStringList.addAll(values)

            collectible.setGenres(genreStringList)
        } else {
            collectible.setGenres(emptyList())
        }
    }
}
