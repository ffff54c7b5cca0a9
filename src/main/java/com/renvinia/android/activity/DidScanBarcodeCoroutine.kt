/*
 * After a barcode scan, counts the collectibles matching the activity's current filter and picks
 * what to show: a toast when nothing matches, focus on the single match, or a navigation state
 * selecting everything at every folder level. Each branch ends by refreshing all fragments, and
 * the two non-empty branches rebuild the navigation stack first.
 */
package com.renvinia.android.activity

import android.widget.Toast
import com.renvinia.android.util.setNavigationState

class DidScanBarcodeCoroutine(private val activity: MainLayoutActivity) {

    suspend fun run() {
        val collectibleIDs = activity.getRootCollectibleIdSet(activity.currentDatabaseFilter)
        val totalNumberOfCollectibles = collectibleIDs.collectibleIds.size()

        when {
            totalNumberOfCollectibles == 0 -> {
                Toast.makeText(activity, "No results found", Toast.LENGTH_SHORT).show()
                activity.refreshAllFragments()
            }
            // One match becomes both the focused and the detail collectible.
            totalNumberOfCollectibles == 1 -> {
                val collectibleID = collectibleIDs.collectibleIds[0]
                activity.layoutManager.findCollectibleAndSetCurrentFolderItem(collectibleID) // Sets selected position in list and folder path
                activity.prefs.focusedCollectibleUniqueID = collectibleID
                activity.prefs.selectedCollectibleIDForDetail = collectibleID

                activity.layoutManager.setupNavigationStack()
                activity.refreshAllFragments()
            }
            else -> {
                val subFolders = activity.folders // All selected in all folders
                if (subFolders.isNotEmpty()) {
                    var selectAllState = NavigationState.empty
                    // This appends one all-selected step per folder level, so three folders give a
                    // state with three steps.
                    while (selectAllState.navigationSteps.size < subFolders.size) {
                        selectAllState = selectAllState.stateWithAppendedAllSelected()
                    }
                    activity.prefs.setNavigationState(selectAllState)
                } else {
                    activity.prefs.setNavigationState(NavigationState.empty)
                }
                activity.layoutManager.setupNavigationStack()
                activity.refreshAllFragments()
            }
        }
    }
}
