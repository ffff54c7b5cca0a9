/*
 * Builds the bulk-edit screen for a set of movies. It turns the edit options picked for this run
 * into a list of field widgets, shows them in a scrolling column under a header, and uses that
 * same list for validation, change detection and saving. onCreate takes the shared app objects
 * from the application singleton. onCreateView fills activeFields, and getViewHierarchyFor and the
 * remaining overrides each loop over that list in its stored order. Until onCreateView has run the
 * list is empty, so the validation, change and save methods act on nothing before then.
 */
package com.renvinia.android.edit

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.renvinia.CLZUtils
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.Color
import com.renvinia.android.enums.HdrEnum
import com.renvinia.android.picklists.PickListInfoProviderMovie
import com.renvinia.android.sorting.SortOptionProviderMovies
import com.renvinia.android.sorting.SortOptionTitle
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

/**
 * Movie-specific subclass of the generic bulk-edit fragment; the base class supplies editOptions,
 * the editOption constants, collectibleIds and getHeaderViewForContext used below.
 */
class EditMultipleFragmentMovies : EditMultipleFragment<Movie>() {
    /**
     * These three lateinit fields stay unset until onCreate runs, and reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var appConstants: AppConstants
    private lateinit var database: Database
    private lateinit var pickListInfoProvider: PickListInfoProviderMovie

    /**
     * Ordered list of the fields on screen, paired with their layout parameters; it starts empty
     * and onCreateView replaces it as a whole, so its order is both the display order and the
     * order of validation and saving.
     */
    var activeFields: List<EditFieldMarginCombo<Movie>> = emptyList()
    /**
     * Items are sorted by title, using the movie sort-option provider's title option.
     */
    override fun getSortOptionForSorting(): SortOptionTitle = SortOptionProviderMovies.SORT_OPTION_TITLE

    override fun onCreate(savedInstanceState: Bundle?) {

        // All three come from the same application instance, so this fragment shares those objects
        // with the rest of the app instead of creating its own.
        appConstants = CLZApplicationMovies.getInstance().appConstants
        database = CLZApplicationMovies.getInstance().database
        pickListInfoProvider = CLZApplicationMovies.getInstance().pickListInfoProvider

        // The fields are assigned before the base onCreate runs, so they are already initialized
        // for anything reached from that call.
        super.onCreate(savedInstanceState)
    }

