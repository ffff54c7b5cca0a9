/*
 * Duplicates movies: each source is copied into a freshly inserted Movie record, which is given
 * the next free index and saved.
 */
package com.renvinia.android.main

import com.renvinia.android.database.Database
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie

class DuplicateWorkFragmentMovies(val movieDatabase: MovieDatabase, listener: DuplicateWorkFragment.Listener?) :
  DuplicateWorkFragment(listener) {

  override val database: Database
    get() = movieDatabase

  override fun duplicateCollectible(collectible: Collectible) {
    (movieDatabase.insertNewCollectible() as? Movie)?.let {
      it.copyFrom(collectible, filePathHelper)
      it.index = movieDatabase.highestIndexNumberInDatabase + 1
      movieDatabase.saveCollectibleChanges(it, true, true)
    }
  }
}
