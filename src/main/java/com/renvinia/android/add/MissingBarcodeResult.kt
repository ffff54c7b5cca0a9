package com.renvinia.android.add

import com.renvinia.android.CoreSearchResult

/**
 * Hands the search result picked for a submitted barcode from the missing-barcode search screen back
 * to the barcode tab, which reads it once and clears it.
 */
object MissingBarcodeResult {
    @JvmField
    var MISSING_BARCODE_SEARCHRESULT: CoreSearchResult? = null
}
