package com.renvinia.android.search

import com.renvinia.android.entity.Collectible

/**
 * How an update from Core treats a collectible: the kind of update, whether a sidecar file is
 * written afterwards, and whether Core values replace fields the user filled in (otherwise only
 * empty fields are filled).
 */
open class CoreUpdateSettings @JvmOverloads constructor(
    val updateFromCoreType: Collectible.UpdateFromCoreType,
    val writeNfoFileOnUpdate: Boolean,
    val overwritePersonalFields: Boolean = false
)
