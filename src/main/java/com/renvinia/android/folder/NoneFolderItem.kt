package com.renvinia.android.folder

/**
 * The folder for collectibles that have no value for the folder's field. Its name sorts before
 * every other folder.
 */
class NoneFolderItem : FolderItem(NONE_FOLDER_NAME, "") {

	companion object {
		const val NONE_FOLDER_NAME = "None"
	}
}
