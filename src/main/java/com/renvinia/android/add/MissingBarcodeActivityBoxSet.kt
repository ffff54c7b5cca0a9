/*
 * Runs the screen shown when a scanned box-set barcode is not found: the user types a box-set
 * title, builds an ordered list of at least two movies, picks a format and a cover, and the box
 * set is then submitted to a server. Movies arrive through the picker fragment's listener into
 * searchResults. The RecyclerView adapter renders that list plus a trailing add row, and
 * drag-and-drop reorders it in place. The Next button opens the format picker, whose choice is
 * kept in pickedFormat; the cover picker and a confirm sheet follow, and that sheet's listener
 * calls doSubmit. doSubmit posts XML, reads back a movie id and a media id, runs a detail search
 * and stores the first result in MissingBarcodeResultMovies.result, which Contract.parseResult
 * reads and then clears.
 */
package com.renvinia.android.add

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.text.bold
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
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
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersDetailsMovie
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.util.XMLQueryBuilder
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.javamobile.android.movies.R
import com.ximpleware.NavException
import com.ximpleware.VTDNav

import java.util.Collections

import kotlinx.coroutines.launch

/**
 * Dialog-style activity (isDialogActivity returns true) that is sized to a floating window only on
 * extra-large screens.
 */
class MissingBarcodeActivityBoxSet : DialogWhenLargeActivity() {

    /**
     * These three are taken from the application singleton at the very start of onCreate, before
     * super.onCreate runs.
     */
    private lateinit var prefs: MoviePrefs
    private lateinit var iapHelper: IapHelperMovies
    private lateinit var appConstants: AppConstantsMovies

    /**
     * The box set's movies in display order. The adapter shows size + 1 rows. The confirm sheet
     * and doSubmit receive this same list instance, so drag reorders and deletions reach the
     * submitted order.
     */
    private val searchResults: MutableList<BoxSetSearchResult> = ArrayList()
    /**
     * Either the fragment the fragment manager restored under FRAGMENT_TAG_PICK_MOVIE or a new
     * one; the same instance is reused for every add.
     */
    private lateinit var pickMoviesFragment: PickMovieForBoxSetFragment

    private lateinit var toolbar: Toolbar

    /**
     * True only when the screen size class is XLARGE or larger; it gates every call to
     * setWindowSize.
     */
    private var inTabletLayout = false
    /**
     * Makes the keyboard pop up only on the first window-focus gain, not every time focus returns.
     */
    private var didPopUpKeyboard = false

    /**
     * Read from INTENT_EXTRA_BARCODE in onCreate; it is an empty string when the extra is absent.
     */
    private lateinit var missingBarcode: String

    private lateinit var barcodeNotRecognizedTextView: TextView
    private lateinit var pleaseCreateTextView: TextView
    private lateinit var boxSetTitleEditText: EditText

    private lateinit var movieRecyclerView: RecyclerView
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var nextButton: Button
    private lateinit var youNeedToAddTextView: TextView

    /**
     * Stays OTHER until the format picker reports a choice, and is read when the confirm sheet is
     * built.
     */
    private var pickedFormat = FormatIcon.OTHER

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplicationMovies.getInstance().prefs
        iapHelper = CLZApplicationMovies.getInstance().iapHelper
        appConstants = CLZApplicationMovies.getInstance().appConstants

        super.onCreate(savedInstanceState);

