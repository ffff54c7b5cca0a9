/*
 * Lets the user add a movie by typing, or copying to the clipboard, an IMDb number or URL. Each
 * query is sent as an IMDb URL search, and the first result and its sub-results go to a child
 * EditionsFragment. Picking an entry there opens a MovieDetailBottomSheet, whose add callback
 * sends the result to the base class's shouldAddSearchResults. Clipboard searches run when the tab
 * becomes active, or on resume while it is active; lastImdbQuery keeps the same clipboard text
 * from being searched twice. onCreate must run before onViewCreated, because it creates or
 * recovers the editionsFragment that onViewCreated attaches.
 */
package com.renvinia.android.add

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersImdbUrlSearch
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.TextInputLayoutUtil
import com.renvinia.android.util.shouldShowAddAutoOnboardingImdbTab
import com.renvinia.javamobile.android.movies.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import jarjar.org.apache.commons.lang3.StringUtils
import kotlinx.coroutines.launch

class AddAutoImdbFragment : AddAutoTabFragment() {
    /**
     * Only checkClipboardAndSearch sets this, so typed searches never change it. Copying the same
     * text again does not trigger a new search.
     */
    private var lastImdbQuery: String? = null

    private lateinit var searchBarInputLayout: TextInputLayout
    private lateinit var searchBar: TextInputEditText
    lateinit var editionsFragment: EditionsFragment

    private lateinit var clipboardManager: ClipboardManager

    private var didPutFocusInSearchBar: Boolean = false

    /**
     * Set by willBecomeActive and willBecomeInactive. onResume reads it so that only the active
     * tab reacts to the clipboard.
     */
    private var isActive: Boolean = false
    lateinit var prefs: MoviePrefs
    lateinit var appConstants: AppConstants

    private lateinit var inputMethodManager: InputMethodManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = CLZApplicationMovies.getInstance().prefs
        appConstants = CLZApplicationMovies.getInstance().appConstants

