/*
 * Builds the pre-fill dialog for adding movies, with fields for location, owner, purchase date,
 * store, price, quantity and tags. It also moves their values between MoviePrefs, the edit views
 * and a QuickFillDataMovies result. The field views are lateinit, so initializeViewsWith must run
 * before getViewHierarchyWith lays them out and before setInitialValues, getQuickFillData or
 * saveQuickFillValues touch them; otherwise they throw. setInitialValues copies prefs into the
 * views, saveQuickFillValues copies the views back into prefs, and getQuickFillData packages the
 * current view values. copyFieldDefaultsToPrefill works on prefs alone, overwriting the
 * last-pre-fill entries with the field defaults.
 */
package com.renvinia.android.activity

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import com.renvinia.CLZUtils
import com.renvinia.android.AppConstants
import com.renvinia.android.MoviePrefs
import com.renvinia.android.add.QuickFillData
import com.renvinia.android.add.QuickFillFragment
import com.renvinia.android.database.Database
import com.renvinia.android.edit.EditDateView
import com.renvinia.android.edit.EditLookUpItem
import com.renvinia.android.edit.EditMultipleLookUpItem
import com.renvinia.android.edit.EditNumberField
import com.renvinia.android.edit.EditPriceField
import com.renvinia.android.edit.NewLookUpItemListenerImpl
import com.renvinia.android.edit.NewMultipleLookUpItemFieldListenerImpl
import com.renvinia.android.edit.setMarginsDp
import com.renvinia.android.entity.Location
import com.renvinia.android.entity.Owner
import com.renvinia.android.entity.Store
import com.renvinia.android.entity.Tag
import com.renvinia.android.fragment.DatePickerFragment
import com.google.inject.Injector
import javax.inject.Inject

class QuickFillFragmentMovies : QuickFillFragment() {

    /**
     * Shared by the four lookup listeners built in initializeViewsWith, together with appConstants
     * and database.
     */
    @Inject private lateinit var injector: Injector

    @Inject private lateinit var appConstants: AppConstants

    @Inject private lateinit var database: Database

    @Inject private lateinit var prefs: MoviePrefs

    // Fields

    private lateinit var quantityEdit: EditNumberField
    /**
     * Created only in initializeViewsWith; the same instances are laid out, filled from prefs and
     * read back, so recreating one after layout would leave the dialog showing the old view.
     */
    private lateinit var locationEdit: EditLookUpItem
    private lateinit var ownerEdit: EditLookUpItem
    private lateinit var purchaseDateEdit: EditDateView
    private lateinit var purchaseStoreEdit: EditLookUpItem
    private lateinit var purchasePriceEdit: EditPriceField
    private lateinit var tagsEdit: EditMultipleLookUpItem

    override val toolBarTitle: String
        get() = "Pre-fill Movie Details"

    override val alwaysShowText: String
        get() = "Show Pre-fill screen when adding movies"

    /**
     * Width and height are in dp; content taller than the 580 dp height scrolls because
     * getViewHierarchyWith wraps everything in a ScrollView.
     */
    override fun desiredDialogWidthDP(): Int {
        return 400
    }

    override fun desiredDialogHeightDP(): Int {
        return 580
    }

    /**
     * Three horizontal rows pair location/owner, purchase date/store and price/quantity, and tags
     * sits below them at full width, all inside one vertical LinearLayout.
     */
    override fun getViewHierarchyWith(context: Context): View {
        val scrollView = ScrollView(context)
        val rootView = LinearLayout(context)
        // A ScrollView takes a single child, so the vertical layout is that child and every row is
        // added to it rather than to the ScrollView.
        scrollView.addView(rootView)

        rootView.orientation = LinearLayout.VERTICAL

        // Locations & Owners
        var horizontalView = LinearLayout(context)
        horizontalView.orientation = LinearLayout.HORIZONTAL
        // Rows span the full width with weight 0, so they keep their wrapped height instead of
        // sharing the vertical space.
        var linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f)
        horizontalView.layoutParams = linearLayoutParams

