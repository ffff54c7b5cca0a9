/*
 * Folder backed by a lookup table. It passes its table name, item class, optional many-to-many
 * class and query substitute, plus the caller's ignoreSortNames flag, to
 * folderCollectiblesLookupItem. Whether its items have sort names is set by a constructor flag,
 * false by default.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.folderCollectiblesLookupItem

import gnu.trove.list.TIntList

class LookupItemFolder(folderIdentifier: String, folderTitle: String, folderTitlePlural: String, val lookupItemTableName: String, val lookupItemClass: Class<*>, val manyToManyClass: Class<*>? = null, val querySubstituteHack: QuerySubstituteHack? = null, val folderItemsHaveSortnames: Boolean = false) : Folder(folderIdentifier, folderTitle, folderTitlePlural) {

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ignoreSortNames: Boolean, collectibleIds: TIntList): Folder.FolderDataSet {
		return database.folderCollectiblesLookupItem(collectibleIds, lookupItemTableName, lookupItemClass, manyToManyClass, querySubstituteHack, ignoreSortNames)
	}

	override fun folderItemsHaveSortNames(): Boolean {
		return folderItemsHaveSortnames
	}
}
