/*
 * Edit field for a movie's subtitles, built on the multiple look-up base with singular and plural
 * labels. It saves through subtitleStringList and setSubtitles.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class SubtitleMultipleLookUpField(context: Context, hostStateKey: Int, landingParentHostTag: String, multipleLookUpItemFieldListener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener) : EMEditMultipleLookUpItem<Movie>(context, "Subtitle", "subtitles", hostStateKey, landingParentHostTag, multipleLookUpItemFieldListener) {

    // Picked values are added to the existing ones; an empty selection clears the list.
    override fun saveToCollectible(collectible: Movie) {
        if (values.isNotEmpty()) {
            // Duplicates are not removed: existing [A] plus picked [A, B] is saved as [A, A, B].
            val subtitleList = collectible.subtitleStringList.toMutableList()
            subtitleList.addAll(values)

            collectible.setSubtitles(subtitleList)
        } else {
            collectible.setSubtitles(emptyList())
        }
    }
}
