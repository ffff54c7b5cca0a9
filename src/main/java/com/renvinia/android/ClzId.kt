package com.renvinia.android

/**
 * The Core id of a collectible, as stored in its clzID column ("0" or null when not linked).
 */
open class ClzId(val clzId: String?) {
    /**
     * The id as a number; 0 when it is missing or not a whole number.
     */
    val clzIdInteger: Int
        get() = clzId?.trim()?.toIntOrNull() ?: 0
}
