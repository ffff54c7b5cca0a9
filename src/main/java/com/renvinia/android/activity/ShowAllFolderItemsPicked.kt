/*
 * Shows every item of the picked folder in the folder panel and loads all of its collectibles into
 * the tablet list. One data set feeds both the panel with its breadcrumb and the list. That data
 * set is built from the root collectible ids, the folder list, the navigation steps and the sort
 * setting.
 */
package com.renvinia.android.activity

import com.renvinia.android.folder.Folder

suspend fun MainLayoutActivity.showAllFolderItemsPicked(
        folders: List<Folder>,
        navigationState: NavigationState,
        folderItemController: FolderItemController,
        pos: Int,
        tabletLayoutManager: MainLayoutActivity.TabletLayoutManager) {

    val folderedCollectiblesCache = folderedCollectiblesCache
    val currentDatabaseFilter = currentDatabaseFilter
    val allRootFolderIds = getRootCollectibleIdSet(currentDatabaseFilter).collectibleIds
    val navigationSteps = navigationState.navigationSteps
    val ignoreLookUpItemSortNames = prefs.sortingIgnoreLookUpItemSortNames
    val itemDataSet = folderedCollectiblesCache.getFolderItemDataSetFor(allRootFolderIds, folders, navigationSteps, ignoreLookUpItemSortNames)
    folderItemController.setFolderItems(folders[pos], itemDataSet)
    // The edit button is shown only when the picked folder has a managed pick list.
    folderItemController.setEditLookUpItemButtonVisible(pickListInfoProvider.managePickListInfoForFolder(folders[pos]) != null)
    folderItemController.highlightShowAllItem(false, true)

    // The breadcrumb counts the folder items from the same data set that fills the panel.
    val txt = tabletLayoutManager.generateBreadCrumbLabelForFolderList(folderItemController.fragment, folders, itemDataSet.folderItems.size)
    folderItemController.setBreadCrumbData(txt)
    tabletLayoutManager.loadAllCollectiblesInList(itemDataSet.collectibleIds, navigationState)
    val collectibles = listFragment.collectibles
    if (!collectibles.isNullOrEmpty()) {
        tabletLayoutManager.scrollAndSelect(listFragment, 0, collectibles)
        // With both backdrop settings on, the list backdrop wins; with neither on, the list
        // backdrop is cleared.
        if (!prefs.showBackdropOnList && prefs.showBackdropBehindDetails) {
            tabletLayoutManager.updateBackdrop(getBackdropUrlFor(null, null, listOf(collectibles[0])))
        } else if (prefs.showBackdropOnList) {
            updateListBackdrop(getBackdropUrlFor(null, null, listOf(collectibles[0])))
        } else {
            updateListBackdrop(null)
        }
    }
    decreaseLoadCount()
}
