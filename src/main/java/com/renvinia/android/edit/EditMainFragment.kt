/*
 * Implements the Main tab of a movie edit screen: it builds sixteen field editors, arranges them
 * in a phone or a tablet layout, and moves values between those editors, a Movie, prefill data and
 * an activity-scoped view model. Values reach the editors through loadFromCollectible,
 * applyPrefill, prefillWithAddAutoValues and loadValuesFromViewModel, and leave through
 * saveToCollectible, saveCurrentValuesToViewModel and recordInitialValues. The view model keeps
 * two mirrored copies of every field: working values for the save/load pair, and an initial
 * snapshot that modifiedFieldNames compares against the live editors. onCreate must run before
 * anything that touches the view model, and onCreateView before anything that touches an editor,
 * because both are lateinit.
 */
package com.renvinia.android.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.renvinia.CLZUtils
import com.renvinia.android.add.PrefillData
import com.renvinia.android.add.PrefillDataMovies
import com.renvinia.android.entity.AudienceRating
import com.renvinia.android.entity.BoxSet
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Country
import com.renvinia.android.entity.Format
import com.renvinia.android.entity.Genre
import com.renvinia.android.entity.Language
import com.renvinia.android.entity.Movie
import com.renvinia.android.entity.Series
import com.renvinia.android.entity.Studio
import com.renvinia.android.fragment.DatePickerFragment
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.notEqualsIgnoreNull
import java.util.ArrayList

/**
 * Fills in the EditBaseFragmentMaterial overrides for the movie fields. The same sixteen editors
 * are listed in every data method and in both layout methods, so a new field has to be added to
 * each of them, including the mirrored view model properties, or it will be silently skipped on
 * that path.
 */
class EditMainFragment : EditBaseFragmentMaterial() {

    /**
     * Each editor is created once in onCreateView and reused by both layouts. Reading any of these
     * before onCreateView has run throws UninitializedPropertyAccessException.
     */
    private lateinit var titleEdit: EditTextField
    private lateinit var sortTitleEdit: EditTextField
    private lateinit var titleExtensionEdit: EditTextField
    private lateinit var releaseDateEdit: EditDateView
    private lateinit var formatEdit: EditMultipleLookUpItem
    private lateinit var audienceRatingEdit: EditLookUpItem
    private lateinit var boxSetEdit: EditEditableLookUpItem
    private lateinit var isTvSeriesEdit: EditSwitchView
    private lateinit var seriesEdit: EditLookUpItem
    private lateinit var genreEdit: EditMultipleLookUpItem
    private lateinit var runtimeEdit: EditNumberField
    private lateinit var countryEdit: EditLookUpItem
    private lateinit var languageEdit: EditLookUpItem
    private lateinit var studioEdit: EditMultipleLookUpItem

    private lateinit var originalTitleEdit: EditTextField

    private lateinit var plotEdit: EditMultipleLineTextField

    /**
     * Assigned in onCreate. Any method reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: MyViewModel

    /**
     * Holds two parallel sets of the same eighteen properties: sixteen editors, with the release
     * date spread over three ints. The first set is written by saveCurrentValuesToViewModel and
     * read by loadValuesFromViewModel. The second is written only by recordInitialValues and read
     * only by modifiedFieldNames.
     */
    class MyViewModel : ViewModel() {
        // view values
        var title: String? = null
        var sortTitle: String? = null
        var titleExtension: String? = null
        /**
         * The release date is kept as three separate ints, matching EditDateView's dateYear,
         * dateMonth and dateDay, and each starts at 0 until a save copies real values in.
         */
        var releaseDateYear = 0
        var releaseDateMonth = 0
        var releaseDateDay = 0
        var formats: List<String> = emptyList()
        var audienceRating: String? = null
        var boxSet: String? = null
        var isTvSeries = false
        var series: String? = null
        var genres: List<String> = emptyList()
        var runtime = 0
        var country: String? = null
        var language: String? = null
        var studios: List<String> = emptyList()
        var originalTitle: String? = null
        var plot: String? = null

