/*
 * Edit-multiple lookup row labelled "Box Set"; saving writes the row's current value into the
 * given Movie's box set.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class BoxSetLookUpItem(context: Context, listener: EditMultipleFragment<Movie>.LookUpItemFieldListener?) :
    EMEditLookUpItem<Movie>(context, "Box Set", listener) {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setBoxSet(value)
    }
}
