/*
 * Favorites picker for PrefillOption items in which selecting an item always adds it to the
 * favorites.
 */
package com.renvinia.android.add

import com.renvinia.android.fragment.DraggableFavoritesFragment

abstract class QuickFillFieldPickerFragment : DraggableFavoritesFragment<PrefillOption>() {

	override val selectionAddsToFavorites: Boolean
		get() = true

}
