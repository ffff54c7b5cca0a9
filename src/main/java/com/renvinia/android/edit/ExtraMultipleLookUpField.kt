/*
 * Edit field for a movie's extras, built on the multiple look-up base with singular and plural
 * labels. It saves through extrasStringList and setExtras.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class ExtraMultipleLookUpField(context: Context, hostStateKey: Int, landingParentHostTag: String, multipleLookUpItemFieldListener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener) : EMEditMultipleLookUpItem<Movie>(context, "Extra", "extras", hostStateKey, landingParentHostTag, multipleLookUpItemFieldListener) {

    // Picked values are added to the existing ones; an empty selection clears the list.
    override fun saveToCollectible(collectible: Movie) {
        if (values.isNotEmpty()) {
            // Duplicates are not removed: existing [A] plus picked [A, B] is saved as [A, A, B].
            val extraList = collectible.extrasStringList.toMutableList()
            extraList.addAll(values)

            collectible.setExtras(extraList)
        } else {
            collectible.setExtras(emptyList())
        }
    }
}
