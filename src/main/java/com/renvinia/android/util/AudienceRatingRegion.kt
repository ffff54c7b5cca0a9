package com.renvinia.android.util

/**
 * A region whose audience ratings the catalogue returns: its display name and its region code
 * ("US").
 */
data class AudienceRatingRegion(val name: String, val code: String)