    /**
     * Builds activeFields with one widget for each option in editOptions, in the fixed order of
     * the blocks below, then hands off to the base class for the actual view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val context = inflater.context
        var fieldSetup = EditMultipleContext<Movie>(appConstants, database, pickListInfoProvider)
        // This local list shadows the activeFields property and is only published to it at the
        // end, so the property never holds a half-built list.
        val activeFields = ArrayList<EditFieldMarginCombo<Movie>>()

        // Every block follows the same pattern: the empty branch skips options not chosen, and the
        // else branch creates the widget and appends it, so leaving out an option simply removes
        // that row.
        if (!editOptions.contains(editOptionTitle)) {
            // ignore
        } else {
            val field = TitleField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionSortTitle)) {
            // ignore
        } else {
            val field = SortTitleField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionTitleExtension)) {
            // ignore
        } else {
            val field = TitleExtensionField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionReleaseDate)) {
            // ignore
        } else {
            val field = ReleaseDateView(context)
            // Date fields get a picker listener that holds both the field and this fragment, so
            // the picker can write its result back into that field.
            field.setListener(ReleaseDatePickerListener(field, this))
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionFormat)) {
            // ignore
        } else {
            // Multi-value lookups get the number of selected items and the lowercased plural item
            // name; for example, 3 ids and a plural name of "Movies" give count 3 and "movies".
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.formatPickListInfo
            // Multi-value pick lists use MultipleLookUpItemFieldListener, while single-value pick
            // lists such as audience rating below use LookUpItemFieldListener.
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            val field = FormatsLookUpItem(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionAudienceRating)) {
            // ignore
        } else {
            // Each pick-list field reads its matching static pick-list info from
            // PickListInfoProviderMovie rather than from the pickListInfoProvider instance field.
            val pickListInfo = PickListInfoProviderMovie.audienceRatingPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = AudienceRatingLookUpItem(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionBoxSet)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.boxSetPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = BoxSetLookUpItem(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionTvSeries)) {
            // ignore
        } else {
            val field = TvSeriesSwitchView(context)
            // Switch rows get explicit layout parameters: 54 dp tall, full width, 4 dp side
            // margins and 2 dp top and bottom margins, all converted to pixels; the other fields
            // use the single-argument combo constructor.
            val fieldHeight = CLZUtils.convertDpToPixel(54)
            val fieldLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight)
            fieldLayoutParams.leftMargin = CLZUtils.convertDpToPixel(4)
            fieldLayoutParams.rightMargin = CLZUtils.convertDpToPixel(4)
            fieldLayoutParams.topMargin = CLZUtils.convertDpToPixel(2)
            fieldLayoutParams.bottomMargin = CLZUtils.convertDpToPixel(2)
            // The custom parameters go in as the second combo argument and are later passed
            // unchanged to addView.
            activeFields.add(EditFieldMarginCombo(field, fieldLayoutParams))
        }

        if (!editOptions.contains(editOptionSeries)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.seriesPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = SeriesLookUpField(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionGenre)) {
            // ignore
        } else {
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.genrePickListInfo
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            val field = GenreMultipleLookUpField(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionRuntime)) {
            // ignore
        } else {
            val field = RuntimeNumberField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionCountry)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.countryPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = CountryLookUpField(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionLanguage)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.languagePickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = LanguageLookUpField(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionStudio)) {
            // ignore
        } else {
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.studioPickListInfo
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            val field = StudioMultipleLookUpField(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionOriginalTitle)) {
            // ignore
        } else {
            val field = OriginalTitleField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionPlot)) {
            // ignore
        } else {
            val field = PlotMultiLineField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionBarcode)) {
            // ignore
        } else {
            val field = BarcodeField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionEdition)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.editionPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = EditionLookUpField(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionEditionReleaseDate)) {
            // ignore
        } else {
            val field = EditionReleaseDateView(context)
            field.setListener(EditionReleaseDatePickerListener(field, this))
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionDistributor)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.distributorPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = DistributorLookUpField(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionPackaging)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.packagingPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = PackagingLookUpField(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionNrOfDiscs)) {
            // ignore
        } else {
            val field = NumberOfDiscsNumberField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionColor)) {
            // ignore
        } else {
            // The select view receives plain display-name strings in the enum's own order, plus
            // the default color's name as its initial choice.
            val colors = Color.getOrderedColors()
            val colorNames = colors.map { it.displayName }
            val defaultColor = Color.getDefaultColor()
            val field = ColorSelectView(context, colorNames, defaultColor.displayName)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionHdr)) {
            // ignore
        } else {
            // Same approach as color: ordered HDR display names, with the default HDR entry's name
            // preselected.
            val hdrTypes = HdrEnum.getOrderedHdr()
            val hdrNames = hdrTypes.map { it.displayName }
            val defaultHdr = HdrEnum.getDefaultHdrEnum()
            val field = HdrSelectView(context, hdrNames, defaultHdr.displayName)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionScreenRatios)) {
            // ignore
        } else {
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.aspectRatioPickListInfo
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            val field = ScreenRatioMultipleLookUpField(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionAudioTracks)) {
            // ignore
        } else {
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.audioTrackPickListInfo
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            val field = AudioTrackMultipleLookUpField(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionSubtitle)) {
            // ignore
        } else {
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.subtitlePickListInfo
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            val field = SubtitleMultipleLookUpField(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionRegion)) {
            // ignore
        } else {
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.regionPickListInfo
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            val field = RegionMultipleLookUpField(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionLayer)) {
            // ignore
        } else {
            // The spinner adapter is built from the same inflater context as the field that shows
            // it.
            val spinnerAdapter = LayersSpinnerAdapter(context!!)
            val field = LayerSpinnerField(context, spinnerAdapter)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionExtra)) {
            // ignore
        } else {
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.extraPickListInfo
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            val field = ExtraMultipleLookUpField(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionCollectionStatus)) {
            // ignore
        } else {
            val field = CollectionStatusField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionLocation)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.locationPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = LocationLookUpField(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionSeenIt)) {
            // ignore
        } else {
            val field = SeenItSwitchField(context)
            // Same 54 dp row sizing and margins as the TV series switch, so both switch rows line
            // up.
            val fieldHeight = CLZUtils.convertDpToPixel(54)
            val fieldLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, fieldHeight)
            fieldLayoutParams.leftMargin = CLZUtils.convertDpToPixel(4)
            fieldLayoutParams.rightMargin = CLZUtils.convertDpToPixel(4)
            fieldLayoutParams.topMargin = CLZUtils.convertDpToPixel(2)
            fieldLayoutParams.bottomMargin = CLZUtils.convertDpToPixel(2)
            activeFields.add(EditFieldMarginCombo(field, fieldLayoutParams))
        }

        if (!editOptions.contains(editOptionViewingDate)) {
            // ignore
        } else {
            val field = ViewingDateView(context)
            // Viewing date uses the same field-plus-fragment picker listener setup as the other
            // date fields.
            field.setListener(ViewingDatePickerListener(field, this))
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionSeenWhere)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.seenWherePickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = SeenWhereLookUpItem(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionMyRating)) {
            // ignore
        } else {
            val field = MyRatingView(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionNotes)) {
            // ignore
        } else {
            val field = NotesTextField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionOwner)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.ownerPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = OwnerLookUpItem(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionTag)) {
            // ignore
        } else {
            val count = this.collectibleIds.size()
            val itemName = appConstants.collectibleNamePlural.lowercase()
            val pickListInfo = PickListInfoProviderMovie.tagPickListInfo
            val listener = MultipleLookUpItemFieldListener(pickListInfo)
            // Tags are multi-value, so this block passes the item count and plural name like the
            // other multi-value lookups.
            val field = TagsLookUpItem(context, count, itemName, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionPurchaseDate)) {
            // ignore
        } else {
            val field = PurchaseDateView(context)
            field.setListener(PurchaseDatePickerListener(field, this))
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionStore)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.storePickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = StoreLookUpItem(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionPurchasePrice)) {
            // ignore
        } else {
            val field = PricePurchasedField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionCurrentValue)) {
            // ignore
        } else {
            val field = CurrentValueField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionCondition)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.conditionPickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = ConditionLookUpItem(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionQuantity)) {
            // ignore
        } else {
            val field = QuantityField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionIndex)) {
            // ignore
        } else {
            val field = IndexField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionStorageDevice)) {
            // ignore
        } else {
            val pickListInfo = PickListInfoProviderMovie.storageDevicePickListInfo
            val listener = LookUpItemFieldListener(pickListInfo)
            val field = StorageDeviceLookUpItem(context, listener)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionStorageSlot)) {
            // ignore
        } else {
            val field = StorageSlotField(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionFrontCover)) {
            // ignore
        } else {
            // Cover fields are added last, so they appear at the bottom of the column and are also
            // validated and saved last.
            val field = FrontCoverView(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        if (!editOptions.contains(editOptionBackCover)) {
            // ignore
        } else {
            val field = BackCoverView(context)
            activeFields.add(EditFieldMarginCombo(field))
        }

        // The finished list is published before delegating, so getViewHierarchyFor, which reads
        // this property, sees the new list if it is reached from the base call.
        this.activeFields = activeFields

        // The view itself is not built here; the result is whatever the base onCreateView returns.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Wraps a vertical LinearLayout in a ScrollView, puts the header first and then one view per
     * active field in list order, and pads the bottom for the system bars.
     */
    override fun getViewHierarchyFor(context: Context): View {
        // Create a hierarchy
        val scrollView = ScrollView(context)
        val linearLayout = LinearLayout(context)
        scrollView.addView(linearLayout)

        // Vertical orientation stacks the header and fields top to bottom in the order they are
        // added.
        linearLayout.orientation = LinearLayout.VERTICAL

        run {
            // Add the header view
            val headerView = getHeaderViewForContext(context)
            // The header uses the same 54 dp height and 4/2 dp margins as the switch rows, but a
            // 16 dp bottom margin sets it apart from the first field.
            val headerHeight = CLZUtils.convertDpToPixel(54)
            val headerLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight)
            headerLayoutParams.leftMargin = CLZUtils.convertDpToPixel(4)
            headerLayoutParams.rightMargin = CLZUtils.convertDpToPixel(4)
            headerLayoutParams.topMargin = CLZUtils.convertDpToPixel(2)
            headerLayoutParams.bottomMargin = CLZUtils.convertDpToPixel(16)

            // The header is added before the loop, so it is always the first child.
            linearLayout.addView(headerView, headerLayoutParams)
        }

