/*
 * Edit field for a movie's screen ratios, built on the multiple look-up base with singular and
 * plural labels. Its values are stored in the movie's aspect ratio list.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class ScreenRatioMultipleLookUpField(context: Context, hostStateKey: Int, landingParentHostTag: String, multipleLookUpItemFieldListener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener) : EMEditMultipleLookUpItem<Movie>(context, "Screen Ratio", "screen ratios", hostStateKey, landingParentHostTag, multipleLookUpItemFieldListener) {

    // Picked values are added to the existing ones; an empty selection clears the list.
    override fun saveToCollectible(collectible: Movie) {
        if (values.isNotEmpty()) {
            // Duplicates are not removed: existing [A] plus picked [A, B] is saved as [A, A, B].
            val screenRatioList = collectible.aspectRatioStringList.toMutableList()
            screenRatioList.addAll(values)

            collectible.setAspectRatios(screenRatioList)
        } else {
            collectible.setAspectRatios(emptyList())
        }
    }
}
