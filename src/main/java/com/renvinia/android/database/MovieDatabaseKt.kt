/*
 * Groups a set of movie ids into folders by IMDb rating, layer, color or actor, and also computes
 * per-actor totals, quick title searches, person name searches and a random backdrop pick. Each
 * MovieDatabase function casts its helper to DatabaseHelperMovies and hands the call to the
 * matching helper function, which runs on Dispatchers.IO. Id lists are split into chunks, and each
 * chunk is queried with an inlined "id in (...)" clause. Rows from all chunks merge into one map
 * keyed by the grouping value. A SQLException is printed, and whatever was gathered before it is
 * still returned.
 */
package com.renvinia.android.database

import android.text.TextUtils
import com.renvinia.CLZStringUtils
import com.renvinia.android.CrewType
import com.renvinia.android.edit.PersonSearchResultMovie
import com.renvinia.android.entity.Actor
import com.renvinia.android.entity.Cinematography
import com.renvinia.android.entity.Director
import com.renvinia.android.entity.Movie
import com.renvinia.android.entity.MovieActor
import com.renvinia.android.entity.Musician
import com.renvinia.android.entity.Producer
import com.renvinia.android.entity.Writer
import com.renvinia.android.enums.Color
import com.renvinia.android.enums.Layer
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.folder.FolderItemSorter
import com.renvinia.android.folder.NoneFolderItem
import com.renvinia.android.util.TIntListUtils
import gnu.trove.list.TIntList
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the instance before delegating; the helper cast fails if the helper is not a
 * DatabaseHelperMovies.
 */
suspend fun MovieDatabase.folderCollectiblesIMDb(collectibleIds: TIntList): Folder.FolderDataSet {
  ensureValidInstance()
  return (helper as DatabaseHelperMovies).folderCollectiblesIMDb(collectibleIds)
}

/**
 * Folders by the whole-number part of the imdbRating text, so "7.8" and "7.1" both land in folder
 * "7", and "8" with no dot lands in folder "8". A null or empty rating goes to the Unrated item.
 */
suspend fun DatabaseHelperMovies.folderCollectiblesIMDb(collectibleIds: TIntList): Folder.FolderDataSet = withContext(Dispatchers.IO) {
  // Splitting keeps each IN list below the per-statement id cap; an id list 2.5 times that cap
  // yields three sub-lists and three queries.
  val subLists = TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)

  // Shared across chunks, so one rating found in different sub-lists still maps to a single
  // FolderItem.
  val folderItemMap = HashMap<String, FolderItem>()
  val unratedItem = FolderItem("Unrated", "")

  try {
    for (subList in subLists) {
      val collectibleDao = getDaoForClass(mainCollectibleClass)
      val collectibleQueryBuilder = collectibleDao.queryBuilder()
      // Ids are written into the SQL as a literal comma list rather than bound as parameters; this
      // works because they are plain ints.
      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns(collectibleTableName, "id") + " in (" + TIntListUtils.commaSeparatedString(subList) + ")")
      // The order given here fixes the cursor indexes read below: 0 is the id and 1 is the rating
      // text.
      collectibleQueryBuilder.selectRaw("id", "imdbRating")

      DatabaseHelper.loopCursorForQuery(collectibleDao, collectibleQueryBuilder) { i, cursor ->
        val collectibleId = cursor.getInt(0)
        val rating = cursor.getString(1)

        if (!TextUtils.isEmpty(rating)) {
          // The dot is escaped because split takes a regex. Dropping trailing empty strings means
          // a value like "." leaves no parts, and the size check below then puts that movie in no
          // folder.
          val parts: Array<String> = rating.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

          if (parts.size > 0) {
            var ratingFolderItem: FolderItem? = folderItemMap.get(parts[0])
            if (ratingFolderItem == null) {
              ratingFolderItem = FolderItem(parts[0], parts[0])
              folderItemMap.put(parts[0], ratingFolderItem)
            }
            ratingFolderItem.addCollectible(collectibleId)
          }
        }
        else {
          unratedItem.addCollectible(collectibleId)
        }
      }
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  // Only the rated folders are sorted; Unrated is kept out of this list so it can be placed first.
  val bigList = FolderItemSorter.sortAlphabetically(folderItemMap.values, false, false)

  val folderItemList = mutableListOf<FolderItem>()
  // Unrated is listed first, and only when at least one movie has no rating.
  if (unratedItem.numberOfCollectibles() > 0) {
    folderItemList.add(unratedItem)
  }
  folderItemList.addAll(bigList)

  // Passes null as the none item, because unrated movies are already shown as a normal folder in
  // the list.
  Folder.FolderDataSet(null, Folder.FolderItemSectionSet(null, folderItemList), collectibleIds)
}

