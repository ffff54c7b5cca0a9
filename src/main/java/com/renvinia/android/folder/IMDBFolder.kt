/*
 * Builds this folder's item data set from folderCollectiblesIMDb for the given collectible ids.
 * The database must be a MovieDatabase, since it is cast to one before the call.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.folderCollectiblesIMDb

import gnu.trove.list.TIntList

class IMDBFolder(folderIdentifier: String, folderTitle: String, folderTitlePlural: String) : Folder(folderIdentifier, folderTitle, folderTitlePlural) {

	companion object {
		const val UNRATED_FOLDER_NAME = "Unrated"
	}

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ignoreSortNames: Boolean, collectibleIds: TIntList): Folder.FolderDataSet {
		return (database as MovieDatabase).folderCollectiblesIMDb(collectibleIds)
	}
}
