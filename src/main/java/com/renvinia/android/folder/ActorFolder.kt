/*
 * A Folder whose item data set is built by the movie database's folderCollectiblesActor query,
 * with the ascending flag passed through, and whose items report having sort names.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.folderCollectiblesActor
import gnu.trove.list.TIntList

class ActorFolder(
	folderIdentifier: String,
	folderTitle: String,
	folderTitlePlural: String
) : Folder(
	folderIdentifier = folderIdentifier,
	folderTitle = folderTitle,
	folderTitlePlural = folderTitlePlural
) {

	/**
	 * Overrides the base default of false, so callers can treat this folder's items as carrying
	 * sort names.
	 */
	override fun folderItemsHaveSortNames(): Boolean {
		return true
	}

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): Folder.FolderDataSet {
		// The cast expects a MovieDatabase; any other Database throws ClassCastException.
		return (database as MovieDatabase).folderCollectiblesActor(collectibleIds, ascending)
	}
}
