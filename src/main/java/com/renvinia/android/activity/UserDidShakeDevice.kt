package com.renvinia.android.activity

import android.os.Handler

import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.sorting.SortSettings

import java.util.Random


internal suspend fun MainLayoutActivity.userDidShakeDevice(navigationStateForShuffle: NavigationState, manager: MainLayoutActivity.PhoneLayoutManager) {
    // We have to make sure we have the list at the correct location. Because we don't know how the current list is situated. So we need to setup the
    // list from scratch AGAIN just to be able to know what items we need to show.

    val newFolderedCollectiblesCache = folderedCollectiblesCache
    val currentDatabaseFilter: DatabaseFilter = currentDatabaseFilter
    val rootCollectibleIdSet = getRootCollectibleIdSet(currentDatabaseFilter)
    val rootCollectibleIds = rootCollectibleIdSet.collectibleIds
    val folders = this.folders
    val navigationSteps = navigationStateForShuffle.navigationSteps
    val sorting = prefs.sortingIgnoreLookUpItemSortNames

    val folderItemDataSet = newFolderedCollectiblesCache.getFolderItemDataSetFor(rootCollectibleIds, folders, navigationSteps, sorting)
    // An empty list returns here, before any vibration, overlay or navigation change.
    if (folderItemDataSet.collectibleIds.size() <= 0) return

    // now we got a list we can shuffle
    doShortVibration()
    manager.setupNavigationStack()
    showShuffleOverlay()


    val database = this.database
    val subCollection = database.getSubCollection(prefs.currentCollectionHash)
    val collectionType = subCollection?.collectionTypeId ?: 0
    val savedSortOption = prefs.getSavedSortOptionConfig(collectionType)
    val license = iapHelper.license
    // Results are sorted with the saved sort option and order, so the detail pages follow the
    // collection's sort.
    val partialResults = getPartialResultsForCollectibleIds(
        folderItemDataSet.collectibleIds,
        savedSortOption,
        license
    )
    val sortOption = prefs.getSavedSortOptionConfig(collectionType)
    val isAscending = prefs.getSavedSortOrderIsAscending(collectionType)
    val sortSettings = SortSettings(
        prefs.getSortingIgnoreCollectibleSortTitles(),
        prefs.getSortingIgnoreLookUpItemSortNames()
    )

    val sortedResult = sortPartialResults(
        partialResults,
        sortOption,
        isAscending,
        sortSettings
    )


    // The list is loaded before the detail fragment is pushed over it.
    manager.loadAllCollectiblesInList(folderItemDataSet.collectibleIds, navigationStateForShuffle)
    manager.pushFragmentIn(detailFragment, "FRAGMENT_TAG_DETAIL", true)

    // nextInt(size) gives 0 to size - 1, so size 5 yields 0–4; the empty check above keeps size
    // above zero.
    val indexToStart = Random().nextInt(folderItemDataSet.collectibleIds.size())
    detailFragment.setCollectibles(sortedResult.partialResults, indexToStart)

    // The same random index picks the item saved for detail, so it matches the page shown.
    sortedResult.partialResults[indexToStart].let {
        prefs.setSelectedCollectibleIDForDetail(it.id)
    }

    // The shuffle overlay stays up for 1000 ms before it is hidden.
    Handler().postDelayed({
        hideShuffleOverlay()
    }, 1000)
}
