/*
 * Handles picks from the collections menu dialog: each choice first dismisses the dialog, then
 * either switches the activity to the chosen sub-collection and scrolls the collections bar to it,
 * or opens collection management.
 */
package com.renvinia.android.activity

import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.main.CollectionsMenuDialogFragment

class CollectionsMenuListener(
    private val dialogFragment: CollectionsMenuDialogFragment,
    private val activity: MainLayoutActivity,
) : CollectionsMenuDialogFragment.Listener {

    override fun didSelectSubCollection(dialog: CollectionsMenuDialogFragment, subCollection: SubCollectionBase) {
        dialogFragment.dismiss()
        activity.prefs.currentCollectionHash = subCollection.hash
        activity.didSelectSubCollection(subCollection)

        // This matches against the hash just stored in prefs, and if that hash isn't in
        // subCollections, indexOfFirst returns -1 and no scroll happens.
        val currentSubCollectionIndex = activity.subCollections.indexOfFirst { subCollection ->
            subCollection.hash == activity.prefs.currentCollectionHash
        }
        if (currentSubCollectionIndex >= 0) {
            activity.collectionsBarRecyclerViewLayoutManager.scrollToPosition(currentSubCollectionIndex)
        }
    }

    override fun didSelectManageCollections(dialog: CollectionsMenuDialogFragment) {
        dialogFragment.dismiss()
        activity.showManageCollectionsActivity()
    }
}