        // Add the fields
        val activeFields = this.activeFields
        // The loop reads the list captured above, so every field view appears in the same order as
        // in activeFields.
        for (combo in activeFields) {
            // Each field builds its own view for this context.
            val fieldView = combo.field.getViewFor(context)

            // Each view is added with the parameters stored in its combo, so switch rows keep
            // their fixed 54 dp height.
            linearLayout.addView(fieldView, combo.parameters)
        }

        // insets handling
        scrollView.clipToPadding = false
        // With clipToPadding off, rows scroll into the bottom padding instead of being cut off at
        // it.
        scrollView.doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding becomes the view's original bottom padding plus the system-bar inset;
            // for example, 0 px original padding and a 48 px navigation bar give 48 px, so the
            // last field can scroll above the bar.
            view.updatePadding(bottom = padding.bottom + systemBars.bottom)
        }

        // The ScrollView is the root, which is why the fields scroll as a group when there are
        // more than fit on screen.
        return scrollView
    }

    /**
     * Asks every active field, in list order, to validate its own value; with an empty list
     * nothing happens.
     */
    override fun validateFields() {
        for (item in this.activeFields) {
            item.field.validateValue()
        }
    }

    /**
     * Reports unsaved changes when at least one active field has content, logging each such
     * field's title under the tag "Change".
     */
    override fun hasUnsavedChanges(): Boolean {
        val changedFields = ArrayList<String>()
        for (combo in this.activeFields) {
            val field = combo.field
            // Only hasContent is checked; fields without content are skipped and never listed.
            if (!field.hasContent()) continue
            changedFields += field.title
        }

        for (item in changedFields) {
            // One debug log line is written per field with content, in display order.
            Log.d("Change", item)
        }

        // True when at least one field has content; an empty field list, as before onCreateView,
        // gives false.
        return changedFields.isNotEmpty()
    }

    /**
     * Returns the titles of the fields whose valueIsValid is false, in display order; an empty
     * list means every field passed.
     */
    override fun invalidFields(): List<String> {
        val invalidFields = ArrayList<String>()
        for (combo in this.activeFields) {
            val field = combo.field
            // This reads each field's current validity; it does not call validateValue itself.
            if (!field.valueIsValid()) {
                invalidFields += field.title
            }
        }
        // The caller gets a new list each time, so changing it does not affect the fields.
        return invalidFields
    }

    /**
     * Writes every active field into the given movie in list order, so only the options chosen for
     * this run are touched on that item.
     */
    override fun saveToCollectible(collectible: Movie) {
        for (combo in this.activeFields) {
            // Each field decides for itself what it writes; this loop skips no field and checks no
            // content first.
            combo.field.saveToCollectible(collectible)
        }
    }

}
