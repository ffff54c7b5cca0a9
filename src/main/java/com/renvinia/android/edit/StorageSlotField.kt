/*
 * Free-text "Storage Slot" field; saving copies its text value into the Movie's storageSlot.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

internal class StorageSlotField(context: Context) : EMEditTextField<Movie>(context, "Storage Slot") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.storageSlot = value
    }
}
