package com.renvinia.android.database

import android.text.TextUtils
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.folder.FolderItemSorter
import com.renvinia.android.folder.NoneFolderItem
import com.renvinia.android.folder.QuerySubstituteHack
import com.renvinia.android.util.TIntListUtils
import gnu.trove.list.TIntList
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Database.folderCollectiblesBoolean(collectibleIds: TIntList, columnName: String, trueName: String, trueSort: String, falseName: String, falseSort: String): Folder.FolderDataSet {
  ensureValidInstance()
  return helper.folderCollectiblesBoolean(collectibleIds, columnName, trueName, trueSort, falseName, falseSort)
}

/**
 * Splits the given collectibles in two folders by a boolean column of the collectible table. A
 * NULL value counts as false. Folders without collectibles are left out.
 */
suspend fun DatabaseHelper.folderCollectiblesBoolean(collectibleIds: TIntList, columnName: String, trueName: String, trueSort: String, falseName: String, falseSort: String): Folder.FolderDataSet = withContext(Dispatchers.IO) {
  val subLists = TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)

  val trueItem = FolderItem(trueName, trueSort)
  val falseItem = FolderItem(falseName, falseSort)

  try {
    for (subList in subLists) {
      val collectibleDao = getDaoForClass(mainCollectibleClass)
      val collectibleQueryBuilder = collectibleDao.queryBuilder()
      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns(collectibleTableName, "id") + " in (" + TIntListUtils.commaSeparatedString(subList) + ")")
      collectibleQueryBuilder.selectRaw("id", columnName)

      DatabaseHelper.loopCursorForQuery(collectibleDao, collectibleQueryBuilder) { i, cursor ->
        if (cursor.getBoolean(1)) {
          trueItem.addCollectible(cursor.getInt(0))
        } else {
          falseItem.addCollectible(cursor.getInt(0))
        }
      }
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  val folderItems = listOf(trueItem, falseItem).filter { it.numberOfCollectibles() > 0 }

  // Ordered by the sort keys given for the true and false folders.
  Folder.FolderDataSet(null, Folder.FolderItemSectionSet(null, FolderItemSorter.sortAlphabetically(folderItems, true, false)), collectibleIds)
}

suspend fun Database.folderCollectiblesLookupItem(collectibleIds: TIntList, lookupItemTableName: String, lookupItemClass: Class<*>, manyToManyClass: Class<*>?, querySubstituteHack: QuerySubstituteHack?, ignoreSortNames: Boolean): Folder.FolderDataSet {
  ensureValidInstance()
  return helper.folderCollectiblesLookupItem(collectibleIds, lookupItemTableName, lookupItemClass, manyToManyClass, querySubstituteHack, ignoreSortNames)
}

/**
 * One folder per look-up item used by the given collectibles, found through the collectible's
 * foreign key column or, with a many-to-many class, through that join table. Collectibles without
 * an item go to the none item. The folders come sorted and in alphabet sections.
 */
suspend fun DatabaseHelper.folderCollectiblesLookupItem(collectibleIds: TIntList, lookupItemTableName: String, lookupItemClass: Class<*>, manyToManyClass: Class<*>?, querySubstituteHack: QuerySubstituteHack?, ignoreSortNames: Boolean): Folder.FolderDataSet = withContext(Dispatchers.IO) {
  val subLists = TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)

  val noneFolderItem = NoneFolderItem()
  val folderItemMap = HashMap<String, FolderItem>()

  try {
    for (subList in subLists) {
      val collectibleDao = getDaoForClass(mainCollectibleClass)
      val collectibleQueryBuilder = collectibleDao.queryBuilder()
      val lookupItemQueryBuilder = getDaoForClass(lookupItemClass).queryBuilder()

      // Left joins keep collectibles without an item; they come back with null item columns.
      if (manyToManyClass != null) {
        val manyToManyQueryBuilder = getDaoForClass(manyToManyClass).queryBuilder()
        collectibleQueryBuilder.leftJoin(manyToManyQueryBuilder)
        manyToManyQueryBuilder.leftJoin(lookupItemQueryBuilder)
      } else {
        collectibleQueryBuilder.leftJoin(lookupItemQueryBuilder)
      }

      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns(collectibleTableName, "id") + " in (" + TIntListUtils.commaSeparatedString(subList) + ")")
      // The collectible id at column 0 and the four item name columns at 1 to 4 are read by
      // position.
      collectibleQueryBuilder.selectRaw(DatabaseHelper.compileColumns(collectibleTableName, "id"), DatabaseHelper.compileColumns(lookupItemTableName, "displayname"), DatabaseHelper.compileColumns(lookupItemTableName, "sortname"), DatabaseHelper.compileColumns(lookupItemTableName, "normalizedDisplayname"), DatabaseHelper.compileColumns(lookupItemTableName, "normalizedSortname"))
      collectibleQueryBuilder.distinct()

      var query = collectibleQueryBuilder.prepareStatementString()
      if (querySubstituteHack != null) {
        query = query.replace(querySubstituteHack.source, querySubstituteHack.replacement)
      }

      DatabaseHelper.loopCursorForQuery(collectibleDao, query) { i, cursor ->
        val collectibleId = cursor.getInt(0)
        val displayName = cursor.getString(1)

        if (TextUtils.isEmpty(displayName)) {
          noneFolderItem.addCollectible(collectibleId)
        } else {
          // Keyed by display name, so items sharing a display name share one folder.
          var folderItem: FolderItem? = folderItemMap.get(displayName)
          if (folderItem == null) {
            folderItem = FolderItem(displayName, cursor.getString(2), cursor.getString(3), cursor.getString(4))
            folderItemMap.put(displayName, folderItem)
          }
          folderItem.addCollectible(collectibleId)
        }
      }
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  val sectionResult = FolderItemSorter.sortAndMakeSections(folderItemMap.values, ignoreSortNames)
  Folder.FolderDataSet(noneFolderItem, Folder.FolderItemSectionSet(sectionResult.folderItemSections, sectionResult.sortedFolderItems), collectibleIds)
}
