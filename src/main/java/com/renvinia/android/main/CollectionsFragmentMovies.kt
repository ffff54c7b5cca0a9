/*
 * Binds the collections screen to movie data: it creates fresh movie rename and remove fragments,
 * and it reads and updates sub-collections through an injected MovieDatabase.
 */
package com.renvinia.android.main

import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.SubCollection
import com.renvinia.android.entity.SubCollectionBase
import com.google.inject.Inject
import com.renvinia.android.managecollections.RemoveCollectionFragment

class CollectionsFragmentMovies : CollectionsFragment() {

    @Inject
    private var database: MovieDatabase? = null

    /**
     * Each access builds a new fragment.
     */
    override val newRenameCollectionFragment: RenameCollectionFragment?
        get() = RenameCollectionFragmentMovies()

    override val subCollectionList: List<SubCollectionBase>
        get() {
            // A missing database or a null result both yield an empty list.
            val subCollections = database?.subCollections
            return subCollections ?: emptyList()
        }

    override val newRemoveCollectionFragment: RemoveCollectionFragment?
        get() = RemoveCollectionFragmentMovies()

    override fun save(existingCollection: SubCollectionBase) {
        // Anything that is not a SubCollection is skipped without saving.
        val collection = existingCollection as? SubCollection ?: return
        database?.getDaoForClass(SubCollection::class.java)?.update(collection)
    }

}
