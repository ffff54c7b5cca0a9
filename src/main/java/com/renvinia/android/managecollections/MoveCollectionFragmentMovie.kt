/*
 * Movie variant of the move dialog, adding nothing to the base behavior.
 */
package com.renvinia.android.managecollections

class MoveCollectionFragmentMovie : MoveCollectionFragment()
