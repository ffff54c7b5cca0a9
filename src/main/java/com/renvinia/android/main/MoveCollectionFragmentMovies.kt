package com.renvinia.android.main

/**
 * Adds no behaviour of its own; the movie remove fragment creates it.
 */
class MoveCollectionFragmentMovies : MoveCollectionFragment()
