/*
 * Gathers collection statistics for movies and TV series and shapes them into chart-ready values.
 * A caller constructs the helper, awaits initialize(), and only then reads the lazy properties;
 * reading them earlier throws because they depend on lateinit lists. initialize() loads
 * per-collectible MovieStats into a map keyed by id, and each folder grouping then becomes
 * FolderStats by looking ids up in that map. The bar, pie and total properties derive from these
 * lists and are each computed once on first access.
 */
package com.renvinia.android.statistics

import com.renvinia.android.FolderProviderMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.BasicStats
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.MovieStats
import com.renvinia.android.database.getActorStatistics
import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.folder.Folder
import com.renvinia.android.view.HorizontalBarGraphicValue
import com.github.mikephil.charting.data.PieEntry

internal class StatisticsHelperMovie(val database: MovieDatabase, val prefs: MoviePrefs) {

    /**
     * Built once at construction, so it uses the collection hash current at that moment; later
     * changes in prefs are not seen by this instance.
     */
    val databaseFilter: DatabaseFilter = DatabaseFilter(CollectionStatus.getCombinedInCollectionStatuses(), "", prefs.currentCollectionHash, null)

    /**
     * Filled by initialize() from movieStatsList; if two entries share an id, the later one wins.
     * getFolderStats depends on it being populated first.
     */
    var movieStatsMap: HashMap<Int, MovieStats> = HashMap()
    lateinit var movieStatsList: List<MovieStats>
    lateinit var genres: List<FolderStats>
    lateinit var formats: List<FolderStats>
    lateinit var directors: List<FolderStats>
    lateinit var imdbItems: List<FolderStats>
    lateinit var seenItItem: List<FolderStats>
    lateinit var actorFolderStats: List<BasicStats>
    lateinit var releaseYearFolderStats: List<FolderStats>

    /**
     * Drops empty genres and orders bars from largest count to smallest, using the count as both
     * value and label.
     */
    val moviesByGenre: List<HorizontalBarGraphicValue> by lazy {
        genres
            .filter { it.totalCollectibles > 0 }
            .map { HorizontalBarGraphicValue(it.totalCollectibles, "" + it.totalCollectibles, it.name) }
            .sortedByDescending { it.value }
    }

    /**
     * The "[None]" format is removed after sorting, so it is neither shown nor counted in "Other".
     */
    val moviesByFormat: List<PieEntry> by lazy {
        val list = formats
            .filter { it.totalCollectibles > 0 }
            .sortedByDescending { it.totalCollectibles }
            .filterNot { it.name == "[None]" }

        val pieEntries = list.take(5)
            .map { PieEntry(it.totalCollectibles.toFloat(), it.name) }
            .toMutableList()

        // Everything beyond the five largest formats is grouped together
        if (list.size > 5) {
            // takeLast(size - 5) is everything after the first five; e.g. counts 10,8,6,5,4,3,2
            // give five slices plus "Other" = 3 + 2 = 5.
            val value = list.takeLast(list.size - 5).sumBy { it.totalCollectibles }
            pieEntries.add(PieEntry(value.toFloat(), "Other"))
        }

        pieEntries
    }

    val moviesByDirector: List<HorizontalBarGraphicValue> by lazy {
        directors
            .filter { it.totalCollectibles > 0 }
            .map { HorizontalBarGraphicValue(it.totalCollectibles, "" + it.totalCollectibles, it.name) }
            .sortedByDescending { it.value }
    }

    /**
     * Same rows and order as moviesByDirector.
     */
    val moviesByDirectorFull: List<HorizontalBarGraphicValue> by lazy {
        directors
            .filter { it.totalCollectibles > 0 }
            .map { HorizontalBarGraphicValue(it.totalCollectibles, "" + it.totalCollectibles, it.name) }
            .sortedByDescending { it.value }
    }

    /**
     * Unlike the other bar lists, this keeps zero-count rows and preserves the fixed 9-to-Unrated
     * order from getImdbQuantityFolderItems.
     */
    val moviesByImdb: List<HorizontalBarGraphicValue> by lazy {
        imdbItems
            .map { HorizontalBarGraphicValue(it.totalCollectibles, "" + it.totalCollectibles, it.name) }
            .toList()
    }

