/*
 * Movie id with a media id that falls back to "0" when null.
 */
package com.renvinia.android

class ClzIdMovie(id: String?, mediaId: String?) : ClzId(id) {
    val mediaId = mediaId ?: "0"
}
