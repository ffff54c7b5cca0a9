/*
 * Edit-multiple lookup row labelled "Owner"; saving sets the given Movie's owner to the row's
 * current value.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class OwnerLookUpItem(context: Context, listener: EditMultipleFragment<Movie>.LookUpItemFieldListener?) :
    EMEditLookUpItem<Movie>(context, "Owner", listener) {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setOwner(value)
    }
}
