package com.renvinia.android.managecollections

import com.renvinia.android.database.Database

/**
 * Runs when an empty collection has been removed. When it was the current collection, the first
 * remaining one becomes current; then the list is reloaded.
 */
class RemoveEmptyCollectionCallback(
    private val activity: ManageCollectionsActivity,
    private val removedCollectionHash: String?
) : Database.GenericEmptyResultListener {

    override fun didComplete() {
        activity.hideIndeterminateLoadingDialog()

        if (activity.prefs.currentCollectionHash == removedCollectionHash) {
            val subCollections = activity.database.subCollections ?: emptyList()
            if (subCollections.isNotEmpty()) {
                activity.prefs.currentCollectionHash = subCollections[0].hash
            }
        }

        activity.setDidSave()
        activity.reloadCollections()
    }
}
