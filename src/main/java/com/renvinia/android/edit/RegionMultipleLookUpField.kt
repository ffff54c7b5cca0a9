/*
 * Edit field for a movie's regions, built on the multiple look-up base with singular and plural
 * labels. It saves through regionStringList and setRegions.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class RegionMultipleLookUpField(context: Context, hostStateKey: Int, landingParentHostTag: String, multipleLookUpItemFieldListener: EditMultipleFragment<Movie>.MultipleLookUpItemFieldListener) : EMEditMultipleLookUpItem<Movie>(context, "Region", "regions", hostStateKey, landingParentHostTag, multipleLookUpItemFieldListener) {

    // Picked values are added to the existing ones; an empty selection clears the list.
    override fun saveToCollectible(collectible: Movie) {
        if (values.isNotEmpty()) {
            // Duplicates are not removed: existing [A] plus picked [A, B] is saved as [A, A, B].
            val regionList = collectible.regionStringList.toMutableList()
            regionList.addAll(values)

            collectible.setRegions(regionList)
        } else {
            collectible.setRegions(emptyList())
        }
    }
}
