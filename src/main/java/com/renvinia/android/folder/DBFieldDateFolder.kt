/*
 * Groups collectibles by a date kept in separate year, month and day columns. dateFolderKey turns
 * each row into a sort key and a shown name for the mode. The map shares one item per sort key,
 * and dateFolderDataSet sorts the items newest first. The ascending flag is not used.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.DateFolderMode
import gnu.trove.list.TIntList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Groups collectibles by a date kept in three columns (year, month, day), by year, month or day
 * depending on the mode.
 */
open class DBFieldDateFolder(
	folderIdentifier: String,
	folderTitle: String,
	folderTitlePlural: String,
	val yearColumnName: String,
	val monthColumnName: String,
	val dayColumnName: String,
	val dateFolderMode: DateFolderMode
) : Folder(
	folderIdentifier = folderIdentifier,
	folderTitle = folderTitle,
	folderTitlePlural = folderTitlePlural
) {

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): Folder.FolderDataSet = withContext(Dispatchers.IO) {
		val noneFolderItem = NoneFolderItem()
		val folderItemMap = HashMap<String, FolderItem>()

		database.helper.loopCollectibleColumns(collectibleIds, listOf(yearColumnName, monthColumnName, dayColumnName)) { cursor ->
			val collectibleId = cursor.getInt(0)
			// A year of 0 or less gives no key. For example, 2019, 3, 0 in YEAR_MONTH mode gives
			// the sort key "2019-03" whatever the day is.
			val key = dateFolderKey(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), dateFolderMode)
			if (key == null) {
				noneFolderItem.addCollectible(collectibleId)
			} else {
				// Collectibles with the same sort key share one item, and its shown name comes
				// from the row that first created it.
				folderItemMap.getOrPut(key.first) { FolderItem(key.second, key.first) }.addCollectible(collectibleId)
			}
		}

		dateFolderDataSet(folderItemMap, noneFolderItem, collectibleIds)
	}
}
