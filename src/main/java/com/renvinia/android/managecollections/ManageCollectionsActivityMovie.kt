/*
 * Movie version of collection management. It provides the movie remove and new-or-rename fragments
 * and a plain adapter, lists sub-collections from the movie database, and saves edits through the
 * SubCollection DAO.
 */
package com.renvinia.android.managecollections

import android.os.Bundle
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.SubCollection
import com.renvinia.android.entity.SubCollectionBase

class ManageCollectionsActivityMovie : ManageCollectionsActivity() {

    private lateinit var movieDatabase: MovieDatabase

    override fun getRemoveCollectionFragment(): RemoveCollectionFragment =
        RemoveCollectionFragmentMovie()

    override fun getNewOrEditCollectionFragment(): NewOrRenameCollectionFragment =
        NewOrRenameCollectionFragmentMovie()

    override fun getSubCollectionList(): List<SubCollectionBase> =
        movieDatabase.subCollections

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so that any base-class call to these overrides during
        // creation finds the field set. Reading a lateinit field before it is assigned throws.
        movieDatabase = CLZApplicationMovies.getInstance().database

        super.onCreate(savedInstanceState)
    }

    override fun getCollectibleNamePluralForCollection(collection: SubCollectionBase): String = "movies"

    override fun save(collection: SubCollectionBase) {
        // A collection of any other SubCollectionBase type is ignored without saving.
        val subCollection = collection as? SubCollection ?: return
        movieDatabase.getDaoForClass(SubCollection::class.java).update(subCollection)
    }

    override fun getNewCollectionsAdapter(): CollectionsAdapter {
        return CollectionsAdapter()
    }
}
