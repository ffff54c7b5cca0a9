/*
 * Fills a folder-item view for the folder at index. It takes the root collectible ids under the
 * activity's current database filter and asks the foldered-collectibles cache for that folder's
 * data set along the navigation steps. It then gives the view the data set, breadcrumbs, an
 * edit-button flag and a backdrop, and ends by lowering the load count.
 */
package com.renvinia.android.activity

import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.folder.Folder
import com.renvinia.android.picklists.PickListInfoProvider

internal suspend fun MainLayoutActivity.PhoneLayoutManager.onFolderItemPickedLoad(
	currentFolders: List<Folder>,
	newNavigationState: NavigationState,
	newFolderItemFragment: FolderItemController,
	index: Int,
	activity: MainLayoutActivity,
) {
	val folderedCollectiblesCache = activity.folderedCollectiblesCache
	val databaseFilter: DatabaseFilter = activity.currentDatabaseFilter

	// Root ids are taken under whatever database filter is active right now.
	val collectibleIdSet = activity.getRootCollectibleIdSet(databaseFilter)
	val collectibleIds = collectibleIdSet.collectibleIds

	val navigationSteps = newNavigationState.navigationSteps
	val sortingIgnoreLookUpItemSortNames =
		activity.prefs.sortingIgnoreLookUpItemSortNames

	// The folder items in this data set set the breadcrumb count, and its collectible ids are
	// where the backdrop comes from.
	val fDataSet: Folder.FolderDataSet = folderedCollectiblesCache.getFolderItemDataSetFor(
		collectibleIds,
		currentFolders,
		navigationSteps,
		sortingIgnoreLookUpItemSortNames,
	)
	newFolderItemFragment.setFolderItems(currentFolders[index], fDataSet)

	val pickListInfoProvider: PickListInfoProvider = activity.pickListInfoProvider
	val info = pickListInfoProvider.managePickListInfoForFolder(currentFolders[index])
	// The edit button is visible only when the provider returns pick-list info for this folder.
	newFolderItemFragment.setEditLookUpItemButtonVisible(info != null)
	newFolderItemFragment.setBreadCrumbData(
		generateBreadCrumbLabelsForFragment(
			newFolderItemFragment.fragment,
			currentFolders,
			fDataSet.folderItems.size,
		),
	)

	// With backdrops off, updateBackdrop gets null. Otherwise a random backdrop is picked from the
	// data set's collectible ids.
	if (!activity.prefs.showBackdropOnList) {
		updateBackdrop(null)
	} else {
		val bg = activity.getRandomBackdropForCollectibleIds(fDataSet.collectibleIds)
		updateBackdrop(bg)
	}
	// This function lowers the load count without raising it.
	activity.decreaseLoadCount()
}
