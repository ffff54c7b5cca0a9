/*
 * Bundles seven non-null image URL strings and a Long front-cover timestamp into one immutable
 * value with generated equals, hashCode and copy.
 */
package com.renvinia.android.sync

data class CoreSearchImageUrls(val frontCoverUrl: String,
                               val posterUrl: String,
                               val backDropUrl: String,
                               val backDropLargeUrl: String,
                               val backDropMediumUrl: String,
                               val previewArtUrl: String,
                               val backCoverUrl: String,
                               val frontCoverTimestamp: Long)