suspend fun MovieDatabase.folderCollectiblesLayer(collectibleIds: TIntList): Folder.FolderDataSet {
  ensureValidInstance()
  return (helper as DatabaseHelperMovies).folderCollectiblesLayer(collectibleIds)
}

/**
 * Folders by layer_id. Each distinct stored value becomes one folder, named from the Layer that
 * matches the numeric id.
 */
suspend fun DatabaseHelperMovies.folderCollectiblesLayer(collectibleIds: TIntList): Folder.FolderDataSet = withContext(Dispatchers.IO) {
  val subLists = TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)
  val folderItemMap = HashMap<String, FolderItem>()

  try {
    for (subList in subLists) {
      val collectibleDao = getDaoForClass(mainCollectibleClass)
      val collectibleQueryBuilder = collectibleDao.queryBuilder()
      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns(collectibleTableName, "id") + " in (" + TIntListUtils.commaSeparatedString(subList) + ")")
      collectibleQueryBuilder.selectRaw("id", "layer_id")

      DatabaseHelper.loopCursorForQuery(collectibleDao, collectibleQueryBuilder) { i, cursor ->
        val collectibleId = cursor.getInt(0)
        // The key is the column's text, and a null column is read as "0", so null and a stored 0
        // share the key "0".
        val rating = cursor.getString(1) ?: "0"

        // The numeric form is read only to look up the Layer name; it is used just when the key is
        // first seen.
        val rating2 = cursor.getInt(1)
        var ratingFolderItem: FolderItem? = folderItemMap.get(rating)
        if (ratingFolderItem == null) {
          ratingFolderItem = FolderItem(Layer.getLayerForInternalIdentifier(rating2).displayName, rating)
          folderItemMap.put(rating, ratingFolderItem)
        }
        ratingFolderItem.addCollectible(collectibleId)
      }
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  val bigList = mutableListOf<FolderItem>()
  bigList.addAll(folderItemMap.values)
  // Sorted with the item comparator rather than alphabetically. Layer folders have no none item
  // and no Unrated entry.
  bigList.sortWith(FolderItem.comparatorForDirection(false))

  val folderItemList = mutableListOf<FolderItem>()
  folderItemList.addAll(bigList)

  Folder.FolderDataSet(null, Folder.FolderItemSectionSet(null, folderItemList), collectibleIds)
}

suspend fun MovieDatabase.folderCollectiblesColor(collectibleIds: TIntList): Folder.FolderDataSet {
  ensureValidInstance()
  return (helper as DatabaseHelperMovies).folderCollectiblesColor(collectibleIds)
}

/**
 * Folders by color_id in the same way as the layer folders. The key is the column text, with null
 * read as "0", and the folder name comes from the Color matching the numeric id.
 */
