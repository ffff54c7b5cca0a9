/*
 * Hosts a tabbed editor for collectibles, either stepping through existing ones whose IDs arrive
 * in the launch intent (EDIT) or filling in a new one (ADD_MANUALLY). Subclasses supply the tab
 * fragment classes and titles, and the inner pager adapter creates those pages, keeps each in a
 * position-keyed map and wires them to the activity. Saving, validation, change detection and
 * loading each run over every page in order, writing into or reading from the shared
 * currentCollectible before the database is updated. Menu actions and back presses route through
 * save checks and three-button confirmation dialogs. Each outcome is written as an activity result
 * that Contract reads back for the caller.
 */
package com.renvinia.android.edit

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.RoboORMSherlockActivity
import com.renvinia.android.add.PrefillData
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.fragment.DirectExportNoSyncDialog
import com.renvinia.android.fragment.ManagePickListDetailFragment
import com.renvinia.android.fragment.OldProgressDialogFragment
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment.OnButtonClickListener
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.lookupitempicker.MultipleLookUpItemPickerFragment
import com.renvinia.android.lookupitempicker.SingleLookUpItemPickerFragment
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import java.util.Locale

/**
 * Acts as the button listener for the add-manually cancel dialog and as the cancel listener for
 * old progress dialogs.
 */
