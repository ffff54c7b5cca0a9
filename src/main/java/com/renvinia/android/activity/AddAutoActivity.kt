/*
 * Hosts a tabbed screen where each AddTab, supplied by a subclass for the given add index, finds
 * items and calls back into the activity through AddTabListener. Those callbacks let a tab add
 * results, edit an item manually, show loading or report errors. Search results to add pass
 * free-mode limit checks and an optional prefill screen opened for result, and then go to a bound
 * AddSearchResultsService. That service's progress and finish callbacks drive a determinate
 * progress dialog and the after-adding pop-up, while the current tab's scanning stays blocked
 * until the run ends. Tab switches are tracked through the pager's page events, which deactivate
 * the old tab, store the new index in prefs and may hold back activation until a requested
 * orientation change arrives. Each recorded add rewrites the activity result with the last added
 * ID and subclass extras.
 */
package com.renvinia.android.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.IBinder
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.renvinia.R
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.showSafely
import com.renvinia.android.add.AddAutoAddButton
import com.renvinia.android.add.AddMenuDialogFragment
import com.renvinia.android.add.AddResult
import com.renvinia.android.add.AddResultCode
import com.renvinia.android.add.AddSearchResultsService
import com.renvinia.android.add.AddSearchResultsServiceOptions
import com.renvinia.android.add.PicassoWebImagePopUpFragment
import com.renvinia.android.add.PreFillActivity
import com.renvinia.android.add.PrefillActivityOptions
import com.renvinia.android.add.PrefillData
import com.renvinia.android.database.Database
import com.renvinia.android.edit.EditActivity
import com.renvinia.android.edit.EditPrefillValues
import com.renvinia.android.entity.Collectible
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.AccountDialogFragment
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.DirectExportNoSyncDialog
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.interf.AddTab
import com.renvinia.android.search.SearchResponse
import com.renvinia.android.service.BackgroundRoboService
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.shouldShowAddAutoAfterAddingPopUp
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DeactivatableViewPager
import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

import org.apache.commons.collections4.ListUtils
import org.greenrobot.eventbus.EventBus

/**
 * Subclasses supply the tabs, titles, service class, edit and prefill screens and result extras
 * through the abstract members; this class is the service's listener and the NFC reader callback.
 */
