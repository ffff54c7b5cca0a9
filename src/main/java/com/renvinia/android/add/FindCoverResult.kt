/*
 * Immutable value holding a cover image URL and its thumbnail's URL and sizes.
 */
package com.renvinia.android.add

data class FindCoverResult(
    val url: String,
    val width: Int,
    val height: Int,
    val thumbUrl: String?,
    val thumbWidth: Int,
    val thumbHeight: Int
)