suspend fun DatabaseHelperMovies.folderCollectiblesColor(collectibleIds: TIntList): Folder.FolderDataSet = withContext(Dispatchers.IO) {
  val subLists = TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)
  val folderItemMap = HashMap<String, FolderItem>()

  try {
    for (subList in subLists) {
      val collectibleDao = getDaoForClass(mainCollectibleClass)
      val collectibleQueryBuilder = collectibleDao.queryBuilder()
      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns(collectibleTableName, "id") + " in (" + TIntListUtils.commaSeparatedString(subList) + ")")
      collectibleQueryBuilder.selectRaw("id", "color_id")

      DatabaseHelper.loopCursorForQuery(collectibleDao, collectibleQueryBuilder) { i, cursor ->
        val collectibleId = cursor.getInt(0)
        val rating = cursor.getString(1) ?: "0"

        val rating2 = cursor.getInt(1)

        var ratingFolderItem: FolderItem? = folderItemMap.get(rating)
        if (ratingFolderItem == null) {
          // The name is resolved once per distinct key, from the first row that has that key.
          ratingFolderItem = FolderItem(Color.getColorForIdentifier(rating2).displayName, rating)
          folderItemMap.put(rating, ratingFolderItem)
        }
        ratingFolderItem.addCollectible(collectibleId)
      }
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  val bigList = mutableListOf<FolderItem>()
  bigList.addAll(folderItemMap.values)
  bigList.sortWith(FolderItem.comparatorForDirection(false))

  val folderItemList = mutableListOf<FolderItem>()
  folderItemList.addAll(bigList)

  Folder.FolderDataSet(null, Folder.FolderItemSectionSet(null, folderItemList), collectibleIds)
}

suspend fun MovieDatabase.folderCollectiblesActor(collectibleIds: TIntList, ignoreSortnames: Boolean): Folder.FolderDataSet {
  ensureValidInstance()
  return (helper as DatabaseHelperMovies).folderCollectiblesActor(collectibleIds, ignoreSortnames)
}

/**
 * Left joins movie to movieactor to actor, so a movie with no actors still yields one row, with
 * null actor columns; such a movie goes to the none item.
 */
suspend fun DatabaseHelperMovies.folderCollectiblesActor(collectibleIds: TIntList, ignoreSortnames: Boolean): Folder.FolderDataSet = withContext(Dispatchers.IO) {
  val subLists = TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)

  val noneFolderItem = NoneFolderItem()
  // Keyed by display name, so two actors with the same display name share one folder, which takes
  // its sort names from the first row seen.
  var publisherMap = HashMap<String, FolderItem>()

  try {
    for (subList in subLists) {
      val collectibleDao = getDaoForClass(mainCollectibleClass)
      val collectibleQueryBuilder = collectibleDao.queryBuilder()
      val actorQueryBuilder = getDaoForClass(Actor::class.java).queryBuilder()
      val collectibleActorQueryBuilder = getDaoForClass(MovieActor::class.java).queryBuilder()

      collectibleQueryBuilder.leftJoin(collectibleActorQueryBuilder)
      collectibleActorQueryBuilder.leftJoin(actorQueryBuilder)

      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns(collectibleTableName, "id") + " in (" + TIntListUtils.commaSeparatedString(subList) + ")")
      // The order given here fixes the cursor indexes: id, display name, sort name, normalized
      // display name, normalized sort name.
      collectibleQueryBuilder.selectRaw("movie.id as collid", DatabaseHelper.compileColumns("actor", "displayname"), DatabaseHelper.compileColumns("actor", "sortname"), DatabaseHelper.compileColumns("actor", "normalizedDisplayname"), DatabaseHelper.compileColumns("actor", "normalizedSortname"))

      // Drops repeated identical rows, which occur when one actor is linked to the same movie more
      // than once.
      collectibleQueryBuilder.distinct()

      DatabaseHelper.loopCursorForQuery(collectibleDao, collectibleQueryBuilder) { i, cursor ->
        val collectibleId = cursor.getInt(0)
        val displayName = cursor.getString(1)
        val sortName = cursor.getString(2)
        val displayNameNormalized = cursor.getString(3)
        val sortNameNormalized = cursor.getString(4)

        if (TextUtils.isEmpty(displayName)) {
          noneFolderItem.addCollectible(collectibleId)
        } else {
          var folderItem: FolderItem? = publisherMap.get(displayName)
          if (folderItem == null) {
            folderItem = FolderItem(displayName, sortName, displayNameNormalized, sortNameNormalized)
            publisherMap.put(displayName, folderItem)
          }
          folderItem.addCollectible(collectibleId)
        }
      }
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  // Unlike the rating, layer and color folders, this passes the none item separately. The actor
  // folders are sorted alphabetically, and ignoreSortnames is passed on to the sorter.
  Folder.FolderDataSet(noneFolderItem, Folder.FolderItemSectionSet(null, FolderItemSorter.sortAlphabetically(publisherMap.values, true, ignoreSortnames)), collectibleIds)
}

