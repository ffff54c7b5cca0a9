/*
 * Movie variant of the quick-fill picker, which keeps its favorite fields as a list of identifiers
 * in the movies app prefs.
 */
package com.renvinia.android.add

import com.renvinia.android.CLZApplicationMovies

class QuickFillFieldPickerFragmentMovies : QuickFillFieldPickerFragment() {

	private val prefs = CLZApplicationMovies.getInstance().prefs

	override val allPickItems: MutableList<PrefillOption>
		get() = allOptions.toMutableList()

	override fun getFavorites(): MutableList<PrefillOption> {
		val favorites = arrayListOf<PrefillOption>()

		// The default favorites' identifiers go to the prefs lookup; stored identifiers that match
		// no option are skipped, and the result keeps the stored order.
		val defaultFavoriteIdentifiers = ArrayList<String>(defaultFavorites.map { it.identifier })

		val folderFavorites = prefs.getCustomPrefillFieldFavorites(defaultFavoriteIdentifiers)

		for (fieldFavoriteName in folderFavorites) {
			val option = allPickItems.firstOrNull { it.identifier == fieldFavoriteName }

			if (option != null) {
				favorites.add(option)
			}
		}

		return favorites
	}

	override fun saveFavorites(favorites: List<PrefillOption>) {
		// Only identifiers are saved, in list order, and getFavorites maps them back to options.
		val favoriteNames = ArrayList<String>(favorites.map { it.identifier })
		prefs.setCustomPreFillFieldFavorites(favoriteNames)
	}

}
