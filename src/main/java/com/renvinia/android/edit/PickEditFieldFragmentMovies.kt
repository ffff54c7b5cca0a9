/*
 * Supplies the movie-specific field list for the pick-edit-field screen and saves which fields the
 * user has starred as favorites. `onCreate` fetches `Prefs` before calling the superclass. The
 * `favorites` getter and `saveFavorites` both read or write field identifiers through `Prefs`.
 * When favorites are read back, the stored identifiers are turned into options again by matching
 * them against `allPickItems`. Multi-select is on, and there are no pre-selected fields, no static
 * favorites and no icon override.
 */
package com.renvinia.android.edit

import android.os.Bundle
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.util.Prefs

class PickEditFieldFragmentMovies : PickEditFieldFragment() {
    private lateinit var prefs: Prefs

    /**
     * Each option appears once. The order of this list is the order in which `favorites` returns
     * its matches.
     */
    override val allPickItems: List<EditMultipleOption> = listOf(
        editOptionTitle,
        editOptionSortTitle,
        editOptionTitleExtension,
        editOptionReleaseDate,
        editOptionFormat,
        editOptionAudienceRating,
        editOptionBoxSet,
        editOptionTvSeries,
        editOptionSeries,
        editOptionGenre,
        editOptionRuntime,
        editOptionCountry,
        editOptionLanguage,
        editOptionStudio,
        editOptionOriginalTitle,
        editOptionPlot,
        editOptionBarcode,
        editOptionEdition,
        editOptionEditionReleaseDate,
        editOptionDistributor,
        editOptionPackaging,
        editOptionNrOfDiscs,
        editOptionColor,
        editOptionHdr,
        editOptionScreenRatios,
        editOptionAudioTracks,
        editOptionSubtitle,
        editOptionRegion,
        editOptionLayer,
        editOptionExtra,
        editOptionCollectionStatus,
        editOptionLocation,
        editOptionSeenIt,
        editOptionViewingDate,
        editOptionSeenWhere,
        editOptionMyRating,
        editOptionNotes,
        editOptionOwner,
        editOptionTag,
        editOptionPurchaseDate,
        editOptionStore,
        editOptionPurchasePrice,
        editOptionCurrentValue,
        editOptionCondition,
        editOptionQuantity,
        editOptionIndex,
        editOptionStorageDevice,
        editOptionStorageSlot,
        editOptionFrontCover,
        editOptionBackCover
    )

    /**
     * `prefs` is `lateinit`, so it must be set before `super.onCreate`. If anything the superclass
     * runs during creation reads `favorites` first, it would throw
     * `UninitializedPropertyAccessException`.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplicationMovies.getInstance().prefs
        super.onCreate(savedInstanceState)
    }

    override val preSelectedFields: List<EditMultipleOption>
        get() = emptyList()

    override val favorites: List<EditMultipleOption>
        get() {
            // Eight field identifiers are handed to `Prefs` with the read. The IDs that come back
            // are only used as a membership test below.
            val favoriteIDs = prefs.getEditMultipleFavorites(
                setOf(
                    editOptionLocation.identifier,
                    editOptionCollectionStatus.identifier,
                    editOptionSeenIt.identifier,
                    editOptionViewingDate.identifier,
                    editOptionOwner.identifier,
                    editOptionStore.identifier,
                    editOptionPurchaseDate.identifier,
                    editOptionMyRating.identifier
                )
            )
            val favorites: MutableList<EditMultipleOption> = ArrayList()
            // Filtering `allPickItems` means stored IDs that match no option are dropped, and the
            // result follows list order. For example, stored {Notes, Location} yields [Location,
            // Notes], because Location comes earlier in `allPickItems`.
            favorites.addAll(allPickItems.filter { favoriteIDs.contains(it.identifier) })
            return favorites
        }

    override fun saveFavorites(favorites: Set<EditMultipleOption>) {
        // Only identifiers are persisted. The `favorites` getter later rebuilds the option objects
        // from `allPickItems`.
        prefs.setEditMultipleFavorites(favorites.map { it.identifier }.toSet())
    }

    /**
     * Lets the user pick more than one field.
     */
    override val isMultiSelect: Boolean
        get() = true
    override val staticFavorites: List<String>
        get() = emptyList()
    override val preSelectedStaticFavorites: List<String>
        get() = emptyList()
    override val overrideLeftIconImageResource: Int?
        get() = null
}
