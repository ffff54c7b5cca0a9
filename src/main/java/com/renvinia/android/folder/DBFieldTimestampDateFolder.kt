/*
 * Groups collectibles by the local calendar date of a timestamp column stored in seconds. Each
 * value is turned into year, month and day by a Calendar, then into a folder key by dateFolderKey.
 * The folders are sorted newest first by dateFolderDataSet. The ascending flag is not used.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.DateFolderMode
import gnu.trove.list.TIntList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar

/**
 * Groups collectibles by the local date of a timestamp column (seconds since the epoch), by year,
 * month or day depending on the mode.
 */
open class DBFieldTimestampDateFolder(
	folderIdentifier: String,
	folderTitle: String,
	folderTitlePlural: String,
	val columnName: String,
	val dateFolderMode: DateFolderMode
) : Folder(
	folderIdentifier = folderIdentifier,
	folderTitle = folderTitle,
	folderTitlePlural = folderTitlePlural
) {

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): Folder.FolderDataSet = withContext(Dispatchers.IO) {
		val noneFolderItem = NoneFolderItem()
		val folderItemMap = HashMap<String, FolderItem>()
		// One Calendar in the default time zone is reused for every row. Each row sets its time
		// before any field is read.
		val calendar = Calendar.getInstance()

		database.helper.loopCollectibleColumns(collectibleIds, listOf(columnName)) { cursor ->
			val collectibleId = cursor.getInt(0)
			// The value is read as text, so a null or non-numeric value becomes 0 and the
			// collectible lands in the none item.
			val timestamp = cursor.getString(1)?.toLongOrNull() ?: 0L
			val key = if (timestamp > 0) {
				// Converts seconds to milliseconds. For example, 1000000000 becomes 1000000000000.
				calendar.timeInMillis = timestamp * 1000L
				// Calendar.MONTH counts from 0, so adding 1 gives months 1 to 12 for the key's
				// month part.
				dateFolderKey(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), dateFolderMode)
			} else {
				null
			}
			if (key == null) {
				noneFolderItem.addCollectible(collectibleId)
			} else {
				folderItemMap.getOrPut(key.first) { FolderItem(key.second, key.first) }.addCollectible(collectibleId)
			}
		}

		dateFolderDataSet(folderItemMap, noneFolderItem, collectibleIds)
	}
}
