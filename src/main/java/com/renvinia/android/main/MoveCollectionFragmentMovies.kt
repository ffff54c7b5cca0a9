/*
 * Movie variant of MoveCollectionFragment that adds no behavior of its own.
 */
package com.renvinia.android.main

import com.renvinia.android.managecollections.MoveCollectionFragment

class MoveCollectionFragmentMovies : MoveCollectionFragment()
