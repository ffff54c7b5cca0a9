// Stands in for com.google.mlkit.vision.barcode.BarcodeScanning (ML Kit, not served by Maven Central):
// hands out scanners. handBarcodeToDetectorForTest is the one hook of this stand-in: a test gives the
// detector a barcode, and the next camera frame a scanner processes reports it.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.mlkit.vision.barcode.common.Barcode

object BarcodeScanning {
    private val handedBarcodes = mutableListOf<Barcode>()

    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)

    /** Test hook: the next frame any scanner processes reports this barcode. */
    @JvmStatic
    @JvmOverloads
    fun handBarcodeToDetectorForTest(rawValue: String, boundingBox: Rect? = null, format: Int = Barcode.FORMAT_UNKNOWN) {
        synchronized(handedBarcodes) {
            handedBarcodes.add(Barcode(rawValue, boundingBox, format))
        }
    }

    internal fun takeHandedBarcodes(): List<Barcode> = synchronized(handedBarcodes) {
        val barcodes = handedBarcodes.toList()
        handedBarcodes.clear()
        barcodes
    }
}
