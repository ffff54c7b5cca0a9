/*
 * Fills a folder item controller for one folder level under "show all". It builds a folder item
 * data set from the root collectible ids of the current database filter, the given folders, the
 * navigation steps and a sorting preference. It then pushes the items, the edit button state and
 * breadcrumb labels into the controller. Finally it sets or clears the backdrop according to a
 * preference and lowers the load count.
 */
package com.renvinia.android.activity

import com.renvinia.android.folder.Folder

internal suspend fun MainLayoutActivity.showAllItemPicked(
    currentFolders: List<Folder>,
    newNavigationState: NavigationState,
    newFolderItemFragment: FolderItemController,
    newFolderControllerIndex: Int,
    manager: MainLayoutActivity.PhoneLayoutManager
) {
    folderedCollectiblesCache.apply {
        val currentDatabaseFilter = currentDatabaseFilter
        val folderItemDataSet = getFolderItemDataSetFor(
            getRootCollectibleIdSet(currentDatabaseFilter).collectibleIds,
            currentFolders,
            newNavigationState.navigationSteps,
            prefs.getSortingIgnoreLookUpItemSortNames()
        )
        // newFolderControllerIndex must be a valid index into currentFolders; the same folder is
        // used again on the next step.
        newFolderItemFragment.setFolderItems(currentFolders[newFolderControllerIndex], folderItemDataSet)

        // The edit look-up item button is shown only when the pick list lookup returns a non-null
        // value for this folder.
        val editLookUpItemButtonVisible = pickListInfoProvider.managePickListInfoForFolder(currentFolders[newFolderControllerIndex]) != null
        newFolderItemFragment.setEditLookUpItemButtonVisible(editLookUpItemButtonVisible)

        // The breadcrumb is built from the item count of the data set computed above.
        newFolderItemFragment.setBreadCrumbData(
            manager.generateBreadCrumbLabelsForFragment(
                newFolderItemFragment.fragment,
                currentFolders,
                folderItemDataSet.folderItems.size
            )
        )

        if (!prefs.getShowBackdropOnList()) {
            manager.updateBackdrop(null);
        } else {
            val backdrop = getRandomBackdropForCollectibleIds(folderItemDataSet.collectibleIds);
            manager.updateBackdrop(backdrop);
        }

        // Called last, so the load count drops only once every update above has run.
        decreaseLoadCount();
    }
}
