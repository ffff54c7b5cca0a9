/*
 * Builds the movie pre-fill screen, where stored default values for a new movie's fields can be
 * viewed and edited. initializeViewsWith must run first: it creates one edit widget per movie
 * field and files each widget's view in optionsViewMap under its PrefillOption, and the superclass
 * gets views from that map through getEditViewForOption. setInitialValues then copies MoviePrefs
 * into the widgets, saveQuickFillValues copies the widgets back into MoviePrefs, and
 * clearQuickFillValues resets those prefs to empty values. The top-level PrefillOption values give
 * each field's label, identifier and layout, and defaultFavorites and allOptions group them.
 */
package com.renvinia.android.add

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.edit.EditDateView
import com.renvinia.android.edit.EditLookUpItem
import com.renvinia.android.edit.EditMultipleLineTextField
import com.renvinia.android.edit.EditMultipleLookUpItem
import com.renvinia.android.edit.EditNumberField
import com.renvinia.android.edit.EditPriceField
import com.renvinia.android.edit.EditRatingView
import com.renvinia.android.edit.EditSingleSelectView
import com.renvinia.android.edit.EditSpinnerView
import com.renvinia.android.edit.EditSwitchView
import com.renvinia.android.edit.EditTextField
import com.renvinia.android.edit.LayersSpinnerAdapter
import com.renvinia.android.edit.LookUpItemPickerListener
import com.renvinia.android.edit.removeFromParent
import com.renvinia.android.enums.Color
import com.renvinia.android.enums.HdrEnum
import com.renvinia.android.enums.Layer
import com.renvinia.android.fragment.DatePickerFragment
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.picklists.PickListInfoProviderMovie

/**
 * Each of the 34 widget fields below pairs with one top-level PrefillOption. A new field has to be
 * added in initializeViewsWith, removeCustomFieldsFromParent, setInitialValues,
 * saveQuickFillValues, clearQuickFillValues and allOptions, or its value will not be shown, stored
 * or reset.
 */
class PrefillFragmentMovies : PrefillFragment() {

    /**
     * Shared store for every pre-fill value. It is assigned in onCreate, and all load, save, clear
     * and favorites paths read or write it.
     */
    private lateinit var prefs: MoviePrefs

    /**
     * These lateinit fields are set only in initializeViewsWith. Reading one before that call
     * throws UninitializedPropertyAccessException, so setInitialValues, saveQuickFillValues and
     * removeCustomFieldsFromParent all depend on it having run.
     */
    private lateinit var seriesEdit: PrefillFieldLookUpItem
    private lateinit var countryEdit: PrefillFieldLookUpItem
    private lateinit var languageEdit: PrefillFieldLookUpItem
    private lateinit var genreEdit: PrefillFieldMultipleLookup
    private lateinit var runningTimeEdit: PrefillFieldNumberField
    private lateinit var audienceRatingEdit: PrefillFieldLookUpItem
    private lateinit var colorEdit: PrefillFieldSingleSelect
    private lateinit var locationEdit: PrefillFieldLookUpItem
    private lateinit var quantityEdit: PrefillFieldQuantityField
    private lateinit var myRatingEdit: PrefillFieldRating
    private lateinit var formatEdit: PrefillFieldMultipleLookup
    private lateinit var packagingEdit: PrefillFieldLookUpItem
    private lateinit var editionEdit: PrefillFieldLookUpItem
    private lateinit var boxSetEdit: PrefillFieldLookUpItem
    private lateinit var extrasEdit: PrefillFieldMultipleLookup
    private lateinit var regionEdit: PrefillFieldMultipleLookup
    private lateinit var audioTracksEdit: PrefillFieldMultipleLookup
    private lateinit var subtitlesEdit: PrefillFieldMultipleLookup
    private lateinit var screenRatiosEdit: PrefillFieldMultipleLookup
    private lateinit var hdrEdit: PrefillFieldSingleSelect
    /**
     * Unlike the other fields, this is the bare EditSpinnerView with no PrefillField wrapper. Its
     * index is read and written directly, and it is itself the view that goes into the map and is
     * detached.
     */
    private lateinit var layersEdit: EditSpinnerView
    private lateinit var storageDeviceEdit: PrefillFieldLookUpItem
    private lateinit var storageSlotEdit: PrefillFieldTextField
    private lateinit var ownerEdit: PrefillFieldLookUpItem
    /**
     * The date views are themselves the Views used on screen, so they are stored in the map and
     * detached without going through .view.
     */
    private lateinit var purchaseDateEdit: PrefillPersonalDateView
    private lateinit var purchasePriceEdit: PrefillFieldPrice
    private lateinit var storeEdit: PrefillFieldLookUpItem
    private lateinit var conditionEdit: PrefillFieldLookUpItem
    private lateinit var seenItEdit: PrefillFieldSwitch
    private lateinit var seenWhereEdit: PrefillFieldLookUpItem
    private lateinit var viewingDateEdit: PrefillPersonalDateView
    private lateinit var tagsEdit: PrefillFieldMultipleLookup
    private lateinit var notesEdit: PrefillFieldMultipleLines
    private lateinit var distributorEdit: PrefillFieldLookUpItem

