/*
 * Lets the user search for a movie by title and passes the chosen one, as a BoxSetSearchResult, to
 * whatever object is set as listener. Two result paths lead to that same callback. One is the
 * instant-search suggestions that InstantSearchHelper shows over the search bar while the user
 * types. The other is a full title search, run on the IME search action, on Enter or on "show
 * all", whose results fill searchResultRecyclerView through MissingBarcodeSearchResultsAdapter.
 * onCreate must run before onViewCreated, because it sets up prefs, iapHelper, inputMethodManager
 * and instantSearchHelper, which the view wiring uses. The helper is attached in onViewCreated and
 * detached in onDestroyView, and a clearContent call made while no view exists is put off until
 * the next onResume.
 */
package com.renvinia.android.add

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.activity.RoboORMSherlockActivity
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersTitleSearch
import com.renvinia.android.search.InstantSearchManagerMovies
import com.renvinia.android.search.InstantSearchResult
import com.renvinia.android.search.InstantSearchResultMovie
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.TextInputLayoutUtil
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.RFastScroller
import com.renvinia.javamobile.android.movies.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import jarjar.org.apache.commons.lang3.StringUtils
import kotlinx.coroutines.launch

class PickMovieForBoxSetFragment : RoboORMSherlockFragment() {
    /**
     * Set in onCreate from the application object; read again on each search and each time
     * instant-search settings are requested.
     */
    lateinit var prefs: MoviePrefs
    private lateinit var iapHelper: IapHelperMovies

    private lateinit var rootFrameLayout: FrameLayout
    private lateinit var instantSearchDimmingView: View
    private lateinit var instantSearchHelper: InstantSearchHelper
    private lateinit var instantSearchRecyclerViewContainer: ViewGroup
    private lateinit var instantSearchRecyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private lateinit var searchBarInputLayout: TextInputLayout
    private lateinit var searchBar: TextInputEditText
    private lateinit var searchResultRecyclerView: RecyclerView
    /**
     * Set only by clearContent when there is no view, then read and reset once in onResume, so a
     * pending clear runs at most once.
     */
    private var shouldClearContent = false

    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var searchResultsAdapter: MissingBarcodeSearchResultsAdapter

    /**
     * When null, selections and back navigation still clear focus and hide the keyboard, but
     * nothing is reported.
     */
    var listener: Listener? = null

    interface Listener {
        fun didSelectBoxSetSearchResult(searchResult: BoxSetSearchResult)
        fun onBackPressed()
    }

    /**
     * Handles taps in the full search results list, which the search method fills.
     */
    private val searchResultsAdapterListener: MissingBarcodeSearchResultsAdapter.Listener =
        object : MissingBarcodeSearchResultsAdapter.Listener {
            override fun shouldShowFullCover(coverUrl: String) {
                val picassoWebImagePopUpFragment = PicassoWebImagePopUpFragment()
                picassoWebImagePopUpFragment.imageUrlString = coverUrl
                picassoWebImagePopUpFragment.show(childFragmentManager, "popup")
            }

            // The keyboard is dismissed even with no listener set; a null title is replaced by
            // "Error" and the result carries matchReleaseDate.
            override fun didSelectSearchResult(searchResult: CoreSearchResultMovies) {
                searchBar.clearFocus()
                inputMethodManager.hideSoftInputFromWindow(searchBar.windowToken, 0)

                listener?.let {
                    val boxSetSearchResult = BoxSetSearchResult(
                        searchResult.id,
                        searchResult.title ?: "Error",
                        searchResult.matchReleaseDate
                    )
                    it.didSelectBoxSetSearchResult(boxSetSearchResult)
                }
            }

            // Does nothing in this screen.
            override fun didSelectCantFind() = Unit
        }

    /**
     * Builds a new settings object from prefs on every call, so each request uses the prefs values
     * current at that moment.
     */
    private val instantSearchSettingsProvider =
        object : InstantSearchHelper.InstantSearchSettingsProvider {
            override fun getInstantSearchSettings(): InstantSearchHelper.InstantSearchSettings {
                return InstantSearchManagerMovies.InstantSearchSettingsMovies(
                    prefs.adultSearchEnabled,
                    prefs.searchMovies,
                    prefs.searchTvSeries,
                    prefs.searchBoxSets,
                )
            }
        }