    /**
     * Keeps folder order rather than sorting by size.
     */
    val moviesBySeenIt: List<PieEntry> by lazy {
        seenItItem
            .filter { it.totalCollectibles > 0 }
            .map { PieEntry(it.totalCollectibles.toFloat(), it.name) }
            .toList()
    }

    val moviesByActor: List<HorizontalBarGraphicValue> by lazy {
        // sortedByDescending is stable, so actors with equal counts keep the order that
        // standardSorting gave them.
        actorFolderStats.sortedWith(BasicStats.standardSorting)
            .map { HorizontalBarGraphicValue(it.numCollectibles, "" + it.numCollectibles, it.name) }
            .sortedByDescending { it.value }
    }

    val moviesByReleaseYear: List<HorizontalBarGraphicValue> by lazy {
        releaseYearFolderStats
            .map { HorizontalBarGraphicValue(it.totalCollectibles, "" + it.totalCollectibles, it.name) }
            .sortedByDescending { it.value }
    }

    val recentPurchases: List<Movie> by lazy {
        // The result is cast to List<Movie>, and only the first five from that call are requested.
        database.getRecentPurchases(databaseFilter, 5) as List<Movie>
    }

    val totalMovies: Int by lazy {
        // Only non-series entries count, weighted by quantity; series are totalled separately
        // below.
        movieStatsList.filterNot { it.isTvSeries }.sumBy { it.quantity }
    }

    val totalTvSeries: Int by lazy {
        movieStatsList.filter { it.isTvSeries }.sumBy { it.quantity }
    }

    val totalFormats: Int by lazy {
        formats.filter { it.totalCollectibles > 0 }.size
    }

    val totalEpisodes: Int by lazy {
        database.getNumberOfEpisodes(databaseFilter)
    }

    /**
     * Discs scale with copies: an entry with 2 discs and quantity 3 adds 6.
     */
    val totalDiscs: Int by lazy {
        movieStatsList.sumBy { it.numberOfDiscs * it.quantity }
    }

    /**
     * Only entries with a positive price contribute, to both the sum and the item count; e.g. 1500
     * cents × 2 copies adds 3000 and 2 items, while unpriced entries add neither.
     */
    val totalPurchasePrice: TotalValue by lazy {
        var totalValuePlacedOnAll = 0
        var totalItemsValueOn = 0
        movieStatsList
            .filter { it.purchasePriceCents > 0 }
            .forEach {
                totalValuePlacedOnAll += it.purchasePriceCents * it.quantity
                totalItemsValueOn += it.quantity
            }
        TotalValue(totalValuePlacedOnAll, totalItemsValueOn)
    }

    val totalValue: TotalValue by lazy {
        var totalValuePlacedOnAll = 0
        var totalItemsValueOn = 0
        movieStatsList
            .filter { it.currentValue > 0 }
            .forEach {
                totalValuePlacedOnAll += it.currentValue * it.quantity
                totalItemsValueOn += it.quantity
            }
        TotalValue(totalValuePlacedOnAll, totalItemsValueOn)
    }

    /**
     * Adds each entry's runtime once, without multiplying by quantity.
     */
    val totalRunTime: Int by lazy {
        movieStatsList.sumBy { it.runtime }
    }

