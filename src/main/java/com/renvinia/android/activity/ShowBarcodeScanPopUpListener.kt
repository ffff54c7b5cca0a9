package com.renvinia.android.activity

import androidx.lifecycle.lifecycleScope
import com.renvinia.android.main.BarcodeScanPopUpFragment
import com.renvinia.android.view.CLZSearchView
import kotlinx.coroutines.launch

/**
 * Takes the barcode scanned in the search pop-up: it becomes the search text, and the list then
 * shows what matches it (nothing, the one collectible, or all matches).
 */
class ShowBarcodeScanPopUpListener(
    private val searchView: CLZSearchView,
    private val activity: MainLayoutActivity
) : BarcodeScanPopUpFragment.Listener {

    override fun didScanBarcode(fragment: BarcodeScanPopUpFragment, barcode: String) {
        fragment.dismiss()

        searchView.setQuery(barcode)
        activity.prefs.setSavedSearchString(barcode)
        activity.clearLookUpItemFilters()

        activity.lifecycleScope.launch {
            DidScanBarcodeCoroutine(activity).run()
        }
    }
}
