/*
 * Loads every collectible under the root folders into the tablet list, building the data set the
 * same way as the folder variant but with no folder panel or breadcrumb. When the list is not
 * empty, the first collectible is selected and chooses the backdrop. The load count is lowered
 * either way.
 */
package com.renvinia.android.activity

suspend fun MainLayoutActivity.showAllRootItemsPicked(navigationState: NavigationState, tabletLayoutManager: MainLayoutActivity.TabletLayoutManager) {
    val folderedCollectiblesCache = folderedCollectiblesCache
    val currentDatabaseFilter = currentDatabaseFilter
    val allRootFolderIds = getRootCollectibleIdSet(currentDatabaseFilter).collectibleIds
    val roots = folders
    val navigationSteps = navigationState.navigationSteps
    val ignoreLookUpItemSortNames = prefs.sortingIgnoreLookUpItemSortNames
    val itemDataSet = folderedCollectiblesCache.getFolderItemDataSetFor(allRootFolderIds, roots, navigationSteps, ignoreLookUpItemSortNames)
    tabletLayoutManager.loadAllCollectiblesInList(itemDataSet.collectibleIds, navigationState)
    val collectibles = listFragment.collectibles
    // A null or empty list skips selection and leaves the backdrop untouched.
    if (!collectibles.isNullOrEmpty()) {
        tabletLayoutManager.scrollAndSelect(listFragment, 0, collectibles)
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
