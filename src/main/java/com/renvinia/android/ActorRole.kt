/*
 * Holds one actor's role record; only actorRoleName can be reassigned after construction.
 */
package com.renvinia.android

data class ActorRole(
    val actorDisplayName: String,
    val actorSortName: String?,
    var actorRoleName: String?,
    val coreId: Int,
    val imdbUrl: String?,
    val imdbImageUrl: String?,
    val actorDatabaseId: Int
)
