/*
 * Rename logic for movies: it lists, creates and updates SubCollection rows through an injected
 * MovieDatabase, and it does nothing if that database was never injected.
 */
package com.renvinia.android.main

import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.SubCollection
import com.renvinia.android.entity.SubCollectionBase
import com.google.inject.Inject

class RenameCollectionFragmentMovies : RenameCollectionFragment() {

    @Inject
    private var database: MovieDatabase? = null

    override fun save(existingCollection: SubCollectionBase) {
        // Only SubCollection instances reach the DAO; other types return early.
        val collection = existingCollection as? SubCollection ?: return
        database?.getDaoForClass(SubCollection::class.java)?.update(collection)
    }

    override fun insertNewCollection(): SubCollectionBase? {
        // Returns null when no database is present.
        return database?.insertDBObject(SubCollection::class.java)
    }

    override fun getSubCollectionList(): List<SubCollectionBase> {
        val subCollections = database?.subCollections
        return subCollections ?: emptyList()
    }
}