        // After recreation the fragment manager may already hold the picker under its tag; reusing
        // it keeps one instance attached.
        val pickMovieFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_PICK_MOVIE)
        if (pickMovieFragment is PickMovieForBoxSetFragment) {
            pickMoviesFragment = pickMovieFragment
        } else {
            pickMoviesFragment = PickMovieForBoxSetFragment()
        }
        // The listener is assigned in both branches, so a restored fragment also reports to this
        // activity instance.
        pickMoviesFragment.listener = pickMovieForBoxSetFragmentListener

        val screenLayout = resources.configuration.screenLayout
        // Masking screenLayout isolates the size class. Because the size constants are ordered, >=
        // XLARGE accepts XLARGE and anything larger.
        val screenSize = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        inTabletLayout = screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE

        setContentView(R.layout.activity_missing_barcode_box_set)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Boxset barcode not found"
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setHomeAsUpIndicator(2131165500);

        // The barcode is shown in bold in the explanation text below, and it is also sent to the
        // cover picker, the confirm sheet and the submit XML.
        missingBarcode = intent.getStringExtra(INTENT_EXTRA_BARCODE) ?: ""

        barcodeNotRecognizedTextView = findViewById(R.id.barcodeNotRecognizedTextView)
        val barcodeNotRecognizedText = SpannableStringBuilder()
            .append("Barcode ")
            .bold { append(missingBarcode) }
            .append(" was not found in Core,\nbut you can probably ")
            .bold { append("find the movies in Core by Title!") }
        barcodeNotRecognizedTextView.text = barcodeNotRecognizedText

        pleaseCreateTextView = findViewById(R.id.pleaseCreateTextView)
        val pleaseCreateText = SpannableStringBuilder()
            .append("Please create the box set by ")
            .bold { append("entering the box set title and movies") }
            .append("\n1. to add this box set to your database anyway\n2. to add the missing box set and barcode to Core")
        pleaseCreateTextView.text = pleaseCreateText

        boxSetTitleEditText = findViewById(R.id.boxSetTitleEditText)

        movieRecyclerView = findViewById(R.id.movieRecyclerView)
        movieRecyclerView.layoutManager =  LinearLayoutManager(this);
        movieRecyclerView.adapter = searchResultAdapter

        movieRecyclerView.addItemDecoration(DividerItemDecoration(this, 1, 2))

        // Lets only movie rows be dragged, and only vertically. The add row returns no flags, so
        // it cannot be picked up.
        val callback = object : ItemTouchHelper.Callback() {

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                if (viewHolder is SearchResultViewHolder) {
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN
                    )
                }
                return 0
            }

            // Dropping onto the add row is refused, so a movie can never move below it. Otherwise
            // the list entries are swapped before notifying, so the adapter and searchResults stay
            // in step. For example, dragging row 0 over row 1 swaps items 0 and 1.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (target !is SearchResultViewHolder) {
                    return false
                }

                Collections.swap(searchResults, viewHolder.adapterPosition, target.adapterPosition)
                recyclerView.adapter?.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)

                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // swiping doesn't do anything
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                // Raises the dragged row by 8dp while the finger holds it, and drops it back to 0
                // once it is released.
                if (isCurrentlyActive) {
                    ViewCompat.setElevation(viewHolder.itemView, CLZUtils.convertDpToPixel(8).toFloat())
                } else {
                    ViewCompat.setElevation(viewHolder.itemView, 0f)
                }
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // When a drag ends, every movie row is rebound, so the 1-based numbers and the
                // positions captured by the delete buttons match the new order.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    reindexAll()
                }
            }
        }
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(movieRecyclerView);


        nextButton = findViewById(R.id.nextButton)
        // Checks run in order: the title must be non-empty, then there must be at least two
        // movies, and only then is the format picker opened.
        nextButton.setOnClickListener {
            val boxSetTitle = boxSetTitleEditText.text.toString()
            if (boxSetTitle.isEmpty()) {
                ThreeButtonDialogFragment.newInstance("Error", "Please enter a boxset title").show(supportFragmentManager)
                return@setOnClickListener
            }

            // A size of 0 or 1 is rejected; a box set needs two or more movies.
            if (searchResults.size <= 1) {
                ThreeButtonDialogFragment.newInstance("Error", "Please add 2 or more movies to this box set")
                    .show(supportFragmentManager)
                return@setOnClickListener
            }

            // Ignores repeated taps while the format picker is already on screen.
            if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FORMATPICKER) is MissingBarcodeFormatPickerFragment) {
                return@setOnClickListener // already shown
            }

            // Summary line for the preview, e.g. "3 movies" for three entries.
            val movieTitle = "${searchResults.size} movies"
            val title = boxSetTitleEditText.text.toString()
            val preview =  MissingBarcodeFormatPickerPreview(
                null, title, movieTitle, null, "0")

            val formatPickerFragment = MissingBarcodeFormatPickerFragment()
                .apply {
                    setPreview(preview)
                    // The picked format is stored before the cover finder opens, because the
                    // confirm sheet later reads pickedFormat from the activity.
                    setListener(object : MissingBarcodeFormatPickerFragment.Listener {
                        override fun didPickFormat(formatIcon: FormatIcon) {
                            pickedFormat = formatIcon
                            showCoverFinder(preview)
                        }

                        override fun onBackButtonPushed() {
                            if (supportFragmentManager.backStackEntryCount > 0) {
                                supportFragmentManager.popBackStack()
                            }
                        }
                    })
                }

            // Adding the picker over fragmentHostFrameLayout and putting it on the back stack lets
            // popBackStack in onBackButtonPushed remove it again.
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(2130772015, 2130772017, 2130772019, 2130772021)
                .addToBackStack(FRAGMENT_TAG_FORMATPICKER)
                .add(R.id.fragmentHostFrameLayout, formatPickerFragment, FRAGMENT_TAG_FORMATPICKER)
                .commit()
        }

        youNeedToAddTextView = findViewById(R.id.youNeedToAddTextView)

        // The list starts empty, so the hint is visible at first.
        updateYouNeedToAddTextView()

        val rootFrameLayout = findViewById<View>(R.id.rootFrameLayout)
        // Adds the top system-bar inset to the root view's original top padding, so content is not
        // drawn under the status bar.
        rootFrameLayout.doOnApplyWindowInsetsPadding { view, insets, padding -> // insets handling
            val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(top = padding.top + systemBarInsets.top)
        }

        // Looked up as nullable because some layouts lack a bottom bar; when present it gets the
        // bottom system-bar inset added to its padding.
        val bottomBar = findViewById<View?>(R.id.bottomBar)
        if (bottomBar != null) { // not present in every layout
            bottomBar.doOnApplyWindowInsetsPadding { view, insets, padding -> // insets handling
                val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.updatePadding(bottom = padding.bottom + systemBarInsets.bottom)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        AnalyticsHelper.logScreenViewEvent("unrecognized_barcode", MissingBarcodeActivityBoxSet::class.java)
    }

    /**
     * Second step after a format is picked; the cover picker it opens finally raises the confirm
     * sheet that starts the submit.
     */
    fun showCoverFinder(preview: MissingBarcodeFormatPickerPreview) {
        // Protects against a second cover picker if a format is picked twice in a row.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_COVERPICKER) is PickMediaCoverFragment) {
            return // already showing
        }

        val coverPickerFragment = PickMediaCoverFragment().apply {
            this.preview = preview
            this.barcode = this@MissingBarcodeActivityBoxSet.missingBarcode
            this.listener = (object : PickMediaCoverFragment.Listener {
                override fun showConfirmSheet(
                    dummy: CoreSearchResultMovies?,
                    preview: MissingBarcodeFormatPickerPreview?,
                    findCoverResult: FindCoverResult?
                ) {
                    // The sheet gets the current pickedFormat and the live searchResults list; its
                    // confirm callback goes to confirmSheetListener, which calls doSubmit.
                    val sheet = ConfirmSubmitBottomSheet().apply {
                        this.preview = preview
                        this.findCoverResult = findCoverResult
                        this.missingBarcode = this@MissingBarcodeActivityBoxSet.missingBarcode
                        this.format = this@MissingBarcodeActivityBoxSet.pickedFormat
                        this.boxSetSearchResults = searchResults
                        this.listener = confirmSheetListener
                    }
                    sheet.show(supportFragmentManager, "ConfirmSubmitBottomSheet")
                }

                override fun onBackButtonClicked() {
                    if (supportFragmentManager.backStackEntryCount > 0) {
                        supportFragmentManager.popBackStack()
                    }
                }

                // The cover picker drives the activity's shared indeterminate loading dialog
                // through these two callbacks.
                override fun showLoading() {
                    showIndeterminateLoadingDialog()
                }

                override fun hideLoading() {
                    hideIndeterminateLoadingDialog()
                }
            })
        }

        // Stacked on fragmentHostFrameLayout above the format picker, so one back press returns to
        // the format picker.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(2130772015, 2130772017, 2130772019, 2130772021)
            .addToBackStack(FRAGMENT_TAG_FORMATPICKER)
            .add(R.id.fragmentHostFrameLayout, coverPickerFragment, FRAGMENT_TAG_COVERPICKER)
            .commit()
    }


    /**
     * On tablets the window is sized before the super call attaches it.
     */
    override fun onAttachedToWindow() {
        if (inTabletLayout) {
            setWindowSize()
        }
        super.onAttachedToWindow()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focuses the title field and asks for the soft keyboard once, the first time the window
        // gains focus.
        if (hasFocus && !didPopUpKeyboard) {
            didPopUpKeyboard = true
            boxSetTitleEditText.requestFocus();
            // A safe cast, so a missing input method service just skips showing the keyboard.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(boxSetTitleEditText, 0)
        }
    }

    /**
     * Uses 95% of each screen dimension, capped at 500dp wide and 800dp tall. For example, if
     * 500dp is 1000px and 800dp is 1600px on a 1200x1920 screen: width 1140 > 1000 gives 1000, and
     * height 1824 > 1600 gives 1600.
     */
    private fun setWindowSize() {
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // 95% of the screen, capped at 500dp wide and 800dp high
        val smallerWidth = CLZUtils.convertDpToPixel(500)
        val widthProposal = (width * 0.95).toInt()
        val optimalWidth = if (widthProposal <= smallerWidth) widthProposal else smallerWidth
        val maxHeight = CLZUtils.convertDpToPixel(800)
        val heightProposal = (height * 0.95).toInt()
        val optimalHeight = if (heightProposal <= maxHeight) heightProposal else maxHeight
        window.setLayout(optimalWidth, optimalHeight)
    }

    /**
     * The screen's pixel dimensions change on rotation, so the window size is recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (inTabletLayout) {
            setWindowSize()
        }
    }

    // MARK: - Step 1 - Adding movies

    private fun showPickMovie() {
        // Any fragment under this tag counts as already showing, so double taps on the add row add
        // nothing.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_PICK_MOVIE) != null) {
            return // already showing
        }

        // The reused fragment's content is cleared before every add.
        pickMoviesFragment.clearContent()
        // Unlike the format and cover pickers, this picker covers rootFrameLayout, the whole
        // screen.
        supportFragmentManager.beginTransaction()
            .addToBackStack(FRAGMENT_TAG_PICK_MOVIE)
            .setCustomAnimations(2130772015, 2130772017, 2130772019, 2130772021)
            .add(R.id.rootFrameLayout, pickMoviesFragment, FRAGMENT_TAG_PICK_MOVIE)
            .commit()
    }

    /**
     * The "you need to add" hint stays visible while fewer than two movies are listed; two or more
     * hide it.
     */
    private fun updateYouNeedToAddTextView() {
        val amountOfMovies = searchResults.size
        if (amountOfMovies >= 2) {
            youNeedToAddTextView.visibility = View.GONE
        } else {
            youNeedToAddTextView.visibility = View.VISIBLE
        }
    }

    // MARK: - Submit
    private fun doSubmit(boxSetTitle: String, movieSearchResults: List<BoxSetSearchResult>, format: FormatIcon, findCoverResult: FindCoverResult?) {
        // Builds the data section: title, barcode, one movieid per movie in list order inside a
        // boxset element, formatid, and a coverurl only when a non-empty cover URL was chosen.
        val xmlStringBuilder = XMLStringBuilder()
        xmlStringBuilder.appendWithTagName(boxSetTitle, "title")
        xmlStringBuilder.appendWithTagName(missingBarcode, "barcode")
        xmlStringBuilder.appendOpenTag("boxset");
        for (result in movieSearchResults) {
            xmlStringBuilder.appendWithTagName(result.movieId, "movieid")
        }
        xmlStringBuilder.appendCloseTag("boxset")
        xmlStringBuilder.appendWithTagName(format.idForSubmit, "formatid");
        val coverUrl = findCoverResult?.url
        if (coverUrl != null && coverUrl.isNotEmpty()) {
            xmlStringBuilder.appendWithTagName(coverUrl, "coverurl");
        }

        val appName = appConstants.connectUtilAppName
        val appVersion = ContextUtils.threeNumberAppVersionString(this)
        val deviceSize = ContextUtils.getDeviceSizeForContext(this)
        val sizeString = deviceSize.xmlString
        // Labels the request as "missingbarcode" and adds the app name, app version and
        // device-size string.
        val vars = XMLQueryBuilder.XMLQueryBuilderVars("missingbarcode", appName, appVersion, sizeString)
        val xmlQueryBuilder = XMLQueryBuilder(vars)
        xmlQueryBuilder.appendToDataSection(xmlStringBuilder.toString())

        // The loading dialog opened here is hidden again on each exit path of the coroutine below.
        showIndeterminateLoadingDialog()
        // Runs on lifecycleScope, so the work is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            // First request: submits the box set and barcode to the missing-barcode URL.
            val response = QueryExecutor.mangledQuery(
                this@MissingBarcodeActivityBoxSet,
                AppConstantsMovies.CONNECT_UTIL_APP_NAME,
                prefs,
                appConstants.missingBarcodeURLString,
                xmlQueryBuilder.queryString(),
                CLZResponse.DefaultParser()
            )
            // A server error shows its message and stops; the activity stays open so the user can
            // try again.
            if (response.isError) {
                hideIndeterminateLoadingDialog()
                ThreeButtonDialogFragment.newInstance("Error", response.responseMessage).show(supportFragmentManager)
                return@launch
            }

            var clzMovieId: String? = null
            var clzMediaId: String? = null
            // This check is always true at this point, because the error case returned above.
            if (!response.isError) {
                try {
                    // Walks from the XML root to the first data child, then to its first movie
                    // child, and reads clzmovieid and clzmediaid from there.
                    val bookmark = VTDHelp.rootBookmarkForXMLString(response.result)
                    if (bookmark != null) {
                        val navigator = VTDHelp.getNavigatorAtBookMark(bookmark)
                        if (navigator.toElement(VTDNav.FIRST_CHILD, "data")) {
                            if (navigator.toElement(VTDNav.FIRST_CHILD, "movie")) {
                                clzMovieId = VTDHelp.textForTag(navigator, "clzmovieid")
                                clzMediaId = VTDHelp.textForTag(navigator, "clzmediaid")
                            }
                        }
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                    clzMediaId = null
                }
            }

            // Both ids are needed for the detail search. A missing element, empty text or a parse
            // failure all end here with an error dialog.
            if (clzMovieId.isNullOrEmpty() || clzMediaId.isNullOrEmpty()) {
                hideIndeterminateLoadingDialog()
                ThreeButtonDialogFragment.newInstance("Error", "Could not find movieid and mediaid")
                    .show(supportFragmentManager)
                return@launch
            }

            // perform a coresearch with the movieid and mediaid
            val params = CoreSearchParametersDetailsMovie(
                CoreSearchParametersBase(this@MissingBarcodeActivityBoxSet, iapHelper, prefs),
                prefs.preferredDataLanguage.code,
                clzMovieId, clzMediaId, prefs.currentAudienceRatingRegion
            )
            // Second request: a movie detail search built from the two ids, the preferred data
            // language and the audience rating region.
            val xmlQueryString = params.xmlQueryString
            val searchUrlString = params.searchUrlString
            val coreSearchParser = CoreSearch.CoreSearchResponseParser()
            val searchResponse = QueryExecutor.mangledQuery(this@MissingBarcodeActivityBoxSet, AppConstantsMovies.CONNECT_UTIL_APP_NAME, prefs, searchUrlString, xmlQueryString, coreSearchParser)
            val searchSuccessResponse = searchResponse.result
            // A null result is parsed as an empty string, not skipped.
            val parsedResult = params.parseSearchResultsFromXml(searchSuccessResponse ?: "")

            hideIndeterminateLoadingDialog()

            // Only the first parsed result is used, and its front cover and thumbnail are
            // overridden with the chosen cover. If nothing parses, the stored result is left
            // unchanged.
            if (!parsedResult.isNullOrEmpty()) {
                val coreSearchResult = parsedResult[0] as? CoreSearchResultMovies
                coreSearchResult?.overrideFrontCover = findCoverResult?.url
                coreSearchResult?.setOverrideThumb(findCoverResult?.thumbUrl)
                // This static field is how the result reaches the caller: Contract.parseResult
                // reads it and clears it.
                MissingBarcodeResultMovies.result = coreSearchResult
            }

            AnalyticsHelper.logEvent("submit_unrecognized_barcode", null)

            // Finishes after a completed search whether or not a result was stored.
            finish();
        }
    }

    override fun isDialogActivity(): Boolean {
        return true
    }

    /**
     * The toolbar's up arrow closes the activity without submitting.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // MARK: - Recycler view

    private val searchResultAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // Any view type other than VIEWTYPE_SEARCHRESULT inflates the add-movie cell.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEWTYPE_SEARCHRESULT) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.missing_barcode_boxset_searchresult_cell, parent, false)
                return SearchResultViewHolder(view)
            }
            val view = LayoutInflater.from(parent.context).inflate(R.layout.missing_barcode_boxset_addmovie_cell, parent, false)
            return AddMovieViewHolder(view)
        }

        override fun getItemCount(): Int {
            // One extra row for the add button. With 2 movies there are 3 rows, and position 2 is
            // the add row.
            return searchResults.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The last position is always the add row. Tapping it clears focus from the title
            // field and opens the movie picker.
            if (position == searchResults.size) {
                val addMovieViewHolder = holder as AddMovieViewHolder;
                addMovieViewHolder.addMovieButton.setOnClickListener {
                    boxSetTitleEditText.clearFocus()
                    showPickMovie()
                }
                return
            }

            val searchResultViewHolder = holder as SearchResultViewHolder
            val searchResult = searchResults[position];
            // Rows are numbered from 1, so position 0 shows "1".
            searchResultViewHolder.indexTextView.text = (position + 1).toString()

            searchResultViewHolder.titleTextView.text = searchResult.title
            searchResultViewHolder.releaseYearTextView.text = searchResult.releaseYear

            // The delete listener captures the position from this bind; removals and drags call
            // reindexAll, which rebinds the rows.
            searchResultViewHolder.deleteButton.setOnClickListener {
                removeSearchResultAtIndex(position)
            }

            // Drag drop
            searchResultViewHolder.dragDropImageView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(searchResultViewHolder)
                }
                true
            }
        }

        // Matches onBindViewHolder and onCreateViewHolder: only the last position is the add row.
        override fun getItemViewType(position: Int): Int {
            return if (position == searchResults.size) VIEWTYPE_ADDBUTTON else VIEWTYPE_SEARCHRESULT;
        }
    }

    /**
     * After removal the remaining movie rows are rebound so their numbers shift down. For example,
     * deleting index 0 of three makes the old second movie show "1".
     */
    private fun removeSearchResultAtIndex(index: Int) {
        searchResults.removeAt(index)
        searchResultAdapter.notifyItemRemoved(index)
        reindexAll()
    }

    /**
     * The range covers the movie rows only; the add row at index size is not rebound.
     */
    private fun reindexAll() {
        searchResultAdapter.notifyItemRangeChanged(0, searchResults.size);
    }

    private val pickMovieForBoxSetFragmentListener = object : PickMovieForBoxSetFragment.Listener {
        override fun didSelectBoxSetSearchResult(boxSetSearchResult: BoxSetSearchResult) {
            // The picker is popped immediately, before the list changes, so the new row is
            // inserted with the picker already gone.
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStackImmediate()
            }
            // The old size is the new item's index, which places it just above the add row.
            val index = searchResults.size
            searchResults.add(boxSetSearchResult)
            searchResultAdapter.notifyItemInserted(index);
            updateYouNeedToAddTextView()
        }

        override fun onBackPressed() {
            supportFragmentManager.popBackStack();
        }
    }

    /**
     * Called by the confirm sheet; it submits the box set with the activity's live movie list.
     */
    private val confirmSheetListener = object : ConfirmSubmitBottomSheet.Listener {
        override fun shouldSubmit(
            movies: CoreSearchResultMovies?,
            preview: MissingBarcodeFormatPickerPreview?,
            pickedFormat: FormatIcon,
            result: FindCoverResult?
        ) {
            // Takes the title from the movie result first, then from the preview (the box-set
            // title typed before Next), else an empty string.
            val title = movies?.title ?: preview?.title ?: ""
            doSubmit(title, searchResults, pickedFormat, result)
        }

    }

    /**
     * Holds the views of one movie row: number, title, release year, delete button and drag
     * handle.
     */
    private inner class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indexTextView: TextView = itemView.findViewById(R.id.indexTextView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val releaseYearTextView: TextView = itemView.findViewById(R.id.releaseYearTextView)
        val deleteButton: ImageButton = itemView.findViewById(R.id.deleteButton)
        val dragDropImageView: ImageView = itemView.findViewById(R.id.dragDropImageView)
    }

    /**
     * Holds the single button of the trailing add row.
     */
    private inner class AddMovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addMovieButton: Button = itemView.findViewById(R.id.addMovieButton)
    }

    /**
     * Launches this activity with the barcode. parseResult ignores the result code and intent: it
     * returns the statically stored result, which is null if nothing was stored, and clears it so
     * the next launch starts empty.
     */
    class Contract : ActivityResultContract<MissingBarcodeActivityBoxSetInput, CoreSearchResultMovies?>() {
        override fun createIntent(context: Context, input: MissingBarcodeActivityBoxSetInput): Intent {
            return Intent(context, MissingBarcodeActivityBoxSet::class.java)
                .putExtra(INTENT_EXTRA_BARCODE, input.barcode)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): CoreSearchResultMovies? {
            val result = MissingBarcodeResultMovies.result;
            MissingBarcodeResultMovies.result = null
            return result;
        }
    }

    /**
     * Launch input for Contract; only the barcode is passed on as an intent extra.
     */
    data class MissingBarcodeActivityBoxSetInput(val barcode: String)


    companion object {
        /**
         * View types the adapter uses to tell movie rows from the trailing add row.
         */
        const val VIEWTYPE_SEARCHRESULT = 0
        const val VIEWTYPE_ADDBUTTON = 1

        /**
         * Tags used to find the picker fragments, so a second tap does not add another copy of a
         * fragment that is already shown.
         */
        private const val FRAGMENT_TAG_PICK_MOVIE = "FRAGMENT_TAG_PICK_MOVIE"
        private const val FRAGMENT_TAG_FORMATPICKER = "FRAGMENT_TAG_FORMATPICKER"
        private const val FRAGMENT_TAG_COVERPICKER = "FRAGMENT_TAG_COVERPICKER"

        const val INTENT_EXTRA_BARCODE = "INTENT_EXTRA_BARCODE"
    }

}