abstract class EditActivity : RoboORMSherlockActivity(), OnButtonClickListener,
        OldProgressDialogFragment.OnCancelListener {
    /**
     * The collectible all pages edit; null in ADD_MANUALLY until the save action inserts a row,
     * and null in EDIT when the index is past the ID list.
     */
    protected var currentCollectible: Collectible? = null

    /**
     * Position in collectibleIDS of the collectible being edited; -1 if the launch intent lacks
     * it, and restored from saved state after recreation.
     */
    private var collectibleIndex = 0

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var toolbar: Toolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    /**
     * Lazy so it is first built in onCreate, after the fragment manager is ready.
     */
    private val pagerAdapter: Adaptor by lazy { Adaptor(supportFragmentManager) }
    private var appBarLayout: AppBarLayout? = null

    /**
     * Set only while an unsaved-changes dialog is open, so the activity's own button callbacks can
     * tell that dialog apart from others.
     */
    private var unsavedChangesDialog: ThreeButtonDialogFragment? = null

    /**
     * Reported to the caller as RESULT_SAVED_CHANGES and kept across recreation.
     */
    private var hasSavedChanges = false

    /**
     * Set once the delete is confirmed; reported as RESULT_DID_DELETE.
     */
    private var didDelete = false

    private lateinit var prefs: Prefs
    private lateinit var database: Database
    private lateinit var appConstants: AppConstants
    private lateinit var iapHelper: IapHelper

    /**
     * False for one second after prev/next so the menu items stay hidden while the pages reload.
     */
    private var optionsMenuEnabled = true

    /**
     * Handed to every page in instantiateItem.
     */
    abstract val prefillData: PrefillData?
    private var collectibleIDS = IntArray(0)
    //default to edit
    private var editMode = EditMode.EDIT

    // ID of the collectible added in ADD_MANUALLY mode, returned as activity result
    private var lastAddedCollectibleID = -1
    /**
     * Chooses which tab set and titles the subclass returns in ADD_MANUALLY mode.
     */
    private var addOptionIndex: Int = 0
    /**
     * Optional prefill values from the launch intent, passed on to every page.
     */
    private var editPrefillValues: EditPrefillValues? = null
    /**
     * Built after a manual add and returned to the caller in the activity result.
     */
    private var snackBarMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // These are assigned before super.onCreate, so they are set before any other step of
        // creation runs.
        database = CLZApplication.getInstance().database
        appConstants = CLZApplication.getInstance().appConstants
        prefs = CLZApplication.getInstance().prefs
        iapHelper = CLZApplication.getInstance().iapHelper

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        toolbar = findViewById(R.id.toolbar)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        appBarLayout = findViewById(R.id.appBarLayout)

        intent?.let { intent ->
            collectibleIndex = intent.getIntExtra(EXTRA_COLLECTIBLE_INDEX, -1)
            collectibleIDS = intent.getIntArrayExtra(EXTRA_COLLECTIBLEID_ARRAY) ?: IntArray(0)
            // The mode is mandatory: without it onCreate throws instead of guessing a mode.
            editMode = intent.getSerializableExtra(INTENT_EXTRA_EDIT_MODE) as? EditMode
                    ?: throw Error("Edit screen needs an edit mode!")
            addOptionIndex = intent.getIntExtra(INTENT_EXTRA_ADD_OPTION_INDEX, 0)
            editPrefillValues = intent.getSerializableExtra(INTENT_EXTRA_PREFILL) as? EditPrefillValues
        }
        // Saved state wins over the intent, so after rotation the user stays on the collectible
        // they had moved to with prev/next.
        savedInstanceState?.let { state ->
            collectibleIndex = state.getInt(INSTANCE_STATE_COLLECTIBLE_INDEX, collectibleIndex)
            hasSavedChanges = state.getBoolean(INSTANCE_STATE_SAVED_CHANGES, hasSavedChanges)
            didDelete = state.getBoolean(INSTANCE_STATE_DID_DELETE, didDelete)
        }

        viewPager.adapter = pagerAdapter
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Switching tabs hides the keyboard so it does not stay open over a page that has
                // no focused field.
                clearFocusAndDismissKeyboard()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A limit this large keeps every tab instantiated, so allFragments lists each page in
        // position order and the save and validate loops reach all of them.
        viewPager.offscreenPageLimit = 999

        when (editMode) {
            EditMode.EDIT -> {
                // The collectible must be fetched before notifyDataSetChanged, because getCount
                // returns 0 tabs in EDIT mode while currentCollectible is null.
                currentCollectible = fetchCollectibleFromDatabase()
                pagerAdapter.notifyDataSetChanged()
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                updateActionbarTitle()
                // This reaches only pages that already exist; pages created later get the
                // collectible in instantiateItem.
                loadCollectibleInEditFragment()
            }
            EditMode.ADD_MANUALLY -> {
                pagerAdapter.notifyDataSetChanged()
                updateActionbarTitle()
            }
        }

        // Run after the adapter knows its count so the tabs take their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager)

        supportFragmentManager.addFragmentOnAttachListener { _, _ -> }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Tracks the last active page, starting at 0, so the previously active page can be
            // told it is leaving.
            private var currentPosition = 0
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(currentPosition: Int) {
                val pages = pagerAdapter.allFragments
                // Ignores positions whose page has not been recorded yet; for example, with 2
                // pages recorded, position 3 does nothing.
                if (currentPosition in pages.indices) {
                    if (this.currentPosition != currentPosition) {
                        pages[this.currentPosition].editFragmentWillBecomeInactive()
                        this.currentPosition = currentPosition
                        pages[this.currentPosition].editFragmentWillBecomeActive()
                    }
                    // Requests a fresh layout of the page that has just become visible.
                    pagerAdapter.allFragments[currentPosition].view?.requestLayout()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Focus is cleared when a drag starts, so no field on the page being left keeps
                // focus.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    findViewById<View>(android.R.id.content)?.findFocus()?.clearFocus()
                }
            }
        })

        // Adds the system bar top inset to the root's original top padding, e.g. 8 px initial plus
        // a 63 px bar gives 71 px; the other sides keep their current padding.
        doOnApplyWindowInsetsPadding(findViewById(R.id.coordinatorLayout)) { view, windowInsetsCompat, initialState ->
            val insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
            val finalTopPadding = initialState.top + insets.top
            view.setPadding(view.paddingLeft, finalTopPadding, view.paddingRight, view.paddingBottom)
        }
    }

    /**
     * Exposes the pages in position order, as the adapter recorded them.
     */
    val instantiatedFragments: List<EditBaseFragment>
        get() = pagerAdapter.allFragments

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pager listener that reads pagerAdapter, so it stops receiving page changes
        // after destruction.
        viewPager.clearOnPageChangeListeners()
    }

    override fun onResume() {
        super.onResume()

        val directExportNoSyncDialog = DirectExportNoSyncDialog()
        // Shows the dialog only if its own check against prefs decides it is needed.
        directExportNoSyncDialog.showIfNessecary(this, "derpo", prefs)
    }

    override fun onStop() {
        super.onStop()
        (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_VALUE_DETAIL") as? DialogFragment)?.dismissAllowingStateLoss()
    }

    // create options menu from menu/menu_edit.xml
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only EDIT mode has prev/next/save/delete; ADD_MANUALLY uses its own menu.
        if (editMode == EditMode.EDIT) {
            menuInflater.inflate(R.menu.menu_edit, menu)

            val prev = menu.findItem(R.id.edit_menu_prev)
            val next = menu.findItem(R.id.edit_menu_next)
            val save = menu.findItem(R.id.edit_menu_save)

            // Prev shows only when there is an earlier ID; with 3 IDs and index 2, prev shows and
            // next is hidden because 2 is not below 3 - 1.
            setEnabled(prev, optionsMenuEnabled && collectibleIndex > 0)
            setEnabled(next, optionsMenuEnabled && collectibleIndex < collectibleIDS.size - 1)
            setEnabled(save, optionsMenuEnabled)
        } else {
            menuInflater.inflate(R.menu.add_manually, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Stores what onCreate reads back, so index and result flags survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(INSTANCE_STATE_COLLECTIBLE_INDEX, collectibleIndex)
        outState.putBoolean(INSTANCE_STATE_SAVED_CHANGES, hasSavedChanges)
        outState.putBoolean(INSTANCE_STATE_DID_DELETE, didDelete)
    }

    //call our own function when the save menu button is pressed
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                return true
            }
            item.itemId == R.id.edit_menu_save -> {
                // Saving waits for every page to accept its input; otherwise the first page's
                // message is shown.
                if (canSave()) {
                    // The save, result and finish run inside the subclass's post-processing
                    // callback, so that work happens only when the subclass invokes it.
                    performAsyncPostProcessing {
                        saveCurrentEdits()
                        hasSavedChanges = true
                        saveActivityResult()
                        AnalyticsHelper.logEvent("edit_single", null)
                        finish()
                    }
                } else {
                    CLZSnackBar.showSnackBar(this, cantSaveMessage(), 0)
                }
                return true
            }
            item.itemId == R.id.edit_menu_prev -> {
                if (canSave()) {
                    // With nothing modified, navigation skips the save and moves straight on.
                    if (hasUnsavedChanges()) {
                        performAsyncPostProcessing {
                            saveCurrentEdits()
                            hasSavedChanges = true
                            saveActivityResult()
                            showPreviousCollectible()
                            AnalyticsHelper.logEvent("edit_single", null)
                        }
                    } else {
                        showPreviousCollectible()
                    }
                } else {
                    CLZSnackBar.showSnackBar(this, cantSaveMessage(), 0)
                }
                return true
            }
            item.itemId == R.id.edit_menu_next -> {
                if (canSave()) {
                    if (hasUnsavedChanges()) {
                        performAsyncPostProcessing {
                            saveCurrentEdits()
                            hasSavedChanges = true
                            saveActivityResult()
                            showNextCollectible()
                            AnalyticsHelper.logEvent("edit_single", null)
                        }
                    } else {
                        showNextCollectible()
                    }
                } else {
                    CLZSnackBar.showSnackBar(this, cantSaveMessage(), 0)
                }
                return true
            }
            item.itemId == R.id.edit_menu_delete -> {
                // The Remove/Cancel answers go to deleteOnButtonClickListener, not to this
                // activity.
                ThreeButtonDialogFragment.newInstance(
                        null,
                        "Are you sure you want to remove this ${appConstants.collectibleName.lowercase(Locale.ROOT)}?",
                        "Remove",
                        "Cancel",
                        null,
                        deleteOnButtonClickListener).show(supportFragmentManager, FRAGMENT_TAG_DELETE)
                return true
            }
            item.itemId == R.id.add_manually_save -> if (canSave()) {
                // In free mode, reaching the limit opens the purchase screen and records a result
                // instead of adding; e.g. with a limit of 100 and 100 stored, nothing is inserted
                // and the activity stays open.
                if (iapHelper.license.isInFreeMode()) {
                    val numberOfCollectibles = database.totalNumberOfCollectibles
                    if (numberOfCollectibles >= appConstants.freeModeMaxCollectibles) {
                        val iapActivityClass = appConstants.iapActivityClass
                        startActivityForResult(Intent(this, iapActivityClass), REQUEST_CODE_IAP)
                        saveActivityResult()
                        return super.onOptionsItemSelected(item)
                    }
                }
                // A fresh row is inserted first so saveCurrentEdits has a collectible to write the
                // pages into; the sub-collection is then set from the current collection hash and
                // the row saved again.
                database.insertNewCollectible()?.let { collectible ->
                    currentCollectible = collectible
                    collectible.isDirty = true
                    saveCurrentEdits()
                    lastAddedCollectibleID = collectible.id
                    currentCollectible?.subCollection =
                            database.getSubCollectionForHash(prefs.currentCollectionHash)
                    database.saveCollectibleChanges(currentCollectible)
                }
                // Falls back to an error message when the insert returned null and
                // currentCollectible stayed null.
                snackBarMessage = currentCollectible?.let { getNameForCollectible(it) + " added" }
                        ?: "Error while adding ${appConstants.collNameLowerCaseForCount(1)}"

                AnalyticsHelper.logEvent("add_manually", null)
                saveActivityResult()
                finish()
            } else {
                CLZSnackBar.showSnackBar(this, cantSaveMessage(), 0)
            }
        }
        // Other menu items also refresh the activity result before the default handling.
        saveActivityResult()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Notify the [FragmentStatePagerAdapter] to fetch data anew to show previous [Collectible]
     * in the [ViewPager]
     */
    private fun showPreviousCollectible() {
        // The visible tab is remembered so the pager can return to it after the adapter reloads
        // its pages.
        @Suppress("NAME_SHADOWING") val currentItem = viewPager.currentItem
        // The index is clamped at 0, e.g. 0 becomes -1 and is set back to 0, which reloads the
        // same collectible.
        if (--collectibleIndex < 0) {
            collectibleIndex = 0
        }
        currentCollectible = fetchCollectibleFromDatabase()
        pagerAdapter.notifyDataSetChanged()
        loadCollectibleInEditFragment()
        // Posted so the tab is restored after the pager has processed the data change.
        viewPager.post {
            viewPager.currentItem = currentItem
            coordinatorLayout.invalidate()
        }

        supportInvalidateOptionsMenu()
        // Marks the result as changed so the caller refreshes after prev/next navigation.
        hasSavedChanges = true
        saveActivityResult()
        updateActionbarTitle()
        // Hides the navigation items for one second so quick repeated taps cannot start another
        // load mid-refresh.
        temporarilyDisableMenu()
    }

    /**
     * Notify the [FragmentStatePagerAdapter] to fetch data anew to show next [Collectible]
     * in the [ViewPager]
     */
    private fun showNextCollectible() {
        @Suppress("NAME_SHADOWING") val currentItem = viewPager.currentItem
        // The index is clamped to the last ID, e.g. with 4 IDs, index 3 becomes 4 and is set back
        // to 3.
        if (++collectibleIndex >= collectibleIDS.size) {
            collectibleIndex = collectibleIDS.size - 1
        }
        currentCollectible = fetchCollectibleFromDatabase()
        pagerAdapter.notifyDataSetChanged()
        loadCollectibleInEditFragment()
        supportInvalidateOptionsMenu()
        viewPager.post {
            viewPager.currentItem = currentItem
            coordinatorLayout.invalidate()
        }
        hasSavedChanges = true
        saveActivityResult()
        updateActionbarTitle()
        temporarilyDisableMenu()
    }

    override fun onAttachedToWindow() {
        resizeWindow()
        super.onAttachedToWindow()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        resizeWindow()
    }

    /**
     * On large layouts the window is 95% of the screen width, capped at 800 dp in pixels, and 90%
     * of the height; e.g. 2000 × 1000 px gives 1900 px (or the cap if smaller) by 900 px.
     */
    private fun resizeWindow() {
        if (resources.getBoolean(R.bool.large_layout)) {
            val maxSize = CLZUtils.convertDpToPixel(800)
            val displayMetrics = resources.displayMetrics
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            var w = width * 95 / 100
            w = if (w <= maxSize) w else maxSize
            window.setLayout(w, height * 90 / 100)
        }
    }

    /**
     * Relies on allFragments index matching pager position, which holds while every page is
     * instantiated.
     */
    private fun currentEditTab(): EditBaseFragment {
        val fragments = pagerAdapter.allFragments
        return fragments[viewPager.currentItem]
    }

    /**
     * Subclasses can give a specific name; it feeds the subtitle and the "added" message.
     */
    open fun getNameForCollectible(collectible: Collectible): String {
        return appConstants.collectibleName
    }

    // Override onBackPressed here so we can walk back edit fragments...
    override fun onBackPressed() {
        when {
            // Order matters: a page's inner back stack is popped first, then the activity's
            // fragment stack, and only then are unsaved changes checked.
            !pagerAdapter.hasFragments() -> { // Pager has already been destroyed, do nothing
                return
            }
            currentEditTab().canPopBackStack() -> {
                currentEditTab().popBackStack()
                return
            }
            else -> updateActionbarTitle() // Set the action bar title based on what edit fragment we are at
        }

        when {
            supportFragmentManager.backStackEntryCount >= 1 -> { // Super will take care of popping the inner fragment manager
                super.onBackPressed()
                return
            }
            (editMode == EditMode.EDIT && hasUnsavedChanges()) -> {
                // Answers go to unsavedOnButtonClickListener: Save Changes saves and finishes,
                // Cancel closes the dialog, Discard finishes without saving.
                unsavedChangesDialog = ThreeButtonDialogFragment.newInstance(
                        "Unsaved changes",
                        "You have unsaved changes, what would you like to do?",
                        "Save Changes",
                        "Cancel",
                        "Discard Changes",
                        unsavedOnButtonClickListener)
                unsavedChangesDialog?.show(supportFragmentManager, FRAGMENT_TAG_UNSAVED)
                return
            }
            // Here the activity itself receives the answers: "Yes" runs onPositiveButtonClicked
            // and leaves without adding, "No" runs onNegativeButtonClicked and stays.
            editMode == EditMode.ADD_MANUALLY && hasUnsavedAddManuallyChanges() -> {
                val n = appConstants.collNameLowerCaseForCount(1)
                unsavedChangesDialog = ThreeButtonDialogFragment.newInstance(
                        "Unsaved changes",
                        "You haven't added this $n yet. Are you sure you want to cancel adding this " +
                                appConstants.collNameLowerCaseForCount(1) + "?",
                        "Yes",
                        null,
                        "No",
                        this)
                unsavedChangesDialog?.show(supportFragmentManager, FRAGMENT_TAG_UNSAVED)
            }
            else -> super.onBackPressed()
        }
    }

    override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        when (dialogFragment) {
            // Matches by identity with the stored dialog, so clicks from other three-button
            // dialogs are ignored.
            unsavedChangesDialog -> { // Save was not pressed, back out without saving
                unsavedChangesDialog = null
                super.onBackPressed()
            }
        }
    }

    override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {}

    override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        when (dialogFragment) {
            // Forgets the dialog so a later back press builds a new one.
            unsavedChangesDialog -> {
                unsavedChangesDialog = null
            }
        }
    }

    private val unsavedOnButtonClickListener: OnButtonClickListener = object : OnButtonClickListener {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            performAsyncPostProcessing {
                // The flag is set before the save so saveActivityResult reports it.
                hasSavedChanges = true
                saveCurrentEdits()
                saveActivityResult()
                finish()
            }
        }

        override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            saveActivityResult()
            finish()
        }

        override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            dialogFragment.dismiss()
        }
    }

    /**
     * We can save only if all edit fragments are in a state to save.
     */
    private fun canSave(): Boolean {
        // True when there are no pages, since all over an empty list is true.
        return pagerAdapter.allFragments.all { it.canSave() }
    }

    private fun cantSaveMessage(): String? {
        // Collects each page's non-null message list, flattens them in page order and returns the
        // first, or null if none.
        return pagerAdapter.allFragments.mapNotNull { it.cantSaveMessages }.flatMap { it }.firstOrNull()
    }

    private fun hasUnsavedChanges(): Boolean {
        // Pages validate first, so modifiedFieldNames reflects their current input.
        validateInputs()
        // Stops at the first page with modified fields, logging their names.
        pagerAdapter.allFragments.forEach { page ->
            val fields = page.modifiedFieldNames
            if (fields.isNotEmpty()) {
                fields.forEach { Log.d("Modified", it) }
                return true
            }
        }

        return false
    }

    /**
     * Same check as hasUnsavedChanges but without validating inputs first.
     */
    private fun hasUnsavedAddManuallyChanges(): Boolean {
        pagerAdapter.allFragments.forEach { page ->
            val fields = page.modifiedFieldNames
            if (fields.isNotEmpty()) {
                fields.forEach { Log.d("Modified", it) }
                return true
            }
        }
        return false
    }

    private fun validateInputs() {
        pagerAdapter.allFragments.forEach { it.validateInputs() }
    }

    /**
     * Save current edits to a [Collectible]. Will cause that [Collectible] to be saved to the
     * database.
     *
     */
    private fun saveCurrentEdits() {
        // Validation runs before pages write, so each writes its validated values.
        validateInputs()

        currentCollectible?.let { collectible ->
            pagerAdapter.allFragments.forEach {
                // Every page writes its fields into the shared collectible, then duplicated fields
                // are synced and the row is marked dirty and saved.
                it.saveToCollectible(collectible)
            }
            collectible.syncDuplicateFields()
            collectible.isDirty = true
            database.saveCollectibleChanges(collectible)
        }
    }

    /**
     * Fetch the [Collectible] at [collectibleIndex] in [collectibleIDS] from the database.
     * Returns null if the index is past the end of [collectibleIDS].
     */
    private fun fetchCollectibleFromDatabase(): Collectible? {
        // Expects a non-negative index.
        return if (collectibleIndex < collectibleIDS.size) {
            database.getCollectible(collectibleIDS[collectibleIndex])
        } else null
    }

    /**
     * Only called in edit mode, this should set all fragments to display the new [Collectible]
     */
    private fun loadCollectibleInEditFragment() {
        currentCollectible?.let { collectible ->
            pagerAdapter.allFragments.forEach {
                // Each page gets the new collectible reference before being asked to display it.
                it.collectible = collectible
                it.loadFromCollectible(collectible)
            }
        }
    }

    private fun saveActivityResult() {
        val intent = Intent()
        // EDIT needs collectibleIndex within collectibleIDS, since the result includes the ID at
        // that index.
        when (editMode) {
            EditMode.EDIT -> {
                intent.putExtra(
                        RESULT_SAVED_CHANGES,
                        hasSavedChanges
                )
                intent.putExtra(
                        RESULT_COLLECTIBLE_ID,
                        collectibleIDS[collectibleIndex]
                )
                intent.putExtra(RESULT_DID_DELETE, didDelete)
                // The request-code constant is used as the result code; Contract.parseResult
                // ignores the code and reads only the extras.
                setResult(REQUEST_CODE_EDIT_ACTIVITY, intent)
            }
            EditMode.ADD_MANUALLY -> {
                intent.putExtra(
                        ACTIVITY_RESULT_SNACKBARMESSAGE,
                        snackBarMessage
                )
                intent.putExtra(
                        ACTIVITY_RESULT_LASTADDEDID, lastAddedCollectibleID
                )
                setResult(REQUEST_CODE_ADD_MANUALLY, intent)
            }
        }
    }

    /**
     * Update the Action Bar subtitle for the current edit mode.
     */
    private fun updateActionbarTitle() {
        // In EDIT nothing changes while currentCollectible is null; the title is cleared and the
        // subtitle carries the text.
        when (editMode) {
            EditMode.EDIT -> currentCollectible?.let { collectible ->
                supportActionBar?.setTitle(null)
                val actionBar = supportActionBar
                actionBar?.setSubtitle("Edit " + getNameForCollectible(collectible))
            }
            EditMode.ADD_MANUALLY -> {
                supportActionBar?.setTitle(null)
                supportActionBar?.setSubtitle("Add manually")
            }
        }
    }

    private fun temporarilyDisableMenu() {
        optionsMenuEnabled = false
        supportInvalidateOptionsMenu()
        // A no-argument Handler posts to the calling thread's looper, here the main thread, and
        // re-enables the menu after 1000 ms.
        Handler().postDelayed({
            optionsMenuEnabled = true
            supportInvalidateOptionsMenu()
        }, 1000)
    }

    fun clearFocusAndDismissKeyboard() {
        // The keyboard is hidden only if a view under the root has focus; focus then moves to the
        // root either way.
        coordinatorLayout.findFocus()?.let { focusedView ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }
        coordinatorLayout.requestFocus()
    }

    /**
     * Left for subclasses to implement.
     */
    abstract fun initializeTabs()

    /**
     * Keeps a reference to each page it instantiates so the activity can drive them all directly.
     */
    private inner class Adaptor(activity: FragmentManager) : FragmentStatePagerAdapter(activity) {
        // Keyed by pager position; valueAt walks keys in ascending order, so allFragments lists
        // pages by position.
        private val fragments = SparseArray<EditBaseFragment>()

        fun hasFragments(): Boolean {
            return fragments.size() != 0
        }

        val allFragments: List<EditBaseFragment>
            get() = (0 until fragments.size()).map { index -> fragments.valueAt(index) }

        override fun getPageTitle(position: Int): CharSequence {
            // The outer return exits with "" when no collectible is loaded in EDIT mode.
            return when (editMode) {
                EditMode.EDIT -> {
                    return currentCollectible?.let { collectible ->
                        getEditTabTitle(position, collectible)
                    }
                            ?: return ""
                }
                EditMode.ADD_MANUALLY -> getAddTabTitle(position, addOptionIndex)
            }
        }

        override fun getItem(position: Int): Fragment {
            return when (editMode) {
                EditMode.EDIT -> {
                    // Each page is a new instance of the tab class at that position.
                    currentCollectible?.let { collectible ->
                        getEditTabsForCollectible(collectible)[position].newInstance()
                    }
                            ?: throw Error()
                }
                EditMode.ADD_MANUALLY -> {
                    getEditTabsForAddIndex(addOptionIndex)[position].newInstance()
                            ?: throw Error()
                }
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Handles both new pages and ones the state adapter restores, so restored pages are
            // also recorded and wired up again.
            val fragment = super.instantiateItem(container, position) as? EditBaseFragment
                    ?: throw Error("EditBaseFragment expected")
            fragments.put(position, fragment)
            fragment.editFragmentListener = editFragmentListener
            fragment.editPrefillValues = editPrefillValues
            // Listener, prefill values and mode are set on each instantiation, before the page is
            // returned to the pager.
            fragment.prefillData = prefillData

            when (editMode) {
                EditMode.ADD_MANUALLY -> {
                    fragment.inAddManuallyMode = true
                }
                EditMode.EDIT -> fragment.collectible = currentCollectible
            }
            return fragment
        }

        override fun getCount(): Int {
            // In EDIT mode the tab count is 0 until a collectible is loaded, which leaves the
            // pager empty.
            return when (editMode) {
                EditMode.EDIT -> {
                    return currentCollectible?.let { collectible ->
                        getEditTabsForCollectible(collectible).size
                    }
                            ?: return 0
                }
                EditMode.ADD_MANUALLY -> getEditTabsForAddIndex(addOptionIndex).size
            }
        }

    }

    private val editFragmentListener: EditBaseFragment.EditFragmentListener = object : EditBaseFragment.EditFragmentListener {
        // Picker requests only hide the keyboard here.
        override fun requestPushMultipleValueFragment(
                fragment: MultipleLookUpItemPickerFragment,
                tag: String) {
            clearFocusAndDismissKeyboard()
        }

        override fun requestPushSingleLookUpItemPickerFragment(
                fragment: SingleLookUpItemPickerFragment, tag: String) {
            clearFocusAndDismissKeyboard()
        }

        override fun setExpandAppBar(expand: Boolean) {
            // The app bar animates to the requested state.
            appBarLayout?.setExpanded(expand, true)
        }

        override fun requestPushPickItemDetailFromBottom(
                fragment: ManagePickListDetailFragment, tag: String) {
            clearFocusAndDismissKeyboard()

            // The detail page is shown as a dialog.
            showAsDialogOnLarge(fragment, tag, R.id.fragment_root)

            updateTitle(fragment.windowTitle())
        }
    }

    private fun updateTitle(title: String) {}

    protected fun showAsDialogOnLarge(dialog: RoboORMSherlockDialogFragment, tag: String?, containingID: Int) {
        // Showing a dialog after state is saved would throw, so the request is skipped then.
        if (!supportFragmentManager.isStateSaved) {
            dialog.show(supportFragmentManager, tag)
        }
    }

    /**
     * The save flows above run only inside this callback, so subclasses decide when they run.
     */
    abstract fun performAsyncPostProcessing(inPostRunnable: (Boolean) -> Unit)

    /**
     * The list size is the tab count and each index is a pager position, for the collectible being
     * edited.
     */
    abstract fun getEditTabsForCollectible(collectible: Collectible): List<Class <out EditBaseFragment>>
    /**
     * Tab classes for the chosen add option, indexed by position in ADD_MANUALLY mode.
     */
    abstract fun getEditTabsForAddIndex(addIndex: Int): List<Class <out EditBaseFragment>>
    abstract fun getEditTabTitle(position: Int, collectible: Collectible): String
    abstract fun getAddTabTitle(position: Int, addIndex: Int): String

    override fun onProgressFragmentCancel(progressFragment: OldProgressDialogFragment) {}

    /*
     * Where we do deletes
     */
    private val deleteOnButtonClickListener: OnButtonClickListener = object : OnButtonClickListener {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            // The ID is read, and the result recorded, before the row is deleted; the ID is
            // recorded as deleted before the collectible is removed.
            val collectibleID = collectibleIDS[collectibleIndex]
            didDelete = true
            saveActivityResult()
            database.addToDeleted(collectibleID)
            database.deleteCollectible(collectibleID)
            finish()
        }

        override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {}
        override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {}
    }

    companion object {
        /**
         * A disabled item is also hidden, so prev/next vanish rather than grey out.
         */
        private fun setEnabled(item: MenuItem, enabled: Boolean) {
            if (enabled) {
                item.isEnabled = true
                item.isVisible = true
            } else {
                item.isEnabled = false
                item.isVisible = false
            }
        }

        // Remember from last State
        private const val INSTANCE_STATE_COLLECTIBLE_INDEX = "INSTANCE_STATE_COLLECTIBLE_INDEX"

        /**
         * Saved-state key for hasSavedChanges.
         */
        private const val INSTANCE_STATE_SAVED_CHANGES = "INSTANCE_STATE_SAVED_CHANGES"

        /**
         * Saved-state key for didDelete.
         */
        private const val INSTANCE_STATE_DID_DELETE = "INSTANCE_STATE_DID_DELETE"

        const val PERMISSION_REQUEST_CODE_CAMERA = 274

        const val PERMISSION_REQUEST_CODE_GALLERY = 463

        const val ITEM_EDITED = 135

        // Extras for starting this activity
        const val EXTRA_COLLECTIBLE_INDEX = "EXTRA_COLLECTIBLE_INDEX"

        const val EXTRA_COLLECTIBLEID_ARRAY = "EXTRA_COLLECTIBLEID_ARRAY"

        const val INTENT_EXTRA_EDIT_MODE = "INTENT_EXTRA_EDIT_MODE"

        const val INTENT_EXTRA_ADD_OPTION_INDEX = "INTENT_EXTRA_ADD_OPTION_INDEX"

        const val INTENT_EXTRA_PREFILL = "INTENT_EXTRA_PREFILL"

        // Result code set when editing an already added item
        const val REQUEST_CODE_EDIT_ACTIVITY = 93

        // Result code set when adding an item manually
        const val REQUEST_CODE_ADD_MANUALLY = 45

        // Result extra telling whether changes were saved
        const val RESULT_SAVED_CHANGES = "RESULT_SAVED_CHANGES"

        // Result extra with the ID of the collectible shown last
        const val RESULT_COLLECTIBLE_ID = "RESULT_COLLECTIBLE_ID"

        /**
         * Result extra set to true when the collectible was removed.
         */
        const val RESULT_DID_DELETE = "RESULT_DID_DELETE"

        /**
         * Read back by Contract.parseResult together with the snackbar message key.
         */
        private const val ACTIVITY_RESULT_LASTADDEDID = "ACTIVITY_RESULT_LASTADDEDID"

        private const val ACTIVITY_RESULT_SNACKBARMESSAGE = "ACTIVITY_RESULT_SNACKBARMESSAGE"

        /**
         * Request code for the purchase screen opened when the free-mode limit is reached.
         */
        private const val REQUEST_CODE_IAP = 3813

        /**
         * Tag for the unsaved-changes dialog on the back press path.
         */
        private const val FRAGMENT_TAG_UNSAVED = "FRAGMENT_TAG_UNSAVED"

        /**
         * Tag for the delete confirmation dialog.
         */
        private const val FRAGMENT_TAG_DELETE = "FRAGMENT_TAG_DELETE"

        const val PERMISSION_REQUEST_READ_GALLERY = 355
    }

    /**
     * Builds the launch intent from the input and turns the result intent into an output object.
     */
    class Contract : ActivityResultContract<EditActivityInput, EditActivityOutput>() {
        override fun createIntent(context: Context, input: EditActivityInput): Intent {
            return Intent(context, input.editActivityClass).apply {
                putExtra(EXTRA_COLLECTIBLE_INDEX, input.collectibleIndex)
                // The boxed ID array is converted, because onCreate reads a primitive IntArray
                // extra.
                putExtra(EXTRA_COLLECTIBLEID_ARRAY, input.collectibleIds.toIntArray())
                putExtra(INTENT_EXTRA_EDIT_MODE, input.editMode)
                putExtra(INTENT_EXTRA_ADD_OPTION_INDEX, input.editOptionIndex)
                putExtra(INTENT_EXTRA_PREFILL, input.prefillValues)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): EditActivityOutput {
            // The result code is not used; a null intent gives false, 0 and null for every field.
            return EditActivityOutput(
                    hasSavedChanges = intent?.getBooleanExtra(RESULT_SAVED_CHANGES, false) ?: false,
                    collectibleId = intent?.getIntExtra(RESULT_COLLECTIBLE_ID, 0) ?: 0,
                    didDelete = intent?.getBooleanExtra(RESULT_DID_DELETE, false) ?: false,
                    snackBarMessage = intent?.getStringExtra(ACTIVITY_RESULT_SNACKBARMESSAGE),
                    lastAddedCollectibleId = intent?.getIntExtra(ACTIVITY_RESULT_LASTADDEDID, 0) ?: 0)
        }
    }

    /**
     * Carries everything onCreate reads from the launch intent.
     */
    data class EditActivityInput(
            val editActivityClass: Class<out EditActivity>,
            val collectibleIndex: Int,
            val collectibleIds: Array<Int>,
            val editMode: EditMode,
            val editOptionIndex: Int,
            val prefillValues: EditPrefillValues)

    /**
     * Holds the result fields decoded by Contract.parseResult.
     */
    data class EditActivityOutput(
            val hasSavedChanges: Boolean,
            val collectibleId: Int,
            val didDelete: Boolean,
            val snackBarMessage: String?,
            val lastAddedCollectibleId: Int
    )

    /**
     * Enums are serializable, so the mode travels as a serializable extra that onCreate requires.
     */
    enum class EditMode {
        /**
         * Edit an existing collectible.
         */
        EDIT,

        /**
         * Add a new collectible manually.
         */
        ADD_MANUALLY,
    }
}
