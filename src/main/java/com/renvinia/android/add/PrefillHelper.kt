/*
 * Builds the favorite prefill options by passing the default favorites' identifiers to prefs and
 * turning each identifier it returns into the matching known option.
 */
package com.renvinia.android.add

import com.renvinia.android.util.Prefs

class PrefillHelper {

    companion object {
        fun getFavoriteEditFieldsFromPrefs(prefs: Prefs): List<PrefillOption> {
            val favoriteFieldIdentifiers = defaultFavorites.map(PrefillOption::identifier)

            val customFields = mutableListOf<PrefillOption>()
            prefs.getCustomPrefillFieldFavorites(favoriteFieldIdentifiers)
                .forEach { identifier ->
                    allOptions.find { identifier == it.identifier }?.let(customFields::add)
                }

            return customFields
        }
    }
}
