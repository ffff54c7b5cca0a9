/*
 * Groups collectibles into one folder per collection status by reading each collectible's stored
 * status name on the IO dispatcher. Every status gets a folder item up front, in the fixed list
 * order. After the loop, only items that received collectibles are kept. The ascending flag is not
 * used, so the order never flips.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.enums.CollectionStatus
import gnu.trove.list.TIntList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One folder per collection status, in the order the status lists show them. Collectibles without
 * a status go to the none item.
 */
class CollectionStatusFolder(
	folderIdentifier: String,
	folderTitle: String,
	folderTitlePlural: String
) : Folder(
	folderIdentifier = folderIdentifier,
	folderTitle = folderTitle,
	folderTitlePlural = folderTitlePlural
) {

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): Folder.FolderDataSet = withContext(Dispatchers.IO) {
		val noneFolderItem = NoneFolderItem()
		val orderedStatuses = CollectionStatus.orderedCollectionStatus()
		val folderItems = LinkedHashMap<CollectionStatus, FolderItem>()
		// Each item gets its position in the list as text for its second value. For example,
		// FOR_SALE, second in the list, gets "1".
		orderedStatuses.forEachIndexed { index, status ->
			folderItems[status] = FolderItem(status.prettyName, index.toString())
		}

		database.helper.loopCollectibleColumns(collectibleIds, listOf(Collectible.COLUMN_NAME_COLLECTION_STATUS)) { cursor ->
			val collectibleId = cursor.getInt(0)
			// A null or unrecognised stored name gives a null status.
			val status = CollectionStatus.getEnum(cursor.getString(1))
			val folderItem = if (status != null) folderItems[status] else null
			// The map holds every status, so this only happens when the status is null; such
			// collectibles go to the none item.
			if (folderItem == null) {
				noneFolderItem.addCollectible(collectibleId)
			} else {
				folderItem.addCollectible(collectibleId)
			}
		}

		// Statuses with no collectibles are dropped, and the list order of the map is kept.
		val usedFolderItems = folderItems.values.filter { it.numberOfCollectibles() > 0 }
		Folder.FolderDataSet(noneFolderItem, Folder.FolderItemSectionSet(null, usedFolderItems), collectibleIds)
	}
}
