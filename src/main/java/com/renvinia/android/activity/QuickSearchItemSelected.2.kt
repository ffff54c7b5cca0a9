package com.renvinia.android.activity

import com.renvinia.android.database.QuickSearchResult

suspend fun MainLayoutActivity.quickSearchItemSelected(quickSearchResult: QuickSearchResult, tabletLayoutManager: MainLayoutActivity.TabletLayoutManager, activity: MainLayoutActivity) {
    val id = quickSearchResult.id
    val setNavigationLevel = tabletLayoutManager.findCollectibleAndSetCurrentFolderItem(id)
    // Both preferences take the id only when the collectible was found; otherwise both become 0.
    activity.prefs.focusedCollectibleUniqueID = if (setNavigationLevel) id else 0
    activity.prefs.selectedCollectibleIDForDetail = if (!setNavigationLevel) 0 else id
    activity.quickSearchAdapter.setQuickSearchResults(null, null)
    tabletLayoutManager.updateQuickSearchVisibility()
    tabletLayoutManager.setupNavigationStack()
    activity.refreshRoot()
    tabletLayoutManager.updateToolbar()
}