    /**
     * prefs is assigned before super.onCreate. Any override that reads it during the superclass
     * call, such as getFavoriteEditFieldsFromPrefs or setInitialValues, therefore finds it
     * initialized instead of throwing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplicationMovies.instance.prefs
        super.onCreate(savedInstanceState)
    }

    /**
     * Maps each option to the View that shows it. It is filled once per initializeViewsWith call,
     * and a repeated call replaces the entries because put overwrites an existing key.
     */
    private val optionsViewMap = mutableMapOf<PrefillOption, View>()

    /**
     * Every widget takes its label from the matching option's title, with one exception: the
     * purchase date is given a literal string. Lookup fields get a listener built on their movie
     * pick list, so the chosen values come from that list.
     */
    override fun initializeViewsWith(context: Context) {
        seriesEdit = PrefillFieldLookUpItem(EditLookUpItem(context, seriesOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.seriesPickListInfo)))
        optionsViewMap[seriesOption] = seriesEdit.view
        countryEdit = PrefillFieldLookUpItem (EditLookUpItem(context, countryOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.countryPickListInfo)))
        optionsViewMap[countryOption] = countryEdit.view

        languageEdit = PrefillFieldLookUpItem(EditLookUpItem(context, languageOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.languagePickListInfo)))
        optionsViewMap[languageOption] = languageEdit.view

        genreEdit = PrefillFieldMultipleLookup(EditMultipleLookUpItem(context, genreOption.title, false, PrefillMultipleLookUpItemFieldListener(PickListInfoProviderMovie.genrePickListInfo)))
        optionsViewMap[genreOption] = genreEdit.view

        runningTimeEdit = PrefillFieldNumberField(EditNumberField(context, runningTimeOption.title))
        optionsViewMap[runningTimeOption] = runningTimeEdit.view

        audienceRatingEdit = PrefillFieldLookUpItem(EditLookUpItem(context, audienceRatingOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.audienceRatingPickListInfo)))
        optionsViewMap[audienceRatingOption] = audienceRatingEdit.view

        // The selector's titles follow the getOrderedColors order. setInitialValues and
        // saveQuickFillValues convert between a Color and a position using that same list, so the
        // three places must agree on the ordering.
        val titles = Color.getOrderedColors().map { c -> c.displayName }
        var initialSelectedTitle = Color.getDefaultColor().displayName
        colorEdit = PrefillFieldSingleSelect(EditSingleSelectView(context, colorOption.title, titles, initialSelectedTitle), false)
        optionsViewMap[colorOption] = colorEdit.view

        locationEdit = PrefillFieldLookUpItem(EditLookUpItem(context, locationOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.locationPickListInfo)))
        optionsViewMap[locationOption] = locationEdit.view

        // The quantity widget accepts input only when inSettingsMode is false. In settings mode it
        // still appears with the value set in setInitialValues.
        quantityEdit = PrefillFieldQuantityField(EditNumberField(context, quantityOption.title))
        quantityEdit.isInputEnabled = (inSettingsMode == false)
        optionsViewMap[quantityOption] = quantityEdit.view

        myRatingEdit = PrefillFieldRating(EditRatingView(context, myRatingOption.title))
        optionsViewMap[myRatingOption] = myRatingEdit.view

        formatEdit = PrefillFieldMultipleLookup(EditMultipleLookUpItem(context, formatOption.title, false, PrefillMultipleLookUpItemFieldListener(PickListInfoProviderMovie.formatPickListInfo)))
        optionsViewMap[formatOption] = formatEdit.view

        packagingEdit = PrefillFieldLookUpItem(EditLookUpItem(context, packagingOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.packagingPickListInfo)))
        optionsViewMap[packagingOption] = packagingEdit.view

        editionEdit = PrefillFieldLookUpItem(EditLookUpItem(context, editionOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.editionPickListInfo)))
        optionsViewMap[editionOption] = editionEdit.view

        boxSetEdit = PrefillFieldLookUpItem(EditLookUpItem(context, boxSetOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.boxSetPickListInfo)))
        optionsViewMap[boxSetOption] = boxSetEdit.view

        extrasEdit = PrefillFieldMultipleLookup(EditMultipleLookUpItem(context, extrasOption.title, false, PrefillMultipleLookUpItemFieldListener(
            PickListInfoProviderMovie.extraPickListInfo)))
        optionsViewMap[extrasOption] = extrasEdit.view

        regionEdit = PrefillFieldMultipleLookup(EditMultipleLookUpItem(context, regionOption.title, false, PrefillMultipleLookUpItemFieldListener(
            PickListInfoProviderMovie.regionPickListInfo)))
        optionsViewMap[regionOption] = regionEdit.view

        audioTracksEdit = PrefillFieldMultipleLookup(EditMultipleLookUpItem(context, audioTracksOption.title, false, PrefillMultipleLookUpItemFieldListener(
            PickListInfoProviderMovie.audioTrackPickListInfo)))
        optionsViewMap[audioTracksOption] = audioTracksEdit.view

        subtitlesEdit = PrefillFieldMultipleLookup(EditMultipleLookUpItem(context, subtitlesOption.title, false, PrefillMultipleLookUpItemFieldListener(
            PickListInfoProviderMovie.subtitlePickListInfo)))
        optionsViewMap[subtitlesOption] = subtitlesEdit.view

        screenRatiosEdit = PrefillFieldMultipleLookup(EditMultipleLookUpItem(context, screenRatiosOption.title, false, PrefillMultipleLookUpItemFieldListener(
            PickListInfoProviderMovie.aspectRatioPickListInfo)))
        optionsViewMap[screenRatiosOption] = screenRatiosEdit.view

        // The HDR selector follows the same title and index scheme as the color selector, based on
        // getOrderedHdr. The last constructor argument here is true, where the color selector
        // passes false.
        val hdrTitles = HdrEnum.getOrderedHdr().map { hdr -> hdr.displayName }
        val hdrInitialSelectedTitle = HdrEnum.getDefaultHdrEnum().displayName
        hdrEdit = PrefillFieldSingleSelect(EditSingleSelectView(context, hdrOption.title, hdrTitles, hdrInitialSelectedTitle), true)
        optionsViewMap[hdrOption] = hdrEdit.view

        // The spinner uses the private adapter declared below, which colors each row's text by its
        // position.
        layersEdit = EditSpinnerView(context, layersOption.title, PrefillLayersSpinnerAdapter(context))
        optionsViewMap[layersOption] = layersEdit

        storageDeviceEdit = PrefillFieldLookUpItem(EditLookUpItem(context, storageDeviceOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.storageDevicePickListInfo)))
        optionsViewMap[storageDeviceOption] = storageDeviceEdit.view

        storageSlotEdit = PrefillFieldTextField(EditTextField(context, storageSlotOption.title))
        optionsViewMap[storageSlotOption] = storageSlotEdit.view

        ownerEdit = PrefillFieldLookUpItem(EditLookUpItem(context, ownerOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.ownerPickListInfo)))
        optionsViewMap[ownerOption] = ownerEdit.view

        // This literal title matches purchaseDateOption.title, so changing one label means
        // changing the other to keep them the same.
        purchaseDateEdit = PrefillPersonalDateView(context, "Date Purchased", object: EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                // The picker reports the month as the date fields keep it, so picking March gives 3.
                // That value is stored unchanged and passed back into the picker on the next open.
                val dateSwitched = DatePickerFragment.OnDateSelectedListener { _, year, month, day ->
                    purchaseDateEdit.dateYear = year
                    purchaseDateEdit.dateMonth = month
                    purchaseDateEdit.dateDay = day
                }

                val fragmentManager: FragmentManager = childFragmentManager
                // The picker opens on the date fields the view holds right now. After a selection,
                // the listener above overwrites those same three fields, so the next open starts
                // from the date just picked.
                val newFragment = DatePickerFragment.newInstance(purchaseDateEdit.dateYear, purchaseDateEdit.dateMonth, purchaseDateEdit.dateDay, dateSwitched)
                newFragment.show(fragmentManager, "fragment_tag_edit_date")
            }

        })
        // The view itself is the map value here, because PrefillPersonalDateView has no separate
        // .view.
        optionsViewMap[purchaseDateOption] = purchaseDateEdit

        purchasePriceEdit = PrefillFieldPrice(EditPriceField(context, purchasePriceOption.title))
        optionsViewMap[purchasePriceOption] = purchasePriceEdit.view

        storeEdit = PrefillFieldLookUpItem(EditLookUpItem(context, storeOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.storePickListInfo)))
        optionsViewMap[storeOption] = storeEdit.view

        conditionEdit = PrefillFieldLookUpItem(EditLookUpItem(context, conditionOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.conditionPickListInfo)))
        optionsViewMap[conditionOption] = conditionEdit.view

        seenItEdit = PrefillFieldSwitch(EditSwitchView(context, seenItOption.title))
        optionsViewMap[seenItOption] = seenItEdit.view

        seenWhereEdit = PrefillFieldLookUpItem(EditLookUpItem(context, seenWhereOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.seenWherePickListInfo)))
        optionsViewMap[seenWhereOption] = seenWhereEdit.view

        // Built like the purchase date, except that the title comes from viewingDateOption and the
        // listener writes into viewingDateEdit's fields.
        viewingDateEdit = PrefillPersonalDateView(context, viewingDateOption.title, object: EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                // Same month handling as the purchase date. The two pickers share one
                // fragment tag on childFragmentManager.
                val dateSwitched = DatePickerFragment.OnDateSelectedListener { _, year, month, day ->
                    viewingDateEdit.dateYear = year
                    viewingDateEdit.dateMonth = month
                    viewingDateEdit.dateDay = day
                }

                val fragmentManager: FragmentManager = childFragmentManager
                val newFragment = DatePickerFragment.newInstance(viewingDateEdit.dateYear, viewingDateEdit.dateMonth, viewingDateEdit.dateDay, dateSwitched)
                newFragment.show(fragmentManager, "fragment_tag_edit_date")
            }

        })
        optionsViewMap[viewingDateOption] = viewingDateEdit

        tagsEdit = PrefillFieldMultipleLookup(EditMultipleLookUpItem(context, tagsOption.title, false, PrefillMultipleLookUpItemFieldListener(PickListInfoProviderMovie.tagPickListInfo)))
        optionsViewMap[tagsOption] = tagsEdit.view

        notesEdit = PrefillFieldMultipleLines(EditMultipleLineTextField(context, notesOption.title))
        optionsViewMap[notesOption] = notesEdit.view

        distributorEdit = PrefillFieldLookUpItem(EditLookUpItem(context, distributorOption.title, PrefillLookUpItemFieldListener(PickListInfoProviderMovie.distributorPickListInfo)))
        optionsViewMap[distributorOption] = distributorEdit.view
    }

    /**
     * Throws NullPointerException if the option was never put in the map, that is, if it is not
     * one of the options registered in initializeViewsWith or if that method has not run yet.
     */
    override fun getEditViewForOption(option: PrefillOption) : View {
      return optionsViewMap[option]!!
    }

    /**
     * Reads the favorite field list from the same MoviePrefs object as the other pre-fill values,
     * through the shared helper.
     */
    override fun getFavoriteEditFieldsFromPrefs() : List<PrefillOption> {
        return PrefillHelper.getFavoriteEditFieldsFromPrefs(prefs)
    }

    /**
     * Detaches every registered widget view, in the same order as allOptions. The views live in
     * fields and are reused, and Android throws IllegalStateException when a view that still has a
     * parent is added to another one.
     */
    override fun removeCustomFieldsFromParent() {
        seriesEdit.view.removeFromParent()
        countryEdit.view.removeFromParent()
        languageEdit.view.removeFromParent()
        genreEdit.view.removeFromParent()
        runningTimeEdit.view.removeFromParent()
        audienceRatingEdit.view.removeFromParent()
        colorEdit.view.removeFromParent()
        locationEdit.view.removeFromParent()
        quantityEdit.view.removeFromParent()
        myRatingEdit.view.removeFromParent()
        formatEdit.view.removeFromParent()
        packagingEdit.view.removeFromParent()
        editionEdit.view.removeFromParent()
        boxSetEdit.view.removeFromParent()
        extrasEdit.view.removeFromParent()
        regionEdit.view.removeFromParent()
        audioTracksEdit.view.removeFromParent()
        subtitlesEdit.view.removeFromParent()
        screenRatiosEdit.view.removeFromParent()
        hdrEdit.view.removeFromParent()
        // layersEdit and the two date views are detached directly, because they are Views and not
        // wrappers with a .view.
        layersEdit.removeFromParent()
        storageDeviceEdit.view.removeFromParent()
        storageSlotEdit.view.removeFromParent()
        ownerEdit.view.removeFromParent()
        purchaseDateEdit.removeFromParent()
        purchasePriceEdit.view.removeFromParent()
        storeEdit.view.removeFromParent()
        conditionEdit.view.removeFromParent()
        seenItEdit.view.removeFromParent()
        seenWhereEdit.view.removeFromParent()
        viewingDateEdit.removeFromParent()
        tagsEdit.view.removeFromParent()
        notesEdit.view.removeFromParent()
        distributorEdit.view.removeFromParent()
    }

    /**
     * Calls super first, then fills each widget from its stored pref. Each single-value lookup
     * takes one stored item and each multiple lookup takes a list.
     */
    override fun setInitialValues() {
        super.setInitialValues()
        seriesEdit.value = prefs.prefillSeries
        countryEdit.value = prefs.prefillCountry
        languageEdit.value = prefs.prefillLanguage
        genreEdit.values = prefs.prefillGenres
        runningTimeEdit.value = prefs.prefillRunningTime
        audienceRatingEdit.value = prefs.prefillAudienceRating
        // Converts the stored Color to its position in the ordered list. For example, if the list
        // is [A, B, C] and B is stored, selectedIndex becomes 1, and saveQuickFillValues later
        // maps 1 back to B. indexOf gives -1 for a color that is not in the list.
        colorEdit.selectedIndex = Color.getOrderedColors().indexOf(prefs.prefillColor)
        locationEdit.value = prefs.prefillLocation
        // Quantity starts at 1 every time. prefs.prefillQuantity is written on save but is not
        // read back here.
        quantityEdit.setValue(1)
        myRatingEdit.value = prefs.prefillMyRating
        formatEdit.values = prefs.prefillFormats
        packagingEdit.value = prefs.prefillPackaging
        editionEdit.value = prefs.prefillEdition
        boxSetEdit.value = prefs.prefillBoxSet
        extrasEdit.values = prefs.prefillExtras
        regionEdit.values = prefs.prefillRegions
        audioTracksEdit.values = prefs.prefillAudioTracks
        subtitlesEdit.values = prefs.prefillSubtitles
        screenRatiosEdit.values = prefs.prefillScreenRatios
        hdrEdit.selectedIndex = HdrEnum.getOrderedHdr().indexOf(prefs.prefillHdr)
        // Layers follows the same index scheme as color and HDR, but uses Layer.getLayerList and
        // sets the spinner's index directly.
        layersEdit.index = Layer.getLayerList().indexOf(prefs.prefillLayer)
        storageDeviceEdit.value = prefs.prefillStorageDevice
        storageSlotEdit.value = prefs.prefillStorageSlot
        ownerEdit.value = prefs.prefillOwner

        val purchaseYear = prefs.prefillPurchaseDateYear
        val purchaseMonth = prefs.prefillPurchaseDateMonth
        val purchaseDay = prefs.prefillPurchaseDateDay
        // The stored month is the picker month. The "fill with today" switch is kept
        // separately from the stored date.
        purchaseDateEdit.setDate(purchaseYear, purchaseMonth, purchaseDay)
        purchaseDateEdit.switchValue = prefs.prefillFillPurchaseDateWithToday
        purchasePriceEdit.decimalValue = prefs.prefillPurchasePrice
        storeEdit.value = prefs.prefillStore
        conditionEdit.value = prefs.prefillCondition
        seenItEdit.value = prefs.prefillSeenIt
        seenWhereEdit.value = prefs.prefillSeenWhere
        val viewingYear = prefs.prefillViewingDateYear
        val viewingMonth = prefs.prefillViewingDateMonth
        val viewingDay = prefs.prefillViewingDateDay
        viewingDateEdit.setDate(viewingYear, viewingMonth, viewingDay)
        viewingDateEdit.switchValue = prefs.prefillFillViewingDateWithToday
        tagsEdit.values = prefs.prefillTags
        notesEdit.value = prefs.prefillNotes
        distributorEdit.value = prefs.prefillDistributor

        // Runs after layersEdit.index is set above, because the background it picks depends on
        // that index.
        updateLayersHighlight()
    }

    /**
     * Left empty, so this class copies nothing when the superclass calls it.
     */
    override fun copyFieldDefaultsToPrefill() { }

    /**
     * Each read builds fresh data. Quantity comes live from quantityEdit, and everything else
     * reaches the builder only through prefs, so other edits count only after saveQuickFillValues
     * has stored them.
     */
    override val quickFillData: PrefillData?
        get() { return PrefillDataMovies.getPrefillDataFrom(prefs, quantityEdit.getIntValue()) }

    /**
     * The reverse of setInitialValues, field by field. Quantity is the exception: it is saved here
     * but not read back on load.
     */
    override fun saveQuickFillValues()  {
        super.saveQuickFillValues()
        prefs.prefillSeries = seriesEdit.value
        prefs.prefillCountry = countryEdit.value
        prefs.prefillLanguage = languageEdit.value
        prefs.prefillGenres = genreEdit.values
        prefs.prefillRunningTime = runningTimeEdit.getIntValue()
        prefs.prefillAudienceRating = audienceRatingEdit.value
        // get throws IndexOutOfBoundsException unless selectedIndex is a valid position in
        // getOrderedColors, the same list the selector's titles were built from.
        prefs.prefillColor = Color.getOrderedColors().get(colorEdit.selectedIndex)
        prefs.prefillLocation = locationEdit.value
        // Writes the quantity from the widget, which may differ from the constant 1 used when
        // loading.
        prefs.prefillQuantity = quantityEdit.getIntValue()
        prefs.prefillMyRating = myRatingEdit.value
        prefs.prefillFormats = formatEdit.values
        prefs.prefillPackaging = packagingEdit.value
        prefs.prefillEdition = editionEdit.value
        prefs.prefillBoxSet = boxSetEdit.value
        prefs.prefillExtras = extrasEdit.values
        prefs.prefillRegions = regionEdit.values
        prefs.prefillAudioTracks = audioTracksEdit.values
        prefs.prefillSubtitles = subtitlesEdit.values
        prefs.prefillScreenRatios = screenRatiosEdit.values
        prefs.prefillHdr = HdrEnum.getOrderedHdr().get(hdrEdit.selectedIndex)
        // Same rule as color: layersEdit.index must be a position in Layer.getLayerList, or get
        // throws.
        prefs.prefillLayer = Layer.getLayerList().get(layersEdit.index)
        prefs.prefillStorageDevice = storageDeviceEdit.value
        prefs.prefillStorageSlot = storageSlotEdit.value
        prefs.prefillOwner = ownerEdit.value
        // dateMonth is written as held by the view, as the picker reported it.
        prefs.prefillPurchaseDateYear = purchaseDateEdit.dateYear
        prefs.prefillPurchaseDateMonth = purchaseDateEdit.dateMonth
        prefs.prefillPurchaseDateDay = purchaseDateEdit.dateDay
        prefs.prefillFillPurchaseDateWithToday = purchaseDateEdit.switchValue
        prefs.prefillPurchasePrice = purchasePriceEdit.decimalValue
        prefs.prefillStore = storeEdit.value
        prefs.prefillCondition = conditionEdit.value
        prefs.prefillSeenIt = seenItEdit.value
        prefs.prefillSeenWhere = seenWhereEdit.value
        prefs.prefillViewingDateYear = viewingDateEdit.dateYear
        prefs.prefillViewingDateMonth = viewingDateEdit.dateMonth
        prefs.prefillViewingDateDay = viewingDateEdit.dateDay
        prefs.prefillFillViewingDateWithToday = viewingDateEdit.switchValue
        prefs.prefillTags = tagsEdit.values
        prefs.prefillNotes = notesEdit.value
        prefs.prefillDistributor = distributorEdit.value
    }

    /**
     * Resets only the movie keys below and does not call the superclass. Lookups become null,
     * lists become empty, numbers become 0, flags become false, and the three enum-backed fields
     * get fixed constants.
     */
    override fun clearQuickFillValues()  {
        prefs.prefillSeries = null
        prefs.prefillCountry = null
        prefs.prefillLanguage = null
        prefs.prefillGenres = listOf()
        prefs.prefillRunningTime = 0
        prefs.prefillAudienceRating = null
        // Color, HDR and layer are reset to named constants rather than null, so the indexOf
        // lookups in setInitialValues always receive a value.
        prefs.prefillColor = Color.COLOR
        prefs.prefillLocation = null
        // Reset to 0 here, while setInitialValues always shows 1 whatever this key holds.
        prefs.prefillQuantity = 0
        prefs.prefillMyRating = 0
        prefs.prefillFormats = listOf()
        prefs.prefillPackaging = null
        prefs.prefillEdition = null
        prefs.prefillBoxSet = null
        prefs.prefillExtras = listOf()
        prefs.prefillRegions = listOf()
        prefs.prefillAudioTracks = listOf()
        prefs.prefillSubtitles = listOf()
        prefs.prefillScreenRatios = listOf()
        prefs.prefillHdr = HdrEnum.NA
        prefs.prefillLayer = Layer.NA
        prefs.prefillStorageDevice = null
        prefs.prefillStorageSlot = null
        prefs.prefillOwner = null
        // Both dates are stored as year, month and day all set to 0, and each "fill with today"
        // flag is cleared separately.
        prefs.prefillPurchaseDateYear = 0
        prefs.prefillPurchaseDateMonth = 0
        prefs.prefillPurchaseDateDay = 0
        prefs.prefillFillPurchaseDateWithToday = false
        prefs.prefillPurchasePrice = null
        prefs.prefillStore = null
        prefs.prefillCondition = null
        prefs.prefillSeenIt = false
        prefs.prefillSeenWhere = null
        prefs.prefillViewingDateYear = 0
        prefs.prefillViewingDateMonth = 0
        prefs.prefillViewingDateDay = 0
        prefs.prefillFillViewingDateWithToday = false
        prefs.prefillTags = listOf()
        prefs.prefillNotes = null
        prefs.prefillDistributor = null
    }

    /**
     * Returns a new movie field picker dialog on each call.
     */
    override fun getNewQuickFillFieldPickerDialogFragment() = PreFillFieldPickerDialogFragmentMovies()

    /**
     * Fixed title and label strings used by the superclass for this screen.
     */
    override val toolBarTitle: String = "Pre-fill Movie Details"

    override val alwaysShowText: String = "Show Pre-fill screen when adding movies"

    // Highlights the layers field when a layer other than the first one is selected
    fun updateLayersHighlight() {
        // Only two cases exist: index 0 gets the first background resource and any other index
        // gets the second. The spinner adapter below splits its text color at the same boundary.
        if (layersEdit.index == 0) {
            layersEdit.setBackgroundResource(2131165416)
        } else {
            layersEdit.setBackgroundResource(2131165417)
        }
    }

    /**
     * Colors spinner rows by position: row 0 uses the primary text color and every later row uses
     * the highlight color, matching the split in updateLayersHighlight.
     */
    private class PrefillLayersSpinnerAdapter(context: Context) : LayersSpinnerAdapter(context) {

        /**
         * super.getView supplies or reuses the row view, and only its text color is changed here.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position, convertView, parent)
            val tv = view.findViewById<TextView>(android.R.id.text1)
            // Rows that have no android.R.id.text1 child are returned unchanged.
            if (tv != null) {
                if (position > 0) {
                    tv.setTextColor(PrefillField.getHighlightColor(context))
                } else {
                    tv.setTextColor(PrefillField.getTextColorPrimary(context))
                }
            }
            return view
        }

    }

    /**
     * Shows lookup picker dialogs on parentFragmentManager, while the date pickers above use
     * childFragmentManager.
     */
    private val lookUpItemPickerListener: LookUpItemPickerListener = object : LookUpItemPickerListener {
        override fun popUpFragment(fragment: RoboORMSherlockDialogFragment, tag: String) {
            fragment.show(parentFragmentManager, tag)
        }
    }

}

