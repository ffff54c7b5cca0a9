/*
 * Drives the Personal tab of the movie editor. Eighteen edit views are built once in onCreateView
 * and then arranged in rows inside a scroll view, with one row layout for phones and another for
 * tablets. Values move between those views and three places: a Movie (loadFromCollectible,
 * saveToCollectible), a PrefillDataMovies (applyPrefill) and an activity-scoped MyViewModel.
 * MyViewModel holds both the current values and a snapshot of the initial ones.
 * recordInitialValues fills that snapshot from the views and modifiedFieldNames compares the live
 * views against it, so the snapshot only means something if it is taken after the fields have been
 * loaded or prefilled.
 */
package com.renvinia.android.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

import com.renvinia.CLZUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.add.PrefillData
import com.renvinia.android.add.PrefillDataMovies
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Condition
import com.renvinia.android.entity.Location
import com.renvinia.android.entity.Movie
import com.renvinia.android.entity.Owner
import com.renvinia.android.entity.SeenWhere
import com.renvinia.android.entity.StorageDevice
import com.renvinia.android.entity.Store
import com.renvinia.android.entity.Tag
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.DatePickerFragment
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.notEqualsIgnoreNull

import java.math.BigDecimal

/**
 * Every override below walks the same set of edit views in the same field order. A new field needs
 * a matching entry in each copy, compare, clear and validate method, in both layout methods, and
 * in both the current and initial properties of MyViewModel. Otherwise it is skipped by whichever
 * path lacks it.
 */
class EditPersonalFragment : EditBaseFragmentMaterial() {
    /**
     * Holds two parallel sets of values. The unprefixed properties mirror the editor's contents
     * for saveCurrentValuesToViewModel and loadValuesFromViewModel, and the initial-prefixed ones
     * hold the snapshot that modifiedFieldNames compares against. Dates are stored as separate
     * year, month and day ints, matching the three properties EditDateView exposes. Because
     * onCreate fetches it from the activity's ViewModelProvider, it outlives this fragment's views
     * and is shared with anything else in the same activity that asks for MyViewModel.
     */
    class MyViewModel : ViewModel() {
        /**
         * IN_COLLECTION is also the fallback loadFromCollectible uses when a movie has no status,
         * so an untouched model and a status-less movie look the same.
         */
        var collectionStatus: CollectionStatus = CollectionStatus.IN_COLLECTION
        var location: String? = null
        var seenIt: Boolean = false
        /**
         * These zeros are what loadValuesFromViewModel hands to setDate if nothing has been saved
         * into the model yet.
         */
        var viewingDateYear: Int = 0
        var viewingDateMonth: Int = 0
        var viewingDateDay: Int = 0
        var seenWhere: String? = null
        var myRating: Int = 0
        var notes: String? = null
        var owner: String? = null
        /**
         * Replaced as a whole list on every save, never appended to.
         */
        var tags: List<String> = listOf()
        var purchaseDateYear: Int = 0
        var purchaseDateMonth: Int = 0
        var purchaseDateDay: Int = 0
        var store: String? = null
        var purchasePrice: BigDecimal? = null
        var currentValue: BigDecimal? = null
        var condition: String? = null
        var quantity: Int = 0
        var index: Int = 0
        var storageDevice: String? = null
        var storageSlot: String? = null

        /**
         * Until recordInitialValues runs, these defaults are the baseline that modifiedFieldNames
         * compares the views against.
         */
        var initialCollectionStatus: CollectionStatus = CollectionStatus.IN_COLLECTION
        var initialLocation: String? = null
        var initialSeenIt: Boolean = false
        var initialViewingDateYear: Int = 0
        var initialViewingDateMonth: Int = 0
        var initialViewingDateDay: Int = 0
        var initialSeenWhere: String? = null
        var initialMyRating: Int = 0
        var initialNotes: String? = null
        var initialOwner: String? = null
        var initialTags: List<String> = listOf()
        var initialPurchaseDateYear: Int = 0
        var initialPurchaseDateMonth: Int = 0
        var initialPurchaseDateDay: Int = 0
        var initialStore: String? = null
        var initialPurchasePrice: BigDecimal? = null
        var initialCurrentValue: BigDecimal? = null
        var initialCondition: String? = null
        var initialQuantity: Int = 0
        var initialIndex: Int = 0
        var initialStorageDevice: String? = null
        var initialStorageSlot: String? = null
    }

