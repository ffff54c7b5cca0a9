/*
 * An open Folder configured with a column name plus a name and sort key for each boolean value,
 * all handed to the database's folderCollectiblesBoolean query to build the item data set.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.folderCollectiblesBoolean
import gnu.trove.list.TIntList

open class DBFieldBooleanFolder(
	folderIdentifier: String,
	folderTitle: String,
	folderTitlePlural: String,
	val columnName: String,
	val trueName: String,
	val trueSort: String,
	val falseName: String,
	val falseSort: String
) : Folder(
	folderIdentifier = folderIdentifier,
	folderTitle = folderTitle,
	folderTitlePlural = folderTitlePlural
) {

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): Folder.FolderDataSet {
		// This works on any Database, with no cast to MovieDatabase, and the ascending flag is not
		// forwarded.
		return database.folderCollectiblesBoolean(collectibleIds, columnName, trueName, trueSort, falseName, falseSort)
	}
}
