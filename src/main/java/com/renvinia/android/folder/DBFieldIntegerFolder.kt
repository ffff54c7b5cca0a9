/*
 * Groups collectibles by the value of one integer column. Nonzero values each get a folder named
 * after the number, held in a map by value. Zero gets a single folder named zeroName, placed
 * before all numbered folders. The direction comes from the constructor's sortAscending; the
 * ascending argument is not used.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import gnu.trove.list.TIntList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One folder per value of an integer column, in number order (ascending or not). Collectibles with
 * 0 go to a folder named zeroName, listed first.
 */
open class DBFieldIntegerFolder(
	folderIdentifier: String,
	folderTitle: String,
	folderTitlePlural: String,
	val columnName: String,
	val sortAscending: Boolean,
	val zeroName: String
) : Folder(
	folderIdentifier = folderIdentifier,
	folderTitle = folderTitle,
	folderTitlePlural = folderTitlePlural
) {

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): Folder.FolderDataSet = withContext(Dispatchers.IO) {
		// The zero folder is always put first, in either sort direction.
		val zeroFolderItem = FolderItem(zeroName, "")
		val folderItemMap = HashMap<Int, FolderItem>()

		database.helper.loopCollectibleColumns(collectibleIds, listOf(columnName)) { cursor ->
			val collectibleId = cursor.getInt(0)
			val value = cursor.getInt(1)
			if (value == 0) {
				zeroFolderItem.addCollectible(collectibleId)
			} else {
				// For example, the value 1995 gets a folder whose name and second value are both
				// "1995".
				folderItemMap.getOrPut(value) { FolderItem(value.toString(), value.toString()) }.addCollectible(collectibleId)
			}
		}

		// The sort is numeric, so 9 comes before 10, which a text sort would reverse.
		val sortedValues = if (sortAscending) folderItemMap.keys.sorted() else folderItemMap.keys.sortedDescending()
		val folderItems = mutableListOf<FolderItem>()
		// The zero folder is shown only if at least one collectible has 0.
		if (zeroFolderItem.numberOfCollectibles() > 0) {
			folderItems.add(zeroFolderItem)
		}
		sortedValues.forEach { folderItems.add(folderItemMap.getValue(it)) }

		// There is no none item, so every collectible read appears in a listed folder.
		Folder.FolderDataSet(null, Folder.FolderItemSectionSet(null, folderItems), collectibleIds)
	}
}
