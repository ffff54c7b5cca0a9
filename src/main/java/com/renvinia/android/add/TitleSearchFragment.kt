/*
 * Shows a title search bar with an instant-suggestion list, laid over a child fragment that lists
 * search results. onCreate reads the prefs and builds the InstantSearchHelper. onViewCreated then
 * wires the bar's editor action, the suggestion adapter and the settings provider into that
 * helper, and adds the results fragment once. onDestroyView detaches the helper. An entered query
 * or a "show all" pick goes to listener.shouldSearch, and a tapped suggestion goes to
 * listener.didSelectSaytResult; both paths first force-hide the suggestions. The keyboard and
 * focus helpers check that searchBar has been bound, so calls made before the view is created do
 * nothing.
 */
package com.renvinia.android.add

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.search.InstantSearchManagerMovies
import com.renvinia.android.search.InstantSearchResult
import com.renvinia.android.search.InstantSearchResultMovie
import com.renvinia.android.util.TextInputLayoutUtil
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size
import com.renvinia.javamobile.android.movies.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The search half of the add-by-title tab: a title search bar with instant suggestions above the
 * list of search results. A typed search (enter or "search for") and a picked suggestion both go
 * to the listener, which runs the search and fills searchResultsFragment.
 */
class TitleSearchFragment : RoboORMSherlockFragment(), ResizableController, OnboardingViewAddable {

    /**
     * Gets the two outcomes of this screen: a non-empty query to search for, and a picked
     * suggestion that needs no further search.
     */
    interface Listener {
        fun shouldSearch(searchString: String)
        fun didSelectSaytResult(instantSearchResultMovie: InstantSearchResultMovie)
    }

    /**
     * While null, entering a query or picking a suggestion still hides the suggestions, but no
     * search runs.
     */
    private var listener: Listener? = null

    private lateinit var prefs: MoviePrefs
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var instantSearchHelper: InstantSearchHelper

    /**
     * These three are bound in onViewCreated; the isInitialized checks elsewhere test searchBar to
     * tell whether that has happened.
     */
    private lateinit var rootFrameLayout: FrameLayout
    private lateinit var searchBarInputLayout: TextInputLayout
    private lateinit var searchBar: TextInputEditText

    /**
     * The results list below the search bar. Made on first use and reused after recreation.
     */
    val searchResultsFragment: NewCoreSearchResultsFragmentMovies by lazy {
        // Looks up the tagged child first, so after recreation the fragment the manager restored
        // is reused rather than a second one being made; a new instance is only added in
        // onViewCreated.
        childFragmentManager.findFragmentByTag(FRAGMENT_TAG_RESULTS) as? NewCoreSearchResultsFragmentMovies
            ?: NewCoreSearchResultsFragmentMovies()
    }

    /**
     * The text in the search bar, or "" before the view exists.
     */
    val searchText: String
        get() = if (this::searchBar.isInitialized) searchBar.text?.toString().orEmpty() else ""

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so prefs is already set while the superclass's onCreate
        // runs.
        prefs = CLZApplicationMovies.getInstance().prefs
        super.onCreate(savedInstanceState)

        inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        instantSearchHelper = InstantSearchHelper(InstantSearchManagerMovies())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.addauto_title_searchfragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootFrameLayout = view.findViewById(R.id.rootFrameLayout)
        searchBarInputLayout = view.findViewById(R.id.textInputLayout)
        searchBar = view.findViewById(R.id.searchBar)
        // Reacts to the keyboard's search action or to a hardware Enter key-down; any other action
        // returns false, so normal editor handling goes on.
        searchBar.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                // Empty text starts no search, but the key is still consumed.
                val text = searchBar.text?.toString().orEmpty()
                if (text.isNotEmpty()) {
                    // The suggestion list is hidden before the listener is told to search.
                    instantSearchHelper.forceHide()
                    listener?.shouldSearch(text)
                }
                return@setOnEditorActionListener true
            }
            false
        }
        TextInputLayoutUtil.addClearEndButton(searchBarInputLayout)

        val instantSearchRecyclerView = view.findViewById<RecyclerView>(R.id.instantSearchRecyclerView)
        instantSearchRecyclerView.layoutManager = LinearLayoutManager(view.context)
        instantSearchRecyclerView.adapter = instantSearchAdapter

        // The helper takes an adapter of the base InstantSearchResult type, while this adapter is
        // typed to InstantSearchResultMovie, so the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        instantSearchHelper.attach(
            rootFrameLayout,
            searchBar,
            view.findViewById(com.renvinia.R.id.instantSearchRecyclerViewContainer),
            instantSearchAdapter as InstantSearchAdapter<InstantSearchResult, *>,
            view.findViewById(R.id.instantSearchDimmingView)
        )
        // The provider builds new settings from prefs on every request, so changed search
        // preferences apply to the next suggestions.
        instantSearchHelper.setInstantSearchSettingsProvider(instantSearchSettingsProvider)

        // On recreation the tagged fragment is already restored, and adding it again would
        // duplicate it; commitNow attaches it before this method returns.
        if (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_RESULTS) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.searchResultsFrameLayout, searchResultsFragment, FRAGMENT_TAG_RESULTS)
                .commitNow()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The helper is detached each time the view goes, and attach runs again in the next
        // onViewCreated.
        instantSearchHelper.detach()
    }

    fun hideKeyboard() {
        val view = view ?: return
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Focuses the bar and asks for the keyboard; does nothing before the view exists.
     */
    fun tryShowSoftInputOnMainSearch() {
        if (!this::searchBar.isInitialized) {
            return
        }
        searchBar.requestFocus()
        // The keyboard may refuse while the window is still settling; one retry follows 300 ms later.
        if (!inputMethodManager.showSoftInput(searchBar, 0)) {
            // The delayed retry checks searchBar again, because the posted block runs later on the
            // main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                if (this::searchBar.isInitialized) {
                    inputMethodManager.showSoftInput(searchBar, 0)
                }
            }, 300)
        }
    }

    fun clearFocusOnSearchBar() {
        if (this::searchBar.isInitialized) {
            searchBar.clearFocus()
        }
    }

    /**
     * Empties the bar, then focuses it and opens the keyboard through
     * tryShowSoftInputOnMainSearch.
     */
    fun clearSearchAndFocusKeyboard() {
        if (!this::searchBar.isInitialized) {
            return
        }
        searchBar.setText("")
        tryShowSoftInputOnMainSearch()
    }

    override fun getResizableView(): View? {
        return view
    }

    override fun getMinimumSizeDp(): Size {
        // Minimum size in dp that this fragment's view can be resized to: 300 by 200.
        return Size(300, 200)
    }

    override fun addOnboardingView(onboardingView: ViewGroup, leftMarginDp: Int, topMarginDp: Int) {
        // Reading searchResultsFragment here creates it if it has not been made yet.
        searchResultsFragment.addOnboardingView(onboardingView, leftMarginDp, topMarginDp)
    }

    private val instantSearchSettingsProvider = object : InstantSearchHelper.InstantSearchSettingsProvider {
        override fun getInstantSearchSettings(): InstantSearchHelper.InstantSearchSettings {
            return InstantSearchManagerMovies.InstantSearchSettingsMovies(
                prefs.adultSearchEnabled, prefs.searchMovies, prefs.searchTvSeries, prefs.searchBoxSets)
        }
    }

    private val instantSearchAdapter = object : InstantSearchAdapter<InstantSearchResultMovie, InstantSearchResultViewHolderMovies>() {
        override fun getNewResultViewHolder(parent: ViewGroup): InstantSearchResultViewHolderMovies {
            return InstantSearchResultViewHolderMovies.newInstantSearchViewHolder(parent)
        }

        override fun bindResult(holder: InstantSearchResultViewHolderMovies, instantSearchResult: InstantSearchResultMovie, typedQuery: String) {
            holder.bindInstantSearchResult(instantSearchResult, typedQuery)
        }

        // Reads searchBar directly, so this may only be called after onViewCreated has bound it;
        // the adapter is handed to the helper only there.
        override fun getTypedQuery(): String {
            return searchBar.text?.toString().orEmpty()
        }

        override fun didSelectShowAll(autocomplete: String?) {
            // A suggested completion replaces the typed text before searching for it.
            if (autocomplete != null) {
                // The completion is put into the bar through the helper's setter meant to skip the
                // change trigger, rather than by setText on the bar.
                instantSearchHelper.setTextOnSearchBarWithoutChangeTrigger(autocomplete)
            }
            val query = searchBar.text?.toString().orEmpty()
            // With empty text nothing happens, and the suggestions stay visible.
            if (query.isNotEmpty()) {
                instantSearchHelper.forceHide()
                searchBar.clearFocus()
                listener?.shouldSearch(query)
            }
        }

        override fun didSelectResult(instantSearchResult: InstantSearchResultMovie) {
            // A picked suggestion leaves the bar's text unchanged; only the suggestions and the
            // keyboard are hidden before the listener gets the result.
            instantSearchHelper.forceHide()
            hideKeyboard()
            listener?.didSelectSaytResult(instantSearchResult)
        }
    }

    companion object {
        /**
         * The same tag is used to find a restored results fragment and to add a new one.
         */
        private const val FRAGMENT_TAG_RESULTS = "FRAGMENT_TAG_RESULTS"
    }
}
