/*
 * Multi-value "Tag" lookup. Saving adds the selected tags to the movie's existing tags, or clears
 * all tags when the selection is empty.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class TagsLookUpItem(
    context: Context, defaultResId: Int, defaultText: String,
    listener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener?
) : EMEditMultipleLookUpItem<Movie>(context, "Tag", "tags", defaultResId, defaultText, listener) {

    override fun saveToCollectible(collectible: Movie) {
        // Tags are merged, not replaced, and nothing is de-duplicated. For example, existing [A]
        // with chosen [B] saves [A, B].
        if (values.isNotEmpty()) {
            val tagsStringList = collectible.tagsStringList
            // A fresh list is filled instead of modifying the one read from tagsStringList.
            val tagsStringListCopy = mutableListOf<String>()
            tagsStringListCopy.addAll(tagsStringList)
            tagsStringListCopy.addAll(values)
            collectible.setTags(tagsStringListCopy)
        } else {
            // Choosing no tags removes every tag from the movie.
            collectible.setTags(emptyList())
        }
    }
}
