package com.renvinia.android.statistics

import com.renvinia.android.database.MovieStats

internal class QuantityFolderItem(
	val displayName: String,
	val movieStatistics: List<MovieStats>
) {
	/**
	 * this is the total of the quantities of all movie statistics.
	 */
	val totalCollectibles: Int by lazy {
		// Computed once on first read and then cached; an empty list yields 0.
		var totalCollectibles = 0

		for (movieStatisticsInfo in movieStatistics) {
			totalCollectibles += movieStatisticsInfo.quantity
		}

		totalCollectibles
	}
}
