/*
 * Shows the screen for a scanned barcode that has no match, and lets the user link that barcode to
 * a movie by searching on its title. Typing shows instant suggestions, and submitting runs a full
 * title search whose results fill a list. Picking a movie loads its details and pushes a format
 * picker fragment, then a cover picker fragment, and then a confirm bottom sheet. Confirming posts
 * the barcode, movie id, format and optional cover URL to the missing-barcode endpoint, fetches
 * the movie's details, and stores them in the shared MissingBarcodeResultMovies.result holder
 * before finishing. Contract.parseResult then reads and clears that holder. Alternatively, the
 * user can add the movie manually through the edit screen.
 */
package com.renvinia.android.add

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.inSpans
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvinia.CLZUtils
import com.renvinia.XMLStringBuilder
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.edit.EditActivity
import com.renvinia.android.edit.EditActivityMovies
import com.renvinia.android.edit.EditPrefillValuesMovies
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersDetailsMovie
import com.renvinia.android.search.CoreSearchParametersTitleSearch
import com.renvinia.android.search.InstantSearchManagerMovies
import com.renvinia.android.search.InstantSearchResult
import com.renvinia.android.search.InstantSearchResultMovie
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.TextInputLayoutUtil
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.XMLQueryBuilder
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.RFastScroller
import com.renvinia.javamobile.android.movies.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ximpleware.VTDNav

import jarjar.org.apache.commons.lang3.StringUtils

import kotlinx.coroutines.launch

/**
 * Dialog-style activity; isDialogActivity returns true, and on extra-large screens the window is
 * resized by setWindowSize.
 */
class MissingBarcodeActivityMovies : DialogWhenLargeActivity() {

    /**
     * Passes the barcode in through an intent extra, and builds its output from the shared result
     * holder plus any manually added id.
     */
    class Contract : ActivityResultContract<MissingBarcodeActivityMoviesInput, MissingBarcodeActivityMoviesOutput>() {

        override fun createIntent(context: Context, input: MissingBarcodeActivityMoviesInput): Intent {
            return Intent(context, MissingBarcodeActivityMovies::class.java).also {
                it.putExtra(INTENT_EXTRA_BARCODE, input.barcode)
            }
        }

        /**
         * resultCode is not checked, so a plain close still yields an output, with a null search
         * result and id 0.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): MissingBarcodeActivityMoviesOutput {
            // A null intent or a missing extra both give 0, which means nothing was added
            // manually.
            val addedId = intent?.getIntExtra(RESULT_ADD_MANUALLY_ID, 0) ?: 0
            // The holder is cleared right after it is read, so a later launch cannot pick up this
            // run's movie.
            return MissingBarcodeActivityMoviesOutput(MissingBarcodeResultMovies.result, addedId).also {
                MissingBarcodeResultMovies.result = null
            }
        }

    }

    data class MissingBarcodeActivityMoviesInput(val barcode: String)
    data class MissingBarcodeActivityMoviesOutput(val searchResult: CoreSearchResultMovies?, val addManuallyId: Int)

    /**
     * Registered in onCreate; launching it opens the edit screen in add-manually mode.
     */
    private lateinit var addManuallyActivityResultListener: ActivityResultLauncher<EditActivity.EditActivityInput>
    private lateinit var rootFrameLayout: FrameLayout
    private lateinit var instantSearchDimmingView: View
    private lateinit var instructionsContainer: ViewGroup
    private lateinit var toolbar: Toolbar
    private lateinit var barcodeNotRecognizedTextView: TextView
    private lateinit var searchBarInputLayout: TextInputLayout
    private lateinit var searchBar: TextInputEditText
    private lateinit var searchResultRecyclerView: RecyclerView
    private lateinit var searchResultsAdapter: MissingBarcodeSearchResultsAdapter
    private lateinit var prefs: MoviePrefs
    private lateinit var iapHelper: IapHelperMovies
    private lateinit var appConstants: AppConstantsMovies
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Makes sure the keyboard is raised only on the first window focus gain, not each time focus
     * returns.
     */
    private var didPopUpKeyboard = false
    private lateinit var instantSearchRecyclerView: RecyclerView
    private lateinit var instantSearchRecyclerViewContainer: ViewGroup
    private lateinit var instantSearchHelper: InstantSearchHelper

