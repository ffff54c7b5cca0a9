/*
 * Supplies folder lists from subclasses and derives lookups and sort-title flags from them. The
 * show-sort-titles checks combine the two sort modes with the sortTitleFolders and sortNameFolders
 * sets.
 */
package com.renvinia.android.roboguice

import com.renvinia.android.folder.Folder

abstract class FolderProvider {

    abstract val mostPopularFolders: List<Folder>

    abstract val allFolders: List<Folder>

    abstract val sortTitleFolders: Set<Folder>

    abstract val sortNameFolders: Set<Folder>

    /**
     * Built from mostPopularFolders on every read, so duplicate identifiers collapse to one entry.
     */
    val mostPopularFolderIdenfiers: Set<String>
        get() = mostPopularFolders.map { it.folderIdentifier }.toSet()

    fun getFolderWithIdentifier(folderIdentifier: String?): Folder? {
        // A null identifier returns null without scanning; otherwise the first folder in
        // allFolders whose identifier matches is returned.
        if (folderIdentifier == null) return null

        return allFolders.firstOrNull { it.identifier == folderIdentifier }
    }

    fun shouldShowFolderItemSortTitlesForFolders(folders: List<Folder>, isSortTitleModeOn: Boolean,
                                                 isSortNamesModeOn: Boolean): List<Boolean> {
        return folders.map { shouldShowFolderItemSortTitlesForFolder(it, isSortTitleModeOn, isSortNamesModeOn) }
    }

    fun shouldShowFolderItemSortTitlesForFolder(folder: Folder, isSortTitleModeOn: Boolean,
                                                isSortNamesModeOn: Boolean): Boolean {
        // Either mode can switch the flag on. For example, with title mode off, names mode on and
        // the folder only in sortNameFolders, the result is true.
        var result = isSortTitleModeOn && sortTitleFolders.contains(folder)
        if (isSortNamesModeOn && sortNameFolders.contains(folder)) {
            result = true
        }

        return result
    }
}
