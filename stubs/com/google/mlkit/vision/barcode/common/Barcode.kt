// Stands in for com.google.mlkit.vision.barcode.common.Barcode (ML Kit, not served by Maven Central):
// a detected barcode; only the members the app calls. Format values are ML Kit's.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val rawValue: String?, val boundingBox: Rect?, val format: Int = FORMAT_UNKNOWN) {
    companion object {
        const val FORMAT_UNKNOWN = -1
        const val FORMAT_ALL_FORMATS = 0
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
    }
}
