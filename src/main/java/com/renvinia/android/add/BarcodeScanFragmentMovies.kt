/*
 * Turns the base scanning fragment into a barcode scanner with on-screen tracking. onCreate sets
 * the preferred camera sizes and installs one ML Kit detector. Its listener reports each barcode
 * as a scan result, logs an analytics event and, when there is a bounding box, maps it into view
 * coordinates for the barcode overlay. onViewCreated stacks two full-size overlays, OCR then
 * barcode, on the base fragment's root layout. The listener writes to barcodeTrackingView, which
 * is set only in onViewCreated.
 */
package com.renvinia.android.add

import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.camera2.BarcodeTrackingView
import com.renvinia.android.camera2.OcrTrackingView

class BarcodeScanFragmentMovies : BarcodeScanFragment() {

    /**
     * Each callback hands didScan a one-item list holding just the decoded barcode.
     */
    private val mlKitBarcodeDetectorListener: MlKitBarcodeDetectorMovies.Listener = object : MlKitBarcodeDetectorMovies.Listener {
        override fun didFindBarcode(result: MlKitBarcodeResult) {
            this@BarcodeScanFragmentMovies.didScan(listOf(ScanResult(result.barcode, null)))
            AnalyticsHelper.logEvent("scanned_barcode", null)

            // With no bounding box the scan still counts but the overlay is left alone; a null
            // from the conversion skips the update the same way.
            result.boundingBox?.let { boundingBox: Rect ->
                val trackingRect = this@BarcodeScanFragmentMovies.convertOutputRectToViewRect(RectF(boundingBox))
                trackingRect?.let { barcodeTrackingView.setTrackingRect(it) }
            }
        }
    }

    private lateinit var mlkitBarcodeDetector: MlKitBarcodeDetectorMovies
    private lateinit var barcodeTrackingView: BarcodeTrackingView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        targetSizes = listOf(Size(1920, 1080), Size(1280, 720))

        val context: FragmentActivity = requireActivity()

        mlkitBarcodeDetector = MlKitBarcodeDetectorMovies(context).apply {
            listener = mlKitBarcodeDetectorListener
        }

        // Replaces the decoder list, so this detector is the only one used.
        decoders = listOf(mlkitBarcodeDetector)
    }

    private lateinit var ocrTrackingView: OcrTrackingView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ocrTrackingView = OcrTrackingView(view.context)
        val rootFrameLayout = rootFrameLayout
        val ocrLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        ocrTrackingView.layoutParams = ocrLayoutParams
        rootFrameLayout.addView(ocrTrackingView)
        this.ocrTrackingView = ocrTrackingView

        val barcodeTrackingView = BarcodeTrackingView(view.context)
        val barcodeRootFrameLayout = this.rootFrameLayout
        val barcodeLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        barcodeTrackingView.layoutParams = barcodeLayoutParams
        // Added after the OCR view, so this FrameLayout draws it on top of that view.
        barcodeRootFrameLayout.addView(barcodeTrackingView)
        this.barcodeTrackingView = barcodeTrackingView
    }
}
