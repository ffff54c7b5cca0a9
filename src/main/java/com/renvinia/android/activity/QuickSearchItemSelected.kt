/*
 * Handles a tapped quick search result on the phone layout and on the tablet layout, in two
 * parallel overloads that take the same steps. Each asks its layout manager to find the result's
 * id in the current folder, records the outcome in prefs, clears the quick search results, and
 * then rebuilds navigation, root content and toolbar in that order.
 */
package com.renvinia.android.activity

import com.renvinia.android.database.QuickSearchResult

internal suspend fun MainLayoutActivity.quickSearchItemSelected(quickSearchResult: QuickSearchResult, manager: MainLayoutActivity.PhoneLayoutManager) {
    val id = quickSearchResult.id
    // The boolean result decides both prefs below: when found, the id becomes both the focused and
    // the detail-selected item; otherwise both are set to 0.
    val didFindItemInCurrentList = manager.findCollectibleAndSetCurrentFolderItem(id)
    prefs.setFocusedCollectibleUniqueID(if (didFindItemInCurrentList) id else 0)
    prefs.setSelectedCollectibleIDForDetail(if (!didFindItemInCurrentList) 0 else id)
    // Passing null to the adapter empties the result list before its visibility is recomputed.
    quickSearchAdapter.setQuickSearchResults(null, null)
    manager.updateQuickSearchVisibility()
    manager.setupNavigationStack()
    refreshRoot()
    manager.updateToolbar()
}

/**
 * Tablet counterpart of the phone overload: it reaches prefs and the adapter through the passed
 * activity rather than the receiver.
 */
suspend fun MainLayoutActivity.quickSearchItemSelected(quickSearchResult: QuickSearchResult, tabletLayoutManager: MainLayoutActivity.TabletLayoutManager, activity: MainLayoutActivity) {
    val id = quickSearchResult.id
    val setNavigationLevel = tabletLayoutManager.findCollectibleAndSetCurrentFolderItem(id)
    activity.prefs.focusedCollectibleUniqueID = if (setNavigationLevel) id else 0
    activity.prefs.selectedCollectibleIDForDetail = if (!setNavigationLevel) 0 else id
    activity.quickSearchAdapter.setQuickSearchResults(null, null)
    tabletLayoutManager.updateQuickSearchVisibility()
    tabletLayoutManager.setupNavigationStack()
    activity.refreshRoot()
    tabletLayoutManager.updateToolbar()
}
