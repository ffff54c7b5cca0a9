package com.renvinia.android.add

import com.renvinia.android.CoreSearchResultMovies

/**
 * Hands the movie found for a submitted barcode from the missing-barcode screens back to their
 * result contracts, which read it once and clear it.
 */
object MissingBarcodeResultMovies {
    @JvmStatic
    var result: CoreSearchResultMovies? = null
}
