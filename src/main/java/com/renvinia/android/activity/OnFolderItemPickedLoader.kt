/*
 * Loads the collectibles of an already picked folder item straight from its ids, with no folder
 * lookup, then selects the first one and sets the backdrop. decreaseLoadCount runs once on each
 * return path.
 */
package com.renvinia.android.activity

import com.renvinia.android.folder.FolderItem

internal class OnFolderItemPickedLoader(
    private val manager: MainLayoutActivity.TabletLayoutManager,
    private val folderItem: FolderItem,
    private val newNavigationState: NavigationState,
    private val activity: MainLayoutActivity
) {
    suspend operator fun invoke() {
        manager.loadAllCollectiblesInList(folderItem.collectibleIds, newNavigationState)
        val collectibles = activity.listFragment.collectibles
        // A null or empty list skips selection and the backdrop but still lowers the load count.
        if (collectibles.isNullOrEmpty()) {
            activity.decreaseLoadCount()
            return
        }
        manager.scrollAndSelect(activity.listFragment, 0, collectibles)
        if (!activity.prefs.getShowBackdropOnList()) {
            if (activity.prefs.getShowBackdropBehindDetails()) {
                manager.updateBackdrop(activity.getBackdropUrlFor(null, null, listOf(collectibles[0])))
                activity.decreaseLoadCount()
                return
            }
        }
        // With the list backdrop on, the first collectible's backdrop is shown. With both
        // preferences off, the list backdrop is set to null.
        if (activity.prefs.getShowBackdropOnList()) {
            activity.updateListBackdrop(activity.getBackdropUrlFor(null, null, listOf(collectibles[0])))
        } else {
            activity.updateListBackdrop(null)
        }
        activity.decreaseLoadCount()
    }
}
