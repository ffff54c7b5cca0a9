/*
 * Rebuilds the collectible list for the current navigation state, selects its first entry and sets
 * the backdrop from that entry according to the two backdrop preferences. Each of its three return
 * paths calls decreaseLoadCount exactly once.
 */
package com.renvinia.android.activity

internal class OnBackPressedLoader(
    private val activity: MainLayoutActivity,
    private val navigationState: NavigationState,
    private val manager: MainLayoutActivity.TabletLayoutManager
) {
    suspend operator fun invoke() {
        val folderedCollectiblesCache = activity.folderedCollectiblesCache
        val rootCollectibleIdSet = activity.getRootCollectibleIdSet(activity.currentDatabaseFilter)
        // The folder data comes from the root ids of the current database filter, narrowed by the
        // navigation steps.
        val folderDataSet = folderedCollectiblesCache.getFolderItemDataSetFor(
            rootCollectibleIdSet.collectibleIds,
            activity.folders,
            navigationState.navigationSteps,
            activity.prefs.getSortingIgnoreLookUpItemSortNames()
        )
        manager.loadAllCollectiblesInList(folderDataSet.collectibleIds, navigationState)
        val collectibles = activity.listFragment.collectibles
        if (collectibles.isNullOrEmpty()) {
            activity.decreaseLoadCount()
            return
        }
        manager.scrollAndSelect(activity.listFragment, 0, collectibles)
        if (!activity.prefs.getShowBackdropOnList()) {
            if (activity.prefs.getShowBackdropBehindDetails()) {
                // Reached only when the list backdrop is off and the details backdrop is on. The
                // list backdrop is left as it was.
                manager.updateBackdrop(activity.getBackdropUrlFor(null, null, listOf(collectibles[0])))
                activity.decreaseLoadCount()
                return
            }
        }
        if (activity.prefs.getShowBackdropOnList()) {
            activity.updateListBackdrop(activity.getBackdropUrlFor(null, null, listOf(collectibles[0])))
        } else {
            // When both backdrop preferences are off, the list backdrop is cleared.
            activity.updateListBackdrop(null)
        }
        activity.decreaseLoadCount()
    }
}
