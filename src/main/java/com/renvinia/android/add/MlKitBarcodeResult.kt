/*
 * Holds a scanned barcode's text and its optional location in the frame.
 */
package com.renvinia.android.add

import android.graphics.Rect

data class MlKitBarcodeResult(val barcode: String, val boundingBox: Rect?)