        // initial values
        var initialTitle: String? = null
        var initialSortTitle: String? = null
        var initialTitleExtension: String? = null
        var initialReleaseDateYear = 0
        var initialReleaseDateMonth = 0
        var initialReleaseDateDay = 0
        var initialFormats: List<String> = emptyList()
        var initialAudienceRating: String? = null
        var initialBoxSet: String? = null
        var initialIsTvSeries = false
        var initialSeries: String? = null
        var initialGenres: List<String> = emptyList()
        var initialRuntime = 0
        var initialCountry: String? = null
        var initialLanguage: String? = null
        var initialStudios: List<String> = emptyList()
        var initialOriginalTitle: String? = null
        var initialPlot: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the provider to the activity gives every fragment of that activity the same
        // MyViewModel instance, and the instance outlives this fragment's own recreation.
        // requireActivity throws if the fragment is not attached, which it is by onCreate.
        viewModel = ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
    }

    /**
     * Overwrites only the fields that the prefill data actually supplies. A null property leaves
     * that editor as it was. Title, sort title, title extension, release date, TV series switch,
     * studios, original title and plot are never touched here.
     */
    override fun applyPrefill(inPrefillData: PrefillData) {
        // Prefill data of any other subtype, for example another kind of collectible, is ignored
        // completely rather than partly applied.
        val prefillData = inPrefillData as? PrefillDataMovies ?: return

        prefillData.formats?.let { formatEdit.values = it }
        prefillData.audienceRating?.let { audienceRatingEdit.value = it }
        prefillData.boxSet?.let { boxSetEdit.value = it }
        prefillData.series?.let { seriesEdit.value = it }
        prefillData.genres?.let { genreEdit.values = it }
        // The value is converted with toInt() because the runtime editor's setValue takes an Int,
        // as loadValuesFromViewModel shows by passing the Int runtime.
        prefillData.runningTime?.let { runtimeEdit.setValue(it.toInt()) }
        prefillData.country?.let { countryEdit.value = it }
        prefillData.language?.let { languageEdit.value = it }
    }

    /**
     * Snapshots the editors as they are now into the initial properties. Whatever is loaded or
     * prefilled before this call becomes the unchanged state; anything set after it shows up in
     * modifiedFieldNames.
     */
    override fun recordInitialValues() {
        viewModel.initialTitle = titleEdit.value
        viewModel.initialSortTitle = sortTitleEdit.value
        viewModel.initialTitleExtension = titleExtensionEdit.value
        viewModel.initialReleaseDateYear = releaseDateEdit.dateYear
        viewModel.initialReleaseDateMonth = releaseDateEdit.dateMonth
        viewModel.initialReleaseDateDay = releaseDateEdit.dateDay
        viewModel.initialFormats = formatEdit.values
        viewModel.initialAudienceRating = audienceRatingEdit.value
        viewModel.initialBoxSet = boxSetEdit.value
        viewModel.initialIsTvSeries = isTvSeriesEdit.value
        viewModel.initialSeries = seriesEdit.value
        viewModel.initialGenres = genreEdit.values
        viewModel.initialRuntime = runtimeEdit.intValue
        viewModel.initialCountry = countryEdit.value
        viewModel.initialLanguage = languageEdit.value
        viewModel.initialStudios = studioEdit.values
        viewModel.initialOriginalTitle = originalTitleEdit.value
        viewModel.initialPlot = plotEdit.value
    }

    /**
     * Copies every editor into the working view model properties. loadValuesFromViewModel is its
     * exact inverse, field for field, so the two must be kept in step.
     */
    override fun saveCurrentValuesToViewModel() {
        viewModel.title = titleEdit.value
        viewModel.sortTitle = sortTitleEdit.value
        viewModel.titleExtension = titleExtensionEdit.value
        viewModel.releaseDateYear = releaseDateEdit.dateYear
        viewModel.releaseDateMonth = releaseDateEdit.dateMonth
        viewModel.releaseDateDay = releaseDateEdit.dateDay
        viewModel.formats = formatEdit.values
        viewModel.audienceRating = audienceRatingEdit.value
        viewModel.boxSet = boxSetEdit.value
        viewModel.isTvSeries = isTvSeriesEdit.value
        viewModel.series = seriesEdit.value
        viewModel.genres = genreEdit.values
        viewModel.runtime = runtimeEdit.intValue
        viewModel.country = countryEdit.value
        viewModel.language = languageEdit.value
        viewModel.studios = studioEdit.values
        viewModel.originalTitle = originalTitleEdit.value
        viewModel.plot = plotEdit.value
    }

