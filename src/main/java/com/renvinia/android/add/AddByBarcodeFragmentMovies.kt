/*
 * Movie barcode-adding screen. It turns each barcode into a movie barcode search, shows a picked
 * result in a bottom sheet, and hands chosen results to addTabListener. For a barcode passed to
 * showSubmitBarcodeScreen, a non-cancelable picker asks whether it is a single movie or a box set.
 * It then stores the search in searchForMissingBarcode, stops scanning and launches the matching
 * activity. The result callbacks registered in onCreate attach the returned result to that stored
 * search, or remove the search when the item was added manually, then save the queue and restart
 * scanning.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import androidx.activity.result.ActivityResultLauncher
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.search.CoreSearchParametersBarcodeSearch
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.util.CLZResponse
import org.apache.commons.collections4.ListUtils

class AddByBarcodeFragmentMovies : AddByBarcodeFragment<CoreSearchMovies>() {

  /**
   * Set by the picker listeners just before an activity is launched and read by both result
   * callbacks; if it is still null when a result arrives, that result is dropped.
   */
  private var searchForMissingBarcode: CoreSearchMovies? = null
  private lateinit var missingBarcodeMovieResultLauncher: ActivityResultLauncher<MissingBarcodeActivityMovies.MissingBarcodeActivityMoviesInput>
  private lateinit var missingBarcodeBoxSetResultLauncher: ActivityResultLauncher<MissingBarcodeActivityBoxSet.MissingBarcodeActivityBoxSetInput>

  /**
   * Wraps the single result from the sheet in a list so it takes the same addTabListener path as
   * batch adds, with default options, and then closes the sheet.
   */
  private val detailsSheetListener = MovieDetailBottomSheet.Listener { movieDetailBottomSheet, searchResult, collectionStatus ->
    val results = mutableListOf<CoreSearchResult>()
    results.add(searchResult)
    addTabListener?.shouldAddSearchResults(results, collectionStatus, AddSearchResultsServiceOptions())
    movieDetailBottomSheet.dismiss()
  }

  override fun getShouldShowKeyboardOnManualInputSwitch(): Boolean = true
  override val barcodeScanClass: Class<BarcodeScanFragmentMovies> = BarcodeScanFragmentMovies::class.java

  private lateinit var iapHelper: IapHelperMovies
  private lateinit var prefs: MoviePrefs

  /**
   * For the manual tab the second line is drawn at 75% size: len1 is 15, the length of "Type a
   * barcode\n", so the span runs from 15 to the end of the text.
   */
  override fun onboardingTextForTab(tab: SubTab): CharSequence {
    when (tab) {
      SubTab.SCAN -> return "Point your camera at the\n barcode"
      SubTab.MANUAL -> {
        val builder = SpannableStringBuilder()

        builder.append("Type a barcode\n")
        val len1 = builder.length
        val stylish = RelativeSizeSpan(0.75f)
        builder.append("(or connect an external barcode scanner )")
        builder.setSpan(stylish, len1, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        return builder
      }
    }
  }

  override fun getInstructionTextForTab(tab: SubTab): String {
    when (tab) {
      SubTab.SCAN -> return "Point the camera at the barcode"
      SubTab.MANUAL -> return "Type a barcode or connect an external barcode scanner"
    }
  }

  override fun getTabTitleForTab(tab: SubTab): String {
    when (tab) {
      SubTab.SCAN -> return "Scan Barcode"
      SubTab.MANUAL -> return "Type Barcode"
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // These lateinit fields are only assigned here, so createSearch called before onCreate throws
    // UninitializedPropertyAccessException.
    iapHelper = CLZApplicationMovies.instance.iapHelper
    prefs = CLZApplicationMovies.instance.prefs

    // The Activity Result API needs launchers registered during creation, before the fragment is
    // started, which is why both are set up here rather than in the picker listeners.
    missingBarcodeMovieResultLauncher = registerForActivityResult(MissingBarcodeActivityMovies.Contract()) { result ->
      val barcodeSearch = searchForMissingBarcode ?: return@registerForActivityResult
      val searchResult = result.searchResult
      // A positive addManuallyId means the item was added by hand, so the pending search leaves
      // the queue. Otherwise a returned search result is appended as selected. If neither holds,
      // the queue is unchanged.
      if (result.addManuallyId > 0) {
        shouldRemoveSearches(mutableListOf(barcodeSearch))
        addTabListener?.didAddManually(this@AddByBarcodeFragmentMovies, result.addManuallyId)
      } else if (searchResult != null) {
        searchResult.isSelected = true
        searchResult.overrideBarcodeWithSearch = barcodeSearch // the result takes the barcode of the search it was picked for
        barcodeSearch.coreSearchResults.add(searchResult)
        // The list is reloaded before saving so that the visible queue and the stored queue both
        // include the new result.
        coreSearchFragment.reloadList()
        saveQueue()
      }
      // Scanning was stopped before launch, so it is restarted whatever the activity returned.
      barcodeScanFragment.willBecomeActive()
      barcodeScanFragment.startScanning()
    }
    missingBarcodeBoxSetResultLauncher = registerForActivityResult(MissingBarcodeActivityBoxSet.Contract()) { searchResult ->
      if (searchResult == null) {
        barcodeScanFragment.willBecomeActive()
        barcodeScanFragment.startScanning()
        return@registerForActivityResult
      }
      val barcodeSearch = searchForMissingBarcode ?: return@registerForActivityResult
      searchResult.isSelected = true
      searchResult.overrideBarcodeWithSearch = barcodeSearch // the result takes the barcode of the search it was picked for
      barcodeSearch.coreSearchResults.add(searchResult)
      coreSearchFragment.reloadList()
      saveQueue()
      barcodeScanFragment.willBecomeActive()
      barcodeScanFragment.startScanning()
    }
  }

  /**
   * requireContext throws if the fragment is not attached. The barcode is stored both in the
   * search parameters and on the search itself, where the lookup methods below match it.
   */
  override fun createSearch(barcode: String): CoreSearchMovies {
    val search = CoreSearchMovies()
    search.coreSearchParameters = CoreSearchParametersBarcodeSearch(CoreSearchParametersBase(requireContext(), iapHelper, prefs),
        prefs.preferredDataLanguage.code, barcode, prefs.currentAudienceRatingRegion)
    search.barcode = barcode

    search.queryType = CoreSearchMovies.QueryType.MOVIE_SEARCH

    return search
  }

  override fun showDetailSheetForSearchResult(result: CoreSearchResult) {
    val sheet = MovieDetailBottomSheet().apply {
      // The cast throws ClassCastException for any result that is not a CoreSearchResultMovies.
      this.searchResult = result as CoreSearchResultMovies
      listener = detailsSheetListener
    }
    // The tag "ModalBottomSheet" is the one dismissDetailSheet looks up, so both must change
    // together.
    sheet.show(childFragmentManager, "ModalBottomSheet")
  }

  override fun dismissDetailSheet() {
    val sheetFragment = childFragmentManager.findFragmentByTag("ModalBottomSheet")
    // A missing fragment or one of another type under the same tag makes this a no-op.
    // dismissAllowingStateLoss avoids the exception that dismiss throws after state is saved.
    val sheet = sheetFragment as? MovieDetailBottomSheet
    sheet?.dismissAllowingStateLoss()
  }

  override fun getNewCoreSearchFragment(): AddAutoBarcodeQueueInterface {
    return CoreSearchFragmentMovies()
  }

  override fun getNewManualInputFragment(): BarcodeManualInputFragment {
    return BarcodeManualInputFragment()
  }

  override fun getAddTabTitle(): String {
    return "Barcode"
  }

  override fun shouldAddSearchResultsFromCoreFragment(coreFragment: CoreFragment<*>, searchResults: MutableList<CoreSearchResult>, addMode: CollectionStatus) {
    addTabListener?.shouldAddSearchResults(searchResults, addMode, AddSearchResultsServiceOptions())
  }

  override fun getSearchForBarcode(coreSearches: List<CoreSearchMovies>, barcode: String): CoreSearch? {
    // Linear scan with exact string equality that returns the first match; emptyIfNull makes a
    // null list from Java callers behave as empty.
    for (search in ListUtils.emptyIfNull(coreSearches)) {
      if (barcode == search.barcode) return search
    }
    return null
  }

  override fun showSubmitBarcodeScreen(coreSearch: CoreSearchMovies) {
    // A null or empty barcode shows no picker at all.
    val barcode = coreSearch.barcode ?: return
    if (barcode.isEmpty()) return
    val boxSetPickerDialog = MovieBoxSetPicker().apply {
      this.barcode = barcode
      listener = object : MovieBoxSetPicker.Listener {
        override fun didSelectSingleMovie(movieBoxSetPicker: MovieBoxSetPicker) {
          // Both choices record the search and stop scanning before launching, because the result
          // callback needs the search and restarts scanning itself.
          searchForMissingBarcode = coreSearch
          barcodeScanFragment.stopScanning()
          missingBarcodeMovieResultLauncher.launch(MissingBarcodeActivityMovies.MissingBarcodeActivityMoviesInput(barcode))
        }

        override fun didSelectBoxSet(movieBoxSetPicker: MovieBoxSetPicker) {
          searchForMissingBarcode = coreSearch
          barcodeScanFragment.stopScanning()
          missingBarcodeBoxSetResultLauncher.launch(MissingBarcodeActivityBoxSet.MissingBarcodeActivityBoxSetInput(barcode))
        }
      }
      // Not cancelable, so the user must pick single movie or box set to leave the dialog.
      isCancelable = false
    }
    boxSetPickerDialog.show(childFragmentManager, MovieBoxSetPicker.FRAGMENT_TAG)
  }

  override fun doesBarcodeSearchExist(coreSearches: List<CoreSearchMovies>, barcode: String): Boolean {
    // Uses the same match as getSearchForBarcode, so it is true exactly when that method would
    // return a search.
    for (search in ListUtils.emptyIfNull(coreSearches)) {
      if (barcode == search.barcode) return true
    }
    return false
  }

  override fun handleErrorResponse(coreSearch: CoreSearch?, response: CLZResponse?): Boolean {
    return false
  }

  override fun isValidBarcodeForSearch(barcode: String): Boolean {
    return true
  }

  override fun showErrorMessageForInvalidBarcode(barcode: String) {
  }
}