    /**
     * Empty string when the launching intent has no barcode extra; it is used in the message, the
     * manual-add prefill, the cover picker and the submit XML.
     */
    internal lateinit var missingBarcode: String
    /**
     * Computed once in onCreate and read by onAttachedToWindow and onConfigurationChanged to
     * decide whether to size the window.
     */
    private var inTabletLayout: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // These values come from the application singleton and are set before super.onCreate runs.
        prefs = CLZApplicationMovies.getInstance().prefs
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        iapHelper = CLZApplicationMovies.getInstance().iapHelper
        appConstants = CLZApplicationMovies.getInstance().appConstants

        super.onCreate(savedInstanceState)

        // Created before attach is called further down; onDestroy detaches it.
        instantSearchHelper = InstantSearchHelper(InstantSearchManagerMovies())

        // registerForActivityResult has to run before the activity reaches STARTED, so it stays in
        // onCreate. Only a positive lastAddedCollectibleId closes this screen with RESULT_OK;
        // otherwise the user stays here to try again.
        addManuallyActivityResultListener = registerForActivityResult(EditActivity.Contract()) {
            if (it.lastAddedCollectibleId > 0) {
                val intent = Intent()
                intent.putExtra(RESULT_ADD_MANUALLY_ID, it.lastAddedCollectibleId)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        // Only the XLARGE size class and above count as a tablet; a LARGE screen keeps the default
        // window size.
        inTabletLayout = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE

        setContentView(R.layout.activity_missing_barcode_movie)

        rootFrameLayout = findViewById(R.id.rootFrameLayout)
        instantSearchDimmingView = findViewById(R.id.instantSearchDimmingView)
        instructionsContainer = findViewById(R.id.instructionsContainer)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Barcode not found"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_white_24px)

        // A missing extra becomes an empty barcode rather than null.
        missingBarcode = intent.getStringExtra(INTENT_EXTRA_BARCODE).orEmpty()

        // Builds the message with the barcode and the call to action in bold, for example "Barcode
        // 123 was not found…" with "123" bolded.
        barcodeNotRecognizedTextView = findViewById<TextView>(R.id.barcodeNotRecognizedTextView).apply {
            SpannableStringBuilder().also { builder ->
                builder.append("Barcode ")
                builder.inSpans(StyleSpan(Typeface.BOLD)) { append(missingBarcode) }
                builder.append(" was not found in Core,\n")
                builder.append("but you can probably ")
                builder.inSpans(StyleSpan(Typeface.BOLD)) { append("find the movie in Core by Title!") }
            }.also {
                text = it
            }
        }

        searchBarInputLayout = findViewById(R.id.textInputLayout)
        searchBar = findViewById<TextInputEditText>(R.id.searchBar).apply {
            // Handles both the IME search action and a hardware Enter key-down. It returns true
            // for either, so an Enter on empty text is consumed without doing anything.
            setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {

                    // StringUtils.isNotEmpty only rejects an empty string, so whitespace-only text
                    // still triggers a search.
                    if (text != null && StringUtils.isNotEmpty(text.toString())) {
                        search(text.toString())
                        instantSearchHelper.forceHide()
                        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                    }
                    return@setOnEditorActionListener true
                }
                false
            }
        }

        TextInputLayoutUtil.addClearEndButton(searchBarInputLayout)

        // instantSearchAdapter is a property initialized during construction, before onCreate
        // runs, so it is already non-null here.
        instantSearchRecyclerView = findViewById<RecyclerView>(R.id.instantSearchRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@MissingBarcodeActivityMovies)
            adapter = instantSearchAdapter
        }
        instantSearchRecyclerViewContainer = findViewById(com.renvinia.R.id.instantSearchRecyclerViewContainer)

