/*
 * Builds and runs the Edition tab of a movie edit screen, covering barcode, edition, release date,
 * distributor, packaging, disc count, color, HDR, regions, screen ratios, audio tracks, subtitles,
 * layer and extras. onCreateView creates every field view once, and the phone or tablet method
 * arranges those same instances into rows. Values move between the views and three places: a Movie
 * (loadFromCollectible and saveToCollectible), an activity-scoped MyViewModel
 * (saveCurrentValuesToViewModel and loadValuesFromViewModel), and prefill data.
 * recordInitialValues snapshots the views so that modifiedFieldNames can report what changed.
 * Color, HDR and layer are stored as enum values but shown by position in their ordered lists.
 */
package com.renvinia.android.edit

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renvinia.CLZUtils
import com.renvinia.android.add.PrefillData
import com.renvinia.android.add.PrefillDataMovies
import com.renvinia.android.entity.AspectRatio
import com.renvinia.android.entity.AudioTrack
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Distributor
import com.renvinia.android.entity.Edition
import com.renvinia.android.entity.Extra
import com.renvinia.android.entity.Movie
import com.renvinia.android.entity.Packaging
import com.renvinia.android.entity.Region
import com.renvinia.android.entity.Subtitle
import com.renvinia.android.enums.Color
import com.renvinia.android.enums.HdrEnum
import com.renvinia.android.enums.Layer
import com.renvinia.android.fragment.DatePickerFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.BarcodeScanPopUpFragment
import com.renvinia.android.main.BarcodeScanPopUpFragmentMovies
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.notEqualsIgnoreNull

/**
 * The field views are lateinit because onCreateView builds them and both layout methods reuse
 * them. removeEditViewsFromParent detaches them so the same instances can be placed into a new
 * hierarchy.
 */
class EditEditionFragment : EditBaseFragmentMaterial() {

    /**
     * Obtained in onCreate from the hosting activity, so it outlives this fragment's views.
     */
    private lateinit var viewModel: MyViewModel

    /**
     * All of these are assigned in onCreateView, and reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var barcodeEdit: EditBarcodeField
    private lateinit var editionEdit: EditLookUpItem
    private lateinit var editionReleaseDateEdit: EditDateView
    private lateinit var distributorEdit: EditLookUpItem
    private lateinit var packagingEdit: EditLookUpItem
    private lateinit var nrOfDiscsEdit: EditNumberField
    private lateinit var colorEdit: EditSingleSelectView
    private lateinit var hdrEdit: EditSingleSelectView
    private lateinit var screenRatiosEdit: EditMultipleLookUpItem
    private lateinit var audioTracksEdit: EditMultipleLookUpItem
    private lateinit var subtitlesEdit: EditMultipleLookUpItem
    private lateinit var regionsEdit: EditMultipleLookUpItem
    private lateinit var layersEdit: EditSpinnerView
    private lateinit var extrasEdit: EditMultipleLookUpItem

    /**
     * Label used for this tab.
     */
    override val tabTitle: String = "Edition"

