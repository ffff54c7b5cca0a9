package com.renvinia.android.activity

import androidx.fragment.app.Fragment
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.folder.FolderItemSortOption

/**
 * One folder level on the main screen: the layout managers fill it with the items of a folder,
 * highlight the chosen item and set its top bar, without knowing which fragment shows it.
 */
interface FolderItemController {

    /**
     * The fragment that shows this level, for pushing it and removing it.
     */
    val fragment: Fragment

    /**
     * Whether the level keeps room at the bottom for the system navigation bar.
     */
    var bottomSystemBarMarginEnabled: Boolean

    /**
     * Null for both empties the level.
     */
    fun setFolderItems(folder: Folder?, folderDataSet: Folder.FolderDataSet?)

    fun setFolderItemSortOption(folderItemSortOption: FolderItemSortOption)

    fun setShowSortNames(showSortName: Boolean)

    fun setShowAllTitle(showAllTitle: String)

    fun setShowHighlight(highlight: Boolean)

    fun highlightFolderItem(folderItem: FolderItem, selectScrollTo: Boolean, highlight: Boolean)

    fun highlightShowAllItem(selectScrollTo: Boolean, highlight: Boolean)

    fun setFolderButtonText(folderButtonText: String)

    fun setTopBarBottomText(topBarBottomText: String)

    fun setEditLookUpItemButtonVisible(visible: Boolean)

    fun setBreadCrumbData(breadCrumbData: BreadCrumbData)

    fun clearSearch()
}