/**
 * Each option holds a label (title), a string key (identifier), a multi-select flag, a layout
 * height and margins. Single-value fields in this file use WRAP_CONTENT with standardViewMargins.
 */
val seriesOption = PrefillOption(
    title = "Series",
    identifier = "series",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val countryOption = PrefillOption(
    title = "Country",
    identifier = "country",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val languageOption = PrefillOption(
    title = "Language",
    identifier = "language",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * List-valued fields such as this one use customViewMargins instead of standardViewMargins.
 */
val genreOption = PrefillOption(
    title = "Genres",
    identifier = "genres",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val runningTimeOption = PrefillOption(
    title = "Running Time",
    identifier = "runningtime",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val audienceRatingOption = PrefillOption(
    title = "Audience Rating",
    identifier = "audiencerating",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * Color, my rating, HDR, layers and seen it use a fixed layoutHeight of 54 instead of
 * WRAP_CONTENT.
 */
val colorOption = PrefillOption(
    title = "Color",
    identifier = "color",
    isMultiSelect = false,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

val locationOption = PrefillOption(
    title = "Location",
    identifier = "location",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * Quantity is in defaultFavorites, and its widget is read-only in settings mode.
 */
val quantityOption = PrefillOption(
    title = "Quantity",
    identifier = "quantity",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * Marked multi-select, although its widget holds a single rating value.
 */
val myRatingOption = PrefillOption(
    title = "My Rating",
    identifier = "myrating",
    isMultiSelect = true,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

val formatOption = PrefillOption(
    title = "Format",
    identifier = "format",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val packagingOption = PrefillOption(
    title = "Packaging",
    identifier = "packaging",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val editionOption = PrefillOption(
    title = "Edition",
    identifier = "edition",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val boxSetOption = PrefillOption(
    title = "Box Set",
    identifier = "boxset",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val extrasOption = PrefillOption(
    title = "Extras",
    identifier = "extras",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val regionOption = PrefillOption(
    title = "Region",
    identifier = "region",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val audioTracksOption = PrefillOption(
    title = "Audio Tracks",
    identifier = "audiotracks",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val subtitlesOption = PrefillOption(
    title = "Subtitles",
    identifier = "subtitles",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val screenRatiosOption = PrefillOption(
    title = "Screen Ratios",
    identifier = "screenratios",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val hdrOption = PrefillOption(
    title = "HDR",
    identifier = "hdr",
    isMultiSelect = true,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

val layersOption = PrefillOption(
    title = "Layers",
    identifier = "layers",
    isMultiSelect = false,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

val storageDeviceOption = PrefillOption(
    title = "Storage Device",
    identifier = "storagedevice",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val storageSlotOption = PrefillOption(
    title = "Storage Slot",
    identifier = "storageslot",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val ownerOption = PrefillOption(
    title = "Owner",
    identifier = "owner",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * The title must stay equal to the literal string passed to purchaseDateEdit in
 * initializeViewsWith.
 */
val purchaseDateOption = PrefillOption(
    title = "Date Purchased",
    identifier = "purchasedate",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val purchasePriceOption = PrefillOption(
    title = "Price Purchased",
    identifier = "purchaseprice",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val storeOption = PrefillOption(
    title = "Store",
    identifier = "store",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val conditionOption = PrefillOption(
    title = "Condition",
    identifier = "condition",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val seenItOption = PrefillOption(
    title = "Seen It",
    identifier = "seenit",
    isMultiSelect = false,
    layoutHeight = 54,
    standardViewMargins = customViewMargins,
)

val seenWhereOption = PrefillOption(
    title = "Seen Where",
    identifier = "seenwhere",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val viewingDateOption = PrefillOption(
    title = "Viewing Date",
    identifier = "viewingdate",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

val tagsOption = PrefillOption(
    title = "Tags",
    identifier = "tags",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = customViewMargins,
)

/**
 * Notes is multi-select but, unlike the other multi-select options here, keeps
 * standardViewMargins.
 */
val notesOption = PrefillOption(
    title = "Notes",
    identifier = "notes",
    isMultiSelect = true,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

val distributorOption = PrefillOption(
    title = "Distributor",
    identifier = "distributor",
    isMultiSelect = false,
    layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT,
    standardViewMargins = standardViewMargins,
)

/**
 * Seven options, all taken from allOptions.
 */
val defaultFavorites = listOf(
    locationOption,
    ownerOption,
    purchaseDateOption,
    storeOption,
    purchasePriceOption,
    quantityOption,
    tagsOption,
)

/**
 * Holds all 34 options once each, in the same order as the widget fields, the map entries and the
 * detach calls in the fragment.
 */
val allOptions = listOf(
    seriesOption,
    countryOption,
    languageOption,
    genreOption,
    runningTimeOption,
    audienceRatingOption,
    colorOption,
    locationOption,
    quantityOption,
    myRatingOption,
    formatOption,
    packagingOption,
    editionOption,
    boxSetOption,
    extrasOption,
    regionOption,
    audioTracksOption,
    subtitlesOption,
    screenRatiosOption,
    hdrOption,
    layersOption,
    storageDeviceOption,
    storageSlotOption,
    ownerOption,
    purchaseDateOption,
    purchasePriceOption,
    storeOption,
    conditionOption,
    seenItOption,
    seenWhereOption,
    viewingDateOption,
    tagsOption,
    notesOption,
    distributorOption,
)
