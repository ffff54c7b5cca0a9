/*
 * Supplies a BarcodeScanFragmentMovies as the capture fragment and makes an
 * MlKitBarcodeDetectorMovies its only decoder. Each barcode the detector finds is wrapped in a
 * ScanResult with a null second value and handed back to the capture fragment's didScan.
 */
package com.renvinia.android.main

import android.os.Bundle
import android.view.View
import com.renvinia.android.add.BarcodeScanFragment
import com.renvinia.android.add.BarcodeScanFragmentMovies
import com.renvinia.android.add.MlKitBarcodeDetectorMovies
import com.renvinia.android.add.MlKitBarcodeResult
import com.renvinia.android.add.ScanResult

class BarcodeScanPopUpFragmentMovies : BarcodeScanPopUpFragment() {

    private lateinit var mlKitBarcodeDetector: MlKitBarcodeDetectorMovies

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mlKitBarcodeDetector = MlKitBarcodeDetectorMovies(requireActivity())
        mlKitBarcodeDetector.listener = mlKitBarcodeDetectorListener

        // This runs after super, which has created or restored captureFragment. If captureFragment
        // is null, no decoders are set.
        val fragment = captureFragment

        fragment?.decoders = listOf(mlKitBarcodeDetector)
    }

    private val mlKitBarcodeDetectorListener: MlKitBarcodeDetectorMovies.Listener = object : MlKitBarcodeDetectorMovies.Listener {
        override fun didFindBarcode(result: MlKitBarcodeResult) {
            captureFragment?.didScan(listOf(ScanResult(result.barcode, null)))
        }
    }

    override fun getNewBarcodeScanFragment(): BarcodeScanFragment {
        return BarcodeScanFragmentMovies()
    }
}