        inputMethodManager = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // After recreation the child FragmentManager restores the editions fragment under its tag.
        // Reusing it here attaches the listener to the restored instance instead of a detached new
        // one.
        val fragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS)
        editionsFragment = (fragment as? EditionsFragment) ?: EditionsFragment()
        editionsFragment.listener = editionsFragmentListener
        editionsFragment.hideBackButton = true
        editionsFragment.shouldHideUiOnEmpty = true
        clipboardManager = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.addauto_imdb
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutResourceId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds the child only when none exists under the tag, so a restored instance is not added
        // twice.
        val fragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS)
        if (fragment == null) {
            childFragmentManager.beginTransaction().add(R.id.addAutoContent, editionsFragment, FRAGMENT_TAG_EDITIONS).commit()
        }

        searchBarInputLayout = view.findViewById(R.id.textInputLayout)
        searchBar = view.findViewById(R.id.searchBar)
        attachEnterActionToTextView(searchBar)

        TextInputLayoutUtil.addClearEndButton(searchBarInputLayout)
     }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Returning to the app with a newly copied IMDb link starts a search without any typing.
        if (isActive) {
            checkClipboardAndSearch()
        }
        dismissDetailSheet()
    }

    private val editionsFragmentListener: EditionsFragment.Listener = object : EditionsFragment.Listener {
        override fun onBackButtonClicked() {
            popBackStack()
        }

        override fun didSelectSearchResult(coreSearchResultMovies: CoreSearchResultMovies) {
            showBottomDetailSheetFor(coreSearchResultMovies)
        }
    }

    private fun dismissDetailSheet() {
        // The tag must match the one used in showBottomDetailSheetFor. dismissAllowingStateLoss
        // still works after the fragment state has been saved.
        val fragment = childFragmentManager.findFragmentByTag("ModalBottomSheet") as? MovieDetailBottomSheet
        fragment?.dismissAllowingStateLoss()
    }

    private fun showBottomDetailSheetFor(searchResult: CoreSearchResultMovies) {
        val movieDetailBottomSheet = MovieDetailBottomSheet()
        movieDetailBottomSheet.searchResult = searchResult
        movieDetailBottomSheet.listener = detailsSheetListener
        movieDetailBottomSheet.show(childFragmentManager, "ModalBottomSheet")

    }

    private val detailsSheetListener: MovieDetailBottomSheet.Listener = object : MovieDetailBottomSheet.Listener {
        override fun shouldAddSearchResult(bottomSheet: MovieDetailBottomSheet, searchResultMovies: CoreSearchResultMovies, collectionStatus: CollectionStatus) {
            // The base add methods take lists, so the single chosen result is wrapped in a
            // one-element list.
            val searchResults = mutableListOf<CoreSearchResult>(searchResultMovies)
            prepareSearchResultsForAdding(searchResults)
            shouldAddSearchResults(searchResults, collectionStatus, getAddSearchResultsOptions(searchResults))

            bottomSheet.dismiss()
        }
    }

    override fun shouldLockPortrait(): Boolean {
        return false
    }

    private fun tryShowSoftInputOnMainSearch() {
        if (!this::searchBar.isInitialized) {
            return
        }

        searchBar.requestFocus()
        didPutFocusInSearchBar = true

        // showSoftInput returns false when the keyboard could not be shown at that moment. It is
        // retried once, 300 ms later, through a Handler on the current thread's looper.
        val didShow = inputMethodManager.showSoftInput(searchBar, 0)

        if (!didShow) {
            // try delayed
            val handler = Handler()
            handler.postDelayed({
                inputMethodManager.showSoftInput(searchBar, 0)
            }, 300)
        }
    }

    private fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(requireActivity().findViewById<View>(android.R.id.content).windowToken, 0)
    }

    private fun search(query: String) {
        val appContext = context ?: return
        // Returns early if the fragment is detached, since the search parameters and the query
        // both need a context.
        val searchBase = CoreSearchParametersBase(appContext, iapHelper, prefs)
        val audienceRatingRegion = prefs.currentAudienceRatingRegion
        // The query text is passed as entered, with the language fixed to "en" and the region
        // taken from prefs.
        val search = CoreSearchParametersImdbUrlSearch(searchBase, "en", query, audienceRatingRegion)

        hideOnboardingView()
        addTabListener?.shouldShowLoading()
        lifecycleScope.launch {
            val responseUserAgent = appConstants.connectUtilAppName
            val responseSearchUrlString = search.searchUrlString
            val responseQueryParamsString = search.xmlQueryString
            val responseParser = CoreSearch.CoreSearchResponseParser()
            val response = QueryExecutor.mangledQuery(appContext, responseUserAgent, prefs, responseSearchUrlString, responseQueryParamsString, responseParser)
            // A null response body is parsed as an empty string, and a null parse result becomes
            // an empty list, so the loading indicator is still hidden below.
            val searchResults = search.parseSearchResultsFromXml(response.result ?: "") ?: emptyList()

            addTabListener?.didChangeSelection(this@AddAutoImdbFragment)

            if (response.isError) {
                handleResponseError(response)
            }

            addTabListener?.shouldHideLoading()

            editionsFragment.highlightedSearchResult = null
            val resultSize = searchResults.size
            // The no-results snackbar appears only for a successful empty response. For example,
            // an error with zero results matches neither branch: handleResponseError reports it
            // and the current list stays as it is.
            if (!response.isError && searchResults.size == 0) {
                CLZSnackBar.showSnackBar(activity, "No results found", Snackbar.LENGTH_LONG)
                editionsFragment.setSearchResults(null, emptyList())
            } else if (resultSize > 0) {
                // The first result is treated as the main movie, and its subResults fill the list
                // of editions beneath it.
                val mainSearchResult = searchResults[0] as CoreSearchResultMovies
                editionsFragment.setSearchResults(searchResults[0] as CoreSearchResultMovies, mainSearchResult.subResults as List<CoreSearchResultMovies>)
            }
        }

        // pop the editions fragment back stack if the fragment is present
        if (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS) != null) {
            popBackStack()
        }

        hideOnboardingView()
    }

    override fun getOnboardingLayoutId(): Int {
        return R.layout.include_addauto_imdb_onboarding_view
    }

    override fun getOnboardingTopMarginDp(): Int {
        return 4
    }

    override fun getOnboardingLeftMarginDp(): Int {
        return 32
    }

    override fun shouldShowOnboardingView(): Boolean {
        return prefs.shouldShowAddAutoOnboardingImdbTab
    }

    override fun userDidDismissOnboardingView() {
        prefs.shouldShowAddAutoOnboardingImdbTab = false
    }

    override fun getOnboardingText(): String {
        return "Find your movie by entering\nthe IMDb number or URL"
    }

    override fun getFragmentForOnboarding(): OnboardingViewAddable {
        return editionsFragment
    }

    private fun checkClipboardAndSearch() {
        if (!this::clipboardManager.isInitialized) {
            return
        }
        // Only the first item of the primary clip is examined.
        if ((clipboardManager.primaryClip?.itemCount ?: 0) > 0) {
            val item = clipboardManager.primaryClip?.getItemAt(0)
            val text = item?.text?.toString()

            if (text != null) {
                // Matches any run of five or more digits anywhere in the text. "abc 12345"
                // matches, while "1234" does not.
                val regex = Regex("[0-9]{5,}")
                val containsImdb = regex.containsMatchIn(text)

                if (containsImdb) {
                    // drop anything in front of the URL
                    var m = text
                    val httpIndex = m.indexOf("http")
                    // Drops only text that comes before "http". An index of 0 (text already starts
                    // with http) or -1 (no http) leaves the text unchanged, so "see: http…"
                    // becomes "http…".
                    if (httpIndex > 0) {
                        m = m.substring(httpIndex)
                    }

                    if (m != lastImdbQuery) {
                        lastImdbQuery = m

                        // Posted rather than run inline, so filling the search bar and starting
                        // the search happen after the current lifecycle callback returns.
                        val handler = Handler()
                        handler.post(Runnable {
                            searchBar.setText(m)
                            searchBar.setSelection(m.length)
                            search(m)
                        })
                    }
                }
            }
        }
    }

    override fun coreSearchDidStart(coreSearch: CoreSearch) {
        super.coreSearchDidStart(coreSearch)
        addTabListener?.shouldShowLoading()
    }

    /**
     * Handles results from a CoreSearch run by the base class, in the same way as the coroutine in
     * search.
     */
    override fun coreSearchDidEnd(coreSearch: CoreSearch, response: CLZResponse) {
        super.coreSearchDidEnd(coreSearch, response)
        addTabListener?.shouldHideLoading()

        editionsFragment.highlightedSearchResult = null
        val searchResults = coreSearch.coreSearchResults ?: emptyList()
        val resultSize = coreSearch.coreSearchResults.size
        if (!response.isError && coreSearch.coreSearchResults.size == 0) {
            CLZSnackBar.showSnackBar(activity, "No results found", Snackbar.LENGTH_LONG)
            editionsFragment.setSearchResults(null, emptyList())
        } else if (resultSize > 0) {
            val mainSearchResult = searchResults[0] as CoreSearchResultMovies
            editionsFragment.setSearchResults(searchResults[0] as CoreSearchResultMovies, mainSearchResult.subResults as List<CoreSearchResultMovies>)
        }
    }

    protected fun detachEnterActionToTextView(searchbar: EditText) {
        searchbar.setOnEditorActionListener(null)
    }

    protected fun attachEnterActionToTextView(searchBar: EditText) {
        searchBar.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent?.action == KeyEvent.ACTION_DOWN && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (searchBar.getText() != null && StringUtils.isNotEmpty(searchBar.getText().toString())) {
                    search(searchBar.getText().toString())
                    hideKeyboard()
                }
                return@setOnEditorActionListener true
            }
            false

        }
    }

    override fun popBackStack(): Boolean {
        // Pops only when the fragment is attached, its state is not saved (popping after a save
        // throws), and an entry exists. The return value tells callers whether anything was
        // popped.
        if (isAdded && !childFragmentManager.isStateSaved && childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    override fun isLoading(): Boolean {
        return false
    }

    override fun willBecomeActive() {
        isActive = true
        // Checks the clipboard each time the tab is switched to, in addition to the check in
        // onResume.
        checkClipboardAndSearch()
    }

    override fun willBecomeInactive() {
        isActive = false
        // Clearing focus stops the hidden tab's search bar from keeping the keyboard.
        searchBar.clearFocus()
    }

    override fun activityAddedSearchResults(searchResults: List<CoreSearchResult>) {
        // Clears the selection on every result just added, tells the listener the selection
        // changed, and reloads the editions list so it shows the cleared state.
        for (searchResult in searchResults) {
            searchResult.deSelectAll()
        }
        addTabListener?.didChangeSelection(this)
        editionsFragment.reload()

        // Closes a detail sheet left open from the add flow.
        dismissDetailSheet()
    }

    override fun getAddActionForAnalytics(): String {
        return "add_by_imdb"
    }

    override fun clearSearchAndFocusKeyboard() {
        // The field is emptied before focus and the keyboard are requested.
        searchBar.setText("")
        tryShowSoftInputOnMainSearch()
    }

    override fun getAddTabTitle(): String {
        return "IMDb Nr."
    }

    override fun getFragment(): AddAutoImdbFragment {
        return this
    }

    /**
     * This tab has no barcode results, so the count is always 0.
     */
    override fun getNumberOfUnsavedBarcodeResults(): Int {
        return 0
    }

    override fun getAddSearchResultsOptions(searchResults: List<CoreSearchResult>): AddSearchResultsServiceOptions {
        // Returns default options whatever results are passed.
        return AddSearchResultsServiceOptions()
    }

    override fun isInActionMode(): Boolean {
        return false
    }

    override fun navigateToSearchable() {

    }

    companion object {
        /**
         * This tag is shared by the lookup in onCreate, the add in onViewCreated and the presence
         * check in search; changing it in one place only would break fragment restoration.
         */
        private val FRAGMENT_TAG_EDITIONS = "FRAGMENT_TAG_EDITIONS"
    }
}