    /**
     * Fetched when the fragment object is constructed, so the application's singleton must exist
     * by then. Only configureForAddManually uses it.
     */
    private val database = CLZApplicationMovies.getInstance().database
    override val tabTitle = "Personal"

    /**
     * All edit views are assigned in onCreateView. Reading any of them before that throws
     * UninitializedPropertyAccessException, which is why every other method here assumes
     * onCreateView has already run.
     */
    private lateinit var collectionStatusEdit: EditCollectionStatusView
    private lateinit var locationEdit: EditLookUpItem
    private lateinit var seenItEdit: EditSwitchView
    private lateinit var viewingDateEdit: EditDateView
    private lateinit var seenWhereEdit: EditLookUpItem
    private lateinit var myRatingEdit: EditRatingView
    private lateinit var notesEdit: EditMultipleLineTextField
    private lateinit var ownerEdit: EditLookUpItem
    private lateinit var tagEdit: EditMultipleLookUpItem
    private lateinit var purchaseDateEdit: EditDateView
    private lateinit var storeEdit: EditLookUpItem
    private lateinit var purchasePriceEdit: EditPriceField
    private lateinit var currentValueEdit: EditPriceField
    private lateinit var conditionEdit: EditLookUpItem
    private lateinit var quantityEdit: EditNumberField
    private lateinit var indexEdit: EditNumberField
    private lateinit var storageDeviceEdit: EditLookUpItem
    private lateinit var storageSlotEdit: EditTextField

    /**
     * Set in onCreate, which runs before onCreateView, so the copy methods can use it once views
     * exist.
     */
    private lateinit var viewModel: MyViewModel

