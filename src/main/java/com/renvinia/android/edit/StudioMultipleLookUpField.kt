/*
 * Edit field for a movie's studios, built on the multiple look-up base with singular and plural
 * labels. It saves through studioStringList and setStudios.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class StudioMultipleLookUpField(context: Context, hostStateKey: Int, landingParentHostTag: String, multipleLookUpItemFieldListener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener) : EMEditMultipleLookUpItem<Movie>(context, "Studio", "studios", hostStateKey, landingParentHostTag, multipleLookUpItemFieldListener) {

    // Picked values are added to the existing ones; an empty selection clears the list.
    override fun saveToCollectible(collectible: Movie) {
        if (values.isNotEmpty()) {
            // Duplicates are not removed: existing [A] plus picked [A, B] is saved as [A, A, B].
            val studioList = collectible.studioStringList.toMutableList()
            studioList.addAll(values)

            collectible.setStudios(studioList)
        } else {
            collectible.setStudios(emptyList())
        }
    }
}
