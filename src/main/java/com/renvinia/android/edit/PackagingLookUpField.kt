/*
 * Single look-up field labelled Packaging that passes the fragment's look-up listener to its base
 * and saves its value through setPackaging.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class PackagingLookUpField(context: Context, lookUpItemFieldListener: EditMultipleFragment<Movie>.LookUpItemFieldListener) : EMEditLookUpItem<Movie>(context, "Packaging", lookUpItemFieldListener) {
    override fun saveToCollectible(collectible: Movie) {
        collectible.setPackaging(value)
    }
}
