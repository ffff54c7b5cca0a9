// Stands in for com.google.mlkit.vision.barcode.BarcodeScanner (ML Kit, not served by Maven Central).
// The real scanner is a device-backed detector; this one has no decoder: for each frame it reports the
// barcodes a test handed over with BarcodeScanning.handBarcodeToDetectorForTest (none otherwise),
// keeping only the formats the options ask for.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {

    fun process(image: InputImage): Task<List<Barcode>> {
        val barcodes = BarcodeScanning.takeHandedBarcodes().filter { barcode ->
            options.formats.isEmpty() || options.formats.contains(Barcode.FORMAT_ALL_FORMATS) ||
                barcode.format == Barcode.FORMAT_UNKNOWN || options.formats.contains(barcode.format)
        }
        return Task.forResult(barcodes)
    }

    fun close() {}
}