        // Location
        linearLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        // Width 0 with weight 1.0 for both fields in the row splits the row evenly, so location
        // and owner each get half; the same pattern repeats in the other two rows.
        setMarginsDp(linearLayoutParams, 4, 2)
        locationEdit.layoutParams = linearLayoutParams
        horizontalView.addView(locationEdit)

        // Owner
        linearLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        setMarginsDp(linearLayoutParams, 4, 2)
        ownerEdit.layoutParams = linearLayoutParams
        horizontalView.addView(ownerEdit)

        rootView.addView(horizontalView)

        // Purchase Date & Store
        horizontalView = LinearLayout(context)
        horizontalView.orientation = LinearLayout.HORIZONTAL
        linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f)
        horizontalView.layoutParams = linearLayoutParams

        // Purchase Date
        linearLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        setMarginsDp(linearLayoutParams, 4, 7, 4, 2)
        purchaseDateEdit.layoutParams = linearLayoutParams
        horizontalView.addView(purchaseDateEdit)

        // Purchase Store
        linearLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        setMarginsDp(linearLayoutParams, 4, 2)
        purchaseStoreEdit.layoutParams = linearLayoutParams
        horizontalView.addView(purchaseStoreEdit)

        rootView.addView(horizontalView)

        // Purchase Price & Quantity
        horizontalView = LinearLayout(context)
        horizontalView.orientation = LinearLayout.HORIZONTAL
        linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f)
        horizontalView.layoutParams = linearLayoutParams

        // Purchase Price
        linearLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        setMarginsDp(linearLayoutParams, 4, 2)
        purchasePriceEdit.layoutParams = linearLayoutParams
        horizontalView.addView(purchasePriceEdit)

        // Quantity
        linearLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        setMarginsDp(linearLayoutParams, 4, 2)
        quantityEdit.layoutParams = linearLayoutParams
        horizontalView.addView(quantityEdit)

        rootView.addView(horizontalView)

        // Tags
        linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f)
        // Tags uses MATCH_PARENT width and goes straight into rootView, so it is not split with
        // another field.
        setMarginsDp(linearLayoutParams, 4, 4, 4, 2)
        tagsEdit.layoutParams = linearLayoutParams
        rootView.addView(tagsEdit)

        // The ScrollView is returned, not rootView, so the caller receives the scrolling
        // container.
        return scrollView
    }

    override fun initializeViewsWith(context: Context) {
        quantityEdit = EditNumberField(context, "Quantity")
        // Each lookup field gets its own listener keyed by entity class (Location, Owner, Store,
        // Tag) and is given this fragment.
        val locationListener = NewLookUpItemListenerImpl(Location::class.java, appConstants, database, injector, this)
        locationEdit = EditLookUpItem(context, "Location", locationListener)
        val ownerListener = NewLookUpItemListenerImpl(Owner::class.java, appConstants, database, injector, this)
        ownerEdit = EditLookUpItem(context, "Owner", ownerListener)
        // The picker opens at the date the view currently shows, and its callback writes year,
        // month and day back unchanged. The view and the picker must therefore number months the
        // same way.
        this.purchaseDateEdit = EditDateView(context, "Purchase Date", object : EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                val dateYear = purchaseDateEdit.dateYear
                val dateMonth = purchaseDateEdit.dateMonth
                val dateDay = purchaseDateEdit.dateDay
                val datePickerFragment = DatePickerFragment.newInstance(dateYear, dateMonth, dateDay) { view, year, monthOfYear, dayOfMonth ->
                    purchaseDateEdit.setDateYear(year)
                    purchaseDateEdit.setDateMonth(monthOfYear)
                    purchaseDateEdit.setDateDay(dayOfMonth)
                }
                // Shown through childFragmentManager, so the picker is owned by this fragment.
                datePickerFragment.show(childFragmentManager, "fragment_tag_edit_date")
            }
        })
        val purchaseStoreListener = NewLookUpItemListenerImpl(Store::class.java, appConstants, database, injector, this)
        purchaseStoreEdit = EditLookUpItem(context, "Purchase Store", purchaseStoreListener)
        purchasePriceEdit = EditPriceField(context, "Purchase Price")
        val tagsListener = NewMultipleLookUpItemFieldListenerImpl(Tag::class.java, appConstants, database, injector, this)
        tagsEdit = EditMultipleLookUpItem(context, "Tags", false, tagsListener)
    }

    /**
     * The superclass runs first, then each field is seeded from its last pre-filled pref. Quantity
     * is always reset to 1 and never restored.
     */
    override fun setInitialValues() {
        super.setInitialValues()

        locationEdit.value = prefs.lastPreFillLocation
        ownerEdit.value = prefs.lastPreFillOwner

        // When the today-default is on, today's date replaces any saved purchase date, even one
        // stored by saveQuickFillValues.
        if (prefs.fieldDefaultTodayPurchase) {
            purchaseDateEdit.setDate(CLZUtils.todayYear(), CLZUtils.todayMonth(), CLZUtils.todayDayOfMonth())
        } else {
            val purchaseDateYear = prefs.lastPreFillPurchaseDateYear
            val purchaseDateMonth = prefs.lastPreFillPurchaseDateMonth
            val purchaseDateDay = prefs.lastPreFillPurchaseDateDay
            purchaseDateEdit.setDate(purchaseDateYear, purchaseDateMonth, purchaseDateDay)
        }

        purchaseStoreEdit.value = prefs.lastPreFillPurchaseStore
        purchasePriceEdit.decimalValue = prefs.lastQuickFillPurchasePrice
        quantityEdit.value = 1
        tagsEdit.values = prefs.lastPreFillTags
    }

    /**
     * Returns whatever the views hold at call time, in the constructor order QuickFillDataMovies
     * expects. Quantity is read through intValue, though setInitialValues sets it through value.
     */
    override fun getQuickFillData(): QuickFillData {
        val location = locationEdit.value
        val owner = ownerEdit.value
        val purchaseDateYear = purchaseDateEdit.dateYear
        val purchaseDateMonth = purchaseDateEdit.dateMonth
        val purchaseDateDay = purchaseDateEdit.dateDay
        val purchaseStore = purchaseStoreEdit.value
        val purchasePrice = purchasePriceEdit.decimalValue
        val quantity = quantityEdit.intValue
        val tags = tagsEdit.values
        return QuickFillDataMovies(location, owner, purchaseDateYear, purchaseDateMonth, purchaseDateDay, purchaseStore,
            purchasePrice, quantity, tags)
    }

    /**
     * Stores every field except quantity, matching setInitialValues, which resets quantity to 1
     * rather than reading a pref.
     */
    override fun saveQuickFillValues() {
        super.saveQuickFillValues()

        prefs.lastPreFillLocation = locationEdit.value
        prefs.lastPreFillOwner = ownerEdit.value
        // The date is saved even when the today-default is on; setInitialValues ignores it in that
        // case.
        prefs.lastPreFillPurchaseDateYear = purchaseDateEdit.dateYear
        prefs.lastPreFillPurchaseDateMonth = purchaseDateEdit.dateMonth
        prefs.lastPreFillPurchaseDateDay = purchaseDateEdit.dateDay
        prefs.lastPreFillPurchaseStore = purchaseStoreEdit.value
        prefs.lastQuickFillPurchasePrice = purchasePriceEdit.decimalValue
        prefs.lastPreFillTags = tagsEdit.values
    }

    /**
     * Copies location, owner and store defaults into the pre-fill prefs. The date is overwritten
     * with today's only when the today-default is on; otherwise the last saved date stays. Price
     * and tags are left as they were.
     */
    override fun copyFieldDefaultsToPrefill() {
        prefs.lastPreFillLocation = prefs.fieldDefaultLocation
        prefs.lastPreFillOwner = prefs.fieldDefaultOwner
        if (prefs.fieldDefaultTodayPurchase) {
            prefs.lastPreFillPurchaseDateYear = CLZUtils.todayYear()
            prefs.lastPreFillPurchaseDateMonth = CLZUtils.todayMonth()
            prefs.lastPreFillPurchaseDateDay = CLZUtils.todayDayOfMonth()
        }
        prefs.lastPreFillPurchaseStore = prefs.fieldDefaultStore
    }

}
