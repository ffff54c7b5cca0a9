/*
 * Holds one navigation step, either an item with false or null with true.
 */
package com.renvinia.android.activity

import com.renvinia.android.folder.FolderItemStub

data class NavigationStep(
	val folderItemStub: FolderItemStub?,
	val allSelected: Boolean
)
