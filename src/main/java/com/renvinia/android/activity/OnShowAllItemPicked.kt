/*
 * Handles the show-all choice. It builds a folder data set from the root ids under the current
 * database filter and the new navigation steps, then lists every collectible id in that set
 * instead of its folder items.
 */
package com.renvinia.android.activity

import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.folder.Folder

internal suspend fun MainLayoutActivity.PhoneLayoutManager.onShowAllItemPicked(
	currentFolders: List<Folder>,
	newNavigationState: NavigationState,
	activity: MainLayoutActivity,
) {
	val folderedCollectiblesCache = activity.folderedCollectiblesCache
	val databaseFilter: DatabaseFilter = activity.currentDatabaseFilter
	val collectibleIdSet = activity.getRootCollectibleIdSet(databaseFilter)
	val collectibleIds = collectibleIdSet.collectibleIds
	val navigationSteps = newNavigationState.navigationSteps
	val sortingIgnoreLookUpItemSortNames =
		activity.prefs.sortingIgnoreLookUpItemSortNames
	// The cache gets the same arguments as in onFolderItemPickedLoad, with folder and navigation
	// state as given.
	val fDataSet: Folder.FolderDataSet = folderedCollectiblesCache.getFolderItemDataSetFor(
		collectibleIds,
		currentFolders,
		navigationSteps,
		sortingIgnoreLookUpItemSortNames,
	)

	val icIds = fDataSet.collectibleIds
	loadAllCollectiblesInList(icIds, newNavigationState)
	// This function lowers the load count without raising it.
	activity.decreaseLoadCount()
}
