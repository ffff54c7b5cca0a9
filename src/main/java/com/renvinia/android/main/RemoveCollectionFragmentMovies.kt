package com.renvinia.android.main

import com.renvinia.android.managecollections.MoveCollectionFragment
import com.renvinia.android.managecollections.RemoveCollectionFragment

class RemoveCollectionFragmentMovies : RemoveCollectionFragment() {

    /**
     * Each call builds a new move fragment instead of reusing one.
     */
    override fun getNewMoveCollectionFragment(): MoveCollectionFragment = MoveCollectionFragmentMovies()

    override fun shouldShowMoveOption(): Boolean = true

}
