/*
 * Movie variant of the bulk edit screen, supplying the movie field picker seeded with the selected
 * ids and a new movie edit fragment.
 */
package com.renvinia.android.edit

import com.renvinia.android.entity.Movie
import gnu.trove.list.TIntList

class EditMultipleActivityMovies : EditMultipleActivity() {
    override fun getNewPickEditFieldFragment(collectibleIds: TIntList): PickEditFieldFragment {
        val movieFragement = PickEditFieldFragmentMovies()
        movieFragement.collectibleIds = collectibleIds
        return movieFragement
    }

    override fun getNewEditMultipleFragment(): EditMultipleFragment<Movie> {
        return EditMultipleFragmentMovies()
    }
}
