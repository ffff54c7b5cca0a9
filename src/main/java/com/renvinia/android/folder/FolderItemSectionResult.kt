/*
 * Pairs a folder's titled sections with its sorted item list.
 */
package com.renvinia.android.folder

data class FolderItemSectionResult(
	val folderItemSections: List<Folder.FolderItemSection>,
	val sortedFolderItems: List<FolderItem>
)
