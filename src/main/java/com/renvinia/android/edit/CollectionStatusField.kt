/*
 * Edit field using the collection status view; saveToCollectible copies the chosen value straight
 * into the movie's collection status.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class CollectionStatusField(context: Context) : EMEditCollectionStatusView<Movie>(context, "Collection Status") {
    override fun saveToCollectible(collectible: Movie) {
        collectible.collectionStatus = value
    }
}