suspend fun MovieDatabase.getActorStatistics(databaseFilter: DatabaseFilter): List<BasicStats> {
  return (helper as DatabaseHelperMovies).getActorStatistics(databaseFilter)
}

/**
 * Sums the quantity of each actor's movies, counting only movies IN_COLLECTION or FOR_SALE in the
 * filter's subcollection, with id 0 used when none is found. The inner GROUP BY on movie and actor
 * keeps a double link from counting a movie twice; an actor in movies of quantity 1 and 3 gets 4.
 */
suspend fun DatabaseHelperMovies.getActorStatistics(databaseFilter: DatabaseFilter): List<BasicStats> = withContext(Dispatchers.IO) {
  val result = mutableListOf<BasicStats>()

  try {
    val subcollection = getSubCollectionForHash(databaseFilter.collectionHash)

    val query = "SELECT " +
                "person.displayname, person.normalizedSortname, SUM(c.quantity) AS numComics " +
                "FROM movie AS c " +
                "JOIN ( " +
                "SELECT cr.movie_id, cp.id, cp.displayname, cp.normalizedSortname " +
                "FROM movieactor AS cr " +
                "JOIN actor AS cp ON cp.id = cr.actor_id " +
                " GROUP BY cr.movie_id, cr.actor_id ) AS person ON person.movie_id = c.id " +
                "WHERE c.collectionStatus IN ('IN_COLLECTION', 'FOR_SALE') " +
                "AND c.subcollection_id = " + (subcollection?.id ?: 0) + " " +
                "GROUP BY person.id"

    val cursorDao = getDaoForClass(Movie::class.java)
    DatabaseHelper.loopCursorForQuery(cursorDao, query) { i, cursor ->
      val displayName = cursor.getString(0)
      val sortName = cursor.getString(1)
      val sum = cursor.getInt(2)

      // Needs a non-null display name; a null one makes the !! throw.
      result.add(BasicStats(displayName!!, sortName, sum))
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  result
}

suspend fun MovieDatabase.getQuickSearchResultsForString(databaseFilter: DatabaseFilter, quickSearchString: String, numResults: Int): List<QuickSearchResultMovies> {
  ensureValidInstance()
  return (helper as DatabaseHelperMovies).getQuickSearchResultsForString(databaseFilter, quickSearchString, numResults)
}

suspend fun DatabaseHelperMovies.getQuickSearchResultsForString(databaseFilter: DatabaseFilter, quickSearchString: String, numResults: Int): List<QuickSearchResultMovies> = withContext(Dispatchers.IO) {
  val returnList = mutableListOf<QuickSearchResultMovies>()
  // An empty search string returns an empty list without running any query.
  if (!TextUtils.isEmpty(quickSearchString)) {
    // The string is normalized as the quickSearchTitle column is meant to be, and single quotes
    // are doubled as in SQL literal escaping.
    val searchString = CLZStringUtils.normalizeForSearching(quickSearchString)!!.replace("'".toRegex(), "''")

    try {
      // Only the collection part of the filter is applied, so other filter settings do not narrow
      // the quick search.
      val queryBuilderWrapper = getFilteredCollectibleQueryBuilder(DatabaseFilter.justCollectionHash(databaseFilter))
      val queryBuilder = queryBuilderWrapper.queryBuilder
      queryBuilder.selectRaw("id", "title", "sortTitle", "releaseDateYear", "frontCoverLargePath")
      queryBuilder.orderBy("index", false)

      var where = queryBuilderWrapper.where
      if (where == null) {
        where = queryBuilder.where()
      }

      // The clause count is taken before adding the search clauses, so that finishWhere can join
      // the right number of clauses.
      val tempClauses = queryBuilderWrapper.numClauses
      where.like("quickSearchTitle", searchString + "%")
      where.like("quickSearchTitle", "% " + searchString + "%")
      where.or(2)

      queryBuilderWrapper.finishWhere(tempClauses + 1)

      // The limit applies after the descending "index" order, so numResults rows are taken from
      // the top of that order.
      queryBuilder.limit(numResults.toLong())

      val cursorDao = getDaoForClass(Movie::class.java)
      DatabaseHelper.loopCursorForQuery(cursorDao, queryBuilder) { i, cursor ->
        returnList.add(QuickSearchResultMovies(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)))
      }
    }
    catch (e: SQLException) {
      e.printStackTrace()
    }
  }

  returnList
}

/**
 * The wrapper switches to Dispatchers.IO itself before delegating, and the helper switches again.
 */
suspend fun MovieDatabase.searchActors(searchString: String, limit: Long): List<PersonSearchResultMovie> = withContext(Dispatchers.IO) {
  ensureValidInstance()
  return@withContext (helper as DatabaseHelperMovies).searchActors(searchString, limit)
}

suspend fun DatabaseHelperMovies.searchActors(searchString: String, limit: Long): List<PersonSearchResultMovie> = withContext(Dispatchers.IO) {
  val list = mutableListOf<PersonSearchResultMovie>()

  // Quotes are doubled after normalizing, as in the quick search, so that the string stays a valid
  // SQL literal.
  val normalizedSearchString = CLZStringUtils.normalizeForSearchingAndSortingNotNull(searchString).replace("'".toRegex(), "''")

  try {
    val actorDao = getDaoForClass(Actor::class.java)
    val actorQueryBuilder = actorDao.queryBuilder()
    // Matches a name that starts with the string, or any word in the name that starts with it,
    // tested against normalizedDisplayname.
    actorQueryBuilder.where().like("normalizedDisplayname", normalizedSearchString + "%").or().like("normalizedDisplayname", "% " + normalizedSearchString + "%")
    actorQueryBuilder.limit(limit)
    for (actor in actorQueryBuilder.query()) {
      // Only the id, names and IMDb links come from the actor; the other fields are null or 0.
      list.add(PersonSearchResultMovie(actor.coreId, actor.displayName, actor.rawSortName, null, actor.imdbUrl, actor.imdbImageUrl, null, 0))
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  return@withContext list
}

suspend fun MovieDatabase.searchCrew(searchString: String, crewType: CrewType, limit: Long): List<PersonSearchResultMovie> = withContext(Dispatchers.IO) {
  ensureValidInstance()
  return@withContext (helper as DatabaseHelperMovies).searchCrew(searchString, crewType, limit)
}

/**
 * Runs the same prefix-or-word name match as searchActors against the table for the given crew
 * type. Any other crew type returns an empty list, and a SQLException is not caught here, so it
 * reaches the caller.
 */
suspend fun DatabaseHelperMovies.searchCrew(searchString: String, crewType: CrewType, limit: Long): List<PersonSearchResultMovie> = withContext(Dispatchers.IO) {
  val list = mutableListOf<PersonSearchResultMovie>()

  val normalizedSearchString = CLZStringUtils.normalizeForSearchingAndSortingNotNull(searchString).replace("'".toRegex(), "''")

  if (crewType === CrewType.DIRECTOR) {
    val directorDao = getDaoForClass(Director::class.java)
    val directorQueryBuilder = directorDao.queryBuilder()
    directorQueryBuilder.where().like("normalizedDisplayname", normalizedSearchString + "%").or().like("normalizedDisplayname", "% " + normalizedSearchString + "%")
    directorQueryBuilder.limit(limit)
    for (director in directorQueryBuilder.query()) {
      list.add(PersonSearchResultMovie(director.coreId, director.displayName, director.rawSortName, null, director.imdbUrl, director.imdbImageUrl, null, 0))
    }
  }
  else if (crewType === CrewType.WRITER) {
    val writerDao = getDaoForClass(Writer::class.java)
    val writerQueryBuilder = writerDao.queryBuilder()
    writerQueryBuilder.where().like("normalizedDisplayname", normalizedSearchString + "%").or().like("normalizedDisplayname", "% " + normalizedSearchString + "%")
    writerQueryBuilder.limit(limit)
    for (writer in writerQueryBuilder.query()) {
      list.add(PersonSearchResultMovie(writer.coreId, writer.displayName, writer.rawSortName, null, writer.imdbUrl, writer.imdbImageUrl, null, 0))
    }
  }
  else if (crewType === CrewType.PRODUCER) {
    val producerDao = getDaoForClass(Producer::class.java)
    val producerQueryBuilder = producerDao.queryBuilder()
    producerQueryBuilder.where().like("normalizedDisplayname", normalizedSearchString + "%").or().like("normalizedDisplayname", "% " + normalizedSearchString + "%")
    producerQueryBuilder.limit(limit)
    for (producer in producerQueryBuilder.query()) {
      list.add(PersonSearchResultMovie(producer.coreId, producer.displayName, producer.rawSortName, null, producer.imdbUrl, producer.imdbImageUrl, null, 0))
    }
  }
  else if (crewType === CrewType.MUSICIAN) {
    val musicianDao = getDaoForClass(Musician::class.java)
    val musicianQueryBuilder = musicianDao.queryBuilder()
    musicianQueryBuilder.where().like("normalizedDisplayname", normalizedSearchString + "%").or().like("normalizedDisplayname", "% " + normalizedSearchString + "%")
    musicianQueryBuilder.limit(limit)
    for (musician in musicianQueryBuilder.query()) {
      list.add(PersonSearchResultMovie(musician.coreId, musician.displayName, musician.rawSortName, null, musician.imdbUrl, musician.imdbImageUrl, null, 0))
    }
  }
  else if (crewType === CrewType.CINEMATOGRAPHER) {
    val cinematographyDao = getDaoForClass(Cinematography::class.java)
    val cinematographyQueryBuilder = cinematographyDao.queryBuilder()
    cinematographyQueryBuilder.where().like("normalizedDisplayname", normalizedSearchString + "%").or().like("normalizedDisplayname", "% " + normalizedSearchString + "%")
    cinematographyQueryBuilder.limit(limit)
    for (cinematography in cinematographyQueryBuilder.query()) {
      list.add(PersonSearchResultMovie(cinematography.coreId, cinematography.displayName, cinematography.rawSortName, null, cinematography.imdbUrl, cinematography.imdbImageUrl, null, 0))
    }
  }

  return@withContext list
}

suspend fun MovieDatabase.getRandomBackdropImageForCollectibleIds(collectibleIds: TIntList, columnName: String): String? {
  ensureValidInstance()
  return (helper as DatabaseHelperMovies).getRandomBackdropImageForCollectibleIds(collectibleIds, columnName)
}

/**
 * Picks at random one non-empty value of the given image path column among the given
 * collectibles. Returns null when none has one.
 */
suspend fun DatabaseHelperMovies.getRandomBackdropImageForCollectibleIds(collectibleIds: TIntList, columnName: String): String? = withContext(Dispatchers.IO) {
  // Chunks the ids in the same way as the folder functions, and gathers paths from every chunk
  // before choosing.
  val subLists = TIntListUtils.splitList(collectibleIds, DatabaseHelper.MAX_IDS_IN_SQLITE_STATEMENT)
  val paths = mutableListOf<String>()

  try {
    for (subList in subLists) {
      val collectibleDao = getDaoForClass(mainCollectibleClass)
      val collectibleQueryBuilder = collectibleDao.queryBuilder()
      collectibleQueryBuilder.where().raw(DatabaseHelper.compileColumns(collectibleTableName, "id") + " in (" + TIntListUtils.commaSeparatedString(subList) + ")")
      // columnName is placed into the SELECT as given, so it must name a real column of the
      // collectible table.
      collectibleQueryBuilder.selectRaw(columnName)

      DatabaseHelper.loopCursorForQuery(collectibleDao, collectibleQueryBuilder) { i, cursor ->
        val path = cursor.getString(0)
        // Null and empty paths are skipped, so they can never be chosen.
        if (!TextUtils.isEmpty(path)) {
          paths.add(path)
        }
      }
    }
  }
  catch (e: SQLException) {
    e.printStackTrace()
  }

  // Duplicates are kept, so a path shared by two of three movies is chosen with probability two in
  // three. An empty list yields null.
  paths.randomOrNull()
}
