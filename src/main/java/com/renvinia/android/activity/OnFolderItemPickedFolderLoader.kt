/*
 * Loads the folder at the given index of currentFolders. It computes that folder's items and
 * collectible ids for the new navigation state, then fills the folder item controller with the
 * items, the edit button state and the breadcrumb. After that it loads the list, selects the first
 * collectible and sets the backdrop by the same preference rules as the other loaders.
 */
package com.renvinia.android.activity

import com.renvinia.android.folder.Folder

/**
 * index must be a valid position in currentFolders, since it is used directly to read
 * currentFolders.
 */
internal class OnFolderItemPickedFolderLoader(
    private val activity: MainLayoutActivity,
    private val currentFolders: List<Folder>,
    private val newNavigationState: NavigationState,
    private val newFolderItemFragment: FolderItemController,
    private val index: Int,
    private val manager: MainLayoutActivity.TabletLayoutManager
) {
    suspend operator fun invoke() {
        val folderedCollectiblesCache = activity.folderedCollectiblesCache
        val rootCollectibleIdSet = activity.getRootCollectibleIdSet(activity.currentDatabaseFilter)
        val folderDataSet = folderedCollectiblesCache.getFolderItemDataSetFor(
            rootCollectibleIdSet.collectibleIds,
            currentFolders,
            newNavigationState.navigationSteps,
            activity.prefs.getSortingIgnoreLookUpItemSortNames()
        )
        newFolderItemFragment.setFolderItems(currentFolders[index], folderDataSet)
        // The edit button is visible only when managePickListInfoForFolder returns non-null for
        // the picked folder.
        newFolderItemFragment.setEditLookUpItemButtonVisible(
            activity.pickListInfoProvider.managePickListInfoForFolder(currentFolders[index]) != null
        )
        newFolderItemFragment.highlightShowAllItem(false, true)
        // The breadcrumb uses the number of folder items just computed, so this call must come
        // after getFolderItemDataSetFor.
        newFolderItemFragment.setBreadCrumbData(
            manager.generateBreadCrumbLabelForFolderList(
                newFolderItemFragment.fragment,
                currentFolders,
                folderDataSet.folderItems.size
            )
        )
        manager.loadAllCollectiblesInList(folderDataSet.collectibleIds, newNavigationState)
        val collectibles = activity.listFragment.collectibles
        if (collectibles.isNullOrEmpty()) {
            activity.decreaseLoadCount()
            return
        }
        // Index 0 selects the first collectible of the freshly loaded list, and that same entry
        // supplies the backdrop below.
        manager.scrollAndSelect(activity.listFragment, 0, collectibles)
        if (!activity.prefs.getShowBackdropOnList()) {
            if (activity.prefs.getShowBackdropBehindDetails()) {
                manager.updateBackdrop(activity.getBackdropUrlFor(null, null, listOf(collectibles[0])))
                activity.decreaseLoadCount()
                return
            }
        }
        if (activity.prefs.getShowBackdropOnList()) {
            activity.updateListBackdrop(activity.getBackdropUrlFor(null, null, listOf(collectibles[0])))
        } else {
            activity.updateListBackdrop(null)
        }
        activity.decreaseLoadCount()
    }
}