    /**
     * Creates every edit view first and only then calls the base implementation. Any layout or
     * copy method reached through that call therefore finds all lateinit views initialised.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflater's context is used for every view so they pick up the same theme.
        val context = inflater.context

        collectionStatusEdit = EditCollectionStatusView(context, "Collection Status")
        // Each look-up field gets a listener bound to the entity class it picks from, here
        // Location.
        locationEdit = EditLookUpItem(context, "Location", LookUpItemListenerImpl(Location::class.java))
        seenItEdit = EditSwitchView(context, "Seen It")
        // The date button opens a picker seeded with the date currently in the view, so re-opening
        // it shows what the user last chose rather than today.
        viewingDateEdit = EditDateView(context, "Viewing Date", object: EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                val selectedYear = viewingDateEdit.dateYear
                val selectedMonth = viewingDateEdit.dateMonth
                val selectedDay = viewingDateEdit.dateDay

                // The callback ignores the picker's view and writes the three parts straight back
                // into viewingDateEdit. The parts are passed through unchanged, so they use
                // whatever numbering DatePickerFragment reports.
                val fragment =  DatePickerFragment.newInstance(selectedYear, selectedMonth, selectedDay) { view, year, monthOfYear, dayOfMonth ->
                    viewingDateEdit.dateYear = year
                    viewingDateEdit.dateMonth = monthOfYear
                    viewingDateEdit.dateDay = dayOfMonth
                }

                // Shown through childFragmentManager so the dialog belongs to this fragment. The
                // purchase-date picker reuses the same tag.
                fragment.show(childFragmentManager, "fragment_tag_edit_date")
            }
        })
        seenWhereEdit = EditLookUpItem(context, "Seen Where", LookUpItemListenerImpl(SeenWhere::class.java))
        myRatingEdit = EditRatingView(context, "My Rating")
        notesEdit = EditMultipleLineTextField(context, "Notes")
        ownerEdit = EditLookUpItem(context, "Owner", LookUpItemListenerImpl(Owner::class.java))
        tagEdit = EditMultipleLookUpItem(context, "Tags", false, MultipleLookUpItemFieldListenerImpl(Tag::class.java))
        // Same seed-then-write-back pattern as the viewing date, but for purchaseDateEdit.
        purchaseDateEdit = EditDateView(context, "Date Purchased", object: EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                val selectedYear = purchaseDateEdit.dateYear
                val selectedMonth = purchaseDateEdit.dateMonth
                val selectedDay = purchaseDateEdit.dateDay

                val fragment =  DatePickerFragment.newInstance(selectedYear, selectedMonth, selectedDay) { view, year, monthOfYear, dayOfMonth ->
                    purchaseDateEdit.dateYear = year
                    purchaseDateEdit.dateMonth = monthOfYear
                    purchaseDateEdit.dateDay = dayOfMonth
                }

                fragment.show(childFragmentManager, "fragment_tag_edit_date")
            }
        })
        storeEdit = EditLookUpItem(context, "Store", LookUpItemListenerImpl(Store::class.java))
        purchasePriceEdit = EditPriceField(context, "Price Purchased")
        currentValueEdit = EditPriceField(context, "Current Value")
        conditionEdit = EditLookUpItem(context, "Condition", LookUpItemListenerImpl(Condition::class.java))
        // quantityEdit and indexEdit start empty here. configureForAddManually later gives them 1
        // and the next free index.
        quantityEdit = EditNumberField(context, "Quantity")
        indexEdit = EditNumberField(context, "Index")
        storageDeviceEdit = EditLookUpItem(context, "Storage Device", LookUpItemListenerImpl(StorageDevice::class.java))
        storageSlotEdit = EditTextField(context, "Storage Slot")

        // The base call comes last because everything it may trigger relies on the views built
        // above.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Builds a single vertical column inside a ScrollView. Most rows are horizontal LinearLayouts
     * holding one or two fields, and tags and notes go full width at the bottom. The field objects
     * are the same instances the tablet layout uses, so they must have no parent when this runs.
     */
    override fun getViewHierarchyForPhone(context: Context): View {
        val containerScrollView = ScrollView(context)
        val containerLinearLayout = LinearLayout(context)
        containerScrollView.addView(containerLinearLayout)
        containerLinearLayout.orientation = LinearLayout.VERTICAL

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            // Each row fills the width and wraps its height. A weight of 0 keeps the vertical
            // container from stretching rows.
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            // A width of 0 with weights means the row's spare width is shared by weight. Here
            // index has weight 1 against collection status's 2, so on a 360px-wide row (ignoring
            // margins) index gets 120px and status 240px.
            indexEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(indexEdit)

            // Collection status gets a fixed 54dp height converted to pixels, instead of wrapping
            // its content like the text fields.
            collectionStatusEdit.layoutParams = LinearLayout.LayoutParams(0, CLZUtils.convertDpToPixel(54), 2.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(collectionStatusEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            // Same 1:2 split as the first row: quantity takes a third, condition two thirds.
            quantityEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(quantityEdit)
            conditionEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 2.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(conditionEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            // Equal weights give location and owner half the row each.
            locationEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(locationEdit)
            ownerEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(ownerEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        // Rating sits directly in the vertical container at full width with a fixed 54dp height,
        // not inside a row.
        myRatingEdit.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, CLZUtils.convertDpToPixel(54), 1.0f).apply {
            setMarginsDp(4, 4)
        }
        containerLinearLayout.addView(myRatingEdit)

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            // Seen It takes one third next to the viewing date's two thirds, with the switch held
            // at 54dp high.
            seenItEdit.layoutParams = LinearLayout.LayoutParams(0, CLZUtils.convertDpToPixel(54), 1.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(seenItEdit)
            viewingDateEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 2.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(viewingDateEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        // Seen Where spans the whole width using the inherited standardMarginParams.
        containerLinearLayout.addView(seenWhereEdit, standardMarginParams)

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            storeEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(storeEdit)
            purchaseDateEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(purchaseDateEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            purchasePriceEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(purchasePriceEdit)
            currentValueEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(currentValueEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            // The weights are reversed here: storage device takes two thirds and the slot one
            // third.
            storageDeviceEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 2.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(storageDeviceEdit)
            storageSlotEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(storageSlotEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        // Tags span the full width and wrap their height, so the row grows with the number of
        // selected tags.
        tagEdit.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f).apply {
            setMarginsDp(4, 4, 4, 2)
        }
        containerLinearLayout.addView(tagEdit)

        containerLinearLayout.addView(notesEdit, standardMarginParams)

        // With clipToPadding off, content can scroll into the bottom padding added below instead
        // of being cut off at its edge.
        containerScrollView.clipToPadding = false
        // The new bottom padding is built from initialPadding, not added onto v's current padding,
        // so each inset dispatch sets the value afresh. For example, an initial 16px plus a 48px
        // system bar gives 64px every time, which keeps the notes field clear of the bar.
        containerScrollView.doOnApplyWindowInsetsPadding { v, insets, initialPadding ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = initialPadding.bottom + systemBarsInsets.bottom)
        }

        return containerScrollView
    }

    /**
     * Packs the same views into fewer, wider rows of up to four fields, mixing weighted and fixed
     * dp widths. Tags and notes still end the column at full width, and the bottom inset handling
     * matches the phone layout.
     */
    override fun getViewHierarchyForTablet(context: Context): View {
        val containerScrollView = ScrollView(context)
        val containerLinearLayout = LinearLayout(context)
        containerScrollView.addView(containerLinearLayout)
        containerLinearLayout.orientation = LinearLayout.VERTICAL

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            indexEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(indexEdit)
            collectionStatusEdit.layoutParams = LinearLayout.LayoutParams(0, CLZUtils.convertDpToPixel(54), 2.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(collectionStatusEdit)
            // Unlike the phone layout, quantity joins index and status in the first row, giving a
            // 1:2:1 split.
            quantityEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(quantityEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            // Condition, location and owner share this row in equal thirds.
            conditionEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(conditionEdit)
            locationEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(locationEdit)
            ownerEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(ownerEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            // Seen It has a fixed 84dp width and weight 0, so it is left out of the share. Viewing
            // date and seen-where then split the remaining width evenly.
            seenItEdit.layoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(84), CLZUtils.convertDpToPixel(54), 0.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(seenItEdit)
            viewingDateEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(viewingDateEdit)
            seenWhereEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(seenWhereEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            // Rating is pinned at 372dp wide. Storage device (weight 1) takes whatever is left
            // after it and the 94dp slot field.
            myRatingEdit.layoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(372), CLZUtils.convertDpToPixel(54), 0.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(myRatingEdit)
            storageDeviceEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(storageDeviceEdit)
            storageSlotEdit.layoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(94), WRAP_CONTENT, 0.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(storageSlotEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        run {
            val ownLinearLayout = LinearLayout(context)
            ownLinearLayout.orientation = LinearLayout.HORIZONTAL
            ownLinearLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f)

            storeEdit.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(storeEdit)
            // Date 180dp and the two prices 120dp each are fixed, so the store field alone absorbs
            // the remaining width. On an 800dp row that leaves store about 380dp before margins.
            purchaseDateEdit.layoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(180), WRAP_CONTENT, 0.0f).apply {
                setMarginsDp(4, 7, 4, 2)
            }
            ownLinearLayout.addView(purchaseDateEdit)
            purchasePriceEdit.layoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(120), WRAP_CONTENT, 0.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(purchasePriceEdit)
            currentValueEdit.layoutParams = LinearLayout.LayoutParams(CLZUtils.convertDpToPixel(120), WRAP_CONTENT, 0.0f).apply {
                setMarginsDp(4, 2)
            }
            ownLinearLayout.addView(currentValueEdit)

            containerLinearLayout.addView(ownLinearLayout)
        }

        tagEdit.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f).apply {
            setMarginsDp(4, 4, 4, 2)
        }
        containerLinearLayout.addView(tagEdit)

        containerLinearLayout.addView(notesEdit, standardMarginParams)

        // Same scroll padding handling as the phone layout, repeated because each call builds its
        // own ScrollView.
        containerScrollView.clipToPadding = false
        containerScrollView.doOnApplyWindowInsetsPadding { v, insets, initialPadding ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = initialPadding.bottom + systemBarsInsets.bottom)
        }

        return containerScrollView
    }

    /**
     * Takes the model from the activity's ViewModelProvider rather than the fragment's. Values
     * kept in it therefore survive this fragment's view being recreated while the activity lives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val provider = ViewModelProvider(requireActivity())

        viewModel = provider[MyViewModel::class.java]
    }

    /**
     * Copies every field from the views into the model's current properties. Dates go in as three
     * ints and the number fields as their int values. loadValuesFromViewModel is the exact
     * reverse.
     */
    override fun saveCurrentValuesToViewModel() {
        viewModel.collectionStatus = collectionStatusEdit.value
        viewModel.location = locationEdit.value
        viewModel.seenIt = seenItEdit.value
        viewModel.viewingDateYear = viewingDateEdit.dateYear
        viewModel.viewingDateMonth = viewingDateEdit.dateMonth
        viewModel.viewingDateDay = viewingDateEdit.dateDay
        viewModel.seenWhere = seenWhereEdit.value
        viewModel.myRating = myRatingEdit.value
        viewModel.notes = notesEdit.value
        viewModel.owner = ownerEdit.value
        // The list tagEdit.values returns is stored without copying here.
        viewModel.tags = tagEdit.values
        viewModel.purchaseDateYear = purchaseDateEdit.dateYear
        viewModel.purchaseDateMonth = purchaseDateEdit.dateMonth
        viewModel.purchaseDateDay = purchaseDateEdit.dateDay
        viewModel.store = storeEdit.value
        viewModel.purchasePrice = purchasePriceEdit.decimalValue
        viewModel.currentValue = currentValueEdit.decimalValue
        viewModel.condition = conditionEdit.value
        viewModel.quantity = quantityEdit.intValue
        viewModel.index = indexEdit.intValue
        viewModel.storageDevice = storageDeviceEdit.value
        viewModel.storageSlot = storageSlotEdit.value
    }

    /**
     * Pushes the model's current properties back into the views, field for field in the order
     * saveCurrentValuesToViewModel wrote them.
     */
    override fun loadValuesFromViewModel() {
        collectionStatusEdit.value = viewModel.collectionStatus
        locationEdit.value = viewModel.location
        seenItEdit.value = viewModel.seenIt
        // Dates are restored with one setDate call rather than three property writes, keeping
        // year, month and day together.
        viewingDateEdit.setDate(viewModel.viewingDateYear, viewModel.viewingDateMonth, viewModel.viewingDateDay)
        seenWhereEdit.value = viewModel.seenWhere
        myRatingEdit.value = viewModel.myRating
        notesEdit.value = viewModel.notes
        ownerEdit.value = viewModel.owner
        tagEdit.values = viewModel.tags
        purchaseDateEdit.setDate(viewModel.purchaseDateYear, viewModel.purchaseDateMonth, viewModel.purchaseDateDay)
        storeEdit.value = viewModel.store
        purchasePriceEdit.decimalValue = viewModel.purchasePrice
        currentValueEdit.decimalValue = viewModel.currentValue
        conditionEdit.value = viewModel.condition
        // Number fields are written through setValue and read through intValue, so the two paths
        // are not symmetric property accesses.
        quantityEdit.setValue(viewModel.quantity)
        indexEdit.setValue(viewModel.index)
        storageDeviceEdit.value = viewModel.storageDevice
        storageSlotEdit.value = viewModel.storageSlot
    }

    /**
     * Overwrites only the fields the prefill actually carries. A null prefill value leaves
     * whatever the view already holds, so calling this after loadFromCollectible layers prefill on
     * top of the movie's data.
     */
    override fun applyPrefill(inPrefillData: PrefillData) {
        // Prefill data of any other subtype is ignored without error.
        val prefillData = inPrefillData as? PrefillDataMovies ?: return

        prefillData.location?.let { locationEdit.value = it }
        prefillData.seenIt?.let { seenItEdit.value = it }
        // The today flag wins over an explicit date. Comparing with == true means a null flag
        // behaves like false and falls through to the explicit year check.
        if (prefillData.fillViewingDateWithToday == true) {
            viewingDateEdit.setDate(CLZUtils.todayYear(), CLZUtils.todayMonth(), CLZUtils.todayDayOfMonth())
        } else {
            // The date is only set when a year is given. Missing month or day become 0, so year
            // 2020 with no month or day calls setDate(2020, 0, 0), while a month without a year is
            // ignored.
            if (prefillData.viewingDateYear != null) {
                viewingDateEdit.setDate(prefillData.viewingDateYear!!, prefillData.viewingDateMonth ?: 0, prefillData.viewingDateDay ?: 0)
            }
        }
        prefillData.seenWhere?.let { seenWhereEdit.value = it }
        // The prefill rating is converted with toInt before it reaches the rating view.
        prefillData.myRating?.let { myRatingEdit.value = it.toInt() }
        prefillData.notes?.let { notesEdit.value = it }
        prefillData.owner?.let { ownerEdit.value = it }
        prefillData.tags?.let { tagEdit.values = it }
        // Same precedence as the viewing date: today first, otherwise an explicit year with month
        // and day defaulting to 0.
        if (prefillData.fillPurchseDateWithToday == true) {
            purchaseDateEdit.setDate(CLZUtils.todayYear(), CLZUtils.todayMonth(), CLZUtils.todayDayOfMonth())
        } else {
            if (prefillData.purchaseDateYear != null) {
                purchaseDateEdit.setDate(prefillData.purchaseDateYear!!, prefillData.purchaseDateMonth ?: 0, prefillData.purchaseDateDay ?: 0)
            }
        }
        prefillData.store?.let { storeEdit.value = it }
        prefillData.purchasePrice?.let { purchasePriceEdit.decimalValue = it }
        prefillData.condition?.let { conditionEdit.value = it }
        // Quantity is converted with toInt and written through setValue, as the number field
        // requires.
        prefillData.quantity?.let { quantityEdit.setValue(it.toInt()) }
        prefillData.storageDevice?.let { storageDeviceEdit.value = it }
        prefillData.storageSlot?.let { storageSlotEdit.value = it }
    }

    /**
     * Builds the list of visible labels whose view value differs from the snapshot taken by
     * recordInitialValues. An empty list means nothing differs from that snapshot.
     */
    override val modifiedFieldNames: List<String> get() {
        val modifiedFieldNames: MutableList<String> = arrayListOf()

        modifiedFieldNames.addIf("Collection Status") { viewModel.initialCollectionStatus != collectionStatusEdit.value }
        // Nullable strings and decimals are compared with notEqualsIgnoreNull, while status,
        // booleans, ints and the tag list use plain !=.
        modifiedFieldNames.addIf("Location") { viewModel.initialLocation.notEqualsIgnoreNull(locationEdit.value) }
        modifiedFieldNames.addIf("Seen It") { viewModel.initialSeenIt != seenItEdit.value }
        // Each date part is checked on its own. Changing only the month of a viewing date from 3
        // to 4 fails just the month check, leaving year and day unchanged.
        modifiedFieldNames.addIf("Viewing Date Year") { viewModel.initialViewingDateYear != viewingDateEdit.dateYear }
        modifiedFieldNames.addIf("Viewing Date Month") { viewModel.initialViewingDateMonth != viewingDateEdit.dateMonth }
        modifiedFieldNames.addIf("Viewing Date Day") { viewModel.initialViewingDateDay != viewingDateEdit.dateDay }
        modifiedFieldNames.addIf("Seen Where") { viewModel.initialSeenWhere.notEqualsIgnoreNull(seenWhereEdit.value) }
        modifiedFieldNames.addIf("My Rating") { viewModel.initialMyRating != myRatingEdit.value }
        modifiedFieldNames.addIf("Notes") { viewModel.initialNotes.notEqualsIgnoreNull(notesEdit.value) }
        modifiedFieldNames.addIf("Owner") { viewModel.initialOwner.notEqualsIgnoreNull(ownerEdit.value) }
        // List != compares element by element in order, so tags a then b against b then a counts
        // as a change even though the set is the same.
        modifiedFieldNames.addIf("Tags") { viewModel.initialTags != tagEdit.values }
        modifiedFieldNames.addIf("Date Purchased Year") { viewModel.initialPurchaseDateYear != purchaseDateEdit.dateYear }
        modifiedFieldNames.addIf("Date Purchased Month") { viewModel.initialPurchaseDateMonth != purchaseDateEdit.dateMonth }
        modifiedFieldNames.addIf("Date Purchased Day") { viewModel.initialPurchaseDateDay != purchaseDateEdit.dateDay }
        modifiedFieldNames.addIf("Store") { viewModel.initialStore.notEqualsIgnoreNull(storeEdit.value) }
        modifiedFieldNames.addIf("Price Purchased") { viewModel.initialPurchasePrice.notEqualsIgnoreNull(purchasePriceEdit.decimalValue) }
        modifiedFieldNames.addIf("Current Value") { viewModel.initialCurrentValue.notEqualsIgnoreNull(currentValueEdit.decimalValue) }
        modifiedFieldNames.addIf("Condition") { viewModel.initialCondition.notEqualsIgnoreNull(conditionEdit.value) }
        modifiedFieldNames.addIf("Quantity") { viewModel.initialQuantity != quantityEdit.intValue }
        modifiedFieldNames.addIf("Index") { viewModel.initialIndex != indexEdit.intValue }
        modifiedFieldNames.addIf("Storage Device") { viewModel.initialStorageDevice.notEqualsIgnoreNull(storageDeviceEdit.value) }
        modifiedFieldNames.addIf("Storage Slot") { viewModel.initialStorageSlot.notEqualsIgnoreNull(storageSlotEdit.value) }

        return modifiedFieldNames
    }

    /**
     * Snapshots the views, not a Movie, into the initial properties. It must run after
     * loadFromCollectible, applyPrefill or configureForAddManually have filled the views, or
     * modifiedFieldNames will report those loaded values as user edits.
     */
    override fun recordInitialValues() {
        viewModel.initialCollectionStatus = collectionStatusEdit.value
        viewModel.initialLocation = locationEdit.value
        viewModel.initialSeenIt = seenItEdit.value
        viewModel.initialViewingDateYear = viewingDateEdit.dateYear
        viewModel.initialViewingDateMonth = viewingDateEdit.dateMonth
        viewModel.initialViewingDateDay = viewingDateEdit.dateDay
        viewModel.initialSeenWhere = seenWhereEdit.value
        viewModel.initialMyRating = myRatingEdit.value
        viewModel.initialNotes = notesEdit.value
        viewModel.initialOwner = ownerEdit.value
        viewModel.initialTags = tagEdit.values
        viewModel.initialPurchaseDateYear = purchaseDateEdit.dateYear
        viewModel.initialPurchaseDateMonth = purchaseDateEdit.dateMonth
        viewModel.initialPurchaseDateDay = purchaseDateEdit.dateDay
        viewModel.initialStore = storeEdit.value
        viewModel.initialPurchasePrice = purchasePriceEdit.decimalValue
        viewModel.initialCurrentValue = currentValueEdit.decimalValue
        viewModel.initialCondition = conditionEdit.value
        viewModel.initialQuantity = quantityEdit.intValue
        viewModel.initialIndex = indexEdit.intValue
        viewModel.initialStorageDevice = storageDeviceEdit.value
        viewModel.initialStorageSlot = storageSlotEdit.value
    }

    /**
     * A View can have only one parent, and addView throws IllegalStateException if the child
     * already has one. These shared field instances must be detached before either layout method
     * places them into a new hierarchy.
     */
    override fun removeEditViewsFromParent() {
        collectionStatusEdit.removeFromParent()
        locationEdit.removeFromParent()
        seenItEdit.removeFromParent()
        viewingDateEdit.removeFromParent()
        seenWhereEdit.removeFromParent()
        myRatingEdit.removeFromParent()
        notesEdit.removeFromParent()
        ownerEdit.removeFromParent()
        tagEdit.removeFromParent()
        purchaseDateEdit.removeFromParent()
        storeEdit.removeFromParent()
        purchasePriceEdit.removeFromParent()
        currentValueEdit.removeFromParent()
        conditionEdit.removeFromParent()
        quantityEdit.removeFromParent()
        indexEdit.removeFromParent()
        storageDeviceEdit.removeFromParent()
        storageSlotEdit.removeFromParent()
    }

    /**
     * Fills every view from a Movie. Any other Collectible returns without touching the views.
     */
    override fun loadFromCollectible(collectible: Collectible) {
        if (collectible !is Movie) return
        val movie = collectible

        // A null status shows as IN_COLLECTION. Because saveToCollectible writes the view's value
        // back, saving such a movie stores IN_COLLECTION rather than null.
        collectionStatusEdit.value = movie.collectionStatus ?: CollectionStatus.IN_COLLECTION
        locationEdit.value = movie.locationString
        seenItEdit.value = movie.seenIt
        viewingDateEdit.setDate(movie.viewingDateYear, movie.viewingDateMonth, movie.viewingDateDay)
        seenWhereEdit.value = movie.seenWhereString
        myRatingEdit.value = movie.myRating
        notesEdit.value = movie.notes
        ownerEdit.value = movie.ownerString
        // Lookup-backed fields are loaded from the movie's string forms, and saveToCollectible
        // hands them back through the matching set methods.
        tagEdit.values = movie.tagsStringList
        purchaseDateEdit.setDate(movie.purchaseDateYear, movie.purchaseDateMonth, movie.purchaseDateDay)
        storeEdit.value = movie.storeString
        purchasePriceEdit.decimalValue = movie.getPurchasePriceDecimal()
        currentValueEdit.decimalValue = movie.currentValueDecimal
        conditionEdit.value = movie.conditionString
        quantityEdit.setValue(movie.quantity)
        indexEdit.setValue(movie.index)
        storageDeviceEdit.value = movie.storageDeviceString
        storageSlotEdit.value = movie.storageSlot
    }

    /**
     * Resets every edit view through its own clearValue. The model and the initial snapshot are
     * left as they were, so modifiedFieldNames may list cleared fields afterwards.
     */
    override fun clearViews() {
        collectionStatusEdit.clearValue()
        locationEdit.clearValue()
        seenItEdit.clearValue()
        viewingDateEdit.clearValue()
        seenWhereEdit.clearValue()
        myRatingEdit.clearValue()
        notesEdit.clearValue()
        ownerEdit.clearValue()
        tagEdit.clearValue()
        purchaseDateEdit.clearValue()
        storeEdit.clearValue()
        purchasePriceEdit.clearValue()
        currentValueEdit.clearValue()
        conditionEdit.clearValue()
        quantityEdit.clearValue()
        indexEdit.clearValue()
        storageDeviceEdit.clearValue()
        storageSlotEdit.clearValue()
    }

    /**
     * Writes every view back onto the Movie, the reverse of loadFromCollectible. Non-movie
     * collectibles are left unchanged. Lookup fields go through set methods taking the entered
     * string, and plain fields are assigned directly.
     */
    override fun saveToCollectible(collectible: Collectible) {
        if (collectible !is Movie) return
        val movie = collectible

        movie.collectionStatus = collectionStatusEdit.value
        movie.setLocation(locationEdit.value)
        movie.seenIt = seenItEdit.value
        movie.viewingDateYear = viewingDateEdit.dateYear
        movie.viewingDateMonth = viewingDateEdit.dateMonth
        movie.viewingDateDay = viewingDateEdit.dateDay
        movie.seenWhereString = seenWhereEdit.value
        movie.myRating = myRatingEdit.value
        movie.notes = notesEdit.value
        movie.setOwner(ownerEdit.value)
        // The whole tag list is handed over at once through setTags.
        movie.setTags(tagEdit.values)
        movie.purchaseDateYear = purchaseDateEdit.dateYear
        movie.purchaseDateMonth = purchaseDateEdit.dateMonth
        movie.purchaseDateDay = purchaseDateEdit.dateDay
        movie.setStore(storeEdit.value)
        movie.purchasePriceDecimal = purchasePriceEdit.decimalValue
        movie.currentValueDecimal = currentValueEdit.decimalValue
        movie.setCondition(conditionEdit.value)
        movie.quantity = quantityEdit.intValue
        movie.index = indexEdit.intValue
        movie.setStorageDevice(storageDeviceEdit.value)
        movie.storageSlot = storageSlotEdit.value
    }

    /**
     * Collects one message per date view that reports an invalid entry. An empty list means
     * neither date blocks saving.
     */
    override val cantSaveMessages: List<String> get() {
        val cantSaveMessages: MutableList<String> = arrayListOf()

        // Only an explicit false adds the message, so a true result adds nothing.
        if (viewingDateEdit.enteredDateIsValid() == false) {
            cantSaveMessages.add("Entered viewing date is invalid")
        }
        if (purchaseDateEdit.enteredDateIsValid() == false) {
            cantSaveMessages.add("Entered purchase date is invalid")
        }

        return cantSaveMessages
    }

    /**
     * Gives a manually added movie a quantity of 1 and the next index after the highest one
     * stored. If the database's highest index is 41, the new movie gets 42.
     */
    override fun configureForAddManually() {
        quantityEdit.setValue(1)
        indexEdit.setValue(database.getHighestIndexNumberInDatabase() + 1)
    }

    /**
     * Returns the inherited creation extras unchanged.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = super.defaultViewModelCreationExtras

    /**
     * Asks each of the eighteen edit views to validate its own value in field order. Nothing is
     * collected or returned here.
     */
    override fun validateInputs() {
        collectionStatusEdit.validateValue()
        locationEdit.validateValue()
        seenItEdit.validateValue()
        viewingDateEdit.validateValue()
        seenWhereEdit.validateValue()
        myRatingEdit.validateValue()
        notesEdit.validateValue()
        ownerEdit.validateValue()
        tagEdit.validateValue()
        purchaseDateEdit.validateValue()
        storeEdit.validateValue()
        purchasePriceEdit.validateValue()
        currentValueEdit.validateValue()
        conditionEdit.validateValue()
        quantityEdit.validateValue()
        indexEdit.validateValue()
        storageDeviceEdit.validateValue()
        storageSlotEdit.validateValue()
    }
}
