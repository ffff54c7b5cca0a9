/*
 * Movie variant that always offers the move option and supplies a movie-specific move fragment.
 */
package com.renvinia.android.managecollections

class RemoveCollectionFragmentMovie : RemoveCollectionFragment() {

    override fun shouldShowMoveOption(): Boolean {
        return true
    }

    override fun getNewMoveCollectionFragment(): MoveCollectionFragment {
        return MoveCollectionFragmentMovie()
    }

}
