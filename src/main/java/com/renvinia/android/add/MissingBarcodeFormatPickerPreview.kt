package com.renvinia.android.add

/**
 * What the missing-barcode screens show of the item being submitted when there is no search result
 * to show: cover, title, a second line (release date, or for a box set its movie count), top cast
 * and the CLZ id.
 */
class MissingBarcodeFormatPickerPreview(
    val coverUrl: String?,
    val title: String?,
    val releaseDate: String?,
    val topCast: String?,
    val clzId: String?
) {
    val firstLine: String?
        get() = title

    val secondLine: String?
        get() = releaseDate

    val thirdLine: String?
        get() = topCast
}