    /**
     * Uses a single vertical column, except two rows that pair fields side by side. The whole
     * column is wrapped in a ScrollView so long multi-value lists can scroll.
     */
    override fun getViewHierarchyForPhone(context: Context): View {
        val scrollView = ScrollView(context)
        val linearLayout = LinearLayout(context)
        scrollView.addView(linearLayout)
        linearLayout.orientation = LinearLayout.VERTICAL

        // barcode
        var rowLayout = LinearLayout(context)
        // The run block only scopes linearLayoutParams to this row, so the later top-level
        // variable of the same name does not clash.
        run {
            rowLayout.orientation = LinearLayout.HORIZONTAL
            var linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
            rowLayout.layoutParams = linearLayoutParams

            // Width 0 with weight 1 on both views splits the row's spare width equally, so barcode
            // and release date each get half.
            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            barcodeEdit.layoutParams = linearLayoutParams
            rowLayout.addView(barcodeEdit)

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            // Only the date view gets a 7dp top margin, against 2dp for the barcode; the tablet
            // row uses the same values, so change both together.
            linearLayoutParams.setMarginsDp(4, 7, 4, 2)
            editionReleaseDateEdit.layoutParams = linearLayoutParams
            rowLayout.addView(editionReleaseDateEdit)
        }
        linearLayout.addView(rowLayout)
        // Edition and distributor take full-width rows with the base class's shared margin
        // parameters.
        linearLayout.addView(editionEdit, standardMarginParams)
        linearLayout.addView(distributorEdit, standardMarginParams)

        // packaging
        rowLayout = LinearLayout(context)
        run {
            rowLayout.orientation = LinearLayout.HORIZONTAL
            rowLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)

            // Weights 2 and 1 split the row into thirds. For example, with 300px of spare width,
            // packaging gets 200px and the disc count gets 100px.
            var linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 2f)
            linearLayoutParams.setMarginsDp(4, 2)
            packagingEdit.layoutParams = linearLayoutParams
            rowLayout.addView(packagingEdit)

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            nrOfDiscsEdit.layoutParams = linearLayoutParams
            rowLayout.addView(nrOfDiscsEdit)
        }
        linearLayout.addView(rowLayout)
        linearLayout.addView(hdrEdit, standardMarginParams)

        // Each list field gets its own LayoutParams object, so changing one view's margins never
        // changes another's.
        var linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
        linearLayoutParams.setMarginsDp(4, 4, 4, 2)
        regionsEdit.layoutParams = linearLayoutParams
        linearLayout.addView(regionsEdit)

        linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
        linearLayoutParams.setMarginsDp(4, 4, 4, 2)
        screenRatiosEdit.layoutParams = linearLayoutParams
        linearLayout.addView(screenRatiosEdit)

        linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
        linearLayoutParams.setMarginsDp(4, 4, 4, 2)
        audioTracksEdit.layoutParams = linearLayoutParams
        linearLayout.addView(audioTracksEdit)

        linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
        linearLayoutParams.setMarginsDp(4, 4, 4, 2)
        subtitlesEdit.layoutParams = linearLayoutParams
        linearLayout.addView(subtitlesEdit)

        linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
        linearLayoutParams.setMarginsDp(4, 4, 4, 2)
        layersEdit.layoutParams = linearLayoutParams
        linearLayout.addView(layersEdit)

        linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
        linearLayoutParams.setMarginsDp(4, 4, 4, 2)
        colorEdit.layoutParams = linearLayoutParams
        linearLayout.addView(colorEdit)

        linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
        linearLayoutParams.setMarginsDp(4, 4, 4, 2)
        extrasEdit.layoutParams = linearLayoutParams
        linearLayout.addView(extrasEdit)

        // With clipToPadding off, content scrolls through the bottom padding instead of being cut
        // at it. The padding is recomputed from initialPadding on each inset pass, so repeated
        // passes do not keep adding the system bar height.
        scrollView.clipToPadding = false
        scrollView.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(bottom = initialPadding.bottom + insets.bottom)
        }

        return scrollView
    }

    /**
     * Packs the fields into six horizontal rows for wider screens. Barcode and release date have
     * fixed widths, and the remaining fields share space by weight.
     */
    override fun getViewHierarchyForTablet(context: Context): View 
    {
        val scrollView = ScrollView(context)
        val linearLayout = LinearLayout(context)
        scrollView.addView(linearLayout)
        linearLayout.orientation = LinearLayout.VERTICAL

        // barcode, edition date, edition
        var rowLayout = LinearLayout(context)
        run {
            rowLayout.orientation = LinearLayout.HORIZONTAL
            var linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
            rowLayout.layoutParams = linearLayoutParams

            // LayoutParams widths are in pixels, so the dp width is converted first. Barcode is
            // fixed at 172dp and the date at 190dp, and edition (weight 1) takes whatever width is
            // left.
            linearLayoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(172), WRAP_CONTENT, 0f)
            linearLayoutParams.setMarginsDp(4, 2)
            barcodeEdit.layoutParams = linearLayoutParams
            rowLayout.addView(barcodeEdit)

            linearLayoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(190), WRAP_CONTENT, 0f)
            linearLayoutParams.setMarginsDp(4, 7, 4, 2)
            editionReleaseDateEdit.layoutParams = linearLayoutParams
            rowLayout.addView(editionReleaseDateEdit)

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            editionEdit.layoutParams = linearLayoutParams
            rowLayout.addView(editionEdit)
        }
        linearLayout.addView(rowLayout)

        // distributor and packaging
        rowLayout = LinearLayout(context)
        run {
            rowLayout.orientation = LinearLayout.HORIZONTAL
            rowLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)

            // Distributor and packaging split what remains after the fixed 100dp disc field in a
            // 4:3 ratio. For example, 700px spare gives 400px to distributor and 300px to
            // packaging.
            var linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 4f)
            linearLayoutParams.setMarginsDp(4, 2)
            distributorEdit.layoutParams = linearLayoutParams
            rowLayout.addView(distributorEdit)

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 3f)
            linearLayoutParams.setMarginsDp(4, 2)
            packagingEdit.layoutParams = linearLayoutParams
            rowLayout.addView(packagingEdit)

            linearLayoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(100), WRAP_CONTENT, 0f)
            linearLayoutParams.setMarginsDp(4, 2)
            nrOfDiscsEdit.layoutParams = linearLayoutParams
            rowLayout.addView(nrOfDiscsEdit)
        }
        linearLayout.addView(rowLayout)

        // hdr, color
        rowLayout = LinearLayout(context)
        run {
            rowLayout.orientation = LinearLayout.HORIZONTAL
            var linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
            // This row and the next three get a 4dp top and 2dp bottom margin on the row itself,
            // while the views inside use the shorter margin form.
            linearLayoutParams.setMarginsDp(0, 4, 0, 2)
            rowLayout.layoutParams = linearLayoutParams

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            hdrEdit.layoutParams = linearLayoutParams
            rowLayout.addView(hdrEdit)

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            colorEdit.layoutParams = linearLayoutParams
            rowLayout.addView(colorEdit)
        }
        linearLayout.addView(rowLayout)

        // regions and layers
        rowLayout = LinearLayout(context)
        run {
            rowLayout.orientation = LinearLayout.HORIZONTAL
            var linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
            linearLayoutParams.setMarginsDp(0, 4, 0, 2)
            rowLayout.layoutParams = linearLayoutParams

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            regionsEdit.layoutParams = linearLayoutParams
            rowLayout.addView(regionsEdit)

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            layersEdit.layoutParams = linearLayoutParams
            rowLayout.addView(layersEdit)
        }
        linearLayout.addView(rowLayout)

        // audiotracks and subtitles
        rowLayout = LinearLayout(context)
        run {
            rowLayout.orientation = LinearLayout.HORIZONTAL
            var linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
            linearLayoutParams.setMarginsDp(0, 4, 0, 2)
            rowLayout.layoutParams = linearLayoutParams

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            audioTracksEdit.layoutParams = linearLayoutParams
            rowLayout.addView(audioTracksEdit)

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            subtitlesEdit.layoutParams = linearLayoutParams
            rowLayout.addView(subtitlesEdit)
        }
        linearLayout.addView(rowLayout)

        // screen ratios and extras
        rowLayout = LinearLayout(context)
        run {
            rowLayout.orientation = LinearLayout.HORIZONTAL
            var linearLayoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0f)
            linearLayoutParams.setMarginsDp(0, 4, 0, 2)
            rowLayout.layoutParams = linearLayoutParams

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            screenRatiosEdit.layoutParams = linearLayoutParams
            rowLayout.addView(screenRatiosEdit)

            linearLayoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            linearLayoutParams.setMarginsDp(4, 2)
            extrasEdit.layoutParams = linearLayoutParams
            rowLayout.addView(extrasEdit)
        }
        linearLayout.addView(rowLayout)

        scrollView.clipToPadding = false
        scrollView.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(bottom = initialPadding.bottom + insets.bottom)
        }

        return scrollView
    }

    /**
     * Scoping the provider to the activity rather than the fragment keeps the stored values across
     * fragment view recreation and configuration changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mainActivity = requireActivity()
        // Any other code that requests MyViewModel from the same activity receives this same
        // instance.
        viewModel = ViewModelProvider(mainActivity)[MyViewModel::class.java]
    }

    /**
     * Copies every view value into the view model so loadValuesFromViewModel can restore it later.
     * Color, HDR and layer are stored as enum values by indexing their ordered lists, which
     * requires each selector index to be a valid position in that list.
     */
    override fun saveCurrentValuesToViewModel() {
        viewModel.barcode = barcodeEdit.value
        viewModel.edition = editionEdit.value
        viewModel.editionReleaseDateYear = editionReleaseDateEdit.dateYear
        viewModel.editionReleaseDateMonth = editionReleaseDateEdit.dateMonth
        viewModel.editionReleaseDateDay = editionReleaseDateEdit.dateDay
        viewModel.distributor = distributorEdit.value
        viewModel.packaging = packagingEdit.value
        viewModel.nrOfDiscs = nrOfDiscsEdit.intValue
        // The selector was built from Color.getOrderedColors() in the same order, so a position
        // maps straight back to its enum value.
        viewModel.color = Color.getOrderedColors()[colorEdit.selectedIndex]
        viewModel.hdr = HdrEnum.getOrderedHdr()[hdrEdit.selectedIndex]
        viewModel.screenRatios = screenRatiosEdit.values
        viewModel.audioTracks = audioTracksEdit.values
        viewModel.subtitles = subtitlesEdit.values
        viewModel.regions = regionsEdit.values
        viewModel.layer = Layer.getLayerList()[layersEdit.index]
        viewModel.extras = extrasEdit.values
    }

    /**
     * Only movie prefill data is used, and each value overwrites its field only when it is
     * non-null, so a null keeps whatever the view already shows. Barcode, release date and disc
     * count are not touched here.
     */
    override fun applyPrefill(inPrefillData: PrefillData) 
    {
        val movies = inPrefillData as? PrefillDataMovies
        if (movies != null) 
        {
            val edition = movies.edition
            if (edition != null) 
            {
                editionEdit.value = edition
            }
            val distributor = movies.distributor
            if (distributor != null) 
            {
                distributorEdit.value = distributor
            }
            val packaging = movies.packaging
            if (packaging != null) 
            {
                packagingEdit.value = packaging
            }

            val color = movies.color
            if (color != null) 
            {
                // Converts the enum back to a position in the same ordered list that fed the
                // selector's labels.
                colorEdit.selectedIndex = Color.getOrderedColors().indexOf(color)
            }

            val hdr = movies.hdr
            if (hdr != null) 
            {
                hdrEdit.selectedIndex = HdrEnum.getOrderedHdr().indexOf(hdr)
            }

            val screenRatios = movies.screenRatios
            if (screenRatios != null) 
            {
                screenRatiosEdit.values = screenRatios
            }

            val audioTracks = movies.audioTracks
            if (audioTracks != null) 
            {
                audioTracksEdit.values = audioTracks
            }

            val subtitles = movies.subtitles
            if (subtitles != null) 
            {
                subtitlesEdit.values = subtitles
            }

            val regions = movies.regions
            if (regions != null) 
            {
                regionsEdit.values = regions
            }
            
            val layer = movies.layer
            if (layer != null) 
            {
                // Layer positions follow Layer.getLayerList(), the same order saveToCollectible
                // and modifiedFieldNames index into.
                layersEdit.index = Layer.getLayerList().indexOf(layer)
            }

            val extras = movies.extras
            if (extras != null) 
            {
                extrasEdit.values = extras
            }
        }
    }

    /**
     * Runs the base prefill first. Non-movie values then stop here, and movie values additionally
     * fill the barcode.
     */
    override fun prefillWithAddAutoValues(values: EditPrefillValues?) 
    {
        super.prefillWithAddAutoValues(values)

        val moviesEditValues = values as? EditPrefillValuesMovies ?: return
        barcodeEdit.value = moviesEditValues.barcode
    }

    /**
     * Snapshots the current view values into the view model's initial fields, which
     * modifiedFieldNames compares against. A field added to this tab needs an entry here and
     * there, or its edits are never reported.
     */
    override fun recordInitialValues() 
    {
        viewModel.initialBarcode = barcodeEdit.value
        viewModel.initialEdition = editionEdit.value
        viewModel.initialEditionReleaseDateYear = editionReleaseDateEdit.dateYear
        viewModel.initialEditionReleaseDateMonth = editionReleaseDateEdit.dateMonth
        viewModel.initialEditionReleaseDateDay = editionReleaseDateEdit.dateDay
        viewModel.initialDistributor = distributorEdit.value
        viewModel.initialPackaging = packagingEdit.value
        viewModel.initialNrOfDiscs = nrOfDiscsEdit.intValue
        viewModel.initialColor = Color.getOrderedColors()[colorEdit.selectedIndex]
        viewModel.initialHdr = HdrEnum.getOrderedHdr()[hdrEdit.selectedIndex]
        viewModel.initialScreenRatios = screenRatiosEdit.values
        viewModel.initialAudioTracks = audioTracksEdit.values
        viewModel.initialSubtitles = subtitlesEdit.values
        viewModel.initialRegions = regionsEdit.values
        viewModel.initialLayer = Layer.getLayerList()[layersEdit.index]
        viewModel.initialExtras = extrasEdit.values
    }

    /**
     * Restores the views from the view model, the inverse of saveCurrentValuesToViewModel, turning
     * stored enum values back into selector positions.
     */
    override fun loadValuesFromViewModel() {

        barcodeEdit.value = viewModel.barcode
        editionEdit.value = viewModel.edition
        // The date is set in one call from its three separate parts.
        editionReleaseDateEdit.setDate(viewModel.editionReleaseDateYear, viewModel.editionReleaseDateMonth, viewModel.editionReleaseDateDay)
        distributorEdit.value = viewModel.distributor
        packagingEdit.value = viewModel.packaging
        nrOfDiscsEdit.setValue(viewModel.nrOfDiscs)
        colorEdit.selectedIndex = Color.getOrderedColors().indexOf(viewModel.color)
        hdrEdit.selectedIndex = HdrEnum.getOrderedHdr().indexOf(viewModel.hdr)
        screenRatiosEdit.values = viewModel.screenRatios
        audioTracksEdit.values = viewModel.audioTracks
        subtitlesEdit.values = viewModel.subtitles
        regionsEdit.values = viewModel.regions
        layersEdit.index = Layer.getLayerList().indexOf(viewModel.layer)
        extrasEdit.values = viewModel.extras
    }

    /**
     * Builds the list of human-readable names of fields whose current view value differs from the
     * recorded initial value. For example, initialNrOfDiscs 1 and a view showing 2 adds "Nr of
     * Discs".
     */
    override val modifiedFieldNames: List<String> get() {
        val fieldNames = mutableListOf<String>()

        // Text fields are compared with notEqualsIgnoreNull, while numbers, enums and lists use
        // plain inequality.
        fieldNames.addIf("Barcode") { viewModel.initialBarcode.notEqualsIgnoreNull(barcodeEdit.value) }
        fieldNames.addIf("Edition") { viewModel.initialEdition.notEqualsIgnoreNull(editionEdit.value) }

        // The three date parts are reported separately, so changing only the month adds just
        // "Edition Release Date Month".
        fieldNames.addIf("Edition Release Date Year") { viewModel.initialEditionReleaseDateYear != editionReleaseDateEdit.dateYear }
        fieldNames.addIf("Edition Release Date Month") { viewModel.initialEditionReleaseDateMonth != editionReleaseDateEdit.dateMonth }
        fieldNames.addIf("Edition Release Date Day") { viewModel.initialEditionReleaseDateDay != editionReleaseDateEdit.dateDay }

        fieldNames.addIf("Distributor") { viewModel.initialDistributor.notEqualsIgnoreNull(distributorEdit.value) }
        fieldNames.addIf("Packaging") { viewModel.initialPackaging.notEqualsIgnoreNull(packagingEdit.value) }
        fieldNames.addIf("Nr of Discs") { viewModel.initialNrOfDiscs != nrOfDiscsEdit.intValue }

        fieldNames.addIf("Color") { viewModel.initialColor != Color.getOrderedColors()[colorEdit.selectedIndex] }
        fieldNames.addIf("Hdr") { viewModel.initialHdr != HdrEnum.getOrderedHdr()[hdrEdit.selectedIndex] }

        // List inequality in Kotlin is element by element and order-sensitive, so ["A", "B"]
        // against ["B", "A"] counts as modified.
        fieldNames.addIf("Screen Ratios") { viewModel.initialScreenRatios != screenRatiosEdit.values }
        fieldNames.addIf("Audio Tracks") { viewModel.initialAudioTracks != audioTracksEdit.values }
        fieldNames.addIf("Subtitles") { viewModel.initialSubtitles != subtitlesEdit.values }
        fieldNames.addIf("Regions") { viewModel.initialRegions != regionsEdit.values }

        fieldNames.addIf("Layer") { viewModel.initialLayer != Layer.getLayerList()[layersEdit.index] }
        fieldNames.addIf("Extras") { viewModel.initialExtras != extrasEdit.values }

        return fieldNames
    }

    /**
     * Creates every field view and wires its listener before calling super. The layout methods and
     * all value methods read these lateinit properties, so they must exist first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context

        barcodeEdit = EditBarcodeField(context, "Barcode")
        // The scanner opens straight away only when the camera permission is already granted.
        // Otherwise checkCameraPermissions starts the request, and onRequestPermissionsResult
        // opens the scanner after a grant.
        barcodeEdit.listener = object : EditBarcodeField.Listener {
            override fun barcodeButtonClicked() {
                if (checkCameraPermissions()) {
                    showBarcodeScanPopUpFragment()
                }
            }
        }

        // Each lookup field gets a listener bound to the entity class whose values it looks up.
        val editionListener = LookUpItemListenerImpl(Edition::class.java)
        editionEdit = EditLookUpItem(context, "Edition", editionListener)

        // The picker starts from the date currently in the view, and its callback writes the
        // chosen year, month and day back as reported.
        val dateListener = object : EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                val dateYear = editionReleaseDateEdit.dateYear
                val dateMonth = editionReleaseDateEdit.dateMonth
                val dateDay = editionReleaseDateEdit.dateDay

                DatePickerFragment.newInstance(dateYear, dateMonth, dateDay) { view, year, monthOfYear, dayOfMonth ->
                    editionReleaseDateEdit.dateYear = year
                    editionReleaseDateEdit.dateMonth = monthOfYear
                    editionReleaseDateEdit.dateDay = dayOfMonth
                }.show(childFragmentManager, "fragment_tag_edit_date")
            }
        }
        editionReleaseDateEdit = EditDateView(context, "Edition Release Date", dateListener)

        val distributorListener = LookUpItemListenerImpl(Distributor::class.java)
        distributorEdit = EditLookUpItem(context, "Distributor", distributorListener)

        val packagingListener = LookUpItemListenerImpl(Packaging::class.java)
        packagingEdit = EditLookUpItem(context, "Packaging", packagingListener)

        nrOfDiscsEdit = EditNumberField(context, "Nr of Discs")

        // The labels are produced in getOrderedColors() order, which keeps selector positions
        // aligned with the list indices used everywhere else in this class.
        val colorArray = Color.getOrderedColors().map { color -> color.displayName } as ArrayList<String>
        colorEdit = EditSingleSelectView(context, "Color", colorArray, Color.getDefaultColor().displayName)

        // Built the same way as the color labels, so HDR positions match HdrEnum.getOrderedHdr().
        val hdrArray = HdrEnum.getOrderedHdr().map { hdrEnum -> hdrEnum.displayName } as ArrayList<String>
        hdrEdit = EditSingleSelectView(context, "HDR", hdrArray, HdrEnum.getDefaultHdrEnum().displayName)

        val screenRatioListener = MultipleLookUpItemFieldListenerImpl(AspectRatio::class.java)
        screenRatiosEdit = EditMultipleLookUpItem(context, "Screen Ratio", false, screenRatioListener)

        val audioTrackListener = MultipleLookUpItemFieldListenerImpl(AudioTrack::class.java)
        audioTracksEdit = EditMultipleLookUpItem(context, "Audio Track", false, audioTrackListener)

        val subtitleListener = MultipleLookUpItemFieldListenerImpl(Subtitle::class.java)
        subtitlesEdit = EditMultipleLookUpItem(context, "Subtitle", false, subtitleListener)

        val regionListener = MultipleLookUpItemFieldListenerImpl(Region::class.java)
        regionsEdit = EditMultipleLookUpItem(context, "Region", false, regionListener)

        // The spinner's index is read and written against Layer.getLayerList(), so the adapter
        // must present the layers in that order.
        val adapter = LayersSpinnerAdapter(context)
        layersEdit = EditSpinnerView(context, "Layer", adapter)

        val extraListener = MultipleLookUpItemFieldListenerImpl(Extra::class.java)
        extrasEdit = EditMultipleLookUpItem(context, "Extra", false, extraListener)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * An Android view can have only one parent, and adding one that is still attached throws
     * IllegalStateException. The field views are reused across hierarchies, so each is detached
     * first.
     */
    override fun removeEditViewsFromParent() {

        barcodeEdit.removeFromParent()
        editionEdit.removeFromParent()
        editionReleaseDateEdit.removeFromParent()
        distributorEdit.removeFromParent()
        packagingEdit.removeFromParent()
        nrOfDiscsEdit.removeFromParent()
        colorEdit.removeFromParent()
        hdrEdit.removeFromParent()
        screenRatiosEdit.removeFromParent()
        audioTracksEdit.removeFromParent()
        subtitlesEdit.removeFromParent()
        regionsEdit.removeFromParent()
        layersEdit.removeFromParent()
        extrasEdit.removeFromParent()
    }

    /**
     * Fills the views from a Movie and ignores any other collectible type. Enum fields are
     * converted to selector positions through their ordered lists.
     */
    override fun loadFromCollectible(collectible: Collectible) {
        val movie = collectible as? Movie ?: return

        barcodeEdit.value = movie.barcode
        editionEdit.value = movie.editionString
        // The release date is read as three separate parts.
        editionReleaseDateEdit.setDate(movie.editionReleaseYear, movie.editionReleaseMonth, movie.editionReleaseDay)
        distributorEdit.value = movie.distributorString
        packagingEdit.value = movie.packagingString
        nrOfDiscsEdit.setValue(movie.numberOfDiscs)
        colorEdit.selectedIndex = Color.getOrderedColors().indexOf(movie.color)
        hdrEdit.selectedIndex = HdrEnum.getOrderedHdr().indexOf(movie.hdrEnum)
        screenRatiosEdit.values = movie.aspectRatioStringList
        audioTracksEdit.values = movie.audioTrackStringList
        subtitlesEdit.values = movie.subtitleStringList
        regionsEdit.values = movie.regionStringList
        layersEdit.index = Layer.getLayerList().indexOf(movie.layer)
        extrasEdit.values = movie.extrasStringList
    }

    /**
     * Resets each field through its own clearValue.
     */
    override fun clearViews() {
        barcodeEdit.clearValue()
        editionEdit.clearValue()
        editionReleaseDateEdit.clearValue()
        distributorEdit.clearValue()
        packagingEdit.clearValue()
        nrOfDiscsEdit.clearValue()
        colorEdit.clearValue()
        hdrEdit.clearValue()
        screenRatiosEdit.clearValue()
        audioTracksEdit.clearValue()
        subtitlesEdit.clearValue()
        regionsEdit.clearValue()
        layersEdit.clearValue()
        extrasEdit.clearValue()
    }

    /**
     * Writes the view values back into a Movie and ignores any other type. Edition, distributor,
     * packaging and the multi-value lists go through setter methods that take strings rather than
     * direct property writes.
     */
    override fun saveToCollectible(collectible: Collectible) {
        val movie = collectible as? Movie ?: return

        movie.barcode = barcodeEdit.value
        movie.setEdition(editionEdit.value)
        movie.editionReleaseYear = editionReleaseDateEdit.dateYear
        movie.editionReleaseMonth = editionReleaseDateEdit.dateMonth
        movie.editionReleaseDay = editionReleaseDateEdit.dateDay
        movie.setDistributor(distributorEdit.value)
        movie.setPackaging(packagingEdit.value)
        movie.numberOfDiscs = nrOfDiscsEdit.intValue
        movie.color = Color.getOrderedColors()[colorEdit.selectedIndex]
        movie.hdrEnum = HdrEnum.getOrderedHdr()[hdrEdit.selectedIndex]
        movie.setAspectRatios(screenRatiosEdit.values)
        movie.setAudioTracks(audioTracksEdit.values)
        movie.setSubtitles(subtitlesEdit.values)
        movie.setRegions(regionsEdit.values)
        // Uses the same layer list index mapping as recordInitialValues and modifiedFieldNames.
        movie.layer = Layer.getLayerList()[layersEdit.index]
        movie.setExtras(extrasEdit.values)
    }

    /**
     * This tab never blocks saving, because it reports no messages.
     */
    override val cantSaveMessages: List<String> get() {
        return emptyList()
    }

    /**
     * Only the disc count gets a starting value, and it is set to 1.
     */
    override fun configureForAddManually() {
        // this gets called when user is not searching for a movie and instead hand entering a new movie.
        nrOfDiscsEdit.setValue(1)
    }

    /**
     * Asks each field to validate its own value.
     */
    override fun validateInputs() {
        barcodeEdit.validateValue()
        editionEdit.validateValue()
        editionReleaseDateEdit.validateValue()
        distributorEdit.validateValue()
        packagingEdit.validateValue()
        nrOfDiscsEdit.validateValue()
        colorEdit.validateValue()
        hdrEdit.validateValue()
        screenRatiosEdit.validateValue()
        audioTracksEdit.validateValue()
        subtitlesEdit.validateValue()
        regionsEdit.validateValue()
        layersEdit.validateValue()
        extrasEdit.validateValue()
    }

    /**
     * Returns true only when the camera permission is already granted, and false when the fragment
     * has no activity. When permission is missing, it either shows an explanation dialog (whose
     * positive button requests the permission) or requests it directly, then returns false in both
     * cases.
     */
    private fun checkCameraPermissions(): Boolean {
        
        val activity = this.activity ?: return false

        val hasPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        if (hasPermission == false) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                ThreeButtonDialogFragment.newInstance("Permissions needed", "CLZ Comics needs the camera permission for barcode scanning", mCameraPermissionDialogListener).show(childFragmentManager)
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
            }

            return false
        }

        return true
    }

    /**
     * The request code ties this result to the camera request made in checkCameraPermissions or by
     * the dialog listener.
     */
    override fun onRequestPermissionsResult(curRequestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(curRequestCode, permissions, grantResults)

        // only open the scanner once the camera permission has been granted
        if (curRequestCode == PERMISSION_REQUEST_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showBarcodeScanPopUpFragment()
        }
    }

    /**
     * Requests the camera permission when the explanation dialog's positive button is pressed, and
     * the outcome arrives in onRequestPermissionsResult.
     */
    private val mCameraPermissionDialogListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
        }
    }

    /**
     * Opens the movie barcode scanner as a child fragment. A scanned barcode dismisses the pop-up
     * and replaces the barcode field's value.
     */
    private fun showBarcodeScanPopUpFragment() {
        val barcodeScanPopUpFragment = BarcodeScanPopUpFragmentMovies()
        barcodeScanPopUpFragment.extensionSupport = false
        barcodeScanPopUpFragment.listener = object : BarcodeScanPopUpFragment.Listener {
            override fun didScanBarcode(barcodeScanPopUpFragment: BarcodeScanPopUpFragment, barcode: String) {
                barcodeScanPopUpFragment.dismiss()
                barcodeEdit.value = barcode
            }
        }
        barcodeScanPopUpFragment.show(childFragmentManager, FRAGMENT_TAG_BARCODE_SCANNER)
    }

    /**
     * Holds two parallel sets of values: the current ones, saved and restored around view
     * recreation, and the initial* snapshot used to detect edits. Until written, numbers default
     * to 0, strings to null, lists to empty, and the enum fields to their declared defaults.
     */
    class MyViewModel : ViewModel() {
        var barcode: String? = null
        var edition: String? = null
        var editionReleaseDateYear: Int = 0
        var editionReleaseDateMonth: Int = 0
        var editionReleaseDateDay: Int = 0
        var distributor: String? = null
        var packaging: String? = null
        var nrOfDiscs: Int = 0
        var color: Color = Color.getDefaultColor()
        var hdr: HdrEnum = HdrEnum.getDefaultHdrEnum()
        var screenRatios: List<String> = emptyList()
        var audioTracks: List<String> = emptyList()
        var subtitles: List<String> = emptyList()
        var regions: List<String> = emptyList()
        var layer: Layer = Layer.getDefaultLayer()
        var extras: List<String> = emptyList()

        /**
         * Written by recordInitialValues and read by modifiedFieldNames within this class.
         */
        var initialBarcode: String? = null
        var initialEdition: String? = null
        var initialEditionReleaseDateYear: Int = 0
        var initialEditionReleaseDateMonth: Int = 0
        var initialEditionReleaseDateDay: Int = 0
        var initialDistributor: String? = null
        var initialPackaging: String? = null
        var initialNrOfDiscs: Int = 0
        var initialColor: Color = Color.getDefaultColor()
        var initialHdr: HdrEnum = HdrEnum.getDefaultHdrEnum()
        var initialScreenRatios: List<String> = emptyList()
        var initialAudioTracks: List<String> = emptyList()
        var initialSubtitles: List<String> = emptyList()
        var initialRegions: List<String> = emptyList()
        var initialLayer: Layer = Layer.getDefaultLayer()
        var initialExtras: List<String> = emptyList()
    }

    /**
     * The permission request code is passed to requestPermissions and matched in
     * onRequestPermissionsResult. The tag names the scanner pop-up in the child fragment manager.
     */
    companion object {

        const val FRAGMENT_TAG_BARCODE_SCANNER = "FRAGMENT_TAG_BARCODE_SCANNER"
        const val PERMISSION_REQUEST_CAMERA = 345
    }
}
