/*
 * Loads every collectible id of the picked folder item into the list under the new navigation
 * state, then lowers the activity's load count.
 */
package com.renvinia.android.activity

import com.renvinia.android.folder.FolderItem

internal suspend fun MainLayoutActivity.PhoneLayoutManager.onFolderItemPicked(
	folderItem: FolderItem,
	newNavigationState: NavigationState,
	activity: MainLayoutActivity,
) {
	loadAllCollectiblesInList(folderItem.collectibleIds, newNavigationState)
	// This function lowers the load count without raising it.
	activity.decreaseLoadCount()
}
