/*
 * A Folder whose item data set comes from the movie database's folderCollectiblesColor query over
 * the given collectible ids.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.folderCollectiblesColor
import gnu.trove.list.TIntList

class ColorFolder(
	folderIdentifier: String,
	folderTitle: String,
	folderTitlePlural: String
) : Folder(
	folderIdentifier = folderIdentifier,
	folderTitle = folderTitle,
	folderTitlePlural = folderTitlePlural
) {

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): Folder.FolderDataSet {
		// Only the ids are passed, so the ascending flag has no effect here; a non-MovieDatabase
		// throws ClassCastException at the cast.
		return (database as MovieDatabase).folderCollectiblesColor(collectibleIds)
	}
}