    /**
     * Writes the working view model values back into the editors. If saveCurrentValuesToViewModel
     * never ran, this clears the editors to null, 0, false or empty lists.
     */
    override fun loadValuesFromViewModel() {
        titleEdit.value = viewModel.title
        sortTitleEdit.value = viewModel.sortTitle
        titleExtensionEdit.value = viewModel.titleExtension
        // The date is set in one call, rather than through the three separate properties, so the
        // editor receives year, month and day together.
        releaseDateEdit.setDate(viewModel.releaseDateYear, viewModel.releaseDateMonth, viewModel.releaseDateDay)
        formatEdit.values = viewModel.formats
        audienceRatingEdit.value = viewModel.audienceRating
        boxSetEdit.value = viewModel.boxSet
        isTvSeriesEdit.value = viewModel.isTvSeries
        seriesEdit.value = viewModel.series
        genreEdit.values = viewModel.genres
        runtimeEdit.setValue(viewModel.runtime)
        countryEdit.value = viewModel.country
        languageEdit.value = viewModel.language
        studioEdit.values = viewModel.studios
        originalTitleEdit.value = viewModel.originalTitle
        plotEdit.value = viewModel.plot
    }

    /**
     * The base class handles the generic prefill first. Only the title is movie-specific here. A
     * null values argument, or one of another type, fails the safe cast and returns after the
     * super call.
     */
    override fun prefillWithAddAutoValues(values: EditPrefillValues?) {
        super.prefillWithAddAutoValues(values)

        val moviePrefillValues = values as? EditPrefillValuesMovies ?: return

        titleEdit.value = moviePrefillValues.title
    }

    /**
     * Recomputed on every read, comparing the snapshot from recordInitialValues with the live
     * editors, not with the working view model values. The names come out in the order checked.
     * For example, changing only the title from "Alien" to "Aliens" yields ["Title"].
     */
    override val modifiedFieldNames: List<String> get() {
        val modifiedFieldNames = ArrayList<String>()

        // String fields all go through notEqualsIgnoreNull, while ints, the boolean and lists use
        // plain !=.
        modifiedFieldNames.addIf("Title") { viewModel.initialTitle.notEqualsIgnoreNull(titleEdit.value) }
        modifiedFieldNames.addIf("Sort Title") { viewModel.initialSortTitle.notEqualsIgnoreNull(sortTitleEdit.value) }
        modifiedFieldNames.addIf("Title Extension") { viewModel.initialTitleExtension.notEqualsIgnoreNull(titleExtensionEdit.value) }
        // Each date part is reported separately. Changing 1999-03-31 to 1999-04-30 yields both
        // "Release Date Month" and "Release Date Day", but not "Release Date Year".
        modifiedFieldNames.addIf("Release Date Year") { viewModel.initialReleaseDateYear != releaseDateEdit.dateYear }
        modifiedFieldNames.addIf("Release Date Month") { viewModel.initialReleaseDateMonth != releaseDateEdit.dateMonth }
        modifiedFieldNames.addIf("Release Date Day") { viewModel.initialReleaseDateDay != releaseDateEdit.dateDay }
        // List != is structural and order-sensitive. ["DVD", "Blu-ray"] against ["Blu-ray", "DVD"]
        // counts as modified even though it holds the same items.
        modifiedFieldNames.addIf("Formats") { viewModel.initialFormats != formatEdit.values }
        modifiedFieldNames.addIf("Audience Rating") { viewModel.initialAudienceRating.notEqualsIgnoreNull(audienceRatingEdit.value) }
        modifiedFieldNames.addIf("Box Set") { viewModel.initialBoxSet.notEqualsIgnoreNull(boxSetEdit.value) }
        modifiedFieldNames.addIf("Is TV Series") { viewModel.initialIsTvSeries != isTvSeriesEdit.value }
        modifiedFieldNames.addIf("Series") { viewModel.initialSeries.notEqualsIgnoreNull(seriesEdit.value) }
        modifiedFieldNames.addIf("Genres") { viewModel.initialGenres != genreEdit.values }
        // Compared as an Int through intValue, so both sides are plain numbers. A runtime of 0 on
        // both sides is unchanged.
        modifiedFieldNames.addIf("Runtime") { viewModel.initialRuntime != runtimeEdit.intValue }
        modifiedFieldNames.addIf("Country") { viewModel.initialCountry.notEqualsIgnoreNull(countryEdit.value) }
        modifiedFieldNames.addIf("Language") { viewModel.initialLanguage.notEqualsIgnoreNull(languageEdit.value) }
        modifiedFieldNames.addIf("Studios") { viewModel.initialStudios != studioEdit.values }
        modifiedFieldNames.addIf("Original Title") { viewModel.initialOriginalTitle.notEqualsIgnoreNull(originalTitleEdit.value) }
        modifiedFieldNames.addIf("Plot") { viewModel.initialPlot.notEqualsIgnoreNull(plotEdit.value) }

        return modifiedFieldNames
    }