abstract class AddAutoActivity : RoboORMSherlockActivity(),
    AddSearchResultsService.AddSearchResultsServiceListener, NfcAdapter.ReaderCallback {

    /**
     * Read from the launching intent in onCreate, with negative values raised to 0, then passed to
     * the subclass to build tabs and title and to the manual edit screen.
     */
    protected var mAddIndex: Int = 0
    /**
     * Only restored from and written to the saved instance state in this class.
     */
    private var mDidSearch: Boolean = false
    /**
     * Set after a manual add or a service run that added at least one collectible; onPause reads
     * it when finishing, and it survives recreation through the saved state.
     */
    private var mDidAdd: Boolean = false

    /**
     * One listener shared by every tab; because it holds a single loading counter, all tabs'
     * loading requests add up to one dialog.
     */
    private val mAddTabListener: AddTabListener
    /**
     * Index into mAddTabList of the active tab; currentAddTab reads it without a bounds check, so
     * it has to stay inside the list.
     */
    protected var mCurrentTabIndex: Int = 0
    protected var mAddTabList: MutableList<AddTab> = ArrayList()
    private var mMyFragmentPagerAdapter: MyFragmentPagerAdapter? = null
    /**
     * Set together with mCoreSearchResultsToAdd while the prefill screen is open, then consumed
     * and cleared in onActivityResult.
     */
    private var mOptionsToAdd: AddSearchResultsServiceOptions? = null
    /**
     * Holds the results across the prefill round trip, because startActivityForResult returns
     * before the user is done on that screen.
     */
    private var mCoreSearchResultsToAdd: List<CoreSearchResult>? = null
    /**
     * Makes onResume post the initial willBecomeActive only once per activity instance.
     */
    private var mDidSetInitialTabActive: Boolean = false
    /**
     * Non-null only while a service run is in progress; onBackPressed ignores back presses while
     * it is set, and the finish callback clears it.
     */
    private var mProgressDialogFragment: DeterminateProgressDialogFragment? = null
    /**
     * Set when a tab switch has to wait for a requested orientation change; onConfigurationChanged
     * then activates the new tab and clears the flag.
     */
    private var willBecomeActiveAfterConfigurationChange: Boolean = false
    /**
     * Latest system bar insets captured by the coordinator layout's insets callback.
     */
    private var currentSystemBarsInsets: Insets? = null

    /**
     * Built once in onCreate from the subclass's service class and reused to start, bind and stop
     * the service.
     */
    private lateinit var mAddSearchResultsServiceIntent: Intent
    /**
     * Null until the bind completes and again after a disconnect; startAdding does nothing while
     * it is null.
     */
    private var mAddSearchResultsService: AddSearchResultsService? = null
    /**
     * True only when bindService returned true, so onDestroy unbinds only a connection that was
     * made.
     */
    private var mIsServiceBound: Boolean = false
    private val mAddSearchResultsServiceConnection = object : ServiceConnection {
        // The binder is cast to BackgroundServiceBinder, so the subclass's service class must hand
        // out that binder and return an AddSearchResultsService from getService, or this cast
        // throws.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mAddSearchResultsService = (service as BackgroundRoboService.BackgroundServiceBinder).getService() as AddSearchResultsService
            // Registering as listener routes the service's progress, finish and fragment callbacks
            // to this activity.
            mAddSearchResultsService?.listener = this@AddAutoActivity
        }

        // Clears the listener and then the reference, after which startAdding skips further adds
        // until a new connection arrives.
        override fun onServiceDisconnected(name: ComponentName) {
            mAddSearchResultsService?.listener = null
            mAddSearchResultsService = null
        }
    }

    /**
     * Registered in onCreate; showAddManually launches through it, and the result callback records
     * the added ID.
     */
    private var addManuallyActivityResultListener: ActivityResultLauncher<EditActivity.EditActivityInput>? = null
    /**
     * -1 marks that nothing has been added yet; recordResults leaves the ID extra out in that
     * case.
     */
    private var mLastAddedID: Int = -1
    private lateinit var appConstants: AppConstants
    private lateinit var database: Database
    private lateinit var prefs: Prefs
    private lateinit var iapHelper: IapHelper

    // UX
    private lateinit var customBackButtonLayout: ViewGroup
    private lateinit var customBackButtonTextView: TextView
    private lateinit var customToolbarTextView: TextView
    protected lateinit var viewPager: DeactivatableViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var freeModeView: ViewGroup
    private lateinit var freeModeCollectiblesLeftTextView: TextView
    private lateinit var freeModeStarFreeModeView: View
    private lateinit var freeModeNeedMoreTextView: TextView
    private lateinit var freeModeDismissButton: ImageButton
    private lateinit var addByTextView: TextView

    init {
        mAddTabListener = object : AddTabListener {

            // Counts outstanding loading requests from all tabs; the dialog is shown on the step
            // from 0 to 1 and hidden on the step back to 0.
            private var mLoadingRequests: Int = 0

            override fun didChangeSelection(addTab: AddTab) {
            }

            // A manual add from a tab marks the session as having added and stores the ID in the
            // activity result.
            override fun didAddManually(addTab: AddTab, addID: Int) {
                this@AddAutoActivity.didAddManually()
                setLastAddedID(addID)
            }

            // Delegates to showLicensePopUp, which also skips null licenses and saved state.
            override fun shouldShowLicensePopUp(license: License) {
                showLicensePopUp(license)
            }

            // Opens a pop-up for the image URL; the view argument is not used here.
            override fun shouldShowFullCover(addTab: AddTab, imageUrl: String, view: View?) {
                val popUpDialogFragment = PicassoWebImagePopUpFragment()
                popUpDialogFragment.imageUrlString = imageUrl
                popUpDialogFragment.showSafely(supportFragmentManager, "popup")
            }

            override fun shouldShowAddAutoCollectionStatusDialogFragment(source: View) {
                showAddAutoCollectionStatusDialogFragment(source)
            }

            // Free mode at or above the limit opens the purchase screen; a license that can't do
            // basic app work gets the license pop-up; only otherwise is the edit screen launched.
            override fun showAddManually(prefillValues: EditPrefillValues) {
                val license = iapHelper.license
                if (license.isInFreeMode()) {
                    // Example: with a free-mode maximum of 100 and 100 collectibles stored, the
                    // comparison is true and the purchase screen opens instead of the editor.
                    if (database.getTotalNumberOfCollectibles() >= appConstants.getFreeModeMaxCollectibles()) {
                        startActivity(Intent(this@AddAutoActivity, appConstants.getIapActivityClass()))
                        return
                    }
                }

                if (!license.canDoBasicAppStuff()) {
                    shouldShowLicensePopUp(license)
                    return
                }

                // Opens the subclass's edit screen in ADD_MANUALLY mode for the current add index
                // with the tab's prefill values; the 0 and the empty array are passed through
                // unchanged.
                val editActivityInput = EditActivity.EditActivityInput(
                    getEditActivityClass(),
                    0,
                    emptyArray<Int>(),
                    EditActivity.EditMode.ADD_MANUALLY,
                    mAddIndex,
                    prefillValues
                )

                // Does nothing while the launcher is still null, which is only the case before
                // onCreate registered it.
                addManuallyActivityResultListener?.launch(editActivityInput)
            }

            // Maps the response code to a SearchResponse and shows one dialog per known case,
            // falling back to a generic error dialog with the response message.
            override fun handleResponseError(response: CLZResponse) {
                val searchResponse = SearchResponse.getResponseForCode(response.responseCode)
                // Invalid user and invalid rights show the same subscription text, and both
                // positive buttons open the purchase screen.
                if (searchResponse == SearchResponse.INVALID_USER) {
                    val dialog = ThreeButtonDialogFragment.newInstance(
                        "Subscription required",
                        "In order to use this online feature you need a valid subscription.",
                        "Manage subscriptions",
                        null,
                        "Cancel",
                        mOnInvalidUserErrorListener
                    )
                    dialog.showSafely(supportFragmentManager, FRAGMENT_TAG_INVALID_USER_ERROR)
                } else if (searchResponse == SearchResponse.INVALID_LOGIN || response.responseCode == 401) {
                    val dialog = ThreeButtonDialogFragment.newInstance(
                        "Not logged in",
                        "Incorrect username/password combination",
                        "Open login screen",
                        null,
                        "Cancel",
                        mOnInvalidLoginErrorListener
                    )
                    dialog.showSafely(
                        supportFragmentManager,
                        FRAGMENT_TAG_INVALID_LOGIN_ERROR
                    )
                } else if (searchResponse == SearchResponse.INVALID_RIGHTS) {
                    val dialog = ThreeButtonDialogFragment.newInstance(
                        "Subscription required",
                        "In order to use this online feature you need a valid subscription.",
                        "Manage subscriptions",
                        null,
                        "Cancel",
                        mOnInvalidRightsErrorListener
                    )
                    dialog.showSafely(supportFragmentManager, FRAGMENT_TAG_INVALID_RIGHTS)
                } else if (searchResponse == SearchResponse.NO_CLZ_ACCOUNT_MATCHING_RECEIPT) {
                    val dialog = ThreeButtonDialogFragment.newInstance(
                        "Error",
                        "Can't search CLZ Core. To resolve this, please close the app, then restart."
                    )
                    dialog.showSafely(supportFragmentManager)
                } else if (searchResponse == SearchResponse.FREE_MODE_SEARCH_LIMIT_EXCEEDED) {
                    // The free-mode search limit goes straight to the purchase screen without a
                    // dialog.
                    startActivityForResult(
                        Intent(this@AddAutoActivity, appConstants.getIapActivityClass()),
                        3813
                    )
                } else {
                    val dialog = ThreeButtonDialogFragment.newInstance("Error", response.responseMessage)
                    dialog.showSafely(supportFragmentManager)
                }
            }

            // Outside free mode results are added at once; in free mode the stored total decides
            // between the purchase screen, a warning dialog and adding directly.
            override fun shouldAddSearchResults(
                searchResults: List<CoreSearchResult>,
                addMode: CollectionStatus,
                serviceOptions: AddSearchResultsServiceOptions
            ) {
                if (iapHelper.license.isInFreeMode()) {
                    // Counts collectibles rather than results, because one search result can add
                    // more than one collectible; see getNumberOfCollectiblesToAdd.
                    val numberOfCollectiblesToAdd = getNumberOfCollectiblesToAdd(searchResults, serviceOptions)
                    val totalNumberOfCollectibles = database.getTotalNumberOfCollectibles().toInt()
                    if (totalNumberOfCollectibles >= appConstants.getFreeModeMaxCollectibles()) {
                        startActivity(Intent(this@AddAutoActivity, appConstants.getIapActivityClass()))
                        return
                    }
                    // Example: maximum 100, 95 stored and 10 to add gives 105 > 100, so the
                    // warning shows; if the user confirms, addSearchResultsServiceCanAddNextResult
                    // answers false once the stored total reaches 100.
                    if (totalNumberOfCollectibles + numberOfCollectiblesToAdd > appConstants.getFreeModeMaxCollectibles()) {
                        // Adding starts only from the positive button callback.
                        val dialog = ThreeButtonDialogFragment.newInstance("Free trial limit reached", "Not all " + appConstants.collNameLowerCaseForCount(appConstants.getFreeModeMaxCollectibles()) + " will be added.", object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
                            override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
                                addSearchResults(searchResults, addMode, serviceOptions)
                            }
                        })
                        dialog.showSafely(supportFragmentManager)
                    } else {
                        addSearchResults(searchResults, addMode, serviceOptions)
                    }
                } else {
                    addSearchResults(searchResults, addMode, serviceOptions)
                }
            }

            // Example: two tabs call this in turn; the first call shows the dialog and raises the
            // count to 1, the second only raises it to 2.
            override fun shouldShowLoading() {
                if (mLoadingRequests == 0) {
                    showIndeterminateLoadingDialog()
                }
                mLoadingRequests++
            }

            override fun shouldHideLoading() {
                // Continuing the example, the first hide lowers the count to 1 and leaves the
                // dialog up; the second reaches 0 and hides it.
                mLoadingRequests--

                if (mLoadingRequests < 0) {
                    // An unmatched hide is clamped back to 0 instead of going negative and still
                    // calls hideIndeterminateLoadingDialog, so a later show starts from a clean
                    // count.
                    mLoadingRequests = 0
                }

                if (mLoadingRequests == 0) {
                    hideIndeterminateLoadingDialog()
                }
            }
        }
    }

    /**
     * Blocks scanning on the current tab first, so no new scan starts while these results are
     * handled; the finish callback, the after-adding pop-up's dismissal or a prefill screen
     * returning no data unblock it.
     */
    fun addSearchResults(searchResults: List<CoreSearchResult>, addMode: CollectionStatus, serviceOptions: AddSearchResultsServiceOptions) {
        currentAddTab.setBlockScanning(true)

        val prefillClass = getPreFillActivityClass(currentAddTab)

        // The prefill screen is skipped when the preference is off or the subclass has no prefill
        // screen for this tab; adding then starts with the subclass's default prefill data.
        if (!prefs.alwaysShowPreFill || prefillClass == null) {
            startAdding(searchResults, addMode, serviceOptions, getPrefillData())
        } else {
            // The keyboard is hidden before leaving for the prefill screen.
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }

            // The add mode is not stashed; onActivityResult takes the collection status from prefs
            // instead.
            mCoreSearchResultsToAdd = searchResults
            mOptionsToAdd = serviceOptions

            val intent = Intent(this@AddAutoActivity, prefillClass)
            intent.putExtra("INTENT_EXTRA_OPTIONS", getPrefillActivityOptions())
            addCustomIntentExtrasForPrefillScreen(intent, searchResults, serviceOptions)
            // Request code 65 is the one onActivityResult matches to resume adding.
            startActivityForResult(intent, 65)
        }
    }

    /**
     * Resumes the add flow when the prefill screen returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 65) {
            // Any returned intent continues adding, with prefillData null if the extra is missing;
            // no intent at all cancels the add and unblocks scanning.
            if (data != null) {
                val prefillData = data.getSerializableExtra("RESULT_EXTRA_QUICKFILLDATA") as PrefillData?

                startAdding(mCoreSearchResultsToAdd, prefs.addAutoCollectionStatus, mOptionsToAdd, prefillData)
                // Cleared after use so a later result with the same request code has nothing to
                // add; startAdding does nothing when the stashed list is null.
                mCoreSearchResultsToAdd = null
                mOptionsToAdd = null
            } else {
                currentAddTab.setBlockScanning(false)
            }
        }
    }

    /**
     * Does nothing unless results, a mode and a connected service are all present, in which case
     * no progress dialog appears either.
     */
    private fun startAdding(searchResults: List<CoreSearchResult>?, addMode: CollectionStatus?, serviceOptions: AddSearchResultsServiceOptions?, prefillData: PrefillData?) {
        if (searchResults != null
            && addMode != null
            && mAddSearchResultsService != null) {

            // Kept in a local so the cancel callback below reaches this same service even if a
            // disconnect clears the field.
            val addSearchResultsService: AddSearchResultsService = mAddSearchResultsService!!

            // Set before the run is started, so this run sees the subclass's current choice.
            addSearchResultsService.forceMedia = appConstants.shouldTakeMediaIdIntoAccountWhenAdding()
            addSearchResultsService.startWithSearchResults(searchResults, addMode, serviceOptions, prefillData)

            // Example: three search results give a progress maximum of 3 and a message naming
            // three collectibles in the count form from getCollectibleNameForCount.
            val maxProgress = determineMaxProgress(searchResults, serviceOptions)

            val progressDialogFragment = DeterminateProgressDialogFragment.newInstance(
                "Add From Core",
                "Adding " + getCollectibleNameForCount(maxProgress) + " to your database",
                "",
                maxProgress, true, object : DeterminateProgressDialogFragment.OnCancelListener {
                    // Cancelling the progress dialog cancels the service run.
                    override fun onProgressFragmentCancel(fragment: DeterminateProgressDialogFragment) {
                        addSearchResultsService.cancel()
                    }
                }
            )
            // Setting this field is what makes onBackPressed ignore back presses until the run
            // finishes.
            mProgressDialogFragment = progressDialogFragment

            progressDialogFragment.showSafely(supportFragmentManager, "tagjeer")
        }
    }

    /**
     * The progress maximum is the number of search results, not the collectible count from
     * getNumberOfCollectiblesToAdd; the !! throws on a null list, which startAdding rules out
     * before calling it.
     */
    protected fun determineMaxProgress(searchResults: List<CoreSearchResult>?, serviceOptions: AddSearchResultsServiceOptions?): Int {
        return searchResults!!.size
    }

    override fun addSearchResultsServiceDidStart(addSearchResultsService: AddSearchResultsService, searchResultCount: Int) {

    }

    /**
     * Ignored when no progress dialog is set, for example after the finish callback cleared it.
     */
    override fun addSearchResultsService(addSearchResultsService: AddSearchResultsService, progress: Int, message: String) {
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment!!.setProgress(progress)
            mProgressDialogFragment!!.setMessage(message)
        }
    }

    /**
     * Runs when the service reports the end of a run: closes progress, hands results to the
     * subclass and tab, reports the last error, records the result and then shows the after-adding
     * pop-up or returns to searching.
     */
    override fun addSearchResultsServiceDidFinish(addSearchResultsService: AddSearchResultsService, lastError: AddResult) {
        if (mProgressDialogFragment != null) {
            // dismissAllowingStateLoss lets this run even after the activity state was saved.
            mProgressDialogFragment?.dismissAllowingStateLoss()
        }
        mProgressDialogFragment = null

        didAddCollectibles(addSearchResultsService.addedCollectibles)

        currentAddTab.activityAddedSearchResults(addSearchResultsService.processedSearchResults)

        // A DB_LIMIT error gets no error dialog; like a non-error result, it only shows its
        // message as a snack bar when that message is non-empty.
        if (lastError.isError && lastError.resultCode !== AddResultCode.DB_LIMIT) {
            val dialog = ThreeButtonDialogFragment.newInstance("Error", lastError.message)
            dialog.showSafely(supportFragmentManager, "errrroorr")
        } else if (!TextUtils.isEmpty(lastError.message)) {
            CLZSnackBar.showSnackBar(this, lastError.message, 0)
        }

        // Recording the ID also rewrites the activity result through recordResults.
        setLastAddedID(addSearchResultsService.lastAddedCollectibleID)
        // emptyIfNull treats a null list as empty, so mDidAdd stays unchanged when nothing was
        // added.
        if (ListUtils.emptyIfNull(addSearchResultsService.addedCollectibles).size > 0) {
            mDidAdd = true
        }

        // Refreshes the free-mode banner text with the new total; the banner is only visible in
        // free mode.
        updateFreeModeNumberOfCollectibles()

        AnalyticsHelper.logEvent(currentAddTab.getAddActionForAnalytics(), null)

        // Scanning stays blocked while the pop-up is up and is unblocked in its dismiss listener.
        if (prefs.shouldShowAddAutoAfterAddingPopUp && addSearchResultsService.addedCollectibles.size > 0) {
            val afterAddingPopUpDialogFragment = newAfterAddingPopUpDialogFragment
            afterAddingPopUpDialogFragment.setListener(afterAddingPopUpDialogFragmentListener)
            afterAddingPopUpDialogFragment.setNumCollectibles(addSearchResultsService.addedCollectibles.size)
            afterAddingPopUpDialogFragment.setOnDismissListener {
                // Persists the pop-up's don't-show toggle on any dismissal, not only from its
                // buttons.
                if (afterAddingPopUpDialogFragment.getIsDontShowToggled()) {
                    prefs.shouldShowAddAutoAfterAddingPopUp = false
                }

                currentAddTab.setBlockScanning(false)
            }

            // With state already saved the pop-up is skipped but scanning is still unblocked, so
            // the tab is not left blocked.
            if (!supportFragmentManager.isStateSaved) {
                afterAddingPopUpDialogFragment.showSafely(supportFragmentManager, "FRAGMENT_TAG_AFTER_ADDING")
            } else {
                currentAddTab.setBlockScanning(false)
            }
        } else {
            // Without the pop-up the tab goes straight back to its searchable view with a cleared
            // search and the keyboard focused.
            currentAddTab.setBlockScanning(false)
            currentAddTab.navigateToSearchable()
            currentAddTab.clearSearchAndFocusKeyboard()
        }
    }

    /**
     * Read once per finished run; that instance is the one configured and shown.
     */
    abstract val newAfterAddingPopUpDialogFragment: AfterAddingPopUpDialogFragment

    /**
     * Fragments requested while state is saved are dropped, not queued.
     */
    override fun addSearchResultsServiceShouldPresentFragment(addSearchResultsService: AddSearchResultsService, fragment: DialogFragment) {
        if (!supportFragmentManager.isStateSaved) {
            fragment.showSafely(supportFragmentManager, "dialogje")
        }
    }

    /**
     * Answers the service's question whether another result may be added; in free mode it answers
     * false once the stored total reaches the maximum, for example 100 of 100.
     */
    override fun addSearchResultsServiceCanAddNextResult(): Boolean {
        if (iapHelper.license.isInFreeMode()) {
            if (database.getTotalNumberOfCollectibles() >= appConstants.getFreeModeMaxCollectibles()) {
                return false
            }
        }

        return true
    }

    /**
     * Callbacks each AddTab uses to reach its hosting activity; the single implementation is built
     * in the init block and handed to every tab in onCreate.
     */
    interface AddTabListener {
        fun didChangeSelection(addTab: AddTab)
        fun didAddManually(addTab: AddTab, addID: Int)
        fun shouldShowLicensePopUp(license: License)
        fun shouldShowFullCover(addTab: AddTab, imageUrl: String, view: View?)
        fun shouldShowAddAutoCollectionStatusDialogFragment(source: View)
        fun showAddManually(prefillValues: EditPrefillValues)
        fun handleResponseError(response: CLZResponse)
        fun shouldAddSearchResults(searchResults: List<CoreSearchResult>, addMode: CollectionStatus, serviceOptions: AddSearchResultsServiceOptions)
        fun shouldShowLoading()
        fun shouldHideLoading()
    }

    /**
     * Throws IndexOutOfBoundsException when mCurrentTabIndex is outside mAddTabList, so every
     * caller needs the index to be in range.
     */
    protected val currentAddTab: AddTab
        get() = mAddTabList.get(mCurrentTabIndex)

    fun didAddManually() {
        mDidAdd = true
    }

    /**
     * Every new ID immediately rewrites the activity result, so the caller sees the latest add
     * whenever this screen finishes.
     */
    fun setLastAddedID(lastAddedID: Int) {
        mLastAddedID = lastAddedID
        recordResults()
    }

    /**
     * Builds a fresh intent on each call, so extras from earlier calls are not carried over, and
     * lets the subclass add its own extras.
     */
    fun recordResults() {
        val data = Intent()

        if (mLastAddedID != -1) {
            data.putExtra(ACTIVITY_RESULT_LASTADDEDID, mLastAddedID)
        }

        addResultsToIntent(data)
        // ACTIVITY_REQUEST_CODE is passed as the result code, so callers receive 424 as the result
        // code.
        setResult(ACTIVITY_REQUEST_CODE, data)
    }

    /**
     * Extra-large screens always count as tablet, large screens only in landscape, smaller screens
     * never; a large screen held in portrait returns false, so onCreate locks portrait.
     */
    fun inTabletMode(): Boolean {
        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        val deviceOrientation = resources.configuration.orientation

        return if (screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            true
        } else {
            screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE && deviceOrientation == Configuration.ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Also completes a tab activation that the page listener held back until an orientation
     * change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Detach and re-attach added fragments so their views are recreated for the new configuration.
        for (i in 0 until mMyFragmentPagerAdapter!!.count) {
            val fragment = mMyFragmentPagerAdapter!!.getItem(i)

            // Only fragments already added are cycled; each detach and attach is its own commit
            // allowing state loss, so this still runs after state is saved.
            if (fragment.isAdded) {
                supportFragmentManager.beginTransaction().detach(fragment).commitAllowingStateLoss()
                supportFragmentManager.beginTransaction().attach(fragment).commitAllowingStateLoss()
            }
        }

        if (willBecomeActiveAfterConfigurationChange) {
            willBecomeActiveAfterConfigurationChange = false
            // The bounds check keeps an out-of-range index from throwing here.
            if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mAddTabList.size) {
                mAddTabList.get(mCurrentTabIndex).willBecomeActive()
            }
        }
    }

    /**
     * Wires up the app-wide helpers, the tab pager, the add service and the free-mode banner, then
     * picks the starting tab from prefs or the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // These lateinit fields are filled before super.onCreate, so code reached during the
        // superclass's onCreate finds them set instead of throwing
        // UninitializedPropertyAccessException.
        appConstants = CLZApplication.getInstance().appConstants
        database = CLZApplication.getInstance().database
        prefs = CLZApplication.getInstance().prefs
        iapHelper = CLZApplication.getInstance().iapHelper
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        super.onCreate(savedInstanceState)

        // Outside tablet mode the screen is locked to portrait; tablet mode leaves orientation
        // free.
        if (!inTabletMode()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_stay)

        // registerForActivityResult has to run before the activity is started, hence here in
        // onCreate; only a positive added ID is recorded and marks the session as having added.
        addManuallyActivityResultListener = registerForActivityResult(EditActivity.Contract()) { result ->
            val lastAddedCollectibleId = result.lastAddedCollectibleId
            if (lastAddedCollectibleId > 0) {
                setLastAddedID(lastAddedCollectibleId)
                mDidAdd = true
            }
        }

        setContentView(R.layout.activity_addauto)

        // Pads the coordinator layout's top by the system bar inset and returns the insets
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.coordinatorLayout)) { view, windowInsets ->
            val barInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, barInsets.top, 0, 0)
            windowInsets
        }

        tabLayout = findViewById<View>(R.id.tabLayout) as TabLayout
        viewPager = findViewById<View>(R.id.viewPager) as DeactivatableViewPager

        addByTextView = findViewById<View>(R.id.addByTextView) as TextView

        val shouldShowAddByTextView = getShouldShowAddByTextView()

        if (shouldShowAddByTextView) {
            addByTextView.visibility = View.VISIBLE
        } else {
            addByTextView.visibility = View.GONE
        }

        customBackButtonLayout = findViewById<View>(R.id.customBackButtonLayout) as ViewGroup
        customBackButtonTextView = findViewById<View>(R.id.customBackButtonTextView) as TextView
        customToolbarTextView = findViewById<View>(R.id.customToolbarTextView) as TextView

        customBackButtonLayout.setOnClickListener { finish() }

        // Values used when the intent is null: add index 0, no insta-search and no forced tab.
        var instaSearchTitle: String? = null
        var instaSearchID: String? = null
        var currentTabIndex = -1
        if (intent != null) {
            mAddIndex = intent.getIntExtra(INTENT_EXTRA_INT_ADDINDEX, 0)
            instaSearchTitle = intent.getStringExtra(INTENT_EXTRA_INSTASEARCH_TITLE)
            instaSearchID = intent.getStringExtra(INTENT_EXTRA_INSTASEARCH_ID)

            currentTabIndex = intent.getIntExtra(INTENT_EXTRA_FORCE_OPEN_TAB_INDEX, -1)
        }

        mAddTabList = ArrayList()

        if (mAddIndex < 0) {
            mAddIndex = 0
        }

        // The subclass decides the tabs for this add index; the same list backs the pager adapter,
        // so list order is page order.
        mAddTabList.addAll(getNewAddTabsForAddIndex(mAddIndex))

        customToolbarTextView.setText(getTopBarTitle(mAddIndex))
        // Horizontal swiping is turned off, so pages change only through the tab layout or code.
        viewPager.setHorizontalScrollEnabled(false)
        mMyFragmentPagerAdapter = MyFragmentPagerAdapter(supportFragmentManager, mAddTabList)
        viewPager.setAdapter(mMyFragmentPagerAdapter)
        // A limit this large keeps every tab's page retained, so tabs keep their views and state
        // when the user switches away.
        viewPager.setOffscreenPageLimit(999)
        viewPager.addOnPageChangeListener(mOnPageChangeListener)
        tabLayout.setupWithViewPager(viewPager)

        // The same intent is reused in onDestroy to stop the service.
        mAddSearchResultsServiceIntent = Intent(this@AddAutoActivity, getAddSearchResultsServiceClass())

        // Start the service before binding, so its lifetime is not tied to the binding alone.
        if (mAddSearchResultsService == null) {
            // onDestroy stops the service only when finishing, so after a recreation the new
            // instance binds again while the service keeps running.
            startService(mAddSearchResultsServiceIntent)
            mIsServiceBound = bindService(mAddSearchResultsServiceIntent, mAddSearchResultsServiceConnection, Context.BIND_AUTO_CREATE)
        }

        // Only these two flags come back from saved state; the stashed results, last added ID and
        // progress dialog reference start fresh.
        if (savedInstanceState != null) {
            mDidAdd = savedInstanceState.getBoolean(INSTANCE_STATE_DIDADD, false)
            mDidSearch = savedInstanceState.getBoolean(INSTANCE_STATE_DIDSEARCH, false)
        }

        ThreeButtonDialogFragment.bindListener(supportFragmentManager, FRAGMENT_TAG_UNSAVED_CHANGES, mUnsavedChangesListener)

        // mCurrentTabIndex is set before setCurrentItem, so any page event that call fires finds
        // the index unchanged and switches no tab; onResume activates the first tab instead.
        mCurrentTabIndex = prefs.lastAddAutoTabIndex

        // A forced tab from the intent overrides the stored one, and a negative result falls back
        // to 0.
        if (currentTabIndex > -1) {
            mCurrentTabIndex = currentTabIndex
        }

        if (mCurrentTabIndex < 0) {
            mCurrentTabIndex = 0
        }

        // An index at or beyond the tab count leaves the pager on its current page.
        if (mCurrentTabIndex < tabLayout.tabCount) {
            viewPager.setCurrentItem(mCurrentTabIndex)
        }

        // Every tab shares the one listener and gets the same insta-search values; subclasses can
        // wire more in wireAdditionalListeners.
        for (addTab in mAddTabList) {
            addTab.setAddTabListener(mAddTabListener)
            addTab.setInstaSearchParameters(instaSearchTitle, instaSearchID)
            wireAdditionalListeners(addTab)
        }

        freeModeView = findViewById(R.id.freeModeView)
        freeModeCollectiblesLeftTextView = findViewById(R.id.freeModeCollectiblesLeftTextView)
        freeModeStarFreeModeView = findViewById(R.id.freeModeStartFreeModeView)
        freeModeStarFreeModeView.setOnClickListener {
            startActivity(Intent(this@AddAutoActivity, appConstants.getIapActivityClass()))
        }
        freeModeNeedMoreTextView = findViewById<View>(R.id.freeModeNeedMoreTextView) as TextView
        // Adds the underline flag to whatever paint flags the view already has.
        freeModeNeedMoreTextView.setPaintFlags(freeModeNeedMoreTextView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        freeModeDismissButton = findViewById<View>(R.id.freeModeDismissButton) as ImageButton
        freeModeDismissButton.setVisibility(View.GONE)

        // The banner is shown only in free mode; its count is filled now and refreshed after each
        // finished service run.
        if (iapHelper.license.isInFreeMode()) {
            freeModeView.setVisibility(View.VISIBLE)
            updateFreeModeNumberOfCollectibles()
        } else {
            freeModeView.setVisibility(View.GONE)
        }

        // Apply the system bar insets as padding on top of the initial padding.
        val coordinatorLayout: View = findViewById(R.id.coordinatorLayout)
        coordinatorLayout.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                initialPadding.top + bars.top,
                view.paddingRight,
                view.paddingBottom
            )

            currentSystemBarsInsets = bars
        }

        // Pads the banner's bottom by the system bar inset on top of its initial bottom padding,
        // keeping its other sides.
        freeModeView.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                initialPadding.bottom + bars.bottom
            )
        }

        customBackButtonTextView.setText(getCustomBackButtonText())
    }

    /**
     * Open so subclasses can name collectibles differently in the progress message.
     */
    open fun getCollectibleNameForCount(count: Int): String {
        return appConstants.collNameLowerCaseForCount(count)
    }

    protected open fun wireAdditionalListeners(addTab: AddTab) {}
    abstract fun getTopBarTitle(addIndex: Int): String?
    protected open fun addCustomIntentExtrasForPrefillScreen(intent: Intent, searchResults: List<CoreSearchResult>, serviceOptions: AddSearchResultsServiceOptions) {}
    /**
     * Called once in onCreate; the returned tabs fill mAddTabList.
     */
    abstract fun getNewAddTabsForAddIndex(addIndex: Int): MutableList<AddTab>
    protected open fun didAddCollectibles(addedCollectibles: List<Collectible>) {}
    /**
     * Called by recordResults on the fresh result intent after the last added ID has been put in.
     */
    protected abstract fun addResultsToIntent(intent: Intent)
    abstract fun getPrefillActivityOptions(): PrefillActivityOptions
    /**
     * Used when adding starts without the prefill screen; a null value is passed on to the service
     * unchanged.
     */
    abstract fun getPrefillData(): PrefillData?
    abstract fun getPreFillActivityClass(currentAddTab: AddTab): Class<out PreFillActivity>?
    abstract fun getEditActivityClass(): Class<out EditActivity>
    abstract fun getAddSearchResultsServiceClass(): Class<out AddSearchResultsService>
    abstract fun getCustomBackButtonText(): String
    abstract fun getShouldShowAddByTextView(): Boolean

    override fun onTagDiscovered(tag: Tag?) {
        Log.d("Taggerino", "piem")
    }

    open fun onNavigationItemSelected(itemPosition: Int, itemId: Long): Boolean {
        return false
    }

    /**
     * The home button hides the keyboard, then either asks about unsaved barcode scans or
     * finishes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            inputMethodManager.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)

            val unsavedBarcodeResults = currentAddTab.getNumberOfUnsavedBarcodeResults()
            // The dialog only appears when scans are pending and the preference allows it;
            // otherwise the screen closes at once.
            if (unsavedBarcodeResults > 0) {
                if (prefs.showUnsavedBarcodeResultDialog) {
                    showUnsavedBarcodesDialog(unsavedBarcodeResults)
                    return true
                }
            }

            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Plays the slide-to-bottom exit, the reverse of the slide-from-bottom entry set in onCreate.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_to_bottom)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(INSTANCE_STATE_DIDADD, mDidAdd)
        outState.putBoolean(INSTANCE_STATE_DIDSEARCH, mDidSearch)
    }

    /**
     * Unbinds on every destroy but stops the service only when finishing, so a recreation leaves
     * it running.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mIsServiceBound) {
            mIsServiceBound = false
            unbindService(mAddSearchResultsServiceConnection)
            if (isFinishing) {
                stopService(mAddSearchResultsServiceIntent)
            }
        }
    }

    /**
     * When the screen closes after at least one add, counts a successful add session for users
     * with purchases and hides the keyboard.
     */
    override fun onPause() {
        super.onPause()

        if (isFinishing && mDidAdd) {
            if (iapHelper.license.hasPurchases()) {
                prefs.incrementNumberOfSuccessfulAddSessions()
            }

            val view = currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    /**
     * Hides the keyboard once more when finishing, using the content view's window token rather
     * than the focused view.
     */
    override fun onStop() {
        super.onStop()

        if (isFinishing) {
            inputMethodManager.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
        }
    }

    /**
     * Checks run in order: an add run in progress swallows back, an open quick-fill fragment gets
     * default handling, a tab fragment with saved state ignores it, the tab's own back stack goes
     * first, unsaved scans can prompt, and a loading tab keeps the screen open.
     */
    override fun onBackPressed() {
        if (mProgressDialogFragment != null) {
            return
        }

        val searchFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_QUICK_FILL)
        if (searchFragment != null) {
            super.onBackPressed()
            return
        }

        val currentAddTab = currentAddTab

        if (currentAddTab.getFragment().isStateSaved()) {
            return
        }

        // popBackStack returning true means the tab handled back itself.
        if (!currentAddTab.popBackStack()) {
            val unsavedBarcodeResults = currentAddTab.getNumberOfUnsavedBarcodeResults()
            if (unsavedBarcodeResults > 0) {
                if (prefs.showUnsavedBarcodeResultDialog) {
                    showUnsavedBarcodesDialog(unsavedBarcodeResults)
                    return
                }
            }

            if (!currentAddTab.isLoading()) {
                super.onBackPressed()
            }
        }
    }

    /**
     * Example: 3 pending scans give a title from collectibleNameForCount(3) followed by " left in
     * queue", and a message stating that 3 items wait in the queue.
     */
    private fun showUnsavedBarcodesDialog(numberOfScans: Int) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.dontshowagain_checkbox, null)
        val checkbox = view.findViewById<View>(R.id.checkBox) as CheckBox

        builder.setView(view)
        builder.setTitle(appConstants.collectibleNameForCount(numberOfScans) + " left in queue")
        builder.setMessage("You still have " + numberOfScans + " " + appConstants.collNameLowerCaseForCount(numberOfScans) + " in your queue waiting to be added.\n\nAre you sure you want to close the Add " + appConstants.getCollectibleNamePlural() + " screen?")

        // Either button stores the checkbox choice so the dialog is not shown again; only Yes
        // closes the screen.
        builder.setPositiveButton("Yes") { dialogInterface, i ->
            if (checkbox.isChecked) {
                prefs.setShowUnsavedBarcodeResultDialog(false)
            }

            finish()
        }

        builder.setNegativeButton("No") { dialogInterface, i ->
            if (checkbox.isChecked) {
                prefs.setShowUnsavedBarcodeResultDialog(false)
            }
        }

        builder.show()
    }

    /**
     * Opens the add-mode menu for the given source view with the current status from prefs; the
     * pick comes back through mAddMenuDialogFragmentListener.
     */
    private fun showAddAutoCollectionStatusDialogFragment(source: View) {
        val dialog = AddMenuDialogFragment()
        dialog.source = source
        dialog.listener = mAddMenuDialogFragmentListener
        dialog.currentCollectionStatus = prefs.addAutoCollectionStatus
        dialog.showSafely(supportFragmentManager, "FRAGMENT_TAG_ADDMENU_DIALOGFRAGMENT")
    }

    var mAddMenuDialogFragmentListener: AddMenuDialogFragment.Listener = object : AddMenuDialogFragment.Listener {
        // Stores the picked status in prefs, which onActivityResult also reads as the add mode
        // after prefill, then posts ChangeAddModeEvent on the default EventBus for its
        // subscribers.
        override fun addMenuDialogFragmentDidPickCollectionStatus(addMenuDialogFragment: AddMenuDialogFragment, collectionStatus: CollectionStatus) {
            prefs.setAddAutoCollectionStatus(collectionStatus)
            EventBus.getDefault().post(AddAutoAddButton.ChangeAddModeEvent())
            addMenuDialogFragment.dismissAllowingStateLoss()
        }
    }

    /**
     * Does nothing for a null license or after state is saved; an invalid password gets the
     * account utility's dialog, anything else the subscription dialog.
     */
    private fun showLicensePopUp(license: License?) {
        if (license == null || supportFragmentManager.isStateSaved()) {
            return
        }

        if (!license.isPasswordValid) {
            mAccountLicenseUtil.showInvalidPasswordDialog()
        } else {
            val dialog = ThreeButtonDialogFragment.newInstance("Subscription required", "To use this online service you need an active subscription.", "Manage subscriptions", null, "Cancel", mOnNoSubscriptionClickListener)
            dialog.showSafely(supportFragmentManager, FRAGMENT_TAG_NO_SUBSCRIPTION)
        }
    }

    /**
     * Gives the account license utility this activity's fragment manager to show its dialogs on.
     */
    private val mAccountLicenseUtil = object : AccountLicenseUtil() {
        override val fragmentManager: FragmentManager
            get() = this@AddAutoActivity.supportFragmentManager
    }

    private val mAccountDialogFragmentListener = object : AccountDialogFragment.AccountDialogFragmentListener {
        override fun didLoginSuccessfully(accountDialogFragment: AccountDialogFragment, response: CLZResponse?) {
        }
    }

    /**
     * Example: maximum 100 and 97 stored gives 3 left; 103 stored would give -3, which max raises
     * to 0.
     */
    private fun updateFreeModeNumberOfCollectibles() {
        val numberLeft = Math.max(appConstants.getFreeModeMaxCollectibles() - database.getTotalNumberOfCollectibles(), 0L).toInt()
        val text = "Free trial / " + numberLeft + " " + appConstants.collNameLowerCaseForCount(numberLeft) + " left"

        val spannableString = SpannableStringBuilder(text)
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        freeModeCollectiblesLeftTextView.setText(spannableString)
    }

    /**
     * Both buttons persist the don't-show choice when asked; View closes the screen, while Add
     * more returns the tab to a cleared search and dismisses the pop-up.
     */
    private val afterAddingPopUpDialogFragmentListener = object : AfterAddingPopUpDialogFragment.Listener {
        override fun didPushViewMyCollectiblesButton(afterAddingPopUpDialogFragment: AfterAddingPopUpDialogFragment, shouldPersistDontShowAgainPreference: Boolean) {
            if (shouldPersistDontShowAgainPreference) {
                prefs.shouldShowAddAutoAfterAddingPopUp = false
            }
            finish()
        }

        override fun didPushAddMoreCollectiblesButton(afterAddingPopUpDialogFragment: AfterAddingPopUpDialogFragment, shouldPersistDontShowAgainPreference: Boolean) {
            if (shouldPersistDontShowAgainPreference) {
                prefs.shouldShowAddAutoAfterAddingPopUp = false
            }

            currentAddTab.navigateToSearchable()
            currentAddTab.clearSearchAndFocusKeyboard()

            afterAddingPopUpDialogFragment.dismiss()
        }
    }

    /**
     * Only the positive button acts, by routing a back press through onBackPressedDispatcher.
     */
    private val mUnsavedChangesListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            onBackPressedDispatcher.onBackPressed()
        }

        override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            // nothing
        }

        override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            // nothing
        }
    }

    /**
     * Serves the tabs' own fragments rather than creating new ones, so getItem returns the same
     * instance for a position each time; titles also come from the tabs.
     */
    private inner class MyFragmentPagerAdapter : FragmentPagerAdapter{

        private val mTabs: List<AddTab>

        /**
         * The fragment manager is asserted non-null with !!, so passing null throws.
         */
        constructor(fm: FragmentManager?, tabs: List<AddTab>) : super(fm!!) {
            mTabs = tabs
        }

        override fun getItem(position: Int): Fragment {
            return mTabs.get(position).getFragment()
        }

        override fun getCount(): Int {
            return mTabs.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTabs.get(position).getAddTabTitle()
        }
    }

    /**
     * All three page events funnel into one check, so a tab change is handled on the first event
     * that reports a new current item, whichever event that is.
     */
    private val mOnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            didReceiveScrollEvent()
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            didReceiveScrollEvent()
        }

        override fun onPageSelected(position: Int) {
            didReceiveScrollEvent()
        }

        private fun didReceiveScrollEvent() {
            // Events during a scroll that keep the same item do nothing.
            if (mCurrentTabIndex != viewPager.getCurrentItem()) {
                if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mAddTabList.size) {
                    mAddTabList.get(mCurrentTabIndex).willBecomeInactive()
                }

                mCurrentTabIndex = viewPager.getCurrentItem()

                // Stored so onCreate reopens this tab next time.
                prefs.setLastAddAutoTabIndex(mCurrentTabIndex)

                // A tab that needs portrait forces it; if the device is not yet in portrait,
                // activation waits for onConfigurationChanged.
                if (mAddTabList.get(mCurrentTabIndex).shouldLockPortrait()) {
                    val deviceOrientation = getResources().getConfiguration().orientation
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

                    if (deviceOrientation != Configuration.ORIENTATION_PORTRAIT) {
                        // onConfigurationChanged activates the tab once the orientation has changed
                        willBecomeActiveAfterConfigurationChange = true
                        return
                    } else {
                        if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mAddTabList.size) {
                            mAddTabList.get(mCurrentTabIndex).willBecomeActive()
                        }
                    }
                } else {
                    // Leaving a portrait-only tab releases the lock only when portrait was
                    // requested; with a display rotation other than 0 the screen may turn, so
                    // activation waits for onConfigurationChanged.
                    if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

                        if (windowManager.defaultDisplay.rotation != Surface.ROTATION_0) {
                            // onConfigurationChanged activates the tab once the orientation has changed
                            willBecomeActiveAfterConfigurationChange = true
                            return
                        } else {
                            if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mAddTabList.size) {
                                mAddTabList.get(mCurrentTabIndex).willBecomeActive()
                            }
                        }
                    } else {
                        if (mCurrentTabIndex >= 0 && mCurrentTabIndex < mAddTabList.size) {
                            mAddTabList.get(mCurrentTabIndex).willBecomeActive()
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the direct export notice when DirectExportNoSyncDialog decides it is needed, and
     * activates the starting tab once.
     */
    override fun onResume() {
        super.onResume()

        val directExportNoSyncDialog = DirectExportNoSyncDialog()
        directExportNoSyncDialog.showIfNessecary(this, "derpo", prefs)

        if (!mDidSetInitialTabActive) {
            mDidSetInitialTabActive = true
            // Posted to the pager's queue, so willBecomeActive runs after onResume returns rather
            // than inside it.
            viewPager.post(Runnable {
                currentAddTab.willBecomeActive()
            })
        }
    }

    /**
     * Opens the purchase screen from the no-subscription dialog's positive button.
     */
    private val mOnNoSubscriptionClickListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            startActivity(Intent(this@AddAutoActivity, appConstants.getIapActivityClass()))
        }
    }

    private val mOnInvalidUserErrorListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            val intent = Intent(this@AddAutoActivity, appConstants.getIapActivityClass())
            startActivity(intent)
        }
    }

    private val mOnInvalidRightsErrorListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            val intent = Intent(this@AddAutoActivity, appConstants.getIapActivityClass())
            startActivity(intent)
        }
    }

    /**
     * Opens the account dialog; its login-success callback does nothing here.
     */
    private val mOnInvalidLoginErrorListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            val dialog = AccountDialogFragment()
            dialog.setAccountDialogFragmentListener(mAccountDialogFragmentListener)
            dialog.showSafely(supportFragmentManager, "FRAGMENT_TAG_ACCOUNT_DIALOG")
        }
    }

    /**
     * Sums each result's own count, so 2 results adding 3 and 1 collectibles give 4; used for the
     * free-mode limit check, while the progress maximum uses the result count.
     */
    protected open fun getNumberOfCollectiblesToAdd(searchResults: List<CoreSearchResult>, serviceOptions: AddSearchResultsServiceOptions): Int {
        var numberOfCollectiblesToAdd = 0
        for (searchResult in searchResults) {
            numberOfCollectiblesToAdd += searchResult.numberOfCollectiblesToAdd
        }

        return numberOfCollectiblesToAdd
    }

    companion object {
        /**
         * Intent extra keys callers use to start this screen: add index, insta-search title and
         * ID, and a forced tab index.
         */
        const val INTENT_EXTRA_INT_ADDINDEX: String = "INTENT_EXTRA_INT_ADDINDEX"
        const val INTENT_EXTRA_INSTASEARCH_TITLE: String = "INTENT_EXTRA_INSTASEARCH_TITLE"
        const val INTENT_EXTRA_INSTASEARCH_ID: String = "INTENT_EXTRA_INSTASEARCH_ID"
        const val INTENT_EXTRA_FORCE_OPEN_TAB_INDEX: String = "INTENT_EXTRA_FORCE_OPEN_TAB_INDEX"
        /**
         * Passed as the result code in recordResults.
         */
        const val ACTIVITY_REQUEST_CODE: Int = 424
        /**
         * Carries the last added ID in the result intent, only when one exists.
         */
        const val ACTIVITY_RESULT_LASTADDEDID: String = "ACTIVITY_RESULT_LASTADDEDID"
        const val ACTIVITY_RESULT_SNACKBARMESSAGE: String = "ACTIVITY_RESULT_SNACKBARMESSAGE"
        private const val FRAGMENT_TAG_UNSAVED_CHANGES: String = "FRAGMENT_TAG_UNSAVED_CHANGES"
        private const val FRAGMENT_TAG_ONBOARDING: String = "FRAGMENT_TAG_ONBOARDING"
        private const val FRAGMENT_TAG_QUICK_FILL: String = "FRAGMENT_TAG_QUICK_FILL"
        private const val FRAGMENT_TAG_PROGRESS: String = "FRAGMENT_TAG_PROGRESS"
        private const val FRAGMENT_TAG_AFTER_ADDING: String = "FRAGMENT_TAG_AFTER_ADDING"
        private const val FRAGMENT_TAG_INVALID_USER_ERROR: String = "FRAGMENT_TAG_INVALID_USER_ERROR"
        private const val FRAGMENT_TAG_INVALID_RIGHTS: String = "FRAGMENT_TAG_INVALID_RIGHTS"
        private const val FRAGMENT_TAG_INVALID_LOGIN_ERROR: String = "FRAGMENT_TAG_INVALID_LOGIN_ERROR"
        private const val FRAGMENT_TAG_NO_SUBSCRIPTION: String = "FRAGMENT_TAG_NO_SUBSCRIPTION"
        /**
         * Keys for the two flags written in onSaveInstanceState and read back in onCreate.
         */
        private const val INSTANCE_STATE_DIDADD: String = "INSTANCE_STATE_DIDADD"
        private const val INSTANCE_STATE_DIDSEARCH: String = "INSTANCE_STATE_DIDSEARCH"
    }
}
