/*
 * Shows the details of one movie search result in an expanding bottom sheet, with an add button,
 * before the movie is added. The caller sets searchResult and listener before showing the sheet.
 * onViewCreated binds the views and then either fetches the missing detail XML in lifecycleScope
 * behind a loading overlay or renders at once; both paths end in updateCellInfo, which parses that
 * XML into the cover, texts, format and box-set or episode rows. Taps on the add button go to
 * listener. The option button opens AddMenuDialogFragment, and the status picked there is saved in
 * prefs, broadcast on EventBus and shown on the button again. The window width is capped at 500dp
 * on attach, resume and every configuration change.
 */
package com.renvinia.android.add

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.roboguice.AppThemeProvider
import com.renvinia.android.util.ResourceHelper
import com.renvinia.javamobile.android.movies.R as MoviesR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.squareup.picasso.Picasso
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class MovieDetailBottomSheet : BottomSheetDialogFragment() {

    /**
     * Must be assigned before the view is created. onViewCreated checks isInitialized, and if it
     * is unset the sheet keeps the filler cover and empty fields.
     */
    lateinit var searchResult: CoreSearchResultMovies
    /**
     * Receives add requests. While it is null, pressing the add button has no effect.
     */
    var listener: MovieDetailBottomSheet.Listener? = null

    /**
     * Gets this sheet, the result and the button's current collection status. The sheet never
     * dismisses itself here, so closing it is up to the implementer.
     */
    fun interface Listener {
        fun shouldAddSearchResult(
            bottomSheet: MovieDetailBottomSheet,
            searchResult: CoreSearchResultMovies,
            collectionStatus: CollectionStatus
        )
    }

    /**
     * This and the next two fields are filled in onCreate from the application singleton, which
     * runs before onCreateView reads prefs to pick the theme.
     */
    private lateinit var prefs: MoviePrefs
    private lateinit var appConstants: AppConstants
    private lateinit var iapHelper: IapHelperMovies
    private lateinit var addAutoAddButton: AddAutoAddButton
    private lateinit var coverImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var studioYearTextView: TextView
    private lateinit var countryLanguageRuntimeTextView: TextView
    private lateinit var topCastTextView: TextView
    private lateinit var barcodeTextView: TextView
    private lateinit var formatImageView: ImageView
    private lateinit var formatTextView: TextView
    private lateinit var boxSetSection: LinearLayout
    private lateinit var numBoxSetTextView: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var boxSetMoviesLayout: LinearLayout
    private lateinit var loadingFrameLayout: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = CLZApplicationMovies.getInstance().prefs
        appConstants = CLZApplicationMovies.getInstance().appConstants
        iapHelper = CLZApplicationMovies.getInstance().iapHelper
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Only the LIGHT tint picks AppTheme; every other tint falls back to AppTheme_Dark.
        val themeID = if (prefs.currentTheme.themeTint == AppThemeProvider.ThemeTint.LIGHT) {
            R.style.AppTheme
        } else {
            R.style.AppTheme_Dark
        }

        // Wrapping the inflater's context in the chosen theme makes the layout's theme attributes
        // resolve against that theme instead of the dialog's default one.
        val clonedInflater = inflater.cloneInContext(ContextThemeWrapper(activity, themeID))

        return clonedInflater.inflate(MoviesR.layout.addauto_detail_bottomsheet, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The behavior can only be reached once the dialog shows its design_bottom_sheet frame.
        // Expanded plus skipCollapsed means a downward swipe goes straight to hidden instead of
        // stopping at the peek height, and isHideable lets that swipe dismiss the sheet.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog

            val bottomSheetLayout = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheetLayout!!).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheetLayout!!).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheetLayout!!).isHideable = true
        }

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener is attached before updateAddAutoButton so the button is fully set up by the
        // time its status and text are filled from prefs.
        addAutoAddButton = view.findViewById<AddAutoAddButton>(R.id.addAutoAddButton).apply {
            this.addButtonListener = this@MovieDetailBottomSheet.addButtonListener
        }
        updateAddAutoButton()

        coverImageView = view.findViewById(MoviesR.id.coverImageView)
        titleTextView = view.findViewById(MoviesR.id.titleTextView)
        studioYearTextView = view.findViewById(MoviesR.id.studioYearTextView)
        countryLanguageRuntimeTextView = view.findViewById(MoviesR.id.countryLanguageRuntimeTextView)
        topCastTextView = view.findViewById(MoviesR.id.topCastTextView)
        barcodeTextView = view.findViewById(MoviesR.id.barcodeTextView)
        formatImageView = view.findViewById(MoviesR.id.formatImageView)
        formatTextView = view.findViewById(MoviesR.id.formatTextView)
        boxSetSection = view.findViewById(MoviesR.id.boxSetSection)
        numBoxSetTextView = view.findViewById(MoviesR.id.numBoxSetTextView)
        scrollView = view.findViewById(MoviesR.id.scrollView)
        boxSetMoviesLayout = view.findViewById(MoviesR.id.boxSetMoviesLayout)
        loadingFrameLayout = view.findViewById(MoviesR.id.loadingFrameLayout)

        // start with a clean slate
        Picasso.get().load(R.drawable.filler).into(coverImageView)

        if (this::searchResult.isInitialized) {
            val resultXML = searchResult.resultXML
            // A null or empty resultXML means the details were never fetched. searchDetails
            // suspends inside lifecycleScope, and only after it returns is the overlay hidden and
            // the cell filled. updateCellInfo returns early if the fragment has lost its context
            // by then.
            if (resultXML == null || resultXML.isEmpty()) {
                // no resultXML, so lets get some
                loadingFrameLayout.visibility = View.VISIBLE

                lifecycleScope.launch {
                    searchResult.searchDetails(view.context, iapHelper, prefs, appConstants)

                    loadingFrameLayout.visibility = View.GONE

                    updateCellInfo()
                }
            } else {
                updateCellInfo()
            }
        }

        // By default, the bottom sheet scroll IT , instead of the scroll view, that's not what we want. Get the scrollview to take all touch events
        scrollView.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                // Parent interception is blocked only when the content is already scrolled away
                // from the top. At scrollY 0, a downward drag still reaches the sheet, so it can
                // be dragged closed.
                MotionEvent.ACTION_DOWN -> {
                    if (scrollView.scrollY != 0) {
                        scrollView.parent.requestDisallowInterceptTouchEvent(true)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Allow ScrollView to intercept touch events.
                    scrollView.parent.requestDisallowInterceptTouchEvent(false)
                }
            }

            // Handle ScrollView touch events.
            view.onTouchEvent(motionEvent)
            // Every event is reported as consumed, because the view's own onTouchEvent has already
            // handled it on the line above.
            true
        }
    }

    /**
     * Dim amount of this dialog's window, read in onStart, so the cover popup and the add menu dim
     * the screen by the same amount. It stays 0 until onStart has run.
     */
    private var myDimAmount = 0.0f

    override fun onStart() {
        super.onStart()

        val dialog = getDialog()!!

        val window = dialog.getWindow()
        myDimAmount = window!!.getAttributes().dimAmount
    }

    /**
     * Leaves the views unchanged when there is no context, when resultXML is null or empty, or
     * when the parser returns null.
     */
    private fun updateCellInfo() {
        val context = context ?: return

        // update the cell based on the metadataInfo
        val resultXML = searchResult.resultXML
        if (resultXML == null || resultXML.isEmpty()) {
            // hmm, got here without a resultXML
            return
        }

        val parsedMovie = ParsedDetailXmlMovie.getParsedMovieForDetailXml(resultXML) ?: return

        // The thumbnail prefers the override cover and falls back to coverMedium2x from the search
        // result.
        var frontCoverUrl = searchResult.overrideFrontCover
        if (frontCoverUrl == null || frontCoverUrl.isEmpty()) {
            frontCoverUrl = searchResult.coverMedium2x
        }

        // Cancels the earlier filler request so it cannot finish late and overwrite the real
        // cover.
        Picasso.get().cancelRequest(coverImageView)
        Picasso.get().load(frontCoverUrl).placeholder(R.drawable.cover_placeholder_thumb).into(coverImageView)

        titleTextView.text = parsedMovie.title

        // Studios ["A","B"] with year "1999" gives "A, B (1999)"; no studios with "1999" gives
        // "1999"; studios with no year stays "A, B"; neither gives an empty line.
        var studioYearString = parsedMovie.studios.joinToString(", ")
        val yearString = parsedMovie.releaseDate?.yearString ?: ""
        if (studioYearString.isNotEmpty() && yearString.isNotEmpty()) {
            studioYearString += " ($yearString)"
        } else if (studioYearString.isEmpty() && yearString.isNotEmpty()) {
            studioYearString = yearString
        }
        studioYearTextView.text = studioYearString

        // Country "US", no language and 120 minutes gives "US | 120 mins". A runtime of zero or
        // less is left out, and with no parts at all the text is empty.
        val countryLanguageRuntimeArray = ArrayList<CharSequence>()
        if (!parsedMovie.country.isNullOrEmpty()) {
            countryLanguageRuntimeArray.add(parsedMovie.country)
        }
        if (!parsedMovie.language.isNullOrEmpty()) {
            countryLanguageRuntimeArray.add(parsedMovie.language)
        }
        if (parsedMovie.runtimeMinutes > 0) {
            countryLanguageRuntimeArray.add("${parsedMovie.runtimeMinutes} mins")
        }
        countryLanguageRuntimeTextView.text = countryLanguageRuntimeArray.joinToString(" | ")

        // Only the first five actors are listed.
        topCastTextView.text = parsedMovie.actors.take(5).joinToString(", ")

        barcodeTextView.text = parsedMovie.barcode


        // An unknown format name maps to OTHER. A known format shows its icon, otherwise a
        // non-empty raw format name is shown as text, and with neither both views are hidden.
        var formatIcon = FormatIcon.iconForFormatName(parsedMovie.format) ?: FormatIcon.OTHER
        if (formatIcon != FormatIcon.OTHER) {
            formatImageView.setImageResource(formatIcon.drawableID)
            formatTextView.visibility = View.GONE
            formatImageView.visibility = View.VISIBLE
        } else if (parsedMovie.format != null && parsedMovie.format.isNotEmpty()) {
            formatTextView.text = parsedMovie.format
            formatTextView.visibility = View.VISIBLE
            formatImageView.visibility = View.GONE
        } else {
            formatTextView.visibility = View.GONE
            formatImageView.visibility = View.GONE
        }

        // The enlarged popup uses the override cover or, failing that, the parsed frontCoverUrl,
        // not the coverMedium2x used for the thumbnail. Without any URL, no click handler is set
        // here.
        var coverURL = searchResult.overrideFrontCover
        if (coverURL == null || coverURL.isEmpty()) {
            coverURL = parsedMovie.frontCoverUrl
        }

        if (coverURL != null && coverURL.isNotEmpty()) {
            coverImageView.setOnClickListener {
                val dialogFragment = PicassoWebImagePopUpFragment()
                dialogFragment.customDimAmount = myDimAmount
                dialogFragment.imageUrlString = coverURL
                dialogFragment.show(childFragmentManager, "popup")
            }
        }

        // A box set wins over a TV series, and both fill the same section. removeAllViews keeps a
        // second render from doubling the rows. Rows are 32dp high, numbered from 1, and index 0
        // gets the even background, so 1., 3., 5. share a colour.
        if (parsedMovie.isBoxSet) {
            val evenColor = ResourceHelper.getColorForAttr(requireContext(), R.attr.cellCustomStyleEvenBackground)
            val oddColor = ResourceHelper.getColorForAttr(requireContext(), R.attr.cellCustomStyleOddBackground)

            boxSetSection.visibility = View.VISIBLE
            boxSetMoviesLayout.removeAllViews()
            numBoxSetTextView.text = "Box set: ${parsedMovie.boxSetMovies.size} movies"

            parsedMovie.boxSetMovies.forEachIndexed { index, movieInfo ->
                val layout = BoxSetMovieLayout(context)
                layout.numberTextView.text = "${index + 1}."
                layout.titleTextView.text = movieInfo.title
                layout.yearTextView.text = movieInfo.releaseDate?.yearString ?: ""
                layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(32))
                boxSetMoviesLayout.addView(layout)
                layout.setBackgroundColor(if ((index % 2) == 0) evenColor else oddColor)
            }
        } else if (parsedMovie.isTvSeries) {
            val evenColor = ResourceHelper.getColorForAttr(requireContext(), R.attr.cellCustomStyleEvenBackground)
            val oddColor = ResourceHelper.getColorForAttr(requireContext(), R.attr.cellCustomStyleOddBackground)

            boxSetSection.visibility = View.VISIBLE
            boxSetMoviesLayout.removeAllViews()
            numBoxSetTextView.text = "TV Series: ${parsedMovie.episodes.size} episodes"

            parsedMovie.episodes.forEachIndexed { index, movieInfo ->
                val layout = EpisodeLayout(context)
                layout.numberTextView.text = "${index + 1}."
                layout.titleTextView.text = movieInfo.title
                layout.firstAirDateTextView.text = movieInfo.firstAirDate
                layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(32))
                boxSetMoviesLayout.addView(layout)
                layout.setBackgroundColor(if ((index % 2) == 0) evenColor else oddColor)
            }
        } else {
            boxSetSection.visibility = View.GONE
        }
    }

    /**
     * Inflates the row layout into itself with attach set to true, so this LinearLayout is the
     * row's root. The children are laid out side by side.
     */
    private inner class BoxSetMovieLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
        val numberTextView: TextView
        val titleTextView: TextView
        val yearTextView: TextView

        init {
            LayoutInflater.from(context).inflate(MoviesR.layout.addauto_detail_bottomsheet_boxsetlayout, this, true)
            orientation = HORIZONTAL

            numberTextView = findViewById(MoviesR.id.numberTextView)
            titleTextView = findViewById(MoviesR.id.titleTextView)
            yearTextView = findViewById(MoviesR.id.yearTextView)
        }
    }

    /**
     * Same row scheme as BoxSetMovieLayout, but the third column holds the episode's first air
     * date string as it comes from the parse.
     */
    private inner class EpisodeLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
        val numberTextView: TextView
        val titleTextView: TextView
        val firstAirDateTextView: TextView

        init {
            LayoutInflater.from(context).inflate(MoviesR.layout.addauto_detail_bottomsheet_episodelayout, this, true)
            orientation = HORIZONTAL

            numberTextView = findViewById(MoviesR.id.numberTextView)
            titleTextView = findViewById(MoviesR.id.titleTextView)
            firstAirDateTextView = findViewById(MoviesR.id.firstAirDateTextView)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recomputes the width because a rotation or resize changes displayMetrics.widthPixels.
        setWindowSize()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // setWindowSize returns early while no dialog or window exists yet, so at this point the
        // call may have no effect.
        setWindowSize()
    }

    /**
     * Makes the add button pulse only on the first resume of this instance. The flag is not saved
     * in any state bundle, so a recreated fragment pulses again.
     */
    private var didPulseAddButton = false

    override fun onResume() {
        super.onResume()
        setWindowSize()

        if (!didPulseAddButton) {
            didPulseAddButton = true
            addAutoAddButton.pulse()
        }
    }

    /**
     * Width is the smaller of the screen width and 500dp in pixels; the height is kept from the
     * window's current attributes. At density 3 on a 1080px-wide screen, 500dp is 1500px, so the
     * width stays 1080. At density 2 on a 2560px-wide screen, it is capped at 1000px.
     */
    private fun setWindowSize() {
        val dialog = dialog ?: return
        val window = dialog.window ?: return

        val dm = resources.displayMetrics
        val dWidth = dm.widthPixels

        val maxWidth = CLZUtils.convertDpToPixel(500)
        val width = if (dWidth > maxWidth) maxWidth else dWidth
        val height = window.attributes.height
        window.setLayout(width, height)
    }

    /**
     * A press forwards the button's own collectionStatus, not the one in prefs. The option button
     * opens the add menu anchored on the button, preselected with the status stored in prefs.
     */
    private val addButtonListener = object : AddAutoAddButton.AddAutoAddButtonInterface {
        override fun addButtonPushed(button: AddAutoAddButton) {
            listener?.shouldAddSearchResult(this@MovieDetailBottomSheet, searchResult, button.collectionStatus)
        }

        override fun addButtonOptionButtonPushed() {
            val dialog = AddMenuDialogFragment()
            dialog.dimAmount = myDimAmount
            dialog.source = addAutoAddButton
            dialog.listener = addMenuDialogFragmentListener
            dialog.currentCollectionStatus = prefs.getAddAutoCollectionStatus()
            dialog.show(childFragmentManager, "FRAGMENT_TAG_ADDMENU_DIALOGFRAGMENT")
        }
    }

    private val addMenuDialogFragmentListener = object : AddMenuDialogFragment.Listener {
        override fun addMenuDialogFragmentDidPickCollectionStatus(
            addMenuDialogFragment: AddMenuDialogFragment,
            collectionStatus: CollectionStatus
        ) {
            // The order matters: the pref is saved first, because ChangeAddModeEvent subscribers
            // and updateAddAutoButton both read it. The menu is dismissed allowing state loss so a
            // pick that lands after state is saved does not throw.
            prefs.setAddAutoCollectionStatus(collectionStatus)
            EventBus.getDefault().post(AddAutoAddButton.ChangeAddModeEvent())
            addMenuDialogFragment.dismissAllowingStateLoss()
            updateAddAutoButton()
        }
    }

    /**
     * Keeps the button's status and label in step with the stored preference. The label is built
     * for a count of 1, because this sheet adds one result.
     */
    private fun updateAddAutoButton() {
        addAutoAddButton.collectionStatus = prefs.getAddAutoCollectionStatus()

        addAutoAddButton.setButtonText(AddAutoAddButton.getDefaultAddAutoButtonStringFor(
            1, prefs.getAddAutoCollectionStatus()
        ))
    }

    companion object {
        const val FRAGMENT_TAG = "ModalBottomSheet"
    }

}
