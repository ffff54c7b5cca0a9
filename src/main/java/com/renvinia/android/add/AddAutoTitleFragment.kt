/*
 * Runs the title-search tab of the add-auto screen: a typed title or an instant-search pick is
 * sent as a query, and the parsed movies fill the list in the title search child fragment. Tapping
 * a result either opens an editions list (reusing cached sub-results or fetching them) or opens a
 * bottom detail sheet, and adding from that sheet goes through the base class's add flow. One of
 * two layout managers is chosen in onCreate and drives all navigation. The phone manager pushes
 * the editions fragment onto the child back stack, while the tablet manager keeps both fragments
 * side by side in a split view. Queries run in lifecycleScope and update the child fragments when
 * the response returns.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.edit.EditPrefillValuesMovies
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersTitleSearch
import com.renvinia.android.search.InstantSearchResultMovie
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getShouldShowAddAutoOnboardingTitleTab
import com.renvinia.android.util.setShouldShowAddAutoOnboardingTitleTab
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.view.DraggableSplitViewOrientation
import com.renvinia.javamobile.android.movies.R
import kotlinx.coroutines.launch

class AddAutoTitleFragment : AddAutoTabFragment() {
    /**
     * Becomes true after the first search starts; willBecomeActive uses it to raise the soft
     * keyboard only while nothing has been searched yet.
     */
    private var didSearch = false
    /**
     * Both fields point to the same phone or tablet manager instance set in onCreate; this one
     * serves the view lifecycle and layout id, the other serves editions and details navigation.
     */
    private lateinit var layoutManager: LayoutManager
    private lateinit var advancedLayoutManager: AdvancedLayoutManager
    private lateinit var prefs: MoviePrefs

    /**
     * Both children are looked up by tag in onCreate so restored instances are reused, and are
     * created fresh only when no fragment with that tag exists.
     */
    private lateinit var titleSearchFragment: TitleSearchFragment
    private lateinit var editionsFragment: EditionsFragment

    private val titleSearchListener: TitleSearchFragment.Listener = object : TitleSearchFragment.Listener {
        override fun shouldSearch(searchString: String) {
            search(searchString)
        }

        // An instant-search pick runs a full query built from that result and shows the list, then
        // opens the first movie right away without waiting for a tap.
        override fun didSelectSaytResult(instantSearchResultMovie: InstantSearchResultMovie) {
            // A detached fragment has no context, so the pick is dropped and no loading indicator
            // is shown.
            val context = context ?: return

            val mSearchParameters = CoreSearchParametersBase(context, getIAPHelper(), prefs)

            val searchParameters = instantSearchResultMovie.generateSearchParameters(mSearchParameters, prefs)

            getAddTabListener()?.shouldShowLoading()

            // lifecycleScope cancels this coroutine when the fragment's lifecycle is destroyed, so
            // a late response does not touch destroyed views.
            lifecycleScope.launch {
                val response = QueryExecutor.mangledQuery(
                    context,
                    AppConstantsMovies.CONNECT_UTIL_APP_NAME,
                    prefs,
                    searchParameters.searchUrlString,
                    searchParameters.xmlQueryString,
                    CoreSearch.CoreSearchResponseParser()
                )

                // A missing body is parsed as an empty string, so on an error the list check below
                // still runs on whatever the parser returns.
                val body = response.result ?: ""
                val movies = searchParameters.parseSearchResultsFromXml(body) as List<CoreSearchResultMovies>

                getAddTabListener()?.shouldHideLoading()

                hideOnboardingView()

                // Unlike the result-tap path, an error here does not stop the list update below.
                if (response.isError) {
                    handleResponseError(response)
                }

                if (movies.isNotEmpty()) {
                    titleSearchFragment.searchResultsFragment.showNotFoundCell = false
                    titleSearchFragment.searchResultsFragment.searchResults = movies
                    val firstMovie = movies[0]
                    val subMovies = firstMovie.subResults as List<CoreSearchResultMovies>
                    // A first movie without sub-results goes to the editions pane on tablet, which
                    // has the flag set to true, and to the bottom sheet on phone.
                    if (subMovies.isEmpty()) {
                        if (advancedLayoutManager.shouldShowEditionsFragmentForSingleMovies()) {
                            titleSearchFragment.searchResultsFragment.highlightedSearchResult = firstMovie
                            advancedLayoutManager.showEditionsFragment()
                            editionsFragment.setSearchResults(firstMovie, listOf())
                        } else {
                            showBottomDetailSheetFor(firstMovie)
                        }
                    } else {
                        titleSearchFragment.searchResultsFragment.highlightedSearchResult = firstMovie
                        advancedLayoutManager.showEditionsFragment()
                        editionsFragment.setSearchResults(firstMovie, subMovies)
                        editionsFragment.reload()
                        advancedLayoutManager.didLoadEditionsFragment()
                    }
                }
            }
        }
    }

    /**
     * Handles taps on the result list, the add-manually cell and cover taps.
     */
    private val moviesFragmentListener = object : NewCoreSearchResultsFragmentMovies.Listener {
        override fun didSelectSearchResult(coreSearchResult: CoreSearchResultMovies) {
            titleSearchFragment.hideKeyboard()

            titleSearchFragment.searchResultsFragment.highlightedSearchResult = coreSearchResult
            // A positive numMedia sends the tap down the editions path. Zero or less uses the same
            // single-movie choice as the instant-search pick.
            if (coreSearchResult.numMedia > 0) {
                advancedLayoutManager.showEditionsFragment()

                editionsFragment.updateTopBarsContent(coreSearchResult)

                val subResults = coreSearchResult.subResults
                // Sub-results already cached on the tapped result are shown at once, with no
                // network round trip.
                if (subResults != null && subResults.isNotEmpty()) {
                    editionsFragment.setSearchResults(coreSearchResult, subResults as List<CoreSearchResultMovies>)
                    advancedLayoutManager.didLoadEditionsFragment()
                } else {
                    // The editions fragment has already been shown and its top bar filled before
                    // this point, so a detached fragment leaves it empty.
                    val context = context ?: return

                    val searchParameters = coreSearchResult.generateCoreSearchParametersForMedia(context, getIAPHelper(), prefs)

                    getAddTabListener()?.shouldShowLoading()

                    lifecycleScope.launch {
                        val response = QueryExecutor.mangledQuery(
                            context,
                            AppConstantsMovies.CONNECT_UTIL_APP_NAME,
                            prefs,
                            searchParameters.searchUrlString,
                            searchParameters.xmlQueryString,
                            CoreSearch.CoreSearchResponseParser()
                        )

                        val body = response.result ?: ""
                        val movies = searchParameters.parseSearchResultsFromXml(body) as List<CoreSearchResultMovies>

                        getAddTabListener()?.shouldHideLoading()

                        if (response.isError) {
                            // Errors from the editions fetch are shown in a dialog, and no
                            // editions are loaded.
                            ThreeButtonDialogFragment.newInstance("Error", response.responseMessage).show(childFragmentManager)
                        } else if (movies.isNotEmpty()) {
                            val searchResultWithEditions = movies[0]
                            // The fetched editions are stored on the tapped result, so the next
                            // tap on it takes the cached branch above.
                            coreSearchResult.subResults = searchResultWithEditions.subResults

                            val subMovies = searchResultWithEditions.subResults
                            if (subMovies != null && subMovies.isNotEmpty()) {
                                editionsFragment.setSearchResults(coreSearchResult, subMovies as List<CoreSearchResultMovies>)
                                advancedLayoutManager.didLoadEditionsFragment()
                            }
                        }
                    }
                }
            } else {
                if (advancedLayoutManager.shouldShowEditionsFragmentForSingleMovies()) {
                    advancedLayoutManager.showEditionsFragment()
                    editionsFragment.setSearchResults(coreSearchResult, listOf())
                    advancedLayoutManager.didLoadEditionsFragment()
                } else {
                    showBottomDetailSheetFor(coreSearchResult)
                }
            }
        }

        // Opens manual entry with the current search text as the first prefill value and an empty
        // string as the second.
        override fun didSelectAddManually() {
            getAddTabListener()?.showAddManually(getEditPrefillValues())
        }

        override fun shouldShowFullCover(coverUrl: String) {
            getAddTabListener()?.shouldShowFullCover(this@AddAutoTitleFragment, coverUrl, null)
        }
    }

    private val editionsFragmentListener = object : EditionsFragment.Listener {
        override fun onBackButtonClicked() {
            // On phone this pops the editions entry off the child back stack. On tablet the
            // editions fragment was added without a back stack entry, so the pop finds nothing.
            popBackStack()
        }

        override fun didSelectSearchResult(coreSearchResultMovies: CoreSearchResultMovies) {
            showBottomDetailSheetFor(coreSearchResultMovies)
        }
    }

    private val detailsSheetListener = object : MovieDetailBottomSheet.Listener {
        override fun shouldAddSearchResult(
            bottomSheet: MovieDetailBottomSheet,
            searchResultMovies: CoreSearchResultMovies,
            collectionStatus: CollectionStatus
        ) {
            // The single result is wrapped in a mutable list because the shared add pipeline
            // prepares and adds lists. The options come from getAddSearchResultsOptions, which
            // returns defaults here.
            val array = mutableListOf<CoreSearchResult>(searchResultMovies)
            prepareSearchResultsForAdding(array)
            shouldAddSearchResults(array, collectionStatus, getAddSearchResultsOptions(array))
        }
    }

    /**
     * Once the editions fragment can no longer be found by tag, as after the phone back stack pops
     * it, its highlight is cleared so a stale selection is not shown when it is pushed again.
     */
    private val onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val editionsFragmentByTag = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS)
        if (editionsFragmentByTag == null) {
            editionsFragment.highlightedSearchResult = null
        }
    }

    /**
     * getLayoutResourceId reads the lateinit layoutManager, so the manager must be assigned before
     * super.onCreate and before anything else asks for the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplicationMovies.instance.prefs

        val layoutType = determineLayout()

        if (layoutType == AddAutoTabFragment.Layout.PHONE) {
            val layoutManager = PhoneLayoutManagerTitle()

            this.layoutManager = layoutManager
            advancedLayoutManager = layoutManager
        } else {
            val layoutManager = TabletLayoutManagerTitle()

            this.layoutManager = layoutManager
            advancedLayoutManager = layoutManager
        }

        super.onCreate(savedInstanceState)

        // After a configuration change the child fragment manager still holds the old children.
        // Reusing them by tag avoids adding duplicates, and the listeners are set again because
        // they are not restored.
        titleSearchFragment = (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_TITLE_SEARCH) as? TitleSearchFragment)
            ?: TitleSearchFragment()
        titleSearchFragment.setListener(titleSearchListener)

        editionsFragment = (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS) as? EditionsFragment)
            ?: EditionsFragment()
        editionsFragment.listener = editionsFragmentListener
        childFragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layoutManager.onViewCreated(view)

        // The list listener is set only after layoutManager.onViewCreated has added the title
        // search fragment and executed the transaction.
        titleSearchFragment.searchResultsFragment.listener = moviesFragmentListener
    }

    override fun onDestroyView() {
        super.onDestroyView()

        layoutManager.onViewDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Dismisses any detail sheet left open when the fragment was paused.
        dismissDetailSheet()
    }

    private fun dismissDetailSheet() {
        // Uses the same tag that showBottomDetailSheetFor uses. dismissAllowingStateLoss lets the
        // dismiss go through even after state has been saved.
        val detailSheetByTag = childFragmentManager.findFragmentByTag("ModalBottomSheet")
        if (detailSheetByTag is MovieDetailBottomSheet) {
            detailSheetByTag.dismissAllowingStateLoss()
        }
    }

    private fun getEditPrefillValues(): EditPrefillValuesMovies {
        val searchText = titleSearchFragment.searchText

        val prefillValues = EditPrefillValuesMovies(searchText, "")

        return prefillValues
    }

    private fun showBottomDetailSheetFor(searchResult: CoreSearchResultMovies) {
        // Each call creates and shows a new sheet; a sheet that is already showing is not
        // dismissed here.
        val bottomSheet = MovieDetailBottomSheet()
        bottomSheet.searchResult = searchResult
        bottomSheet.listener = detailsSheetListener
        bottomSheet.show(childFragmentManager, "ModalBottomSheet")
    }

    /**
     * Clears the old highlight and turns on the not-found cell, builds title-search parameters
     * from the current prefs, then queries in a coroutine.
     */
    private fun search(searchText: String) {
        titleSearchFragment.searchResultsFragment.highlightedSearchResult = null
        titleSearchFragment.searchResultsFragment.showNotFoundCell = true

        // Without a context only the two flags above have changed; no query runs and didSearch
        // stays false.
        val context = context ?: return

        val mSearchParameters = CoreSearchParametersBase(context, getIAPHelper(), prefs)
        val searchParameters = CoreSearchParametersTitleSearch(
            mSearchParameters,
            prefs.preferredDataLanguage.code,
            searchText, prefs.adultSearchEnabled,
            prefs.searchMovies,
            prefs.searchBoxSets,
            prefs.searchTvSeries,
            prefs.currentAudienceRatingRegion
        )

        hideOnboardingView()

        getAddTabListener()?.shouldShowLoading()

        titleSearchFragment.hideKeyboard()

        lifecycleScope.launch {
            val response = QueryExecutor.mangledQuery(
                context,
                AppConstantsMovies.CONNECT_UTIL_APP_NAME,
                prefs,
                searchParameters.searchUrlString,
                searchParameters.xmlQueryString,
                CoreSearch.CoreSearchResponseParser()
            )

            val body = response.result ?: ""
            // A null parse result becomes an empty list, which triggers the no-results snackbar
            // below when the response had no error.
            val results = searchParameters.parseSearchResultsFromXml(body) ?: listOf<CoreSearchResult>()

            getAddTabListener()?.didChangeSelection(this@AddAutoTitleFragment)

            if (response.isError) {
                handleResponseError(response)
            }

            // Empties the editions pane so editions from an earlier search are not left beside the
            // new list, which matters on tablet where the pane stays visible.
            editionsFragment.highlightedSearchResult = null
            editionsFragment.setSearchResults(null, listOf())

            getAddTabListener()?.shouldHideLoading()

            titleSearchFragment.searchResultsFragment.searchResults = results as List<CoreSearchResultMovies>
            titleSearchFragment.searchResultsFragment.scrollToTop()

            // The snackbar appears only for a successful response with zero results; errors are
            // left to handleResponseError.
            if (!response.isError && results.isEmpty()) {
                CLZSnackBar.showSnackBar(activity, "No results found", 0)
            }
        }

        // launch does not wait for the coroutine, so these steps run without waiting for the query
        // to finish.
        didSearch = true

        // This local value shadows the editionsFragment field. On phone, when the editions
        // fragment is on the back stack, one pop returns to the result list. On tablet the
        // fragment is present but has no back stack entry, so popBackStack finds a count of 0 and
        // returns false.
        val editionsFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS)
        if (editionsFragment != null) {
            popBackStack()
        }

        hideOnboardingView()
    }

    /**
     * Callback for a search run by CoreSearch through the base class; it mirrors the start of the
     * coroutine path in search.
     */
    override fun coreSearchDidStart(coreSearch: CoreSearch) {
        super.coreSearchDidStart(coreSearch)

        getAddTabListener()?.shouldShowLoading()

        titleSearchFragment.hideKeyboard()
    }

    /**
     * Mirrors the end of the coroutine path: clears editions, hides loading, shows the results and
     * the no-results snackbar when needed.
     */
    override fun coreSearchDidEnd(coreSearch: CoreSearch, response: CLZResponse) {
        super.coreSearchDidEnd(coreSearch, response)

        editionsFragment.highlightedSearchResult = null
        editionsFragment.setSearchResults(null, listOf())

        getAddTabListener()?.shouldHideLoading()

        val mutableSearchResults: List<CoreSearchResult> = coreSearch.coreSearchResults ?: listOf()

        titleSearchFragment.searchResultsFragment.searchResults = mutableSearchResults as List<CoreSearchResultMovies>
        titleSearchFragment.searchResultsFragment.scrollToTop()

        if (!response.isError && mutableSearchResults.size == 0) {
            CLZSnackBar.showSnackBar(activity, "No results found", 0)
        }
    }

    override fun getLayoutResourceId(): Int {
        return layoutManager.layoutResourceId
    }

    /**
     * Returns false when the fragment is not added or its state is already saved, because popping
     * after state is saved would throw. Otherwise it pops at most one entry and reports whether
     * there was one.
     */
    override fun popBackStack(): Boolean {
        if (!isAdded || childFragmentManager.isStateSaved) {
            return false
        }

        val backStackEntryCount = childFragmentManager.backStackEntryCount
        if (backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }

        return false
    }

    override fun isLoading(): Boolean {
        return false
    }

    override fun willBecomeActive() {
        // The keyboard is raised only before the first search. The isInitialized check covers
        // calls that arrive before onCreate has set titleSearchFragment.
        if (!didSearch) {
            if (this::titleSearchFragment.isInitialized) {
                titleSearchFragment.tryShowSoftInputOnMainSearch()
            }
        }

        getAddTabListener()?.didChangeSelection(this)
    }

    override fun willBecomeInactive() {
        if (this::titleSearchFragment.isInitialized) {
            titleSearchFragment.clearFocusOnSearchBar()
        }
    }

    override fun isInActionMode(): Boolean {
        return false
    }

    override fun shouldLockPortrait(): Boolean {
        return false
    }

    /**
     * After results are added, each is deselected and the phone details entry is popped if
     * present. Both lists are then reloaded and the detail sheet is dismissed.
     */
    override fun activityAddedSearchResults(searchResults: MutableList<CoreSearchResult>) {
        for (searchResult in searchResults) {
            searchResult.deSelectAll()
        }

        advancedLayoutManager.popDetailsFragment()
        getAddTabListener()?.didChangeSelection(this)
        titleSearchFragment.searchResultsFragment.reload()
        editionsFragment.reload()
        dismissDetailSheet()
    }

    override fun getAddActionForAnalytics(): String {
        return "add_by_title"
    }

    override fun getNumberOfUnsavedBarcodeResults(): Int {
        return 0
    }

    override fun navigateToSearchable() {
        if (!childFragmentManager.isStateSaved) {
            // popBackStack is asynchronous, so executePendingTransactions runs on each pass to
            // make backStackEntryCount drop. Without it the loop would keep seeing the same count.
            while (childFragmentManager.backStackEntryCount > 0) {
                childFragmentManager.popBackStack()
                childFragmentManager.executePendingTransactions()
            }
        }
    }

    override fun clearSearchAndFocusKeyboard() {
        titleSearchFragment.clearSearchAndFocusKeyboard()
    }

    override fun getFragment(): AddAutoTitleFragment {
        return this
    }

    override fun getAddTabTitle(): String {
        return "Title"
    }

    /**
     * Returns default options whatever results are passed in.
     */
    override fun getAddSearchResultsOptions(searchResults: MutableList<CoreSearchResult>): AddSearchResultsServiceOptions {
        return AddSearchResultsServiceOptions()
    }

    override fun shouldShowOnboardingView(): Boolean {
        // The onboarding flag is kept in prefs; userDidDismissOnboardingView sets it to false, so
        // once dismissed the view does not return.
        return prefs.getShouldShowAddAutoOnboardingTitleTab()
    }

    override fun userDidDismissOnboardingView() {
        prefs.setShouldShowAddAutoOnboardingTitleTab(false)
    }

    /**
     * Margins are in dp, left 32 and top 64, and position the onboarding view over the title
     * search fragment returned below.
     */
    override fun getOnboardingLeftMarginDp(): Int {
        return 32
    }

    override fun getOnboardingTopMarginDp(): Int {
        return 64
    }

    override fun getOnboardingText(): String {
        return "Find your movie by\nentering the title.\n\nUse the tabs at the top\nfor other ways to add movies!"
    }

    override fun getOnboardingLayoutId(): Int {
        return R.layout.addauto_onboarding_common
    }

    override fun getFragmentForOnboarding(): OnboardingViewAddable {
        return titleSearchFragment
    }

    /**
     * Implemented by both layout managers, so the listeners above can navigate without checking
     * whether the device is a phone or a tablet.
     */
    interface AdvancedLayoutManager {
        fun shouldShowEditionsFragmentForSingleMovies(): Boolean
        fun showEditionsFragment()
        fun popDetailsFragment()
        fun showDetailsFragment()
        fun didLoadEditionsFragment()
        fun unloadDetails()
    }

    /**
     * On tablet, the title search and the editions list share a vertical draggable split view, so
     * both stay visible and no back stack entries are made.
     */
    private inner class TabletLayoutManagerTitle : AddAutoTabFragment.TabletLayoutManager(), AdvancedLayoutManager {
        override fun getLayoutResourceId(): Int {
            return R.layout.addauto_title_tablet
        }

        override fun onViewCreated(view: View) {
            super.onViewCreated(view)

            // The back button is hidden because on tablet the editions fragment has no back stack
            // entry to pop.
            editionsFragment.hideBackButton = true
            val titleFragmentByTag = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_TITLE_SEARCH)
            if (titleFragmentByTag == null) {
                childFragmentManager.beginTransaction().add(titleSearchFragment, FRAGMENT_TAG_TITLE_SEARCH).commit()
            }

            val editionsFragmentByTag = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS)
            if (editionsFragmentByTag == null) {
                childFragmentManager.beginTransaction().add(editionsFragment, FRAGMENT_TAG_EDITIONS).commit()
            }

            // Runs the adds right away, so both fragments are attached before they are given to
            // the split view.
            childFragmentManager.executePendingTransactions()

            mRootViewGroup.addView(mSplitView1)
            mSplitView1.orientation = DraggableSplitViewOrientation.VERTICAL
            mSplitView1.firstController = titleSearchFragment
            mSplitView1.secondController = editionsFragment
            // The editions pane hides its UI while it has no content, as after a new search clears
            // it.
            editionsFragment.shouldHideUiOnEmpty = true
            titleSearchFragment.searchResultsFragment.showHighlightedCells = true
        }

        override fun onViewDestroy() {
            super.onViewDestroy()

            val titleFragmentByTag = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_TITLE_SEARCH)
            if (titleFragmentByTag == null) {
                childFragmentManager.beginTransaction().remove(titleSearchFragment).commit()
            }

            val editionsFragmentByTag = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS)
            if (editionsFragmentByTag == null) {
                childFragmentManager.beginTransaction().remove(editionsFragment).commit()
            }

            childFragmentManager.executePendingTransactions()
        }

        override fun getAddAutoSplitterSettingsId(): String {
            return "SPLITTER_ID_TITLE_TABLET"
        }

        override fun restoreSplitterPositions(splitterSettings: Prefs.AddAutoSplitterSettings?) {
            super.restoreSplitterPositions(splitterSettings)

            if (isInPortraitMode) {
                splitterSettings?.let {
                    // A saved value of -1 means no position was stored, so the default split
                    // stays; return here leaves restoreSplitterPositions, not just the let block.
                    if (it.spl1Portrait == -1f) {
                        return
                    }

                    // The position is stored as a float and truncated to an Int pixel position, so
                    // 412.7 becomes 412.
                    mSplitView1.splitPosition = it.spl1Portrait.toInt()
                    mSplitView1.requestLayout()
                }
            } else {
                splitterSettings?.let {
                    if (it.spl1Landscape == -1f) {
                        return
                    }

                    mSplitView1.splitPosition = it.spl1Landscape.toInt()
                    mSplitView1.requestLayout()
                }
            }
        }

        override fun showImageFullScreen(coverUrl: String?) {
            // tablet does nothing here
        }

        /**
         * Returning true sends single movies with no editions into the always-visible editions
         * pane instead of a bottom sheet.
         */
        override fun shouldShowEditionsFragmentForSingleMovies(): Boolean {
            return true
        }

        override fun showEditionsFragment() {
            // tablet does nothing here
        }

        override fun popDetailsFragment() {
            // tablet does nothing here
        }

        override fun showDetailsFragment() {
            // tablet does nothing here
        }

        override fun loadSearchResultInDetailsFragment(searchResult: CoreSearchResult) {
            // tablet does nothing here
        }

        override fun didLoadEditionsFragment() {
            // tablet does nothing here
        }

        override fun unloadDetails() {
            // tablet does nothing here
        }
    }

    /**
     * On phone, the title search fills addAutoRoot and the editions list is pushed over it as a
     * back stack entry.
     */
    private inner class PhoneLayoutManagerTitle : AddAutoTabFragment.PhoneLayoutManager(), AdvancedLayoutManager {
        override fun getLayoutResourceId(): Int {
            return R.layout.addauto_title_phone
        }

        override fun onViewCreated(view: View) {
            super.onViewCreated(view)

            val titleFragmentByTag = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_TITLE_SEARCH)
            if (titleFragmentByTag == null) {
                childFragmentManager.beginTransaction().add(R.id.addAutoRoot, titleSearchFragment, FRAGMENT_TAG_TITLE_SEARCH).commit()
            }

            childFragmentManager.executePendingTransactions()
        }

        override fun getAddAutoSplitterSettingsId(): String {
            return "SPLITTER_ID_TITLE_PHONE"
        }

        override fun shouldShowEditionsFragmentForSingleMovies(): Boolean {
            // Returning false sends single movies straight to the bottom detail sheet.
            return false
        }

        override fun showEditionsFragment() {
            // When the activity is gone or finishing, or state is already saved, the push is
            // skipped and callers still fill the unattached editions fragment.
            if (activity != null &&
                !requireActivity().isFinishing &&
                !childFragmentManager.isStateSaved
            ) {
                // The fragment is pushed only when it is not already attached, so a second tap
                // while editions are showing keeps the same entry and adds no new one.
                if (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDITIONS) == null) {
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.addToBackStack(null)
                    transaction.setCustomAnimations(
                        R.anim.fragment_slide_in_from_right,
                        R.anim.fragment_slide_out_to_left,
                        R.anim.fragment_slide_in_from_left,
                        R.anim.fragment_slide_out_to_right
                    )
                    transaction.add(R.id.addAutoRoot, editionsFragment, FRAGMENT_TAG_EDITIONS)
                    transaction.commit()
                    // Executing now attaches the fragment at once. clearContent then wipes the old
                    // content before callers call setSearchResults.
                    childFragmentManager.executePendingTransactions()

                    editionsFragment.clearContent()
                }
            }
        }

        override fun popDetailsFragment() {
            val backStackEntryCount = childFragmentManager.backStackEntryCount
            // Pops only when exactly two entries exist; with just the editions entry, a count of
            // 1, nothing is popped.
            if (backStackEntryCount == 2) {
                popBackStack()
            }
        }

        override fun showDetailsFragment() {
        }

        override fun loadSearchResultInDetailsFragment(searchResult: CoreSearchResult) {
        }

        override fun didLoadEditionsFragment() {
        }

        override fun unloadDetails() {
            // Clears the editions highlight.
            editionsFragment.highlightedSearchResult = null
        }

        override fun showImageFullScreen(coverUrl: String?) {
            // Null or empty cover URLs are ignored; only a real URL opens the full cover view.
            if (coverUrl != null && coverUrl.isNotEmpty()) {
                getAddTabListener()?.shouldShowFullCover(this@AddAutoTitleFragment, coverUrl, null)
            }
        }
    }

    companion object {
        /**
         * Tags used to find restored child fragments and to check whether the editions fragment is
         * currently attached.
         */
        private const val FRAGMENT_TAG_TITLE_SEARCH = "FRAGMENT_TAG_TITLE_SEARCH"
        private const val FRAGMENT_TAG_EDITIONS = "FRAGMENT_TAG_EDITIONS"
        private const val FRAGMENT_TAG_DETAILS = "FRAGMENT_TAG_DETAILS"
    }
}
