/*
 * Sends camera frames to an ML Kit barcode scanner that only looks for UPC-A, UPC-E, EAN-8 and
 * EAN-13 codes, and passes each decoded value and its bounding box to the listener.
 * onImageAvailable starts a scan only when currentJob is null. The scan's completion callback
 * closes the image and clears currentJob, so only one frame is scanned at a time. The method
 * returns false for a dropped frame and true once a scan has started.
 */
package com.renvinia.android.add

import android.graphics.Rect
import android.media.Image
import android.util.Log

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.renvinia.android.camera2.CameraFragment
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MlKitBarcodeDetectorMovies(val activity: FragmentActivity) : CameraFragment.Decoder {

    interface Listener {
        fun didFindBarcode(result: MlKitBarcodeResult)
    }

    /**
     * Built once in init and reused for every frame.
     */
    private val scanner: BarcodeScanner
    var listener: Listener? = null

    /**
     * Set from launch until the scan task completes, not until the coroutine ends. The coroutine
     * returns as soon as process() has queued the task.
     */
    private var currentJob: Job? = null

    init {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_EAN_13
            ).build()
        scanner = BarcodeScanning.getClient(options)
    }

    override fun onImageAvailable(image: Image, rotationCompensation: Int): Boolean {
        // Drop frames while a previous scan is still running
        if (currentJob != null) {
            return false
        }

        // ATOMIC start means the coroutine cannot be cancelled before it begins. An accepted frame
        // therefore still reaches the scanner and is closed by the completion callback.
        currentJob = activity.lifecycleScope.launch(Dispatchers.IO, start = CoroutineStart.ATOMIC) {
            val img = InputImage.fromMediaImage(image, rotationCompensation)
            scanner.process(img)
                .addOnSuccessListener { barcodes ->
                    for (barcode in barcodes) {
                        val boundingBox: Rect? = barcode.boundingBox
                        // Barcodes whose rawValue is null are skipped and never reach the
                        // listener.
                        val result = barcode.rawValue
                        result?.let {
                            listener?.didFindBarcode(MlKitBarcodeResult(result, boundingBox))
                        }
                    }
                }.addOnFailureListener { Log.e("MlkitBC", it.toString()) }
                .addOnCompleteListener {
                    // Runs after both success and failure, so the image is released and the next
                    // frame can be accepted either way.
                    image.close()
                    currentJob = null
                }
        }
        return true
    }

}
