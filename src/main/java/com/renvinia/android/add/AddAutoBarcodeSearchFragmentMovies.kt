/*
 * Runs the barcode tab of the movie add screen: each scanned barcode becomes a queued
 * CoreSearchMovies search, and a chosen result opens in a bottom sheet from which it can be added.
 * When a barcode has to be submitted, a picker that cannot be cancelled asks whether it is a
 * single movie or a box set. It then launches the matching activity and keeps the originating
 * search in searchForMissingBarcode, so the returned result can be attached to that search. The
 * layout manager chosen in onCreate supplies the layout resource and sends detail requests to the
 * bottom sheet. Scanning stops before each launch and restarts in the result callbacks.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.renvinia.R
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.AddAutoDetailFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.CoreSearchParametersBarcodeSearch
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.util.Prefs
import com.google.inject.Inject
import com.google.inject.Injector
import org.apache.commons.collections4.ListUtils

class AddAutoBarcodeSearchFragmentMovies : AddAutoTabSearchQueueFragment<CoreSearchMovies>() {
    /**
     * Creates CoreSearchMovies searches and MovieDetailBottomSheet instances on demand, so their
     * injected dependencies are filled in.
     */
    @Inject private lateinit var mInjector: Injector
    @Inject private lateinit var mPrefs : MoviePrefs
    @Inject private lateinit var mMoviePrefs: MoviePrefs
    @Inject private lateinit var mIapHelper: IapHelper
    /**
     * Search whose barcode is being submitted. The picker listener sets it just before a launch,
     * and both result callbacks stop early while it is null.
     */
    private var searchForMissingBarcode: CoreSearchMovies? = null
    private lateinit var missingBarcodeMovieResultLauncher: ActivityResultLauncher<MissingBarcodeActivityMovies.MissingBarcodeActivityMoviesInput>
    private lateinit var missingBarcodeBoxSetResultLauncher: ActivityResultLauncher<MissingBarcodeActivityBoxSet.MissingBarcodeActivityBoxSetInput>
    /**
     * Set in onCreate. layoutResourceId and the view and detail callbacks all delegate to it, so
     * they cannot be used before then.
     */
    private lateinit var layoutManager : LayoutManager

    /**
     * One listener is shared by every bottom sheet this fragment shows. It wraps the single result
     * in a list, so it goes through the same prepare-and-add path as batch adds, and then closes
     * the sheet.
     */
    private val detailsSheetListener = object : MovieDetailBottomSheet.Listener {
        override fun shouldAddSearchResult(
            bottomSheet: MovieDetailBottomSheet,
            searchResultMovies: CoreSearchResultMovies,
            collectionStatus: CollectionStatus
        ) {
            val searchResults: MutableList<CoreSearchResult> = ArrayList()
            searchResults.add(searchResultMovies)
            prepareSearchResultsForAdding(searchResults)
            // The options get a copy of the list with nullable elements. On this tab
            // getAddSearchResultsOptions returns default options whatever the list holds.
            shouldAddSearchResults(searchResults, collectionStatus, this@AddAutoBarcodeSearchFragmentMovies.getAddSearchResultsOptions(ArrayList<CoreSearchResult?>(searchResults)))
            bottomSheet.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Layout.PHONE gets the single-panel manager; every other layout gets the tablet
        // dual-panel manager.
        layoutManager = when (determineLayout()) {
            Layout.PHONE -> {
                PhoneLayoutManagerBarcodeMovie()
            }
            else -> {
                TabletLayoutManagerBarcodeMovie()
            }
        }
        super.onCreate(savedInstanceState)
        // Both launchers are registered during onCreate because the activity result API requires
        // registration before the fragment is started.
        missingBarcodeMovieResultLauncher = registerForActivityResult(MissingBarcodeActivityMovies.Contract()) { output ->
            val searchForMissingBarcodeNotNull = searchForMissingBarcode ?: return@registerForActivityResult
            val searchResultMovies = output.searchResult
            // A positive addManuallyId means the user chose to add by hand. The pending search
            // leaves the queue and the tab listener gets the id. Otherwise, a returned result is
            // selected, linked back through overrideBarcodeWithSearch and appended to the search;
            // then the list reloads and the queue is saved.
            if (output.addManuallyId > 0) {
                shouldRemoveSearches(listOf(searchForMissingBarcodeNotNull))
                addTabListener?.didAddManually(this, output.addManuallyId)
            } else if (searchResultMovies != null) {
                searchResultMovies.isSelected = true
                searchResultMovies.overrideBarcodeWithSearch = searchForMissingBarcodeNotNull
                searchForMissingBarcodeNotNull.coreSearchResults.add(searchResultMovies)
                coreSearchFragment.reloadList()
                saveQueue()
            }
            // Scanning resumes after either branch, and also when neither an id nor a result came
            // back.
            barcodeScanFragment.willBecomeActive()
            barcodeScanFragment.startScanning()
        }
        missingBarcodeBoxSetResultLauncher = registerForActivityResult(MissingBarcodeActivityBoxSet.Contract()) { searchResultMovies ->
            if (searchResultMovies == null) {
                barcodeScanFragment.willBecomeActive()
                barcodeScanFragment.startScanning()
                return@registerForActivityResult
            }
            // As in the movie callback, a missing remembered search ends the callback before
            // scanning resumes.
            val searchForMissingBarcodeNotNull = searchForMissingBarcode ?: return@registerForActivityResult
            searchResultMovies.isSelected = true
            searchResultMovies.overrideBarcodeWithSearch = searchForMissingBarcodeNotNull
            searchForMissingBarcodeNotNull.coreSearchResults.add(searchResultMovies)
            coreSearchFragment.reloadList()
            saveQueue()
            barcodeScanFragment.willBecomeActive()
            barcodeScanFragment.startScanning()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager binds to the view only after the base class has set it up. It is
        // released again in onDestroyView.
        layoutManager.onViewCreated(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        layoutManager.onViewDestroy()
    }

    override val addActionForAnalytics: String
        get() = "add_by_barcode"

    override fun onResume() {
        super.onResume()
        // Any detail sheet still open is closed each time the fragment resumes, for example on
        // return from a missing-barcode activity.
        dismissDetailSheet()
    }

    /**
     * Returns null when the fragment has no context or the barcode is empty. Otherwise it builds
     * an injected search whose parameters wrap the base parameters with the preferred data
     * language, the barcode and the current audience rating region, and marks it as a movie query.
     */
    override fun createSearch(barcode: String): CoreSearchMovies? {
        val context = context ?: return null
        if (!TextUtils.isEmpty(barcode)) {
            val barcodeMovie = mInjector.getInstance(CoreSearchMovies::class.java)
            val coreSearchParameters = CoreSearchParametersBase(context, mIapHelper, mMoviePrefs)
            barcodeMovie.coreSearchParameters = CoreSearchParametersBarcodeSearch(coreSearchParameters, mMoviePrefs.getPreferredDataLanguage().code, barcode, mPrefs.currentAudienceRatingRegion)
            barcodeMovie.barcode = barcode
            barcodeMovie.queryType = CoreSearchMovies.QueryType.MOVIE_SEARCH
            return barcodeMovie
        }
        return null
    }

    /**
     * Linear scan for an exact string match on each queued search's barcode; for example, "0123"
     * does not match "123".
     */
    override fun doesBarcodeSearchExist(coreSearches: List<CoreSearchMovies>, barcode: String): Boolean {
        for (searchMovie in ListUtils.emptyIfNull(coreSearches)) {
            if (barcode == searchMovie.barcode) {
                return true
            }
        }
        return false
    }

    override fun clearSearchAndFocusKeyboard() {
        // we don't have a search field
    }

    /**
     * Both layout managers return R.layout.add_barcode_search, so phone and tablet inflate the
     * same layout.
     */
    override val layoutResourceId: Int
        get() = layoutManager.layoutResourceId

    override fun showSubmitBarcodeScreen(coreSearch: CoreSearchMovies) {
        val barcode = coreSearch.barcode
        // A null or empty barcode shows nothing, so no launch happens and searchForMissingBarcode
        // stays unchanged.
        if (barcode == null || barcode.isEmpty()) {
            return
        }
        val boxSetPicker = MovieBoxSetPicker()
        boxSetPicker.barcode = barcode
        // Both choices record the search, stop the scanner, then launch the activity with the
        // barcode. The recorded search must be set before the launch, because the callback reads
        // it.
        boxSetPicker.setListener(object : MovieBoxSetPicker.Listener {
            override fun didSelectSingleMovie(movieBoxSetPicker: MovieBoxSetPicker) {
                this@AddAutoBarcodeSearchFragmentMovies.searchForMissingBarcode = coreSearch
                barcodeScanFragment.stopScanning()
                missingBarcodeMovieResultLauncher.launch(MissingBarcodeActivityMovies.MissingBarcodeActivityMoviesInput(barcode))
            }

            override fun didSelectBoxSet(movieBoxSetPicker: MovieBoxSetPicker) {
                this@AddAutoBarcodeSearchFragmentMovies.searchForMissingBarcode = coreSearch
                barcodeScanFragment.stopScanning()
                missingBarcodeBoxSetResultLauncher.launch(MissingBarcodeActivityBoxSet.MissingBarcodeActivityBoxSetInput(barcode))
            }
        })
        // The picker cannot be dismissed by back or an outside tap, so the user must choose one of
        // the two paths.
        boxSetPicker.isCancelable = false
        boxSetPicker.show(childFragmentManager, MovieBoxSetPicker.FRAGMENT_TAG)
    }

    override fun getNewBarcodeHelpFragment(): BarcodeHelpFragment {
        return BarcodeHelpFragment()
    }

    override fun getAddAutoDetailFragmentClass(): Class<out AddAutoDetailFragment<*>> {
        return AddAutoDetailFragmentMovies::class.java
    }

    override fun getOnboardingLayoutId(): Int {
        return R.layout.addauto_onboarding_layout_no_arrow
    }

    /**
     * Barcode extensions are not scanned on this tab.
     */
    override fun shouldScanExtensionBarcodes(): Boolean {
        return false
    }

    override fun showDetailsFragment() {
        layoutManager.showDetailsFragment()
    }

    override fun loadSearchResultInDetailsFragment(searchResult: CoreSearchResult?) {
        layoutManager.loadSearchResultInDetailsFragment(searchResult)
    }

    override fun dismissDetailSheet() {
        // Uses the same tag as showBottomSheetForSearchResult. Anything else found under that tag
        // is left open.
        val f = childFragmentManager.findFragmentByTag("ModalBottomSheet")
        if (f is MovieDetailBottomSheet) {
            f.dismiss()
        }
    }

    private fun showBottomSheetForSearchResult(searchResult: CoreSearchResultMovies) {
        // Each new sheet gets the result and the shared listener before it is shown under the
        // "ModalBottomSheet" tag.
        val bottomSheetFragment = mInjector.getInstance(MovieDetailBottomSheet::class.java)
        bottomSheetFragment.setSearchResult(searchResult)
        bottomSheetFragment.setListener(detailsSheetListener)
        bottomSheetFragment.show(childFragmentManager, "ModalBottomSheet")
    }

    override fun getAddSearchResultsOptions(results: MutableList<CoreSearchResult?>): AddSearchResultsServiceOptions {
        // Ignores the results and returns default options.
        return AddSearchResultsServiceOptions()
    }

    override fun shouldShowOnboardingView(): Boolean {
        // Onboarding shows only while the preference flag is set and the queue is empty.
        // userDidDismissOnboardingView clears the flag.
        return mMoviePrefs.getShouldShowAddAutoOnboardingBarcodeTab() && numberOfSearchesInQueue == 0
    }

    override fun getOnboardingTopMarginDp(): Int {
        return 4
    }

    override fun getOnboardingLeftMarginDp(): Int {
        return 32
    }

    override fun userDidDismissOnboardingView() {
        mMoviePrefs.setShouldShowAddAutoOnboardingBarcodeTab(false)
    }

    override val onboardingText: String
        get() = "Point your camera at\nthe barcode on your\nDVD / Blu-ray / 4K case.\n\nNo barcode? Use the Title tab!"

    /**
     * Phone variant: it has no inline details panel, so details open in the bottom sheet. Results
     * that are not CoreSearchResultMovies are ignored.
     */
    private inner class PhoneLayoutManagerBarcodeMovie : PhoneLayoutManagerBarcode() {
        override val layoutResourceId: Int
            get() = R.layout.add_barcode_search

        override fun showDetailsFragment() {
            // nothing for barcodes
        }

        override fun loadSearchResultInDetailsFragment(searchResult: CoreSearchResult?) {
            val searchResultMovies = searchResult as? CoreSearchResultMovies ?: return
            showBottomSheetForSearchResult(searchResultMovies)
        }

        /**
         * Key for this layout's splitter settings; it differs from the tablet key.
         */
        override fun getAddAutoSplitterSettingsId(): String {
            return "SPLITTER_ID_BARCODE_PHONE"
        }
    }

    /**
     * Tablet variant: it builds on the dual-panel base, but like the phone it shows details in the
     * bottom sheet and never opens images full screen.
     */
    private inner class TabletLayoutManagerBarcodeMovie : TabletLayoutManagerBarcodeDualPanel() {
        override val layoutResourceId: Int
            get() = R.layout.add_barcode_search

        override fun showDetailsFragment() {
            // nothing for barcodes
        }

        override fun loadSearchResultInDetailsFragment(searchResult: CoreSearchResult?) {
            val searchResultMovies = searchResult as? CoreSearchResultMovies ?: return
            showBottomSheetForSearchResult(searchResultMovies)
        }

        override fun showImageFullScreen(url: String?) {
            // won't show image
        }

        override fun getAddAutoSplitterSettingsId(): String {
            return "SPLITTER_ID_BARCODE_TABLET_NEW"
        }

        override fun restoreSplitterPositions(addAutoSplitterSettings: Prefs.AddAutoSplitterSettings?) {
            // After the base restore, the first splitter moves to the saved position for the
            // current orientation. A value of -1 means nothing was saved, and a saved 412.7 is
            // truncated to 412.
            super.restoreSplitterPositions(addAutoSplitterSettings)
            if (isInPortraitMode) {
                if (addAutoSplitterSettings != null && addAutoSplitterSettings.spl1Portrait != -1f) {
                    mSplitView1.splitPosition = addAutoSplitterSettings.spl1Portrait.toInt()
                    // requestLayout makes the new split position take effect.
                    mSplitView1.requestLayout()
                }
            } else {
                if (addAutoSplitterSettings != null && addAutoSplitterSettings.spl1Landscape != -1f) {
                    mSplitView1.splitPosition = addAutoSplitterSettings.spl1Landscape.toInt()
                    mSplitView1.requestLayout()
                }
            }
        }
    }
}
