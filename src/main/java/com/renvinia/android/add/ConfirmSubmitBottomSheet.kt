/*
 * A bottom sheet in which the user confirms submitting a movie match for a missing barcode. The
 * caller sets the public properties before the view is created, because onViewCreated reads them
 * once. onViewCreated then binds the views, wires the confirm button to the Listener and fills
 * everything through updateCellInfo. Movie details come from the search result's detail XML, or
 * from the preview when there is no search result. Box set entries become rows with alternating
 * colours. The sheet opens fully expanded, and its window width is capped at 500dp whenever the
 * fragment resumes or the configuration changes.
 */
package com.renvinia.android.add

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.enums.FormatIcon
import com.renvinia.android.roboguice.AppThemeProvider
import com.renvinia.android.util.ResourceHelper
import com.renvinia.javamobile.android.movies.R as MoviesR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.squareup.picasso.Picasso

class ConfirmSubmitBottomSheet : BottomSheetDialogFragment() {

    private lateinit var coverImageView: ImageView
    private lateinit var formatImageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var studioYearTextView: TextView
    private lateinit var countryLanguageRuntimeTextView: TextView
    private lateinit var topCastTextView: TextView
    private lateinit var barcodeTextView: TextView
    private lateinit var loadingFrameLayout: FrameLayout
    private lateinit var boxSetSection: ViewGroup
    private lateinit var numBoxSetTextView: TextView
    private lateinit var boxSetMoviesLayout: LinearLayout
    private lateinit var confirmButton: Button

    private var myDimAmount = 0f

    private lateinit var prefs: MoviePrefs

    var movieSearchResult: CoreSearchResultMovies? = null
    var findCoverResult: FindCoverResult? = null
    var missingBarcode: String? = null
    var format: FormatIcon = FormatIcon.OTHER
    var boxSetSearchResults: List<BoxSetSearchResult> = listOf()
    var preview: MissingBarcodeFormatPickerPreview? = null
    var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Prefs are loaded here because onCreateView runs after onCreate and reads the current
        // theme from them.
        prefs = CLZApplicationMovies.getInstance().prefs
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A light tint selects AppTheme and any other tint selects AppTheme_Dark. The inflater is
        // cloned into a context with that theme so the layout's attributes resolve against the
        // chosen theme.
        val theme = if (prefs.currentTheme.themeTint == AppThemeProvider.ThemeTint.LIGHT) {
            R.style.AppTheme
        } else {
            R.style.AppTheme_Dark
        }
        val webActivityThemedContext = ContextThemeWrapper(activity, theme)
        val clonedInflater = inflater.cloneInContext(webActivityThemedContext)
        return clonedInflater.inflate(MoviesR.layout.missing_barcode_confirm, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // On show, the sheet is forced to fully expanded, and skipCollapsed makes a downward drag
        // hide it instead of stopping at the peek height.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet: FrameLayout = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        coverImageView = view.findViewById(MoviesR.id.coverImageView)
        titleTextView = view.findViewById(MoviesR.id.titleTextView)
        studioYearTextView = view.findViewById(MoviesR.id.studioYearTextView)
        countryLanguageRuntimeTextView = view.findViewById(MoviesR.id.countryLanguageRuntimeTextView)
        topCastTextView = view.findViewById(MoviesR.id.topCastTextView)
        formatImageView = view.findViewById(MoviesR.id.formatImageView)
        barcodeTextView = view.findViewById(MoviesR.id.barcodeTextView)
        boxSetSection = view.findViewById(MoviesR.id.boxSetSection)
        numBoxSetTextView = view.findViewById(MoviesR.id.numBoxSetTextView)
        boxSetMoviesLayout = view.findViewById(MoviesR.id.boxSetMoviesLayout)
        loadingFrameLayout = view.findViewById(MoviesR.id.loadingFrameLayout)
        confirmButton = view.findViewById(MoviesR.id.confirmButton)
        // The properties are read when the button is tapped, not when it is wired. If the listener
        // is null, the tap does nothing.
        confirmButton.setOnClickListener {
            listener?.shouldSubmit(
                movieSearchResult,
                preview,
                format,
                findCoverResult
            )
        }

        Picasso.get()
            .load(R.drawable.addauto_loading_banner)
            .into(coverImageView)

        updateCellInfo()
    }

    override fun onStart() {
        super.onStart()
        val dialog = getDialog()
        val window: Window? = dialog!!.window
        // Reads the window's dim amount once the dialog's window exists, which is only from
        // onStart onwards.
        myDimAmount = window!!.attributes.dimAmount
    }

