/*
 * Multi-value "Format" lookup. On save, it either adds the chosen formats to those the movie
 * already has or, when nothing is chosen, removes all of them.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class FormatsLookUpItem(
    context: Context, defaultResId: Int, defaultText: String,
    listener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener?
) : EMEditMultipleLookUpItem<Movie>(context, "Format", "formats", defaultResId, defaultText, listener) {

    override fun saveToCollectible(collectible: Movie) {
        // Chosen values are added to the existing formats, not swapped in, and duplicates stay.
        // For example, existing [DVD] plus chosen [DVD, Blu-ray] saves [DVD, DVD, Blu-ray].
        if (values.isNotEmpty()) {
            val formatStringList = collectible.formatStringList
            // The new list is built separately, so this code never changes the list that
            // formatStringList returned.
            val formatStringListCopy = mutableListOf<String>()
            formatStringListCopy.addAll(formatStringList)
            formatStringListCopy.addAll(values)
            collectible.setFormats(formatStringListCopy)
        } else {
            // An empty selection wipes every format from the movie.
            collectible.setFormats(emptyList())
        }
    }
}
