/*
 * Bundles one folder's name, its movie stats and its movie and TV series counts.
 */
package com.renvinia.android.statistics

import com.renvinia.android.database.MovieStats

class FolderStats
	(
		val name: String,
		val movieStatsList: List<MovieStats>,
		val numMovies: Int,
		val numTvSeries: Int,
    ) {

	val totalCollectibles = numMovies + numTvSeries
}