    private fun updateCellInfo() {
        // The same url is used again below to decide whether tapping the cover opens the enlarged
        // popup.
        val url = findCoverResult?.url
        // With a null or empty url the no-image drawable is shown directly. Otherwise it only
        // serves as a placeholder while the remote cover loads.
        if (url.isNullOrEmpty()) {
            Picasso.get()
                .load(R.drawable.album_no_image)
                .into(coverImageView)
        } else {
            Picasso.get().load(url)
                .placeholder(R.drawable.album_no_image)
                .into(coverImageView)
        }

        val preview = preview
        val movieSearchResult = movieSearchResult
        if (movieSearchResult != null) {

            // A null resultXML is passed as an empty string. If parsing yields null, none of the
            // text views are set here and the preview is not used either, because the preview
            // applies only when there is no search result.
            ParsedDetailXmlMovie.getParsedMovieForDetailXml(movieSearchResult.resultXML ?: "")?.let { parsedMovie ->
                titleTextView.text = parsedMovie.title
                val studios = parsedMovie.studios.joinToString(", ")
                val year = parsedMovie.releaseDate?.yearString ?: ""

                // With studios "A, B" and year "1999" this gives "A, B (1999)". With only one of
                // them it gives that value alone. With neither it gives null, which clears the
                // text.
                studioYearTextView.text = if (studios.isNotEmpty() && year.isNotEmpty()) {
                    "$studios ($year)"
                } else if (studios.isNotEmpty()) {
                    studios
                } else if (year.isNotEmpty()) {
                    year
                } else {
                    null
                }

                // Empty parts are skipped so no stray separators appear. For example, country
                // "US", an empty language and a runtime of 120 give "US | 120 mins".
                countryLanguageRuntimeTextView.text = buildList {
                    if (!parsedMovie.country.isNullOrEmpty()) {
                        add(parsedMovie.country)
                    }
                    if (!parsedMovie.language.isNullOrEmpty()) {
                        add(parsedMovie.language)
                    }
                    if (parsedMovie.runtimeMinutes > 0) {
                        add("${parsedMovie.runtimeMinutes} mins")
                    }
                }.joinToString(" | ")

                // Only the first five actors are shown.
                topCastTextView.text = parsedMovie.actors.take(5).joinToString(", ")
            }

        } else if (preview != null) {

            titleTextView.text = preview.title
            topCastTextView.text = preview.topCast
        }

        val format = format
        if (format != null) {
            with (formatImageView) {
                setImageResource(format.drawableID)
                visibility = View.VISIBLE
            }
        } else {
            with (formatImageView) {
                setImageResource(0)
                visibility = View.GONE
            }
        }

        barcodeTextView.text = missingBarcode

        // The cover becomes tappable only when a non-empty url exists. The tap opens the image
        // popup in the child fragment manager.
        if (url != null && url.isNotEmpty()) {
            coverImageView.setOnClickListener {
                val dialog = PicassoWebImagePopUpFragment()
                dialog.imageUrlString = url
                dialog.show(childFragmentManager, "popup")
            }
        }

        if (boxSetSearchResults.isNotEmpty()) {
            val color1 = ResourceHelper.getColorForAttr(requireContext(), R.attr.listColorOne)
            val color2 = ResourceHelper.getColorForAttr(requireContext(), R.attr.listColorTwo)

            boxSetSection.visibility = View.VISIBLE
            // Old rows are removed first so the list is not duplicated if it is filled again.
            boxSetMoviesLayout.removeAllViews()

            // The count is the number of box set results, for example "Box set: 3 movies".
            numBoxSetTextView.text = "Box set: ${boxSetSearchResults.size} movies"

            // Rows are numbered from 1, and even indexes get listColorOne while odd ones get
            // listColorTwo. For example, index 0 gives "1." on color1 and index 1 gives "2." on
            // color2.
            boxSetSearchResults.forEachIndexed { index, result ->
                val boxsetLayout = BoxSetMovieLayout(requireContext()).apply {
                    numberTextView.text = "${index + 1}."
                    titleTextView.text = result.title
                    yearTextView.text = result.releaseYear ?: ""

                    val layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        CLZUtils.convertDpToPixel(32)
                    )
                    setLayoutParams(layoutParams)
                }
                boxSetMoviesLayout.addView(boxsetLayout)
                boxsetLayout.setBackgroundColor(if (index % 2 == 0) color1 else color2)
            }
        } else {
            boxSetSection.visibility = View.GONE
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        setWindowSize()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        setWindowSize()
    }

    override fun onResume() {
        super.onResume()

        setWindowSize()
    }

    /**
     * Does nothing until the dialog and its window exist, so the call from onAttach has no effect
     * on a newly created dialog. The width is the screen width capped at 500dp, and the height
     * keeps the window's current value. For example, a 1080px-wide screen at a density where 500dp
     * is 1500px gets a 1080px width.
     */
    private fun setWindowSize() {
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val dm = resources.displayMetrics

                val screenWidth = dm.widthPixels
                val maxDialogWidth = CLZUtils.convertDpToPixel(500)

                // It fits inside the screen width, go with that
                // otherwise limit to 500dp.
                val width = if (screenWidth > maxDialogWidth) {
                    maxDialogWidth
                } else {
                    screenWidth
                }

                window.setLayout(width, window.attributes.height)
            }
        }
    }

    /**
     * Receives the values held when confirm is tapped. Dismissing the sheet is not done by this
     * class.
     */
    interface Listener {
        fun shouldSubmit(
            searchResult: CoreSearchResultMovies?,
            preview: MissingBarcodeFormatPickerPreview?,
            format: FormatIcon,
            findCoverResult: FindCoverResult?
        )
    }

    /**
     * The layout is inflated into this view in init, which Kotlin runs before the property
     * initializers declared after it. That order is what lets the findViewById calls below find
     * their views, so the vals must stay below init.
     */
    private class BoxSetMovieLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
    ) : LinearLayout(context, attrs) {

        init {
            LayoutInflater.from(context).inflate(MoviesR.layout.addauto_detail_bottomsheet_boxsetlayout, this, true)
            orientation = HORIZONTAL
        }

        val numberTextView: TextView = findViewById(MoviesR.id.numberTextView)
        val titleTextView: TextView = findViewById(MoviesR.id.titleTextView)
        val yearTextView: TextView = findViewById(MoviesR.id.yearTextView)
    }

    companion object {
        const val FRAGMENT_TAG = "ConfirmSubmitBottomSheet"
    }
}