    /**
     * Creates all the editor instances and then lets the base class build the actual view. The
     * editors must exist before that super call, because both layout methods add them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context

        titleEdit = EditTextField(context, "Title")
        sortTitleEdit = EditTextField(context, "Sort Title")

        titleExtensionEdit = EditTextField(context, "Title Extension")

        // Opens a date picker seeded with the editor's current date and writes the chosen date
        // back into the editor.
        val dateViewListener = object : EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                // The three parts are read when the button is pushed, not when the listener is
                // created, so the picker opens on the date currently shown.
                val year = releaseDateEdit.dateYear
                val month = releaseDateEdit.dateMonth
                val day = releaseDateEdit.dateDay

                // The first callback parameter is ignored. Only year, month and day are copied
                // back, each into its own property.
                val listener = DatePickerFragment.OnDateSelectedListener { _, y, m, d ->
                    releaseDateEdit.dateYear = y
                    releaseDateEdit.dateMonth = m
                    releaseDateEdit.dateDay = d
                }

                // Shown on childFragmentManager, so the dialog is tied to this fragment rather
                // than to the activity.
                val df = DatePickerFragment.newInstance(year, month, day, listener)
                df.show(childFragmentManager, "fragment_tag_edit_date")
            }
        }

        releaseDateEdit = EditDateView(context, "Release Date", dateViewListener)

        formatEdit = EditMultipleLookUpItem(context, "Format", false, MultipleLookUpItemFieldListenerImpl(Format::class.java))

        audienceRatingEdit = EditLookUpItem(context, "Audience Rating", LookUpItemListenerImpl(AudienceRating::class.java))

        boxSetEdit = EditEditableLookUpItem(context, "Box Set", EditableLookUpItemListenerImpl(BoxSet::class.java))

        isTvSeriesEdit = EditSwitchView(context, "Is TV Series")

        seriesEdit = EditLookUpItem(context, "Series", LookUpItemListenerImpl(Series::class.java))

        genreEdit = EditMultipleLookUpItem(context, "Genre", false, MultipleLookUpItemFieldListenerImpl(Genre::class.java))

        runtimeEdit = EditNumberField(context, "Runtime")

        countryEdit = EditLookUpItem(context, "Country", LookUpItemListenerImpl(Country::class.java))

        languageEdit = EditLookUpItem(context, "Language", LookUpItemListenerImpl(Language::class.java))

        studioEdit = EditMultipleLookUpItem(context, "Studio", false, MultipleLookUpItemFieldListenerImpl(Studio::class.java))

        originalTitleEdit = EditTextField(context, "Original Title")

        plotEdit = EditMultipleLineTextField(context, "Plot")

        // The editors are plain objects here. The base class decides which of
        // getViewHierarchyForPhone or getViewHierarchyForTablet places them.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * A View can have only one parent, and addView throws IllegalStateException for a child that
     * already has one. These reused editors therefore have to be detached before a layout method
     * adds them again.
     */
    override fun removeEditViewsFromParent() {
        titleEdit.removeFromParent()
        sortTitleEdit.removeFromParent()
        titleExtensionEdit.removeFromParent()
        releaseDateEdit.removeFromParent()
        formatEdit.removeFromParent()
        audienceRatingEdit.removeFromParent()
        boxSetEdit.removeFromParent()
        isTvSeriesEdit.removeFromParent()
        seriesEdit.removeFromParent()
        genreEdit.removeFromParent()
        runtimeEdit.removeFromParent()
        countryEdit.removeFromParent()
        languageEdit.removeFromParent()
        studioEdit.removeFromParent()
        originalTitleEdit.removeFromParent()
        plotEdit.removeFromParent()
    }

