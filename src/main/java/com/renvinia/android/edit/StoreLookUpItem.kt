/*
 * Edit-multiple lookup row labelled "Store"; saving writes the row's current value into the given
 * Movie's store.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class StoreLookUpItem(context: Context, listener: EditMultipleFragment<Movie>.LookUpItemFieldListener?) :
    EMEditLookUpItem<Movie>(context, "Store", listener) {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setStore(value)
    }
}
