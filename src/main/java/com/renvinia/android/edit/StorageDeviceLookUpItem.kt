/*
 * Edit-multiple lookup row labelled "Storage Device"; saving assigns the row's current value as
 * the given Movie's storage device.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

class StorageDeviceLookUpItem(context: Context, listener: EditMultipleFragment<Movie>.LookUpItemFieldListener?) :
    EMEditLookUpItem<Movie>(context, "Storage Device", listener) {

    override fun saveToCollectible(collectible: Movie) {
        collectible.setStorageDevice(value)
    }
}