    /**
     * Declared with a star projection; onViewCreated casts it to
     * InstantSearchAdapter<InstantSearchResult, *> so it can be handed to
     * instantSearchHelper.attach.
     */
    private val instantSearchAdapter: InstantSearchAdapter<*, *> =
        object :
            InstantSearchAdapter<InstantSearchResultMovie, InstantSearchResultViewHolderMovies>() {
            override fun getNewResultViewHolder(parent: ViewGroup): InstantSearchResultViewHolderMovies {
                return InstantSearchResultViewHolderMovies.newInstantSearchViewHolder(parent)
            }

            override fun bindResult(
                holder: InstantSearchResultViewHolderMovies,
                result: InstantSearchResultMovie,
                query: String
            ) {
                holder.bindInstantSearchResult(result, query)
            }

            // A null id becomes "0" and a null title becomes "Error"; unlike the full-list path,
            // this result carries releaseYear.
            override fun didSelectResult(result: InstantSearchResultMovie) {
                inputMethodManager.hideSoftInputFromWindow(searchBar.windowToken, 0)
                inputMethodManager.hideSoftInputFromWindow(searchBar.windowToken, 0)

                listener?.let {
                    val boxSetSearchResult = BoxSetSearchResult(
                        result.id ?: "0",
                        result.title ?: "Error",
                        result.releaseYear
                    )
                    it.didSelectBoxSetSearchResult(boxSetSearchResult)
                }
            }

            // A null argument means "use what is typed"; a non-null one is first written into the
            // search bar, so search always reads the bar. Example: "Alien" puts "Alien" in the
            // bar, hides the overlay and runs search("Alien"); an empty string does nothing.
            override fun didSelectShowAll(showAllText: String?) {
                var showAllText = showAllText
                if (showAllText == null) {
                    showAllText = searchBar.text.toString()
                } else {
                    searchBar.setText(showAllText)
                }
                if (showAllText.isNotEmpty()) {
                    instantSearchHelper.forceHide()
                    search(searchBar.text.toString())
                    searchBar.clearFocus()
                    inputMethodManager.hideSoftInputFromWindow(searchBar.windowToken, 0)
                }
            }

            override fun getTypedQuery(): String {
                return searchBar.text.toString()
            }
        }

    /**
     * The input method service is looked up before super.onCreate, so it is ready for the
     * listeners that onViewCreated wires up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplicationMovies.getInstance().prefs
        iapHelper = CLZApplicationMovies.getInstance().iapHelper

        inputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        super.onCreate(savedInstanceState)

        // Created here but attached only once the views exist in onViewCreated.
        instantSearchHelper = InstantSearchHelper(InstantSearchManagerMovies())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_pick_movie_for_box_set, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = view.context

        rootFrameLayout = view.findViewById(R.id.rootFrameLayout)
        instantSearchDimmingView = view.findViewById(R.id.instantSearchDimmingView)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.apply {
            title = "Add movie to box set"
            setNavigationIcon(2131165213)
            // Clears focus and hides the keyboard before handing navigation to the listener.
            setNavigationOnClickListener {
                searchBar.clearFocus()
                inputMethodManager.hideSoftInputFromWindow(searchBar.windowToken, 0)
                listener?.onBackPressed()
            }
        }

        searchBarInputLayout = view.findViewById(R.id.textInputLayout)
        searchBar = view.findViewById(R.id.searchBar)
        // Catches both the IME search action and a hardware Enter key-down. It returns true for
        // these even when the text is empty, which consumes the event; any other action returns
        // false.
        searchBar.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER
            ) {
                // Empty input starts no search, and the instant-search overlay stays as it is.
                if (searchBar.text != null && StringUtils.isNotEmpty(searchBar.text.toString())) {
                    search(searchBar.text.toString())
                    instantSearchHelper.forceHide()
                    inputMethodManager.hideSoftInputFromWindow(searchBar.windowToken, 0)
                }
                true
            } else false
        }
        TextInputLayoutUtil.addClearEndButton(searchBarInputLayout)

        // This container id comes from com.renvinia.R, not from the app's own R class.
        instantSearchRecyclerViewContainer =
            view.findViewById(com.renvinia.R.id.instantSearchRecyclerViewContainer)

        instantSearchRecyclerView = view.findViewById(R.id.instantSearchRecyclerView)
        instantSearchRecyclerView.layoutManager = LinearLayoutManager(context)
        instantSearchRecyclerView.adapter = instantSearchAdapter

        // The root layout, search bar, suggestion container, adapter and dimming view are handed
        // over together; the cast is unchecked because the field is star-projected.
        @Suppress("UNCHECKED_CAST")
        instantSearchHelper.attach(
            rootFrameLayout,
            searchBar,
            instantSearchRecyclerViewContainer,
            instantSearchAdapter as InstantSearchAdapter<InstantSearchResult, *>,
            instantSearchDimmingView
        )

        // The provider reads prefs lazily, so prefs must already be set, as it is in onCreate.
        instantSearchHelper.setInstantSearchSettingsProvider(instantSearchSettingsProvider)

        searchResultRecyclerView = view.findViewById(R.id.searchResultRecyclerView)
        searchResultRecyclerView.layoutManager = LinearLayoutManager(context)
        searchResultsAdapter = MissingBarcodeSearchResultsAdapter(searchResultsAdapterListener, false)
        searchResultRecyclerView.adapter = searchResultsAdapter
        searchResultRecyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                1,
                2
            )
        )

        val scrollHandleColor = ContextCompat.getColor(context, 2131034518)
        val pressedScrollHandleColor = ContextCompat.getColor(context, 2131034232)
        // The fast scroller is hooked up when it is constructed; no reference to it is kept.
        RFastScroller(searchResultRecyclerView, scrollHandleColor, pressedScrollHandleColor)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Mirrors the attach in onViewCreated, so the helper holds no views across view
        // recreation.
        instantSearchHelper.detach()
    }

    /**
     * Every resume focuses the search bar and asks for the keyboard, then applies any clear that
     * was put off while the view was gone.
     */
    override fun onResume() {
        super.onResume()

        searchBar.requestFocus()
        inputMethodManager.showSoftInput(searchBar, 0)
        if (shouldClearContent) {
            shouldClearContent = false
            clearContent()
        }
    }

