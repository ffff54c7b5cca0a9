package com.renvinia.android.managecollections

import com.renvinia.android.database.Database

/**
 * Runs when the only collection has been removed, with everything in it: a new default collection
 * takes its place and becomes the current one, then the list is reloaded.
 */
class RemoveLastCollectionCallback(private val activity: ManageCollectionsActivity) : Database.GenericEmptyResultListener {

    override fun didComplete() {
        activity.hideIndeterminateLoadingDialog()

        val currentCollectionHash: String? = activity.database.insertDefaultSubCollection().hash
        if (currentCollectionHash != null) {
            activity.prefs.currentCollectionHash = currentCollectionHash
        }

        activity.setDidSave()
        activity.reloadCollections()
    }
}
