package com.renvinia.android.main

import android.widget.ImageButton
import com.renvinia.android.folder.FolderItemSortOption
import com.renvinia.android.fragment.CollectibleListFragment

/**
 * Receives the taps on the buttons and sort segments of the folder list's FolderTopBar.
 */
interface FolderTopBarListener {
    fun onFolderTopBarBackButtonPushed()
    fun onFolderTopBarFolderButtonPushed()
    fun onFolderTopBarFolderSortDidChange(folderItemSortOption: FolderItemSortOption)
    fun onFolderTopBarFolderViewModeChanged(viewMode: CollectibleListFragment.ViewMode)
    fun onFolderTopBarFolderFilterButtonPushed(filterButton: ImageButton)
}
