/*
 * Ties the naming dialog to the movie database: the existing list, the creation of new rows and
 * the updates all go through the application's MovieDatabase, and the dialog uses the
 * fragment_add_collection layout.
 */
package com.renvinia.android.managecollections

import android.os.Bundle
import com.renvinia.R
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.SubCollection
import com.renvinia.android.entity.SubCollectionBase

class NewOrRenameCollectionFragmentMovie : NewOrRenameCollectionFragment() {
    private lateinit var movieDatabase: MovieDatabase
    /**
     * The database is fetched before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        movieDatabase = CLZApplicationMovies.getInstance().database
        super.onCreate(savedInstanceState)
    }

    override fun save(subCollection: SubCollectionBase) {
        // Only SubCollection instances are written. Any other SubCollectionBase is ignored, and a
        // null DAO skips the update without an error.
        if (subCollection is SubCollection) {
            val dao = movieDatabase.getDaoForClass(SubCollection::class.java)
            dao?.update(subCollection)
        }
    }

    override fun insertNewSubCollection(): SubCollectionBase {
        return movieDatabase.insertDBObject(SubCollection::class.java) as SubCollectionBase
    }

    override fun getSubCollections(): List<SubCollectionBase> {
        return movieDatabase.subCollections
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.fragment_add_collection
    }
}
