/*
 * Edit field for a movie's audio tracks, built on the multiple look-up base. Its save step writes
 * the picked values into the Movie passed to saveToCollectible.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class AudioTrackMultipleLookUpField(context: Context, hostStateKey: Int, landingParentHostTag: String, multipleLookUpItemFieldListener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener) : EMEditMultipleLookUpItem<Movie>(context, "Audio Track", "audio tracks", hostStateKey, landingParentHostTag, multipleLookUpItemFieldListener) {

    // Picked values are added to the existing ones; an empty selection clears the list.
    override fun saveToCollectible(collectible: Movie) {
        if (values.isNotEmpty()) {
            // Duplicates are not removed: existing [A] plus picked [A, B] is saved as [A, A, B].
            val audioTrackList = collectible.audioTrackStringList.toMutableList()
            audioTrackList.addAll(values)

            collectible.setAudioTracks(audioTrackList)
        } else {
            collectible.setAudioTracks(emptyList())
        }
    }
}