        // The helper takes a wider generic type, so the movie-specific adapter is cast to fit it.
        @Suppress("UNCHECKED_CAST")
        instantSearchHelper.attach(rootFrameLayout, searchBar, instantSearchRecyclerViewContainer,
                instantSearchAdapter as InstantSearchAdapter<InstantSearchResult, *>, instantSearchDimmingView)
        // The provider rereads prefs on every call, so pref changes take effect without
        // reattaching.
        instantSearchHelper.setInstantSearchSettingsProvider(instantSearchSettingsProvider)

        searchResultRecyclerView = findViewById<RecyclerView>(R.id.searchResultRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@MissingBarcodeActivityMovies)
        }

        // Clicks in the result list go to searchResultsAdapterListener.
        searchResultsAdapter = MissingBarcodeSearchResultsAdapter(searchResultsAdapterListener, true)
        searchResultRecyclerView.adapter = searchResultsAdapter
        searchResultRecyclerView.addItemDecoration(DividerItemDecoration(this, 1, 2))

        RFastScroller(searchResultRecyclerView,
                ContextCompat.getColor(this, 2131034518),
                ContextCompat.getColor(this, 2131034232))

        // Adds the system-bar top inset to the root view's original top padding, so content stays
        // below the status bar.
        findViewById<View>(R.id.rootFrameLayout).doOnApplyWindowInsetsPadding { view, windowInsets, padding ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                    top = padding.top + insets.top
            )
        }

        // With clipToPadding off, list items can scroll into the bottom inset padding added below
        // instead of being cut off above it.
        searchResultRecyclerView.clipToPadding = false
        searchResultRecyclerView.doOnApplyWindowInsetsPadding { view, windowInsets, padding ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                    bottom = padding.bottom + insets.bottom
            )
        }

    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, not only on first creation.
        AnalyticsHelper.logScreenViewEvent("unrecognized_barcode", MissingBarcodeActivityMovies::class.java)
    }

    override fun isDialogActivity(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detached after super.onDestroy, which pairs with the attach in onCreate.
        instantSearchHelper.detach()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The close icon finishes without setting a result, so parseResult reports no movie
            // and id 0.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // On the first focus gain, focuses the search bar and asks for the soft keyboard. Doing
        // this earlier than window focus may not show the keyboard.
        if (hasFocus && !didPopUpKeyboard) {
            didPopUpKeyboard = true
            searchBar.requestFocus()
            // Fetched again through a safe cast into a local that shadows the field; a null
            // service simply skips showing the keyboard.
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.showSoftInput(searchBar, 0)
        }
    }

    /**
     * Runs a full title search with the user's data language, adult-search setting and audience
     * rating region. The loading dialog is shown before the coroutine starts and hidden once the
     * response is parsed, whatever the outcome.
     */
    private fun search(query: String) {
        val coreSearchParametersBase = CoreSearchParametersBase(this, iapHelper, prefs)
        val searchParameters = CoreSearchParametersTitleSearch(
                coreSearchParametersBase,
                prefs.preferredDataLanguage.code,
                query,
                prefs.adultSearchEnabled,
                true,
                true,
                true,
                prefs.currentAudienceRatingRegion
        )
        showLoading()
        // lifecycleScope cancels this request if the activity is destroyed first.
        lifecycleScope.launch {
            val response = QueryExecutor.mangledQuery(this@MissingBarcodeActivityMovies, AppConstantsMovies.CONNECT_UTIL_APP_NAME, prefs, searchParameters.searchUrlString, searchParameters.xmlQueryString, CoreSearch.CoreSearchResponseParser() as CLZResponse.ResponseParser<CLZResponse>) as CLZResponse
            // A null result body is parsed as an empty string.
            val result = searchParameters.parseSearchResultsFromXml(response.result.orEmpty())
            hideLoading()
            // A null parse result leaves the instructions and the old list as they are; a non-null
            // one hides the instructions and replaces the list contents.
            if (result != null) {
                instructionsContainer.visibility = View.GONE
                searchResultsAdapter.setSearchResults(result)
            }
        }
    }

    override fun onAttachedToWindow() {
        // On tablets the window is sized before super.onAttachedToWindow.
        if(inTabletLayout) {
            setWindowSize()
        }
        super.onAttachedToWindow()
    }

    /**
     * Caps the window at 95% of the screen in each dimension, and at 500 dp wide and 800 dp tall.
     * For example, a 2000-pixel-wide screen gives 1900, which is then cut to the pixel value of
     * 500 dp if that is smaller (1000 if 500 dp converts to 1000 px).
     */
    private fun setWindowSize() {
        val metrics = resources.displayMetrics
        val mWidth = metrics.widthPixels
        val mHeight = metrics.heightPixels
        val dialogMaxWidth = CLZUtils.convertDpToPixel(500)
        var width: Int = (0.95 * mWidth).toInt()
        width = if(width > dialogMaxWidth) dialogMaxWidth else width

        val dialogMaxHeight = CLZUtils.convertDpToPixel(800)
        var height: Int = (0.95 * mHeight).toInt()
        height = if(height > dialogMaxHeight) dialogMaxHeight else height

        window.setLayout(width, height)

    }

    /**
     * Only called for configuration changes the activity handles itself; the window is resized
     * with the new display metrics, for example after a rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if(inTabletLayout) {
            setWindowSize()
        }
    }

    /**
     * Public wrappers around the base class's indeterminate loading dialog; search and doSubmit
     * use them.
     */
    fun showLoading() = showIndeterminateLoadingDialog()
    fun hideLoading() = hideIndeterminateLoadingDialog()

    /**
     * Cover taps open a full-size popup, a picked result goes to the details and format picker
     * flow, and "can't find" opens manual add.
     */
    private val searchResultsAdapterListener = object : MissingBarcodeSearchResultsAdapter.Listener {
        override fun shouldShowFullCover(coverUrl: String) {
            PicassoWebImagePopUpFragment().also {
                it.imageUrlString = coverUrl
            }.show(supportFragmentManager, "popup")
        }

        override fun didSelectSearchResult(searchResult: CoreSearchResultMovies) {
            // A null id becomes "", which getDetailsAndShowFormatPicker rejects with an error
            // dialog.
            getDetailsAndShowFormatPicker(searchResult.id.orEmpty())
        }

        override fun didSelectCantFind() {
            // Opens the edit screen in ADD_MANUALLY mode with the missing barcode prefilled; the
            // callback registered in onCreate handles the result.
            addManuallyActivityResultListener.launch(EditActivity.EditActivityInput(EditActivityMovies::class.java, 0, arrayOf(), EditActivity.EditMode.ADD_MANUALLY, 0,
                EditPrefillValuesMovies("", missingBarcode)))
        }

    }

    private val instantSearchSettingsProvider = object : InstantSearchHelper.InstantSearchSettingsProvider {

        // Builds new settings on each call from the current adult, movie, TV series and box set
        // search prefs.
        override fun getInstantSearchSettings(): InstantSearchHelper.InstantSearchSettings =
            InstantSearchManagerMovies.InstantSearchSettingsMovies(
                    prefs.adultSearchEnabled, prefs.searchMovies, prefs.searchTvSeries, prefs.searchBoxSets)
    }

    /**
     * Suggestion list shown while typing; a picked suggestion takes the same details path as a
     * full-search result.
     */
    private val instantSearchAdapter = object : InstantSearchAdapter<InstantSearchResultMovie, InstantSearchResultViewHolderMovies>() {

        override fun getNewResultViewHolder(parent: ViewGroup): InstantSearchResultViewHolderMovies = InstantSearchResultViewHolderMovies.newInstantSearchViewHolder(parent)

        override fun didSelectResult(result: InstantSearchResultMovie) {
            // Hides the keyboard and the suggestions before loading details, so the format picker
            // is not covered.
            inputMethodManager.hideSoftInputFromWindow(searchBar.windowToken, 0)
            instantSearchHelper.forceHide()
            getDetailsAndShowFormatPicker(result.id.orEmpty())
        }

        override fun didSelectShowAll(searchString: String?) {
            // A non-null searchString is first written into the search bar; otherwise the bar's
            // current text is used. An empty query does nothing.
            val query = searchString?.also { searchBar.setText(it) } ?: searchBar.getText().toString()
            if (query.isNotEmpty()) {
                instantSearchHelper.forceHide()
                search(searchBar.getText().toString())
                searchBar.clearFocus()
                inputMethodManager.hideSoftInputFromWindow(searchBar.windowToken, 0)
            }
        }

        override fun bindResult(holder: InstantSearchResultViewHolderMovies, result: InstantSearchResultMovie, query: String) {
            holder.bindInstantSearchResult(result, query)
        }

        override fun getTypedQuery(): String {
            // The helper reads the live search bar text through this to highlight matches.
            return searchBar.text.toString();
        }

    }

    /**
     * Called by the confirm sheet; it submits the barcode link for the chosen movie and format.
     */
    val confirmSheetListener = object : ConfirmSubmitBottomSheet.Listener {
        override fun shouldSubmit(searchResult: CoreSearchResultMovies?, formatPreview: MissingBarcodeFormatPickerPreview?, format: FormatIcon, findCoverResult: FindCoverResult?) {
            // The id and title come from the search result when it is present and otherwise from
            // the format preview. If either is still null, nothing is submitted and the sheet's
            // call has no effect.
            val id = searchResult?.id ?: formatPreview?.clzId
            val title = searchResult?.title ?: formatPreview?.title
            if (id == null || title == null) {
                return
            }
            doSubmit(id, title, format, findCoverResult)
        }
    }

    /**
     * Pushes the cover picker for the chosen movie and format. A cover picker already present
     * under its tag, for example after a double tap, stops a second one from being stacked.
     */
    fun showCoverFinder(pickedSearchResult: CoreSearchResultMovies, pickedFormat: FormatIcon) {
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_COVERPICKER) is PickMediaCoverFragment) {
            return
        }
        val frag = PickMediaCoverFragment()
        frag.pickedSearchResult = pickedSearchResult
        frag.pickedFormat = pickedFormat
        frag.barcode = missingBarcode
        frag.listener = (object : PickMediaCoverFragment.Listener {
            // Popping the top back-stack entry removes the cover picker and shows the format
            // picker again below it.
            override fun onBackButtonClicked() {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                }
            }

            // The sheet gets the search result and format captured when this fragment was created,
            // plus the preview and cover the fragment reports.
            override fun showConfirmSheet(movieSearchResult: CoreSearchResultMovies?, preview: MissingBarcodeFormatPickerPreview?, findCoverResult: FindCoverResult?) {
                val bottomSheet = ConfirmSubmitBottomSheet()
                bottomSheet.preview = preview
                bottomSheet.movieSearchResult = pickedSearchResult
                bottomSheet.findCoverResult = findCoverResult
                bottomSheet.missingBarcode = missingBarcode
                bottomSheet.format = pickedFormat
                bottomSheet.listener = confirmSheetListener
                bottomSheet.show(supportFragmentManager, "ConfirmSubmitBottomSheet")
            }

            override fun showLoading() {
                showIndeterminateLoadingDialog()
            }

            override fun hideLoading() {
                hideIndeterminateLoadingDialog()
            }

        })
        // The fragment is added, not replaced, so the format picker stays underneath. The four
        // animations cover entering, exiting, and the reverse pair used when the back stack pops.
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right
                )
                .addToBackStack(FRAGMENT_TAG_FORMATPICKER)
                .add(R.id.fragmentHostFrameLayout, frag, FRAGMENT_TAG_COVERPICKER)
                .commit()
    }

    /**
     * Builds the submit XML with title, barcode, movie id, format id and an optional cover URL,
     * and wraps it in a "missingbarcode" query with the app name, version and device size. The
     * coroutine then posts it, reads ids back from the reply, fetches full details, stores them in
     * the shared holder and finishes.
     */
    internal fun doSubmit(movieId: String, title: String, icon: FormatIcon, findCoverResult: FindCoverResult?) {
        val collectionXmlBuilder = XMLStringBuilder()
        collectionXmlBuilder.appendWithTagName(title, "title")
        collectionXmlBuilder.appendWithTagName(missingBarcode, "barcode")
        collectionXmlBuilder.appendWithTagName(movieId, "movieid")
        collectionXmlBuilder.appendWithTagName(icon.idForSubmit, "formatid")
        // A null findCoverResult or a null or empty URL all leave out the coverurl tag.
        if ((findCoverResult?.url.orEmpty()).isNotEmpty()) {
            collectionXmlBuilder.appendWithTagName(findCoverResult?.url, "coverurl")
        }

        val connectUtilAppName = appConstants.connectUtilAppName
        val threeNumberAppVersionString = ContextUtils.threeNumberAppVersionString(this)
        val deviceSizeXmlString = ContextUtils.getDeviceSizeForContext(this).xmlString
        val vars = XMLQueryBuilder.XMLQueryBuilderVars("missingbarcode", connectUtilAppName, threeNumberAppVersionString, deviceSizeXmlString)
        val xmlQueryBuilder = XMLQueryBuilder(vars)
        xmlQueryBuilder.appendToDataSection(collectionXmlBuilder.toString())
        showLoading()

        lifecycleScope.launch {
            val response = QueryExecutor.mangledQuery(this@MissingBarcodeActivityMovies, AppConstantsMovies.CONNECT_UTIL_APP_NAME, prefs, appConstants.missingBarcodeURLString, xmlQueryBuilder.queryString(), CLZResponse.DefaultParser()) as CLZResponse

            // Prefer the ids from the server's reply, falling back to the submitted movie id
            var clzMovieId: String = movieId
            var clzMediaId: String? = null
            // An error reply keeps the submitted movie id and a null media id, and the details
            // request still goes ahead.
            if (!response.isError) {
                val bookMark = VTDHelp.rootBookmarkForXMLString(response.result)
                if (bookMark != null) {
                    // Looks for the first data child of the root and then its first movie child.
                    // If either is absent, the fallback ids stay in place.
                    VTDHelp.getNavigatorAtBookMark(bookMark).also { navigator ->
                        if (navigator.toElement(VTDNav.FIRST_CHILD, "data") && navigator.toElement(VTDNav.FIRST_CHILD, "movie")) {
                            // For example, a reply with clzmovieid 42 replaces the submitted id
                            // with "42"; a reply without that tag keeps the submitted id.
                            clzMovieId = VTDHelp.textForTag(navigator, "clzmovieid") ?: movieId
                            clzMediaId = VTDHelp.textForTag(navigator, "clzmediaid")
                        }
                    }
                }
            }

            // Details are fetched with the ids from the reply, so the stored result reflects what
            // the server linked.
            val coreSearchParametersBase = CoreSearchParametersBase(this@MissingBarcodeActivityMovies, iapHelper, prefs)
            val detailsParameters = CoreSearchParametersDetailsMovie(
                    coreSearchParametersBase, prefs.preferredDataLanguage.code, clzMovieId, clzMediaId, prefs.currentAudienceRatingRegion)

            val detailsResponse = QueryExecutor.mangledQuery(this@MissingBarcodeActivityMovies, AppConstantsMovies.CONNECT_UTIL_APP_NAME, prefs, detailsParameters.searchUrlString, detailsParameters.xmlQueryString, CoreSearch.CoreSearchResponseParser() as CLZResponse.ResponseParser<CLZResponse>) as CLZResponse
            hideLoading()
            val coreSearchResults = detailsParameters.parseSearchResultsFromXml(detailsResponse.result.orEmpty())
            // Only the first result is used. The chosen cover and thumb override the movie's own,
            // and a null findCoverResult passes null for both.
            if (coreSearchResults.isNotEmpty()) {
                (coreSearchResults[0] as? CoreSearchResultMovies).also { result ->
                    result?.setOverrideFrontCover(findCoverResult?.url)
                    result?.setOverrideThumb(findCoverResult?.thumbUrl)
                    // .also runs even when the cast gives null, so the holder can be set to null
                    // and the analytics event still logged.
                    MissingBarcodeResultMovies.result = result
                    AnalyticsHelper.logEvent("submit_unrecognized_barcode", null)
                }
            }
            // Runs whatever the outcome, without setResult. Contract.parseResult ignores the
            // result code and reads the holder directly.
            finish()
        }

    }

    /**
     * Loads full details for a movie id and pushes the format picker, whose chosen format leads to
     * showCoverFinder.
     */
    private fun getDetailsAndShowFormatPicker(clzId: String) {
        // Both "" and "0" count as no id, so the request is skipped and an error dialog is shown
        // instead.
        if ("".equals(clzId) || "0".equals(clzId)) {
            ThreeButtonDialogFragment.newInstance("Error", "No CLZID found for movie")
                .show(supportFragmentManager)
        } else {
            val coreSearchParametersBase = CoreSearchParametersBase(this, iapHelper, prefs)
            val parameters = CoreSearchParametersDetailsMovie(coreSearchParametersBase, prefs.preferredDataLanguage.code,
                    clzId, null, prefs.currentAudienceRatingRegion)
            // The dialog is hidden after parsing, before any branch, so every outcome clears it.
            showIndeterminateLoadingDialog()
            lifecycleScope.launch {
                val response = QueryExecutor.mangledQuery(this@MissingBarcodeActivityMovies, AppConstantsMovies.CONNECT_UTIL_APP_NAME, prefs, parameters.searchUrlString, parameters.xmlQueryString, CoreSearch.CoreSearchResponseParser() as CLZResponse.ResponseParser<CLZResponse>) as CLZResponse
                val coreSearchResults = parameters.parseSearchResultsFromXml(response.result.orEmpty())
                hideIndeterminateLoadingDialog()
                // Checks run in order: an error response shows the server's message; a non-empty
                // list whose first item is not a movie shows "No movie result found"; an empty
                // list shows "No movie details found".
                if (response.isError) {
                    ThreeButtonDialogFragment.newInstance("Error", response.responseMessage).show(supportFragmentManager)
                } else if (coreSearchResults.isNotEmpty()) {
                    (coreSearchResults[0] as? CoreSearchResultMovies)?.also { movie ->
                        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FORMATPICKER) is MissingBarcodeFormatPickerFragment) {
                            return@launch
                        }
                        supportFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                R.anim.slide_in_right,
                                R.anim.slide_out_left,
                                R.anim.slide_in_left,
                                R.anim.slide_out_right
                            )
                            .addToBackStack(FRAGMENT_TAG_FORMATPICKER)
                            .add(R.id.fragmentHostFrameLayout, MissingBarcodeFormatPickerFragment().apply {
                                setPickedSearchResult(movie)
                                setListener(object : MissingBarcodeFormatPickerFragment.Listener {
                                    override fun onBackButtonPushed() {
                                        if (supportFragmentManager.backStackEntryCount > 0) {
                                            supportFragmentManager.popBackStack()
                                        }
                                    }

                                    override fun didPickFormat(format: FormatIcon) {
                                        // The movie captured here is passed on, so the cover
                                        // picker works on the same details result.
                                        showCoverFinder(movie, format)
                                    }
                                })
                            }, FRAGMENT_TAG_FORMATPICKER)
                            .commit()
                    }
                            ?: ThreeButtonDialogFragment.newInstance("Error", "No movie result found")
                                .show(supportFragmentManager)
                } else {
                    ThreeButtonDialogFragment.newInstance("Error", "No movie details found").show(supportFragmentManager)
                }
            }


        }
    }

    companion object {
        /**
         * Public, so callers can build the intent without Contract; the remaining keys are private
         * to this screen.
         */
        const val INTENT_EXTRA_BARCODE = "INTENT_EXTRA_BARCODE"
        private const val FRAGMENT_TAG_COVERPICKER = "FRAGMENT_TAG_COVERPICKER"
        private const val FRAGMENT_TAG_FORMATPICKER = "FRAGMENT_TAG_FORMATPICKER"
        private const val RESULT_ADD_MANUALLY_ID = "RESULT_ADD_MANUALLY_ID"
    }

}
