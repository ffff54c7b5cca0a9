package com.renvinia.android.folder

import com.renvinia.CLZStringUtils
import com.renvinia.android.database.DatabaseHelper
import com.renvinia.android.database.DateFolderMode
import com.renvinia.android.util.TIntListUtils
import gnu.trove.list.TIntList
import java.sql.SQLException
import java.util.Locale

/**
 * Reads the id and the given columns of the collectibles with these ids, at most
 * MAX_IDS_IN_SQLITE_STATEMENT ids per query. The cursor holds the id at 0 and the columns from 1
 * on. A failing query is only printed.
 */
internal fun DatabaseHelper.loopCollectibleColumns(collectibleIds: TIntList, columns: List<String>, looper: (DatabaseHelper.WrappedCursor) -> Unit) {
	val subLists = TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)
	try {
		for (subList in subLists) {
			val ids = (0 until subList.size()).map { subList.get(it) }
			@Suppress("UNCHECKED_CAST")
			val collectibleDao = getDaoForClass(mainCollectibleClass as Class<Any>)
			val queryBuilder = collectibleDao.queryBuilder()
			queryBuilder.where().`in`("id", ids)
			queryBuilder.selectRaw(*(listOf("id") + columns).toTypedArray())
			DatabaseHelper.loopCursorForQuery(collectibleDao, queryBuilder) { _, cursor -> looper(cursor) }
		}
	} catch (e: SQLException) {
		e.printStackTrace()
	}
}

/**
 * The folder a date falls in for the mode: its sort key (yyyy, yyyy-mm or yyyy-mm-dd) and its
 * shown name. Null without a year.
 */
internal fun dateFolderKey(year: Int, month: Int, day: Int, mode: DateFolderMode): Pair<String, String>? {
	if (year <= 0) {
		return null
	}
	return when (mode) {
		DateFolderMode.YEAR ->
			Pair(String.format(Locale.US, "%04d", year), year.toString())
		DateFolderMode.YEAR_MONTH ->
			Pair(String.format(Locale.US, "%04d-%02d", year, month), CLZStringUtils.localizedDate(year, month, 0, false))
		DateFolderMode.YEAR_MONTH_DAY ->
			Pair(String.format(Locale.US, "%04d-%02d-%02d", year, month, day), CLZStringUtils.localizedDate(year, month, day, true))
	}
}

/**
 * Date folders, most recent first, with the dateless collectibles in the none item.
 */
internal fun dateFolderDataSet(folderItemMap: Map<String, FolderItem>, noneFolderItem: NoneFolderItem, collectibleIds: TIntList): Folder.FolderDataSet {
	val sorted = folderItemMap.values.sortedByDescending { it.sortTitle.orEmpty() }
	return Folder.FolderDataSet(noneFolderItem, Folder.FolderItemSectionSet(null, sorted), collectibleIds)
}
