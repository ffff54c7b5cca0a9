package com.renvinia.android.main

class RemoveCollectionFragmentMovies : RemoveCollectionFragment() {

    /**
     * Each access builds a new move fragment instead of reusing one.
     */
    override val newMoveCollectionFragment: MoveCollectionFragment?
        get() = MoveCollectionFragmentMovies()

}
