/*
 * Groups collectibles by who currently has them on loan. Loan rows for the given ids are read in
 * chunks, joined to their loaner, and only loans with a return year of 0 are kept. Each row adds
 * its collectible to a folder keyed by the loaner's display name and records the id as lent. Every
 * id never recorded goes to the none item. The items are then sorted and split into sections in
 * the requested direction.
 */
package com.renvinia.android.folder

import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseHelper
import com.renvinia.android.entity.LoanV2Base
import com.renvinia.android.entity.LoanerV2Base
import com.renvinia.android.util.TIntListUtils
import gnu.trove.list.TIntList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.sql.SQLException

/**
 * One folder per loaner, holding the collectibles currently lent to them (loans without a return
 * date). Collectibles not on loan go to the none item.
 */
class LoanerFolder(
	folderIdentifier: String,
	folderTitle: String,
	folderTitlePlural: String,
	val loanClass: Class<*>,
	val loanerClass: Class<*>
) : Folder(
	folderIdentifier = folderIdentifier,
	folderTitle = folderTitle,
	folderTitlePlural = folderTitlePlural
) {

	/**
	 * True because each item is built with the loaner's sort name as its second value.
	 */
	override fun folderItemsHaveSortNames(): Boolean {
		return true
	}

	override suspend fun getFolderItemDataSetForCollectibleIds(database: Database, ascending: Boolean, collectibleIds: TIntList): Folder.FolderDataSet = withContext(Dispatchers.IO) {
		val helper = database.helper
		val folderItemMap = HashMap<String, FolderItem>()
		val lentIds = HashSet<Int>()

		try {
			// Chunks keep each IN clause within the statement's id limit. Results from all chunks
			// collect in the same map and set.
			for (subList in TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)) {
				val ids = (0 until subList.size()).map { subList.get(it) }
				@Suppress("UNCHECKED_CAST")
				val loanDao = helper.getDaoForClass(loanClass as Class<Any>)
				@Suppress("UNCHECKED_CAST")
				val loanerDao = helper.getDaoForClass(loanerClass as Class<Any>)
				val loanQueryBuilder = loanDao.queryBuilder()
				val loanerQueryBuilder = loanerDao.queryBuilder()
				// The join links each loan to its loaner, so one query returns loan and loaner
				// columns together.
				loanQueryBuilder.join(loanerQueryBuilder)
				// A return-date year of 0 is taken as a loan that has not been returned.
				loanQueryBuilder.where()
					.`in`(LoanV2Base.COLUMN_NAME_COLLECTIBLE, ids)
					.and()
					.eq(LoanV2Base.COLUMN_NAME_RETURN_DATE_YEAR, 0)
				// The column order fixes the cursor indexes read below: 0 is the collectible id, 1
				// is the display name, 2 is the sort name.
				loanQueryBuilder.selectRaw(
					DatabaseHelper.compileColumns(LoanV2Base.TABLE_NAME, LoanV2Base.COLUMN_NAME_COLLECTIBLE),
					DatabaseHelper.compileColumns(LoanerV2Base.TABLE_NAME, LoanerV2Base.COLUMN_NAME_DISPLAYNAME),
					DatabaseHelper.compileColumns(LoanerV2Base.TABLE_NAME, LoanerV2Base.COLUMN_NAME_SORTNAME)
				)
				DatabaseHelper.loopCursorForQuery(loanDao, loanQueryBuilder) { _, cursor ->
					val collectibleId = cursor.getInt(0)
					val displayName = cursor.getString(1)
					// Rows with no display name are skipped. Their collectible stays in the none
					// item unless another open loan for it has a name.
					if (!displayName.isNullOrEmpty()) {
						// Loaners with the same display name share one folder, and its sort name
						// comes from the first row seen. A collectible with open loans to two
						// names appears in both folders.
						folderItemMap.getOrPut(displayName) { FolderItem(displayName, cursor.getString(2)) }.addCollectible(collectibleId)
						lentIds.add(collectibleId)
					}
				}
			}
		} catch (e: SQLException) {
			// Only printed. Folders filled by earlier chunks are kept, and ids not yet reached
			// count as not lent.
			e.printStackTrace()
		}

		val noneFolderItem = NoneFolderItem()
		// Walks the input ids rather than the query results, so collectibles with no open loan at
		// all still reach the none item.
		for (i in 0 until collectibleIds.size()) {
			val collectibleId = collectibleIds.get(i)
			if (!lentIds.contains(collectibleId)) {
				noneFolderItem.addCollectible(collectibleId)
			}
		}

		// Unlike the other folders, this one applies the ascending argument.
		val sectionResult = FolderItemSorter.sortAndMakeSections(folderItemMap.values, ascending)
		Folder.FolderDataSet(noneFolderItem, Folder.FolderItemSectionSet(sectionResult.folderItemSections, sectionResult.sortedFolderItems), collectibleIds)
	}
}
