/*
 * Shows a ranked list of movies from the current collection, ordered by the date-added sort
 * option, with the date each movie was added. onCreate takes the shared database, prefs, sort
 * provider and licence helper from the application and builds a filter for in-collection statuses
 * in the current collection. It then loads rows through getPartialResults only when the ViewModel
 * holds none. The adapter reads rows straight from the ViewModel, so a configuration change reuses
 * the loaded list instead of querying again.
 */
package com.renvinia.android.statistics

import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.PartialResult
import com.renvinia.android.database.PartialResultMovies
import com.renvinia.android.database.PartialResultNumber
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.sorting.SortOptionProviderMovies
import com.renvinia.android.sorting.SortSettings
import java.util.Date

class MovieListStatisticsActivity : CollectibleListStatisticsActivity() {
    fun getToolbarTitle() = "Most recent additions"

    /**
     * Runs three database calls directly on the calling thread (onCreate here): it fetches the IDs
     * matching the filter, loads partial results for them with the date-added option and licence,
     * then sorts them.
     */
    fun getPartialResults(): List<PartialResultMovies> {
        val collectibleIds = database.getCollectibleIdsForFilter(databaseFilter)
        // Because generic type arguments are erased, as? only checks that the result is a List; a
        // null or non-List result becomes an empty list.
        val collectibles = database.getPartialResultsForCollectibleIds(collectibleIds, sortOptionProvider.dateAddedSortOption, iapHelper.license) as? List<PartialResult> ?: emptyList()
        val sortedPartialResults = database.sortCollectiblesSync(collectibles, sortOptionProvider.dateAddedSortOption, false, SortSettings(false, false)).partialResults
        return sortedPartialResults as? List<PartialResultMovies> ?: emptyList()
    }

    /**
     * All six are assigned in onCreate, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var database: MovieDatabase
    private lateinit var prefs: MoviePrefs
    private lateinit var sortOptionProvider: SortOptionProviderMovies
    private lateinit var iapHelper: IapHelperMovies
    private lateinit var databaseFilter: DatabaseFilter
    private lateinit var viewModel: MyViewModel

    /**
     * ViewModelProvider keeps this instance for the activity across configuration changes; null
     * partialResults means nothing has been loaded yet.
     */
    class MyViewModel : ViewModel() {
        var partialResults: List<PartialResultMovies>? = null
    }

    override fun onCreate(bundle: Bundle?) {
        // Assigned before super.onCreate, so any base-class code that it runs and that reads these
        // fields finds them set.
        database = CLZApplicationMovies.instance.database
        prefs = CLZApplicationMovies.instance.prefs
        sortOptionProvider = CLZApplicationMovies.instance.sortOptionProvider
        iapHelper = CLZApplicationMovies.instance.iapHelper

        super.onCreate(bundle)

        viewModel = ViewModelProvider(this)[MyViewModel::class.java]

        // Must be built before getPartialResults below, which reads it.
        databaseFilter = DatabaseFilter(CollectionStatus.getCombinedInCollectionStatuses(), "", prefs.currentCollectionHash, null)

        supportActionBar?.title = getToolbarTitle()

        // Skips the query when a retained ViewModel already holds rows.
        if (viewModel.partialResults == null) {
            viewModel.partialResults = getPartialResults()
        }

        recyclerView.adapter = adapter
    }

    private val adapter: RecyclerView.Adapter<MovieCellViewHolder> = object : RecyclerView.Adapter<MovieCellViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MovieCellViewHolder.getNewViewHolder(this@MovieListStatisticsActivity, parent)

        override fun onBindViewHolder(holder: MovieCellViewHolder, position: Int) {
            val partialResult = viewModel.partialResults?.get(position)
            // A null item, which is what a null list gives, or any item that is not a
            // PartialResultNumber returns early and leaves the row unbound.
            if (partialResult !is PartialResultNumber) {
                return
            }

            // Stored seconds become milliseconds; for example, 86400 becomes 86,400,000, one day
            // after the epoch.
            val date = Date(partialResult.number * 1000L)
            val dateString = CLZStringUtils.localizedDate(date, true)
            // The rank starts at 1, so position 0 is shown as 1.
            holder.bind(position + 1, partialResult.title, partialResult.imdbRating, partialResult.primaryFormat, partialResult.releaseYear, partialResult.displayCoverPath, dateString)
        }

        // Until rows are loaded the list shows no items.
        override fun getItemCount() = viewModel.partialResults?.size ?: 0
    }
}
