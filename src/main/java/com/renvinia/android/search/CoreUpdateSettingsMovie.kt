/*
 * Adds a public justUpdateAudienceRating flag to the shared update settings and passes the other
 * two values up.
 */
package com.renvinia.android.search

import com.renvinia.android.entity.Collectible

class CoreUpdateSettingsMovie(
    updateFromCoreType: Collectible.UpdateFromCoreType,
    writeNfoFileOnUpdate: Boolean,
    val justUpdateAudienceRating: Boolean
) : CoreUpdateSettings(updateFromCoreType, writeNfoFileOnUpdate)
