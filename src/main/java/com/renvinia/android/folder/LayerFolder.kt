/*
 * Builds this folder's item data set from folderCollectiblesLayer for the given collectible ids.
 * It first casts the database to MovieDatabase, which that call requires.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.folderCollectiblesLayer

import gnu.trove.list.TIntList

class LayerFolder(folderIdentifier: String, folderTitle: String, folderTitlePlural: String) : Folder(folderIdentifier, folderTitle, folderTitlePlural) {

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ignoreSortNames: Boolean, collectibleIds: TIntList): Folder.FolderDataSet {
		return (database as MovieDatabase).folderCollectiblesLayer(collectibleIds)
	}
}