    /**
     * Must finish before any lazy property is read, and the lazy values are not recomputed if this
     * is called again.
     */
    suspend fun initialize() {
        val collectibleIdsList = database.getCollectibleIdsForFilter(databaseFilter)

        // Loaded and mapped before the folder lists because getFolderStats looks up each
        // collectible in movieStatsMap.
        movieStatsList = database.getMovieStatisticsInfo(databaseFilter)

        for (movieStats in movieStatsList) {
            movieStatsMap[movieStats.id] = movieStats
        }

        genres = getFolderStats(FolderProviderMovies.genreFolder.getFolderItemDataSetForCollectibleIds(
            database,
            false,
            collectibleIdsList
        ))
        formats = getFolderStats(FolderProviderMovies.formatFolder.getFolderItemDataSetForCollectibleIds(
            database,
            false,
            collectibleIdsList
        ))
        directors = getFolderStats(FolderProviderMovies.directorFolder.getFolderItemDataSetForCollectibleIds(
            database,
            false,
            collectibleIdsList
        ))
        // IMDb folder items are reshaped into the fixed ten rating buckets.
        imdbItems = getImdbQuantityFolderItems(getFolderStats(FolderProviderMovies.imdbFolder.getFolderItemDataSetForCollectibleIds(
            database,
            false,
            collectibleIdsList
        )))
        seenItItem = getFolderStats(FolderProviderMovies.seenItFolder.getFolderItemDataSetForCollectibleIds(
            database,
            false,
            collectibleIdsList
        ))
        actorFolderStats = database.getActorStatistics(databaseFilter)
        releaseYearFolderStats = getFolderStats(FolderProviderMovies.releaseYearFolder.getFolderItemDataSetForCollectibleIds(
            database,
            false,
            collectibleIdsList
        ))
    }

    /**
     * Builds one FolderStats per folder item, splitting quantities by whether the collectible is a
     * TV series.
     */
    private fun getFolderStats(dataSet: Folder.FolderDataSet): List<FolderStats> {
        val folderStatsList: MutableList<FolderStats> = ArrayList()

        for (item in dataSet.folderItems) {
            val itemStatsList: MutableList<MovieStats> = ArrayList()

            var quantity = 0
            var quantityEpisode = 0

            for (collectibleId in item.collectibleIds) {
                // Ids absent from movieStatsMap are silently skipped, so they add nothing to
                // either quantity.
                movieStatsMap[collectibleId]?.let {
                    itemStatsList.add(it)
                    // E.g. a movie with quantity 2 and a series with quantity 1 give quantity 2
                    // and quantityEpisode 1.
                    if (it.isTvSeries) {
                        quantityEpisode += it.quantity
                    } else {
                        quantity += it.quantity
                    }
                }
            }

            // A null display name becomes an empty string.
            val folderStats = FolderStats(item.displayName ?: "", itemStatsList, quantity, quantityEpisode)
            folderStatsList.add(folderStats)
        }

        return folderStatsList
    }

    /**
     * Places input items into fixed buckets "9" down to "1" plus "Unrated"; buckets with no
     * matching input stay as zeroed placeholders, so the result always has ten rows.
     */
    private fun getImdbQuantityFolderItems(inputItems: List<FolderStats>): List<FolderStats> {
        val items = mutableListOf<FolderStats>()

        var folderStats9 = FolderStats("9", emptyList(), 0,0)
        var folderStats8 = FolderStats("8", emptyList(), 0,0)
        var folderStats7 = FolderStats("7", emptyList(), 0,0)
        var folderStats6 = FolderStats("6", emptyList(), 0,0)
        var folderStats5 = FolderStats("5", emptyList(), 0,0)
        var folderStats4 = FolderStats("4", emptyList(), 0,0)
        var folderStats3 = FolderStats("3", emptyList(), 0,0)
        var folderStats2 = FolderStats("2", emptyList(), 0,0)
        var folderStats1 = FolderStats("1", emptyList(), 0,0)
        var folderStatsNone = FolderStats("Unrated", emptyList(), 0,0)

        inputItems.forEach {
            // Items with any other name are dropped, and a repeated name keeps the last match.
            when (it.name) {
                "9" -> folderStats9 = it
                "8" -> folderStats8 = it
                "7" -> folderStats7 = it
                "6" -> folderStats6 = it
                "5" -> folderStats5 = it
                "4" -> folderStats4 = it
                "3" -> folderStats3 = it
                "2" -> folderStats2 = it
                "1" -> folderStats1 = it
                "Unrated" -> folderStatsNone = it
            }
        }

        items.add(folderStats9)
        items.add(folderStats8)
        items.add(folderStats7)
        items.add(folderStats6)
        items.add(folderStats5)
        items.add(folderStats4)
        items.add(folderStats3)
        items.add(folderStats2)
        items.add(folderStats1)
        items.add(folderStatsNone)

        return items
    }

}