    /**
     * With a view, this resets the text, the suggestion overlay and the result list (null empties
     * it); without one, it only sets the flag for onResume.
     */
    fun clearContent() {
        if (view != null) {
            searchBar.setText("")
            instantSearchHelper.forceHide()
            searchResultsAdapter.setSearchResults(null)
        } else {
            shouldClearContent = true
        }
    }

    /**
     * Returns before showing any dialog when the fragment has no context. A null searchString is
     * sent as an empty string.
     */
    private fun search(searchString: String?) {
        val context = context ?: return

        // Search parameters are rebuilt from prefs on each call, so changes to language, adult
        // filter or rating region apply to the next search.
        val searchParamsBase = CoreSearchParametersBase(context, iapHelper, prefs)

        val dataLanguage = prefs.preferredDataLanguage.code
        val adultSearchEnabled = prefs.adultSearchEnabled
        val currentAudienceRatingRegion = prefs.currentAudienceRatingRegion

        val searchParameters = CoreSearchParametersTitleSearch(
            searchParamsBase,
            dataLanguage,
            searchString.orEmpty(),
            adultSearchEnabled,
            true,
            false,
            true,
            currentAudienceRatingRegion
        )

        // When the host is not a RoboORMSherlockActivity, no loading dialog is shown or hidden.
        val activity = activity as? RoboORMSherlockActivity

        activity?.showIndeterminateLoadingDialog()

        // Runs in the fragment's lifecycleScope, so the coroutine is cancelled when the fragment
        // is destroyed, not when only its view is.
        lifecycleScope.launch {
            val connectUtil = QueryExecutor.mangledQuery(
                context,
                AppConstantsMovies.CONNECT_UTIL_APP_NAME,
                prefs,
                searchParameters.searchUrlString,
                searchParameters.xmlQueryString,
                CoreSearch.CoreSearchResponseParser()
            )

            // A null response is parsed as an empty string instead of being skipped.
            val searchResults =
                searchParameters.parseSearchResultsFromXml(connectUtil.result ?: "")

            (getActivity() as? RoboORMSherlockActivity)?.hideIndeterminateLoadingDialog()

            // The dialog above is hidden whatever the outcome, looking up the activity again at
            // that point; a null parse result leaves the current list unchanged.
            searchResults?.let {
                searchResultsAdapter.setSearchResults(it)
            }
        }
    }
}
