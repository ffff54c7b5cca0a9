package com.renvinia.android.activity

import com.renvinia.android.database.QuickSearchResult

private suspend fun MainLayoutActivity.quickSearchItemSelected(quickSearchResult: QuickSearchResult, manager: MainLayoutActivity.PhoneLayoutManager) {
    val id = quickSearchResult.id
    val didFindItemInCurrentList = manager.findCollectibleAndSetCurrentFolderItem(id)
    // Both prefs get the id only when the item was found in the current list, and 0 otherwise.
    prefs.setFocusedCollectibleUniqueID(if (didFindItemInCurrentList) id else 0)
    prefs.setSelectedCollectibleIDForDetail(if (!didFindItemInCurrentList) 0 else id)
    // Clears the results before the search visibility is updated.
    quickSearchAdapter.setQuickSearchResults(null, null)
    manager.updateQuickSearchVisibility()
    manager.setupNavigationStack()
    refreshRoot()
    manager.updateToolbar()
}
