/*
 * Movie variant of the move dialog: it takes its collections from the movie database and returns
 * no icon resource, so every collection icon stays hidden.
 */
package com.renvinia.android.main

import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.SubCollectionBase

class MoveToAnotherCollectionFragmentMovies : MoveToAnotherCollectionFragment() {

    private val database: MovieDatabase = CLZApplicationMovies.getInstance().database

    override fun getCollections(): List<SubCollectionBase?> {
        return database.subCollections
    }

    override fun getCollectionIconResIdForCollection(collection: SubCollectionBase): Int {
        // The base adapter hides the icon view when it gets zero.
        return 0
    }

}