    /**
     * Builds a vertical column inside a ScrollView. Paired rows use horizontal LinearLayouts with
     * zero width and weights to split the space.
     */
    override fun getViewHierarchyForPhone(context: Context): View {
        // title, sort title
        // release date, runtime
        // formats
        // is tv series, series
        // audience rating
        // box set
        // genres
        // studios
        // country, language
        // title extension, original title
        // plot

        val scrollView = ScrollView(context)

        // The single child of the ScrollView, since a ScrollView accepts only one direct child.
        val mainLayout = LinearLayout(context)
        scrollView.addView(mainLayout)

        mainLayout.apply {
            orientation = LinearLayout.VERTICAL
        }

        // title, sort title
        mainLayout.addView(titleEdit, standardMarginParams)
        mainLayout.addView(sortTitleEdit, standardMarginParams)

        // release date, runtime
        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            // Weight 0 on the row itself: in the vertical parent it takes its natural height and
            // the full width.
            horizontalLayout1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)

            // With width 0, the weights share the row: release date 2 and runtime 1 gives two
            // thirds and one third. For 300 px of free width that is 200 px and 100 px.
            val releaseDateEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f)
            releaseDateEditParams.setMarginsDp(4, 7, 4, 2)
            releaseDateEdit.layoutParams = releaseDateEditParams
            horizontalLayout1.addView(releaseDateEdit)

            val runtimeEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            runtimeEditParams.setMarginsDp(4, 2)
            runtimeEdit.layoutParams = runtimeEditParams
            horizontalLayout1.addView(runtimeEdit)

            mainLayout.addView(horizontalLayout1)
        }

        // formats
        val formatEditParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
        formatEditParams.setMarginsDp(4, 4, 4, 2)
        formatEdit.layoutParams = formatEditParams
        mainLayout.addView(formatEdit)

        // is tv series, series
        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            horizontalLayout1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)

            // Despite the variable name, these params go on isTvSeriesEdit. It gets weight 1 and a
            // fixed height of 54 dp converted to pixels, against weight 2 for the series, so one
            // third and two thirds of the row.
            val releaseDateEditParams = LinearLayout.LayoutParams(0, CLZUtils.convertDpToPixel(54), 1.0f)
            releaseDateEditParams.setMarginsDp(4, 7, 4, 2)
            isTvSeriesEdit.layoutParams = releaseDateEditParams
            horizontalLayout1.addView(isTvSeriesEdit)

            // Despite the variable name, these params are applied to seriesEdit.
            val runtimeEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f)
            runtimeEditParams.setMarginsDp(4, 2)
            seriesEdit.layoutParams = runtimeEditParams
            horizontalLayout1.addView(seriesEdit)

            mainLayout.addView(horizontalLayout1)
        }

        // audience rating
        mainLayout.addView(audienceRatingEdit, standardMarginParams)

        // box set
        mainLayout.addView(boxSetEdit, standardMarginParams)

        // genres
        val genreEditParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
        genreEditParams.setMarginsDp(4, 4, 4, 2)
        genreEdit.layoutParams = genreEditParams
        mainLayout.addView(genreEdit)

        // studios
        val studioEditParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
        studioEditParams.setMarginsDp(4, 4, 4, 2)
        studioEdit.layoutParams = studioEditParams
        mainLayout.addView(studioEdit)

        // country, language
        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            horizontalLayout1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)

            val releaseDateEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            releaseDateEditParams.setMarginsDp(4, 2)
            countryEdit.layoutParams = releaseDateEditParams
            horizontalLayout1.addView(countryEdit)

            val runtimeEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            runtimeEditParams.setMarginsDp(4, 2)
            languageEdit.layoutParams = runtimeEditParams
            horizontalLayout1.addView(languageEdit)

            mainLayout.addView(horizontalLayout1)
        }

        // title extension, original title
        mainLayout.addView(titleExtensionEdit, standardMarginParams)
        mainLayout.addView(originalTitleEdit, standardMarginParams)

        // plot
        mainLayout.addView(plotEdit, standardMarginParams)

        // With clipToPadding off, content can scroll into the bottom padding area instead of being
        // cut at its edge.
        scrollView.clipToPadding = false
        // Adds the system bar bottom inset to the bottom padding so the last field can scroll
        // above the navigation bar. For an initial bottom of 0 and a 48 px inset, the bottom
        // padding becomes 48.
        scrollView.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // top is passed its current value and left unchanged. bottom starts from
            // initialPadding.bottom, not the current paddingBottom, so repeating the same insets
            // gives the same padding instead of adding up.
            view.updatePadding(
                top = view.paddingTop,
                bottom = initialPadding.bottom + insets.bottom
            )
        }

        return scrollView
    }

    /**
     * Same structure as the phone layout, but more fields share rows: the title with the sort
     * title, genres with studios, and three fields per row for date and series.
     */
    override fun getViewHierarchyForTablet(context: Context): View {
        // title, sort title
        // format
        // release date, audience rating, runtime
        // is tv series, series, box set
        // genres, studios
        // country, language
        // title extension, original title
        // plot

        val scrollView = ScrollView(context)

        val mainLayout = LinearLayout(context)
        scrollView.addView(mainLayout)

        mainLayout.apply {
            orientation = LinearLayout.VERTICAL
        }

        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            horizontalLayout1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)

            // title, sort title
            val titleEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            titleEditParams.setMarginsDp(4, 2)
            titleEdit.layoutParams = titleEditParams
            horizontalLayout1.addView(titleEdit)

            val sortTitleEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            sortTitleEditParams.setMarginsDp(4, 2)
            sortTitleEdit.layoutParams = sortTitleEditParams
            horizontalLayout1.addView(sortTitleEdit)

            mainLayout.addView(horizontalLayout1)
        }

        // formats
        val formatEditParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
        formatEditParams.setMarginsDp(4, 4, 4, 2)
        formatEdit.layoutParams = formatEditParams
        mainLayout.addView(formatEdit)

        // release date, audience rating, runtime
        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            horizontalLayout1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)

            // The release date gets a fixed 200 dp with weight 0, so it keeps that width however
            // wide the screen is.
            val releaseDateEditParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(200), ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
            releaseDateEditParams.setMarginsDp(4, 7, 4, 2)
            releaseDateEdit.layoutParams = releaseDateEditParams
            horizontalLayout1.addView(releaseDateEdit)

            // The only weighted child in this row, so audience rating takes all the width left
            // after the fixed 200 dp date and 110 dp runtime plus margins.
            val audienceRatingEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            audienceRatingEditParams.setMarginsDp(4, 2)
            audienceRatingEdit.layoutParams = audienceRatingEditParams
            horizontalLayout1.addView(audienceRatingEdit)

            // The runtime has a fixed 110 dp width.
            val runtimeEditParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(110), ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
            runtimeEditParams.setMarginsDp(4, 2)
            runtimeEdit.layoutParams = runtimeEditParams
            horizontalLayout1.addView(runtimeEdit)

            mainLayout.addView(horizontalLayout1)
        }

        // is tv series, series, box set
        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            horizontalLayout1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)

            // Despite the variable name, these params go on the switch. It is fixed at 92 by 54
            // dp, and the series and box set split the remaining width equally with weight 1 each.
            val releaseDateEditParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(92), CLZUtils.convertDpToPixel(54), 0.0f)
            releaseDateEditParams.setMarginsDp(4, 7, 4, 2)
            isTvSeriesEdit.layoutParams = releaseDateEditParams
            horizontalLayout1.addView(isTvSeriesEdit)

            val runtimeEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            runtimeEditParams.setMarginsDp(4, 2)
            seriesEdit.layoutParams = runtimeEditParams
            horizontalLayout1.addView(seriesEdit)

            val audienceRatingEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            audienceRatingEditParams.setMarginsDp(4, 2)
            boxSetEdit.layoutParams = audienceRatingEditParams
            horizontalLayout1.addView(boxSetEdit)

            mainLayout.addView(horizontalLayout1)
        }

        // genres, studios
        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            // Unlike the other rows, this row carries its own margins, passed to setMarginsDp as
            // 0, 4, 0, 2, in addition to the margins on its two children.
            val horizontalLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)
            horizontalLayoutParams.setMarginsDp(0, 4, 0, 2)
            horizontalLayout1.layoutParams = horizontalLayoutParams

            val releaseDateEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            releaseDateEditParams.setMarginsDp(4, 2)
            genreEdit.layoutParams = releaseDateEditParams
            horizontalLayout1.addView(genreEdit)

            val audienceRatingEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            audienceRatingEditParams.setMarginsDp(4, 2)
            studioEdit.layoutParams = audienceRatingEditParams
            horizontalLayout1.addView(studioEdit)

            mainLayout.addView(horizontalLayout1)
        }

        // country, language
        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            horizontalLayout1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)

            val releaseDateEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            releaseDateEditParams.setMarginsDp(4, 2)
            countryEdit.layoutParams = releaseDateEditParams
            horizontalLayout1.addView(countryEdit)

            val audienceRatingEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            audienceRatingEditParams.setMarginsDp(4, 2)
            languageEdit.layoutParams = audienceRatingEditParams
            horizontalLayout1.addView(languageEdit)

            mainLayout.addView(horizontalLayout1)
        }

        LinearLayout(context).also { horizontalLayout1 ->
            horizontalLayout1.orientation = LinearLayout.HORIZONTAL
            horizontalLayout1.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f)

            // title extension, original title
            val titleExtensionEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            titleExtensionEditParams.setMarginsDp(4, 2)
            titleExtensionEdit.layoutParams = titleExtensionEditParams
            horizontalLayout1.addView(titleExtensionEdit)

            val originalTitleEditParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            originalTitleEditParams.setMarginsDp(4, 2)
            originalTitleEdit.layoutParams = originalTitleEditParams
            horizontalLayout1.addView(originalTitleEdit)

            mainLayout.addView(horizontalLayout1)
        }

        // plot
        mainLayout.addView(plotEdit, standardMarginParams)

        // Same inset handling as the phone layout: the bottom padding grows by the system bar
        // inset and the top padding is kept.
        scrollView.clipToPadding = false
        scrollView.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                top = view.paddingTop,
                bottom = initialPadding.bottom + insets.bottom
            )
        }

        return scrollView
    }

    /**
     * Fixed label for this tab.
     */
    override val tabTitle: String = "Main"

    /**
     * Loads a Movie into the editors. Any other Collectible is ignored and leaves the editors
     * unchanged.
     */
    override fun loadFromCollectible(collectible: Collectible) {
        val movie = collectible as? Movie ?: return

        titleEdit.value = movie.title
        // Reads rawSortTitle, and saveToCollectible writes back through setSortTitle, so the round
        // trip uses those two members rather than a single property.
        sortTitleEdit.value = movie.rawSortTitle
        titleExtensionEdit.value = movie.titleExtension
        // The three date parts go in through one setDate call.
        releaseDateEdit.setDate(movie.releaseDateYear, movie.releaseDateMonth, movie.releaseDateDay)
        formatEdit.values = movie.formatStringList
        audienceRatingEdit.value = movie.audienceRatingString
        boxSetEdit.value = movie.boxSetString
        isTvSeriesEdit.value = movie.isTvSeries
        seriesEdit.value = movie.seriesString
        genreEdit.values = movie.genreStringList
        runtimeEdit.setValue(movie.runtime)
        countryEdit.value = movie.countryString
        languageEdit.value = movie.languageString
        studioEdit.values = movie.studioStringList
        originalTitleEdit.value = movie.originalTitle
        plotEdit.value = movie.plot
    }

    /**
     * Detaches every editor from its current parent, calling the same sixteen removeFromParent
     * calls as removeEditViewsFromParent.
     */
    override fun clearViews() {
        titleEdit.removeFromParent()
        sortTitleEdit.removeFromParent()
        titleExtensionEdit.removeFromParent()
        releaseDateEdit.removeFromParent()
        formatEdit.removeFromParent()
        audienceRatingEdit.removeFromParent()
        boxSetEdit.removeFromParent()
        isTvSeriesEdit.removeFromParent()
        seriesEdit.removeFromParent()
        genreEdit.removeFromParent()
        runtimeEdit.removeFromParent()
        countryEdit.removeFromParent()
        languageEdit.removeFromParent()
        studioEdit.removeFromParent()
        originalTitleEdit.removeFromParent()
        plotEdit.removeFromParent()
    }

    /**
     * Writes the editors back into a Movie. A non-Movie argument is left untouched. Lookup and
     * list fields go through setter methods that take the editor's strings, while the title, date
     * parts, runtime, original title and plot are assigned directly.
     */
    override fun saveToCollectible(collectible: Collectible) {
        val movie = collectible as? Movie ?: return

        movie.title = titleEdit.value
        movie.setSortTitle(sortTitleEdit.value)
        movie.titleExtension = titleExtensionEdit.value
        // The three date parts are assigned separately, in year, month, day order.
        movie.releaseDateYear = releaseDateEdit.dateYear
        movie.releaseDateMonth = releaseDateEdit.dateMonth
        movie.releaseDateDay = releaseDateEdit.dateDay
        movie.setFormats(formatEdit.values)
        movie.setAudienceRating(audienceRatingEdit.value)
        movie.setBoxSet(boxSetEdit.value)
        movie.setIsTvSeries(isTvSeriesEdit.value)
        movie.setSeries(seriesEdit.value)
        movie.setGenres(genreEdit.values)
        movie.runtime = runtimeEdit.intValue
        movie.setCountry(countryEdit.value)
        movie.setLanguage(languageEdit.value)
        movie.setStudios(studioEdit.values)
        movie.originalTitle = originalTitleEdit.value
        movie.plot = plotEdit.value
    }

    /**
     * Rebuilt on each read. An empty list means nothing in this tab blocks saving.
     */
    override val cantSaveMessages: List<String> get() {
        val messages = ArrayList<String>()

        // A null, empty or whitespace-only title such as "   " adds the one message. Every other
        // field may be left empty.
        if (titleEdit.value.isNullOrBlank()) {
            messages += "Please enter a title before saving"
        }

        return messages
    }

    /**
     * Calls validateValue on all sixteen editors, with no short-circuit, so each editor runs its
     * own check even if an earlier one finds a problem.
     */
    override fun validateInputs() {
        titleEdit.validateValue()
        sortTitleEdit.validateValue()
        titleExtensionEdit.validateValue()
        releaseDateEdit.validateValue()
        formatEdit.validateValue()
        audienceRatingEdit.validateValue()
        boxSetEdit.validateValue()
        isTvSeriesEdit.validateValue()
        seriesEdit.validateValue()
        genreEdit.validateValue()
        runtimeEdit.validateValue()
        countryEdit.validateValue()
        languageEdit.validateValue()
        studioEdit.validateValue()
        originalTitleEdit.validateValue()
        plotEdit.validateValue()
    }

    override fun configureForAddManually() {
        // nothing to do
    }

    override val defaultViewModelCreationExtras: CreationExtras
        get() = super.defaultViewModelCreationExtras

}
