/*
 * Runs the screen that syncs the local collectible database with a cloud account through a bound
 * CloudSyncService. Binding the service starts a fetch of the sync state. didDoSyncState then
 * compares that state with the last synced user, update count and clear count stored in Prefs, and
 * either shows a decision dialog or arms the sync button. The button's action is changed by
 * installing different SyncButtonOnClickListener objects. While a sync runs, callbacks from the
 * service update counters, the progress bar and a scrolling log. Dialog listeners are reattached
 * by tag after recreation, and the retained instance keeps its state when the view is rebuilt.
 */
package com.renvinia.android.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.lifecycleScope

import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.showSafely
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.SearchResponse
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.IntentUtils
import com.renvinia.android.util.Prefs

import jarjar.org.apache.commons.lang3.StringUtils

import java.util.ArrayList
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Subclasses only supply cloudSyncServiceClass. Because onCreate sets retainInstance, every
 * non-view field below outlives a configuration change. The lateinit view fields are reassigned in
 * each onViewCreated call.
 */
abstract class CloudSyncFragment : RoboORMSherlockFragment() {
    private lateinit var mNumLocalAddEditTextView: TextView
    /**
     * Pending local additions and edits. It is set from the database's dirty GUID count and
     * counted down by didAddRemote during a sync.
     */
    private var mNumLocalAddEdit: Int = 0
    private lateinit var mNumLocalDeleteTextView: TextView
    /**
     * Pending local deletions, taken from the deleted GUID count and counted down by
     * didDeleteRemote.
     */
    private var mNumLocalDelete: Int = 0
    private lateinit var mNumCloudAddEditTextView: TextView
    /**
     * Pending cloud additions and edits, taken from the fetched sync state's updates. didAddLocal,
     * didUpdateLocal and didEncounterConflict count it down.
     */
    private var mNumCloudAddEdit: Int = 0
    private lateinit var mNumCloudDeleteTextView: TextView
    /**
     * Pending cloud deletions, taken from the sync state's deletes. didDoSyncState forces it to 0
     * when the stored update count is zero or below, and didDeleteLocal counts it down.
     */
    private var mNumCloudDelete: Int = 0
    private lateinit var mProgressSpinner: ProgressBar
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mSyncButton: Button
    private lateinit var mSyncWarning: TextView
    private lateinit var mAutoSyncCheckBox: CheckBox
    private lateinit var mClearCloudButton: Button
    private var mLogListView: ListView? = null
    /**
     * Backing list for mLogAdapter. It is a var because reset swaps in a new list, which the
     * adapter picks up because it reads this field on every call.
     */
    private var mLogList: MutableList<String> = ArrayList()

    private val mFailedCoverTransfers: MutableList<String> = ArrayList()

    private var mLogtext: String = ""

    private lateinit var mConnectivityManager: ConnectivityManager
    private lateinit var mPrefs: Prefs
    private lateinit var mAppConstants: AppConstants
    private lateinit var mDatabase: Database

    private lateinit var mIapHelper: IapHelper
    private var mCloudV2SyncService: CloudSyncService? = null
    private lateinit var mCloudV2SyncServiceIntent: Intent
    private var mButtonOnClickListener: SyncButtonOnClickListener? = null
    private var mDidShow: Boolean = false
    private lateinit var mAlphaZero: Animation
    private var mAlphaOne: Animation? = null
    private var mFadeInAnimation: Animation? = null
    private var mFadeOutAnimation: Animation? = null
    /**
     * The last fetched sync state, or null when it must be fetched again. tryAndGetSyncState skips
     * the fetch while this is non-null, so every path that wants fresh data nulls it first.
     */
    var mLastSyncStateData: CloudSyncService.SyncStateData? = null
    /**
     * One-shot request to start syncing as soon as a state fetch ends in the no-conflict branch.
     * It is cleared only there.
     */
    var mShouldSyncImmediately: Boolean = false
    private var mIndeterminateProgressFragment: IndeterminateProgressFragment? = null

    private var mOnSaveInstanceStateCalled: Boolean = false
    /**
     * Set while a state fetch is under way, so that fetches launched at the same time from
     * onResume, onServiceConnected and the dialog callbacks do not overlap.
     */
    private var mIsGettingSyncState: Boolean = false
    /**
     * Makes sure the successful-session counter in Prefs is raised at most once per fragment
     * instance, however many syncs finish.
     */
    private var mDidIncreaseSuccessfulSyncSessions: Boolean = false
    /**
     * Becomes true when any cloud change is applied locally. updateActivityResult reports it to
     * the host activity.
     */
    private var mHasSyncChanges: Boolean = false

    /**
     * Last enabled state given to the sync button. onViewCreated reapplies it so that a rebuilt
     * view matches the retained fragment.
     */
    private var mButtonEnabled: Boolean = false

    /**
     * Default action once the state fetch finds no conflict. In free mode it warns first if the
     * cloud holds more collectibles than the device. For example, a cloud total of 600 against 400
     * local items shows the dialog, while 300 against 400 starts the sync straight away.
     */
    private val mSyncOnClickListener: SyncButtonOnClickListener = object : SyncButtonOnClickListener() {
        override fun getSyncButtonTitle(): String {
            return "Sync Changes"
        }

        override fun onClick(view: View) {
            if (mIapHelper.license.isInFreeMode()) {
                // A missing sync state counts as 0 items in the cloud, so free mode then skips the
                // warning.
                val serverCount = if (mLastSyncStateData != null) mLastSyncStateData!!.total.toLong() else 0L
                if (serverCount > mDatabase.totalNumberOfCollectibles) {
                    val maxCount = mAppConstants.freeModeMaxCollectibles
                    val title = "Free trial Active"
                    val message = "The free trial is limited to " + maxCount +
                            " " + mAppConstants.getCollectibleNamePlural().lowercase(Locale.getDefault()) + ".\n" +
                            "The sync will stop at that limit.\n" +
                            "\n" +
                            "Would you like to continue?"

                    val fragment = ThreeButtonDialogFragment.newInstance(
                        title,
                        message,
                        "Yes",
                        null,
                        "Cancel",
                        object : ThreeButtonDialogFragment.OnButtonClickListener {
                            override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
                                startSync()
                            }

                            override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
                            }

                            override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
                            }
                        },
                    )
                    fragment.show(childFragmentManager)
                } else {
                    startSync()
                }
            } else {
                startSync()
            }
        }
    }

    /**
     * Installed for a first sync against an empty cloud. It marks every local item dirty and
     * resets the stored counters so that the whole database is uploaded.
     */
    private val mSyncForDirtyAllOnClickListener: SyncButtonOnClickListener = object : SyncButtonOnClickListener() {
        override fun getSyncButtonTitle(): String {
            return "Sync Changes"
        }

        override fun onClick(view: View) {
            val connected = isConnected()
            if (connected) {
                mDatabase.makeAllDirty()
                // The prefs must be written before tryStartSync, because compileSyncParameters
                // reads lastUpdateCount and lastClearCount at the moment the sync starts.
                mPrefs.lastUpdateCount = 0
                // The !! relies on this listener being installed only by didDoSyncState after it
                // has stored a sync state.
                mPrefs.lastClearCount = mLastSyncStateData!!.clearCount

                // Recounting after makeAllDirty makes the labels show the full upload size before
                // the sync begins.
                mNumLocalAddEdit = mDatabase.dirtyGUIDs.size
                mNumLocalDelete = mDatabase.deletedGUIDs.size

                updateChangeDeleteLabels()
                tryStartSync()
            } else {
                val title = null
                val message = "Not connected to the internet"
                val positive = "OK"
                val neutral = null
                val negative = null
                val fragment = ThreeButtonDialogFragment.newInstance(title, message, positive, neutral, negative, null)
                fragment.show(childFragmentManager, null)
            }
        }
    }

    /**
     * syncServiceWillSync installs this while a sync runs, so the same button turns into a cancel
     * control. It relies on the service being bound.
     */
    private val mSyncCancelOnClickListener: SyncButtonOnClickListener = object : SyncButtonOnClickListener() {
        override fun getSyncButtonTitle(): String {
            return "Cancel Sync"
        }

        override fun onClick(view: View) {
            if (mCloudV2SyncService!!.isRunning()) {
                mCloudV2SyncService!!.cancel(false, null)
            }
        }
    }

    /**
     * No-op action used whenever no sync is valid, for example after a finished, failed or
     * cancelled sync, until a new state fetch installs a real action.
     */
    private val mPlaceholderOnClickListener: SyncButtonOnClickListener = object : SyncButtonOnClickListener() {
        override fun getSyncButtonTitle(): String {
            return "Sync Changes"
        }

        override fun onClick(view: View) {
        }
    }

    /**
     * Used by onResume when no user name is stored. It opens the account dialog under the same tag
     * that onCreate searches for, so the dismiss listener, which refetches the state, survives
     * recreation.
     */
    private val mNoAccountOnClickListener = object : SyncButtonOnClickListener() {
        override fun getSyncButtonTitle(): String {
            return "Sync Changes"
        }

        override fun onClick(view: View) {
            val frag = AccountDialogFragment()
            frag.setOnDismissListener(mAccountDialogOnDismissListener)
            frag.show(childFragmentManager, "FRAGMENT_TAG_ACCOUNT_DIALOG")
        }
    }


    /**
     * Inflates the layout through a copy of the inflater wrapped in a ContextThemeWrapper that
     * uses the host context's theme, so the views take that theme.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val themeCLayoutInflater = inflater.cloneInContext(ContextThemeWrapper(context, requireContext().theme))

        return themeCLayoutInflater.inflate(R.layout.fragment_cloudv2, container, false)
    }

    /**
     * Collects the shared application singletons, loads the animations and reconnects listeners to
     * dialogs that the child fragment manager restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mAppConstants = CLZApplication.instance.appConstants
        mPrefs = CLZApplication.instance.prefs
        mDatabase = CLZApplication.instance.database

        mConnectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        mIapHelper = CLZApplication.instance.iapHelper

        super.onCreate(savedInstanceState)

        // Keeping the instance means the bound service, the cached sync state and the counters
        // live through rotation; only the views are rebuilt.
        retainInstance = true
        setHasOptionsMenu(true)

        // Start with the no-op action until a state fetch decides what the button should do.
        mButtonOnClickListener = mPlaceholderOnClickListener

        // The service class comes from the subclass, so cloudSyncServiceClass must be usable by
        // the time onCreate runs.
        mCloudV2SyncServiceIntent = Intent(activity, cloudSyncServiceClass)

        mAlphaZero = AnimationUtils.loadAnimation(activity, R.anim.alpha_zero)
        // Fill-after keeps the view at the animation's end state once it finishes, instead of
        // snapping back.
        mAlphaZero.setFillEnabled(true)
        mAlphaZero.setFillAfter(true)

        mAlphaOne = AnimationUtils.loadAnimation(activity, R.anim.alpha_one)

        mFadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        mFadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)

        // Listener objects are not saved with a dialog, so each restored dialog is found by its
        // tag and given the current listener again. Tags with no matching dialog are ignored.
        connectClickListener(FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT_CLEAR_CLOUD, mDifferentAccountClearCloudClickListener)
        connectClickListener(FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT_DIRTY_ALL, mDifferentAccountMakeAllDirtyClickListener)
        connectClickListener(FRAGMENT_TAG_DIALOG_LOCAL_ERROR_ENCOUNTERED, mLocalErrorEncounteredClickListener)
        connectClickListener(FRAGMENT_TAG_DIALOG_SYNC_CANCELED, mSyncCanceledClickListener)
        connectClickListener(FRAGMENT_TAG_DIALOG_SYNC_ERROR, mSyncErrorClickListener)
        connectClickListener(FRAGMENT_TAG_DIALOG_NEED_ACCOUNT, mNeedAccountClickListener)
        connectClickListener(FRAGMANT_TAG_DIALOG_SYNC_THE_OLD_WAY, mSyncTheOldWayClickListener)
        connectClickListener(FRAGMENT_TAG_DIALOG_CLOUD_CLEARED, mCloudClearedClickListener)
        connectClickListener(FRAGMENT_TAG_DIALOG_CONFIRM_CLEAR_CLOUD, mConfirmClearClzCloudClickListener)
        // The invalid-login dialog is rebound through the dialog class's own helper rather than
        // connectClickListener.
        ThreeButtonDialogFragment.bindListener(childFragmentManager, FRAGMENT_TAG_DIALOG_INVALID_LOGIN, mInvalidLoginOnClickListener)

        // Likewise, a restored account dialog needs its dismiss listener so that closing it still
        // refetches the sync state.
        val accountDialogFragment: AccountDialogFragment? = childFragmentManager.findFragmentByTag("FRAGMENT_TAG_ACCOUNT_DIALOG") as AccountDialogFragment?
        if (accountDialogFragment != null) {
            accountDialogFragment.setOnDismissListener(mAccountDialogOnDismissListener)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_cloud, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Handles only the help item, which opens the manual address from AppConstants in a viewer.
     * Every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.cloud_menu_help) {
            val uri = mAppConstants.cloudManualURL
            val manualIntent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(manualIntent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Binds to the sync service; onServiceConnected then registers the listener and starts the
     * first state fetch.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val applicationContext = requireActivity().applicationContext
        // The application context is used so the binding is not tied to one activity instance.
        // onDestroy must unbind through the same application context.
        applicationContext.bindService(mCloudV2SyncServiceIntent, mCloudV2SyncServiceConnection, Context.BIND_AUTO_CREATE)

        // The !! depends on onViewCreated having already set the list view, which the lifecycle
        // order of view creation before activity creation provides.
        mLogListView!!.setAdapter(mLogAdapter)

        // Reset here and raised in onSaveInstanceState, so it tracks whether state has been saved
        // since the activity was created.
        mOnSaveInstanceStateCalled = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        mOnSaveInstanceStateCalled = true
    }

    /**
     * Detaches the listener and cancels a running sync before unbinding, so no service callback
     * reaches this fragment after it is gone.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (mCloudV2SyncService != null) {
            mCloudV2SyncService!!.removeSyncServiceListener(mSyncServiceListener)
            if (mCloudV2SyncService!!.isRunning()) {
                mCloudV2SyncService!!.cancel(true, null)
            }
        }
        requireActivity().applicationContext.unbindService(mCloudV2SyncServiceConnection)
    }

    /**
     * Looks up the views again on each view creation and restores the progress UI, the button and
     * the auto-sync checkbox from the retained state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mNumLocalAddEditTextView = view.findViewById<View>(R.id.num_local_add_edit) as TextView
        mNumLocalDeleteTextView = view.findViewById<View>(R.id.num_local_delete) as TextView
        mNumCloudAddEditTextView = view.findViewById<View>(R.id.num_cloud_add_edit) as TextView
        mNumCloudDeleteTextView = view.findViewById<View>(R.id.num_cloud_delete) as TextView
        mProgressSpinner = view.findViewById<View>(R.id.progress_spinner) as ProgressBar
        mProgressBar = view.findViewById<View>(R.id.progress_bar) as ProgressBar
        mLogListView = view.findViewById<View>(R.id.progress_log_listview) as ListView
        mSyncButton = view.findViewById<View>(R.id.button) as Button
        mSyncWarning = view.findViewById<View>(R.id.syncwarning) as TextView
        mAutoSyncCheckBox = view.findViewById<View>(R.id.autosyncCheckbox) as CheckBox
        mClearCloudButton = view.findViewById<View>(R.id.clearCloudButton) as Button

        // If the retained service is still syncing, for example after a rotation, the progress UI
        // comes back. Otherwise it is hidden.
        if (mCloudV2SyncService != null) {
            if (mCloudV2SyncService!!.isRunning()) {
                enterSyncUI()
            } else {
                exitSyncUI()
            }
        } else {
            exitSyncUI()
        }

        // The button's enabled state and action are kept in fields, so a rebuilt button matches
        // what was last decided.
        setSyncButtonEnabled(mButtonEnabled)
        setOnClickListener(mSyncButton, mButtonOnClickListener)

        mAutoSyncCheckBox.isChecked = mPrefs.autoSyncEnabled()
        mAutoSyncCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                mPrefs.setAutoSyncEnabled(b)
            }
        })
        // getColorStateList is the Resources overload that takes only the color id.
        mAutoSyncCheckBox.buttonTintList = requireContext().resources.getColorStateList(R.color.white)

        val goToCloudTextView = view.findViewById<TextView>(R.id.visitYourCloudTextView)
        if (goToCloudTextView != null) {
            // The cloud link is shown only when a user name is stored. The whole text is one
            // clickable span.
            if (!TextUtils.isEmpty(mPrefs.clzUserName)) {
                val text = "View your CLZ Cloud page: " + mPrefs.clzUserName

                val spannable = SpannableString(text)
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Cancels a running sync before opening the browser page, so the sync does
                        // not continue in the background.
                        if (mCloudV2SyncService != null && mCloudV2SyncService!!.isRunning()) {
                            mCloudV2SyncService!!.cancel(false, null)
                        }

                        // The address is built from the stored user name and the app's cloud
                        // extension from AppConstants.
                        val url = "https://portal.example/" + mPrefs.clzUserName + "/" + mAppConstants.cloudURLAppExtension
                        val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(urlIntent)
                    }

                    // Draws the link text in white instead of the theme's link color.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)

                        ds.color = Color.WHITE
                    }
                }, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                goToCloudTextView.text = spannable
                // LinkMovementMethod is needed for a ClickableSpan to receive taps.
                goToCloudTextView.movementMethod = LinkMovementMethod.getInstance()
                goToCloudTextView.visibility = View.VISIBLE
            } else {
                goToCloudTextView.visibility = View.GONE
            }
        }

        // Does nothing until a sync state is known, because the count in the message comes from
        // it.
        mClearCloudButton.setOnClickListener { view ->
            if (mLastSyncStateData != null) {
                val numRemove = mLastSyncStateData!!.total

                val title = "Are you sure?"
                // The noun follows the count, for example 1 gives "1 ... entry" and 5 gives "5 ...
                // entries".
                val message = "This action will delete " + numRemove + " CLZ Cloud " +
                        (if (numRemove == 1) "entry" else "entries") +
                        " and might take a while to complete."
                val positive = "Yes"
                val neutral = null
                val negative = "No"
                // The same listener is reattached in onCreate under
                // FRAGMENT_TAG_DIALOG_CONFIRM_CLEAR_CLOUD if the dialog is restored.
                val yesNo = ThreeButtonDialogFragment.newInstance(title, message, positive, neutral, negative, mConfirmClearClzCloudClickListener)
                yesNo.show(childFragmentManager, FRAGMENT_TAG_DIALOG_CONFIRM_CLEAR_CLOUD)
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Chooses one start-up path on each resume: show the blocking notice, log that there is no
     * connection, offer the account dialog, or fetch the sync state.
     */
    override fun onResume() {
        super.onResume()

        // An update count of -2 blocks syncing entirely. The notice has no buttons, and no fetch
        // starts in this case.
        if (mPrefs.lastUpdateCount == -2) {
            val title = "CLZ Cloud Sync disabled"
            val message = "This database was imported directly from " +
                    mAppConstants.getDesktopAppName() +
                    " and can not be synced with the CLZ Cloud. To enable cloud syncing, please clear your database on this device using: \u2019Side menu -> Maintenance -> Clear Database'"
            val positive = null
            val neutral = null
            val negative = null
            val informDialog = ThreeButtonDialogFragment.newInstance(title, message, positive, neutral, negative, null)
            informDialog.show(childFragmentManager, null)
        } else if (!isConnected()) {
            addToLog("Your device is not connected, please connect to the Internet to start syncing.")
        } else {
            // With no user name the button opens the account dialog. It is enabled directly rather
            // than through setSyncButtonEnabled, so mButtonEnabled is left unchanged.
            if (StringUtils.isEmpty(mPrefs.clzUserName)) {
                setOnClickListener(mSyncButton, mNoAccountOnClickListener)

                mSyncButton.isEnabled = true
            } else {
                // This call returns at once if a fetch is under way or a state is cached, so
                // launching it on every resume does not repeat the request.
                lifecycleScope.launch {
                    tryAndGetSyncState()
                }
            }
        }

        refreshLoggedInAs()

        // A cached state means the counters are current, so only the labels need refreshing.
        if (mLastSyncStateData != null) {
            updateChangeDeleteLabels()
        }

        scrollDownLog()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Takes a snapshot of the current prefs and constants at call time. Any pref change must be
     * made before this is called to reach the request.
     */
    private fun compileSyncParameters(): CloudSyncService.SyncParameters {
        return CloudSyncService.SyncParameters(
            mAppConstants.getCloudV2SyncURL(),
            mPrefs.lastSyncDate,
            mPrefs.lastUpdateCount,
            mAppConstants.getConnectXMLCollectibleTagString(),
            mAppConstants.getConnectXMLListTagString(),
            mAppConstants.getConnectXMLInfoTagString(),
            ContextUtils.threeNumberAppVersionString(activity),
            mPrefs.lastClearCount,
            mAppConstants.getCloudV2FieldSetVersion(),
            mAppConstants.getCoreDataRevision(),
        )
    }

    /**
     * Fetches the sync state from the server and hands it to didDoSyncState. It returns early when
     * detached, when syncing is blocked by the -2 update count, when the service is not bound,
     * when no user name is stored, when a state is cached, or when another fetch is running.
     */
    suspend fun tryAndGetSyncState() {
        val context = context ?: return

        if (mPrefs.lastUpdateCount == -2) {
            return
        }

        if (mCloudV2SyncService == null || StringUtils.isEmpty(mPrefs.clzUserName) || mLastSyncStateData != null || mIsGettingSyncState) {
            Log.d(LOG, "Skip getting sync state.")
            return
        }

        // The flag is set before the activity check, so it is already true while the progress
        // dialog is created.
        mIsGettingSyncState = true
        if (activity != null && !requireActivity().isFinishing) {
            mIsGettingSyncState = true

            // A progress dialog covers the suspension. didDoSyncState dismisses it when a view is
            // present.
            mIndeterminateProgressFragment = IndeterminateProgressFragment.newInstance(null, "Fetching sync state", false, null)
            mIndeterminateProgressFragment!!.show(childFragmentManager, null)

            // This suspends the coroutine until the server answers, so the fragment may have lost
            // its view by the time didDoSyncState runs.
            val result = CloudSyncService.getSyncState(context, mAppConstants.getConnectUtilAppName(), mPrefs, compileSyncParameters())
            didDoSyncState(result)
        }
    }

    /**
     * Stores the fetched state and works out which follow-up applies. The checks run in order: a
     * different account with data in the cloud, a different account with an empty cloud, a first
     * sync against an empty cloud, a first sync against a non-empty cloud, a cloud cleared since
     * the last sync, and finally the normal case, which arms the sync button.
     */
    fun didDoSyncState(syncStateData: CloudSyncService.SyncStateData) {
        Log.d(LOG, "Got sync state:")

        // The state is cached and the busy flag cleared before the view check, so a result that
        // arrives without a view is still used by the next onResume.
        mLastSyncStateData = syncStateData

        mIsGettingSyncState = false
        if (view == null) {
            return
        }

        mIndeterminateProgressFragment?.dismissAllowingStateLoss()

        if (syncStateData.response.isError) {
            // Error dialogs are skipped once the child fragment manager has saved its state,
            // because showing a fragment then is not allowed.
            if (!childFragmentManager.isStateSaved) {
                // error, show and return
                if (syncStateData.response.responseCode == CloudSyncService.SyncResponseCode.INVALID_LOGIN.code) {
                    // The dialog is tagged so onCreate can rebind mInvalidLoginOnClickListener
                    // after recreation.
                    val fragment = ThreeButtonDialogFragment.newInstance(
                        "Invalid login",
                        "Please verify your login information to continue",
                        "Log in with CLZ Account",
                        "Cancel",
                        null,
                        mInvalidLoginOnClickListener,
                    )
                    fragment.show(childFragmentManager, FRAGMENT_TAG_DIALOG_INVALID_LOGIN)
                } else {
                    ThreeButtonDialogFragment.newInstance("Unable to get sync state", syncStateData.response.responseMessage, "OK", null, null, null).show(childFragmentManager, null)
                }
            }
            return
        }

        val prefsLastUpdateCount = mPrefs.lastUpdateCount
        val prefsLastClzUserName = mPrefs.lastSyncedUserID
        val prefsLastClearCount = mPrefs.lastClearCount

        mNumLocalAddEdit = mDatabase.dirtyGUIDs.size
        mNumLocalDelete = mDatabase.deletedGUIDs.size
        mNumCloudAddEdit = syncStateData.updates
        mNumCloudDelete = syncStateData.deletes

        val numberOfCollectibles = mDatabase.totalNumberOfCollectibles
        // The debug build also writes the comparison inputs into the on-screen log.
        if (CLZApplication.DEBUG) {
            addToLog("local last usn: $prefsLastUpdateCount")
            addToLog("local last synced user name: $prefsLastClzUserName")
            addToLog("local last clear count: $prefsLastClearCount")
            addToLog("local changes: $mNumLocalAddEdit")
            addToLog("local removals: $mNumLocalDelete")
            addToLog("cloud changes: $mNumCloudAddEdit")
            addToLog("cloud removals: $mNumCloudDelete")
            addToLog("cloud usn: " + syncStateData.updateCount)
            addToLog("cloud clear count: " + syncStateData.clearCount)
            addToLog("cloud user name: " + syncStateData.userID)
            addToLog("current user name: " + (mPrefs.clzUserName ?: ""))
        }

        Log.d(LOG, "local last usn: $prefsLastUpdateCount")

        Log.d(LOG, "local last synced user name: $prefsLastClzUserName")
        Log.d(LOG, "local last clear count: $prefsLastClearCount")
        Log.d(LOG, "local changes: $mNumLocalAddEdit")
        Log.d(LOG, "local removals: $mNumLocalDelete")
        Log.d(LOG, "cloud changes: $mNumCloudAddEdit")
        Log.d(LOG, "cloud removals: $mNumCloudDelete")
        Log.d(LOG, "cloud usn: " + syncStateData.updateCount)
        Log.d(LOG, "cloud clear count: " + syncStateData.clearCount)
        Log.d(LOG, "cloud user name: " + syncStateData.userID)

        // With no positive last update count, cloud deletions have nothing local to remove, so
        // they are neither shown nor counted. For example, an update count of 0 with 5 server
        // deletes shows 0.
        if (prefsLastUpdateCount <= 0) {
            mNumCloudDelete = 0
        }

        // Worked example: 0 local edits, 0 local deletes, 2 cloud edits and 0 cloud deletes give
        // 2, so the button is enabled in the normal branch.
        val hasChanges = mNumLocalAddEdit + mNumLocalDelete + mNumCloudAddEdit + mNumCloudDelete > 0
        // The user comparison ignores case and needs a stored last user. This branch also needs
        // data on the server, either a positive update count or pending cloud changes, and then
        // offers to clear the cloud before uploading.
        if (StringUtils.isNotEmpty(prefsLastClzUserName) &&
            !CLZStringUtils.equalsCaseInsensitive(prefsLastClzUserName, syncStateData.userID) &&
            (syncStateData.updateCount > 0 || mNumCloudDelete + mNumCloudAddEdit > 0)
        ) {
            Log.d(LOG, "different account popup: last-> $prefsLastClzUserName from server-> " + syncStateData.userID)
            ThreeButtonDialogFragment.newInstance(
                null,
                "This database was synced with a different CLZ Account. Would you like to clear your CLZ Cloud and upload this database?",
                "Yes",
                "More info",
                "Cancel",
                mDifferentAccountClearCloudClickListener,
            ).show(childFragmentManager, FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT_CLEAR_CLOUD)
        } else if (
            StringUtils.isNotEmpty(prefsLastClzUserName) &&
            !CLZStringUtils.equalsCaseInsensitive(prefsLastClzUserName, syncStateData.userID)
        ) {
            Log.d(LOG, "different account popup: last-> $prefsLastClzUserName from server-> " + syncStateData.userID)
            ThreeButtonDialogFragment.newInstance(
                null,
                "This database was synced with a different CLZ Account. Would you like to upload this database?",
                "Yes",
                "More info",
                "Cancel",
                mDifferentAccountMakeAllDirtyClickListener,
            ).show(childFragmentManager, FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT_DIRTY_ALL)
        } else if (prefsLastUpdateCount == -1 && (syncStateData.updates + syncStateData.deletes) == 0) {
            Log.d(LOG, "first time sync + clound empty -> dirty all click listener set")
            setOnClickListener(mSyncButton, mSyncForDirtyAllOnClickListener)
            setSyncButtonEnabled(true)

            updateChangeDeleteLabels()
        } else if (prefsLastUpdateCount == -1 && (syncStateData.updates + syncStateData.deletes) > 0) {
            Log.d(LOG, "first time sync + clound non empty -> sync the old way")
            ThreeButtonDialogFragment.newInstance(
                "Cloud V2",
                "The last time this device was synced with Cloud v1. Contact support to migrate to Cloud v2",
                "Contact support",
                "More info",
                "OK",
                mSyncTheOldWayClickListener,
            ).show(childFragmentManager, FRAGMANT_TAG_DIALOG_SYNC_THE_OLD_WAY)

            updateChangeDeleteLabels()
        } else if (prefsLastUpdateCount > 0 && prefsLastClearCount < syncStateData.clearCount) {
            Log.d(LOG, "cloud collection reset: last-> $prefsLastClearCount from server-> " + syncStateData.clearCount)
            ThreeButtonDialogFragment.newInstance(
                null,
                "You cleared your collection in CLZ Cloud. You can upload this database or start with a new one. Upload this database?",
                "Upload this database",
                "More info",
                "Cancel",
                mCloudClearedClickListener,
            ).show(childFragmentManager, FRAGMENT_TAG_DIALOG_CLOUD_CLEARED)
        } else {
            Log.d(LOG, "All OK")
            updateChangeDeleteLabels()
            setSyncButtonEnabled(hasChanges)
            setOnClickListener(mSyncButton, mSyncOnClickListener)

            // Any sync requested through setShouldSyncImmediately runs only in this branch and is
            // consumed once.
            if (mShouldSyncImmediately) {
                mShouldSyncImmediately = false
                mSyncOnClickListener.onClick(mSyncButton)
            }
        }

        // The hint follows the button's real enabled state. The clear button becomes usable once
        // any state has arrived.
        if (mSyncButton.isEnabled) {
            addToLog("Tap “Sync Changes” to start processing the changes")
        }
        mClearCloudButton.isEnabled = true
    }

    /**
     * Handles the mismatched-account case where the cloud still has data: clear it, then upload
     * the whole local database.
     */
    private val mDifferentAccountClearCloudClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            lifecycleScope.launch {
                // Runs the clear request in the fragment's lifecycle scope. On failure the error
                // dialog is shown and nothing else changes.
                val result = doClearClzCloud()

                if (result.isError) {
                    localErrorEncountered("Unable to clear CLZ Cloud database: " + result.responseMessage)
                    return@launch
                }

                // The cached state describes the cloud before it was cleared, so it is dropped.
                mLastSyncStateData = null

                // makeAllDirty on success and start sync
                mDatabase.makeAllDirty()
                mPrefs.lastUpdateCount = 0
                // The new clear count is read from the clear response itself, because the cached
                // state has just been dropped and no longer matches the cloud.
                mPrefs.lastClearCount = CloudSyncService.FastSyncStateData(result.result, result).clearCount

                mNumLocalAddEdit = mDatabase.dirtyGUIDs.size
                mNumLocalDelete = mDatabase.deletedGUIDs.size

                updateChangeDeleteLabels()
                tryStartSync()
            }
        }

        // Opens the support page for the mismatched-account case.
        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
            val uri = mAppConstants.cloudV2DifferentAccountSupportURL
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Handles the mismatched-account case where the cloud is empty: mark everything dirty and
     * sync, adopting the server's clear count from the cached state.
     */
    private val mDifferentAccountMakeAllDirtyClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            mDatabase.makeAllDirty()
            mPrefs.lastUpdateCount = 0
            mPrefs.lastClearCount = mLastSyncStateData!!.clearCount

            mNumLocalAddEdit = mDatabase.dirtyGUIDs.size
            mNumLocalDelete = mDatabase.deletedGUIDs.size

            updateChangeDeleteLabels()
            tryStartSync()
        }

        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
            val uri = mAppConstants.cloudV2DifferentAccountSupportURL
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Confirming a local error hides the progress UI and leaves the button disabled with the no-op
     * action until a new state fetch.
     */
    private val mLocalErrorEncounteredClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            exitSyncUI()
            mSyncButton.isEnabled = false
            setOnClickListener(mSyncButton, mPlaceholderOnClickListener)
        }
    }

    /**
     * After a cancel, the state is refetched so the counters show what is still pending. The
     * button gets the no-op action until that fetch arrives.
     */
    private val mSyncCanceledClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            exitSyncUI()
            if (mFailedCoverTransfers.size > 0) {
                showCoverErrorReport()
            }

            mLastSyncStateData = null
            lifecycleScope.launch {
                tryAndGetSyncState()
            }
            setOnClickListener(mSyncButton, mPlaceholderOnClickListener)
        }
    }

    /**
     * After a sync error the UI is reset, but the state is not refetched.
     */
    private val mSyncErrorClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            exitSyncUI()

            setOnClickListener(mSyncButton, mPlaceholderOnClickListener)

            if (mFailedCoverTransfers.size > 0) {
                showCoverErrorReport()
            }
        }
    }

    /**
     * Only the neutral button acts, by opening the account dialog.
     */
    private val mNeedAccountClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
            pushAccountFragment()
        }

        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
        }
    }

    /**
     * Positive starts an email with the user name filled in, via a chooser. Neutral opens the
     * migration support page.
     */
    private val mSyncTheOldWayClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
            val uri = mAppConstants.cloudV2MigrationSupportURL
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        // requireContext throws if the fragment is detached when the button is tapped.
        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            val intent = IntentUtils.newEmailIntent(requireContext(), mAppConstants, "Cloudv1 Migration.", "", mPrefs.clzUserName)
            startActivity(Intent.createChooser(intent, "Send E-Mail..."))
        }
    }

    /**
     * Reached when the cloud was cleared since the last sync. Uploading requires a connection;
     * without one only a notice is shown.
     */
    private val mCloudClearedClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            val connected = isConnected()
            if (connected) {
                mDatabase.makeAllDirty()
                mPrefs.lastUpdateCount = 0
                // The server's clear count from the cached state is stored, so the next fetch no
                // longer sees a grown clear count.
                mPrefs.lastClearCount = mLastSyncStateData!!.clearCount

                mNumLocalAddEdit = mDatabase.dirtyGUIDs.size
                mNumLocalDelete = mDatabase.deletedGUIDs.size

                updateChangeDeleteLabels()
                tryStartSync()
            } else {
                val informDialog = ThreeButtonDialogFragment.newInstance(null, "Not connected to the internet", "OK", null, null, null)
                informDialog.show(childFragmentManager, null)
            }
        }

        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
            val uri = mAppConstants.cloudV2ClearDatabaseSupportURL
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Confirmation for the clear-cloud button. Yes shows the progress UI, clears the cloud, then
     * drops the cache and fetches a fresh state.
     */
    private val mConfirmClearClzCloudClickListener: ThreeButtonDialogFragment.OnYesNoClickListener = object : ThreeButtonDialogFragment.OnYesNoClickListener() {
        override fun onNoClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onYesClicked(fragment: ThreeButtonDialogFragment) {
            addToLog("Clearing CLZ Cloud...")
            enterSyncUI()
            lifecycleScope.launch {
                val result = doClearClzCloud()

                if (result.isError) {
                    localErrorEncountered("Unable to clear CLZ Cloud database: " + result.responseMessage)
                    return@launch
                }

                mLastSyncStateData = null

                // Fetching here leaves the progress UI as entered above, because
                // tryAndGetSyncState does not call exitSyncUI.
                tryAndGetSyncState()
            }
        }
    }

    /**
     * Sends the reset request built from the current sync parameters. When the fragment has no
     * context it returns an error response instead, which callers handle like any failed clear.
     */
    suspend fun doClearClzCloud(): CLZResponse {
        val context = context ?: return CLZResponse.genericErrorResponse("No context found")
        return CloudSyncService.resetCLZCloudDBWithParameters(
            context,
            mAppConstants.getConnectUtilAppName(),
            mPrefs,
            compileSyncParameters(),
        )
    }

    private fun showCoverErrorReport() {
        // LEFT BLANK
    }

    /**
     * Positive opens the account dialog. Its dismiss listener drops the cache and refetches, so a
     * corrected login is checked at once.
     */
    private val mInvalidLoginOnClickListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {
        }

        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            val dialog = AccountDialogFragment()
            dialog.setOnDismissListener(object : RoboORMSherlockDialogFragment.OnDismissListener {
                override fun dialogDidDismiss(dialogFragment: RoboORMSherlockDialogFragment) {
                    mLastSyncStateData = null
                    lifecycleScope.launch {
                        tryAndGetSyncState()
                    }
                }
            })
            // The dialog is shown only while the child fragment manager can still commit.
            if (!childFragmentManager.isStateSaved) {
                dialog.show(childFragmentManager, "FRAGMENT_TAG_ACCOUNT_DIALOG")
            }
        }
    }

    private fun refreshLoggedInAs() {
        if (StringUtils.isNotBlank(mPrefs.clzUserName)) {
        } else {
        }
    }

    /**
     * Shows the log lines as plain TextViews. All rows are disabled, so taps do nothing.
     */
    private val mLogAdapter: BaseAdapter = object : BaseAdapter() {
        override fun getCount(): Int {
            return mLogList.size
        }

        override fun getItem(i: Int): Any {
            return mLogList[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun isEnabled(i: Int): Boolean {
            return false
        }

        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
            var rv: TextView
            if (convertView != null) {
                // A recycled row is always a TextView, because this adapter creates no other kind
                // of row.
                rv = convertView as TextView
            } else {
                rv = TextView(activity)
            }

            // The bounds check covers a list that reset replaced while the ListView still held the
            // old count.
            if (i < mLogList.size) {
                rv.text = mLogList[i]
            }

            return rv
        }
    }

    /**
     * Shared dismiss handler for the account dialog. A new login may change which state applies,
     * so it refetches. The call is skipped if a state is already cached.
     */
    private val mAccountDialogOnDismissListener: RoboORMSherlockDialogFragment.OnDismissListener = object : RoboORMSherlockDialogFragment.OnDismissListener {
        override fun dialogDidDismiss(fragment: RoboORMSherlockDialogFragment) {
            refreshLoggedInAs()
            lifecycleScope.launch {
                tryAndGetSyncState()
            }
        }
    }

    /**
     * Pairs a click action with the button title it needs, so setOnClickListener can change both
     * together.
     */
    private abstract inner class SyncButtonOnClickListener : View.OnClickListener {
        abstract fun getSyncButtonTitle(): String
    }

    /**
     * Posting to the view's queue runs the update on the UI thread, after the current work
     * finishes. The numbers are read when the runnable runs, not when it is posted. Without a view
     * nothing happens.
     */
    private fun updateChangeDeleteLabels() {
        val v = view
        if (v != null) {
            v.post(object : Runnable {
                override fun run() {
                    mNumLocalAddEditTextView.text = mNumLocalAddEdit.toString()
                    mNumLocalDeleteTextView.text = mNumLocalDelete.toString()
                    mNumCloudAddEditTextView.text = mNumCloudAddEdit.toString()
                    mNumCloudDeleteTextView.text = mNumCloudDelete.toString()
                }
            })
        }
    }

    /**
     * Shows both progress indicators, hides the warning and locks the clear button, so the cloud
     * cannot be cleared during a sync.
     */
    private fun enterSyncUI() {
        val view = view
        if (view != null) {
            view.post(object : Runnable {
                override fun run() {
                    mProgressBar.visibility = View.VISIBLE
                    mProgressSpinner.visibility = View.VISIBLE
                    mSyncWarning.visibility = View.GONE
                    mClearCloudButton.isEnabled = false
                }
            })
        }

        if (mLogListView != null) {
            // scroll the log down after a short delay
            mLogListView!!.postDelayed(object : Runnable {
                override fun run() {
                    mLogListView!!.scrollTo(0, mLogListView!!.maxScrollAmount)
                }
            }, 200L)
        }
    }

    /**
     * Hides the progress indicators and enables the clear button only if the last known cloud
     * total is positive. A total of 0, or no cached state, leaves it disabled.
     */
    fun exitSyncUI() {
        val view = view
        if (view != null) {
            view.post(object : Runnable {
                override fun run() {
                    mProgressBar.visibility = View.GONE
                    mProgressSpinner.visibility = View.GONE

                    val total: Int
                    if (mLastSyncStateData != null) {
                        total = mLastSyncStateData!!.total
                    } else {
                        total = 0
                    }

                    mClearCloudButton.isEnabled = total > 0
                }
            })
        }
    }

    /**
     * Starts the bound service with fresh parameters and the current license. The !! requires the
     * service connection to have been made. If a sync is already running, an error dialog is shown
     * instead.
     */
    private fun tryStartSync() {
        if (!mCloudV2SyncService!!.isRunning()) {
            val license = mIapHelper.license
            mCloudV2SyncService!!.start(compileSyncParameters(), false, license)
        } else {
            ThreeButtonDialogFragment.newInstance("Error", "Sync is still running").show(childFragmentManager)
        }
    }

    /**
     * Recounts the local dirty and deleted items, so the labels match the database at the moment
     * the sync starts.
     */
    fun startSync() {
        mNumLocalAddEdit = mDatabase.dirtyGUIDs.size
        mNumLocalDelete = mDatabase.deletedGUIDs.size

        updateChangeDeleteLabels()
        tryStartSync()
    }

    /**
     * Counts as connected whenever any active network is reported. The network's connection state
     * is not checked.
     */
    private fun isConnected(): Boolean {
        val networkInfo = mConnectivityManager.activeNetworkInfo
        return networkInfo != null
    }

    /**
     * Logs the message and shows an error dialog whose OK resets the UI. The dialog is skipped
     * when the activity is gone or finishing.
     */
    private fun localErrorEncountered(message: String) {
        addToLog(message)

        if (activity != null && !requireActivity().isFinishing) {
            val frag = ThreeButtonDialogFragment.newInstance("Sync Error", message, "OK", null, null, mLocalErrorEncounteredClickListener)
            frag.show(childFragmentManager, FRAGMENT_TAG_DIALOG_LOCAL_ERROR_ENCOUNTERED)
        }
    }

    private fun addToFailedCoverTransfers(message: String?) {
        // LEFT BLANK
    }

    /**
     * Call this before the state fetch ends, because it is read only in the normal branch of
     * didDoSyncState.
     */
    fun setShouldSyncImmediately(shouldSyncImmediately: Boolean) {
        mShouldSyncImmediately = shouldSyncImmediately
    }

    /**
     * Lines are appended on the list view's queue and scrolled into view. The list view must
     * already be set, and while its height is 0, for example before layout, the line is dropped.
     */
    internal fun addToLog(logText: String) {
        if (mLogListView!!.height > 0) {
            mLogListView!!.post(object : Runnable {
                override fun run() {
                    mLogList.add(logText)
                    mLogAdapter.notifyDataSetChanged()

                    scrollDownLog()
                }
            })
        }
    }

    /**
     * Safe cast: a tag that finds nothing, or a fragment of another type, leaves everything
     * unchanged.
     */
    private fun connectClickListener(tag: String?, listener: ThreeButtonDialogFragment.OnButtonClickListener?) {
        val threeButtonDialogFragment: ThreeButtonDialogFragment? = childFragmentManager.findFragmentByTag(tag) as? ThreeButtonDialogFragment

        if (threeButtonDialogFragment != null) {
            threeButtonDialogFragment.setOnButtonClickListener(listener)
        }
    }

    /**
     * Opens the account dialog and drops the cached state, so the next fetch runs for the new
     * login.
     */
    private fun pushAccountFragment() {
        val accountFragment = AccountDialogFragment()
        accountFragment.show(childFragmentManager, "FRAGMENT_TAG_ACCOUNT_DIALOG")

        mLastSyncStateData = null
    }

    /**
     * The service class the subclass binds to. It is read once in onCreate to build the bind
     * intent.
     */
    protected abstract val cloudSyncServiceClass: Class<out CloudSyncService?>

    /**
     * Stores the bound service, subscribes to its events and starts the first state fetch. On
     * disconnect it unsubscribes and clears the reference, so isRunning reports false.
     */
    private val mCloudV2SyncServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // The binder is expected to be the service's own binder type. A null binder makes the
            // !! below throw.
            val serviceBinder = iBinder as CloudSyncService.ServiceBinder?
            mCloudV2SyncService = serviceBinder!!.getService()
            mCloudV2SyncService!!.addSyncServiceListener(mSyncServiceListener)

            lifecycleScope.launch {
                tryAndGetSyncState()
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            mCloudV2SyncService!!.removeSyncServiceListener(mSyncServiceListener)
            mCloudV2SyncService = null
        }
    }

    /**
     * Receives sync progress from the service. Each item event counts one pending counter down
     * without going below zero and logs a line. Events that apply cloud changes locally also set
     * mHasSyncChanges.
     */
    private val mSyncServiceListener: CloudSyncService.SyncServiceListener = object : CloudSyncService.SyncServiceListener {
        // A new sync clears the old log, shows the progress UI and turns the button into a cancel
        // control.
        override fun syncServiceWillSync(syncService: CloudSyncService?) {
            Log.d(LOG, "syncServiceWillSync")

            mLogList.clear()
            mLogAdapter.notifyDataSetChanged()

            enterSyncUI()
            setSyncButtonEnabled(true)
            setOnClickListener(mSyncButton, mSyncCancelOnClickListener)
        }

        // On success the bar is filled, the session counter is raised once if the license has
        // purchases, the result is reported to the activity, and every counter drops to zero,
        // because nothing is pending any more.
        override fun syncServiceDidSync(syncService: CloudSyncService?) {
            Log.d(LOG, "syncServiceDidSync")

            mProgressBar.progress = mProgressBar.max

            val license = mIapHelper.license
            if (!mDidIncreaseSuccessfulSyncSessions && license.hasPurchases()) {
                mPrefs.incrementNumberOfSuccessfulSyncSessions()
                mDidIncreaseSuccessfulSyncSessions = true
            }
            updateActivityResult()

            exitSyncUI()

            mNumCloudAddEdit = 0
            mNumCloudDelete = 0
            mNumLocalAddEdit = 0
            mNumLocalDelete = 0

            updateChangeDeleteLabels()
            // The button stays disabled with the no-op action until a later state fetch installs a
            // real action.
            setOnClickListener(mSyncButton, mPlaceholderOnClickListener)
            setSyncButtonEnabled(false)

            if (mFailedCoverTransfers.size > 0) {
                showCoverErrorReport()
            }
            addToLog(" ")
            addToLog("***")
            addToLog("Sync with CLZ Cloud completed.")
            addToLog("***")
            addToLog(" ")

            AnalyticsHelper.logEvent("sync_manually", null)
        }

        // A cancel dialog is shown only while commits are allowed. Its OK refetches the state.
        override fun syncServiceDidCancel(syncService: CloudSyncService?) {
            Log.d(LOG, "syncServiceDidCancel")

            if (!childFragmentManager.isStateSaved) {
                ThreeButtonDialogFragment.newInstance("Sync Canceled", "Sync has been canceled", "OK", null, null, mSyncCanceledClickListener)
                    .show(childFragmentManager, FRAGMENT_TAG_DIALOG_SYNC_CANCELED)
            }

            updateActivityResult()
        }

        override fun syncServiceDidStopWithError(syncService: CloudSyncService?, stopResponse: CLZResponse?) {
            // A null error response is replaced with a generic one, so the branches below can read
            // its code and message.
            val response = stopResponse ?: CLZResponse.genericErrorResponse(null)
            Log.d(LOG, "syncServiceDidStopWithError: " + response.responseMessage)

            // Login failures, matched by the login error code or 401, lead to the login screen.
            // Missing user or rights lead to the purchase screen. Any other error shows its
            // message with an OK that resets the UI.
            if (response.responseCode == SearchResponse.INVALID_LOGIN.code || response.responseCode == 401) {
                val title = "Not logged in"
                val message = "Incorrect username/password combination"
                val positive = "Open login screen"
                val neutral = null
                val negative = "Cancel"
                val fragment = ThreeButtonDialogFragment.newInstance(title, message, positive, neutral, negative, onInvalidLoginErrorListener)
                // showSafely is the project's extension for showing a dialog fragment.
                fragment.showSafely(childFragmentManager, FRAGMENT_TAG_INVALID_LOGIN_ERROR)
            } else if (response.responseCode == SearchResponse.INVALID_USER.code || response.responseCode == SearchResponse.INVALID_RIGHTS.code) {
                val title = "Subscription required"
                val message = "In order to use this online feature you need a valid subscription."
                val positive = "Manage subscriptions"
                val neutral = null
                val negative = "Cancel"
                val fragment: ThreeButtonDialogFragment = ThreeButtonDialogFragment.newInstance(title, message, positive, neutral, negative, onInvalidUserErrorListener)
                fragment.showSafely(childFragmentManager, FRAGMENT_TAG_INVALID_USER_ERROR)
            } else {
                val title = "Sync Error"
                val message = response.responseMessage
                val positive = "OK"
                val neutral = null
                val negative = null
                val fragment: ThreeButtonDialogFragment = ThreeButtonDialogFragment.newInstance(
                    title,
                    message,
                    positive,
                    neutral,
                    negative,
                    mSyncErrorClickListener,
                )
                fragment.showSafely(childFragmentManager, FRAGMENT_TAG_DIALOG_SYNC_ERROR)
            }

            updateActivityResult()
        }

        // Sets the maximum before the progress value, so the progress is measured against the new
        // total. For example, 3 of 10 fills the bar to three tenths.
        override fun syncServiceDidUpdateProgress(syncService: CloudSyncService?, description: String?, transfer: Int, total: Int) {
            mProgressBar.max = total
            mProgressBar.progress = transfer
        }

        override fun didAddLocal(syncService: CloudSyncService, collectibleInfo: Collectible) {
            // The floor at 0 keeps the label from going negative when the service reports more
            // items than the state predicted. For example, 2 pending and three events give 1, 0
            // and then 0.
            if (mNumCloudAddEdit > 0) {
                mNumCloudAddEdit--
            }

            updateChangeDeleteLabels()
            addToLog("Added to app: '" + collectibleInfo.getSyncLogTitle() + "'")
            mHasSyncChanges = true
        }

        override fun didUpdateLocal(syncService: CloudSyncService, collectibleInfo: Collectible) {
            if (mNumCloudAddEdit > 0) {
                mNumCloudAddEdit--
            }

            updateChangeDeleteLabels()
            addToLog("Updated in app: '" + collectibleInfo.getSyncLogTitle() + "'")
            mHasSyncChanges = true
        }

        override fun didDeleteLocal(syncService: CloudSyncService, collectibleInfo: String) {
            if (mNumCloudDelete > 0) {
                mNumCloudDelete--
            }

            updateChangeDeleteLabels()
            addToLog("Removed from app: '$collectibleInfo'")
            mHasSyncChanges = true
        }

        // A resolved conflict counts against the pending cloud changes, but mHasSyncChanges is not
        // set.
        override fun didEncounterConflict(syncService: CloudSyncService, collectibleInfo: Collectible) {
            if (mNumCloudAddEdit > 0) {
                mNumCloudAddEdit--
            }

            updateChangeDeleteLabels()
            addToLog("Conflict resolved: '" + collectibleInfo.getSyncLogTitle() + "'")
        }

        override fun didAddRemote(syncService: CloudSyncService, collectibleInfo: Collectible) {
            if (mNumLocalAddEdit > 0) {
                mNumLocalAddEdit--
            }

            updateChangeDeleteLabels()
            addToLog("Uploaded to cloud: '" + collectibleInfo.getSyncLogTitle() + "'")
        }

        override fun didDeleteRemote(syncService: CloudSyncService, collectibleInfo: String) {
            if (mNumLocalDelete > 0) {
                mNumLocalDelete--
            }

            updateChangeDeleteLabels()
            // Removals with an empty description still count down, but no log line is written.
            if (!TextUtils.isEmpty(collectibleInfo)) {
                addToLog("Removed from cloud: '$collectibleInfo'")
            }
        }

        override fun didUploadCover(syncService: CloudSyncService, collectibleInfo: Collectible, coverUploadType: CloudSyncService.CoverUploadType) {
            addToLog(coverUploadType.displayString + " cover uploaded for '" + collectibleInfo.getSyncLogTitle() + "'")
        }

        // Records the failure for the cover report and logs the title with the service's error
        // text.
        override fun didFailOnUploadingCover(syncService: CloudSyncService, errorMessage: String?, collectibleInfo: Collectible) {
            addToFailedCoverTransfers("Failed to upload cover for: " + collectibleInfo.getSyncLogTitle())
            addToLog("Cover upload failed: '" + collectibleInfo.getSyncLogTitle() + "' - " + errorMessage)
        }

        override fun additionalLog(syncService: CloudSyncService, logMessage: String) {
            addToLog(logMessage)
        }
    }

    /**
     * Resets the sync UI and opens the purchase activity from AppConstants. It does nothing more
     * if the fragment is detached.
     */
    private val onInvalidUserErrorListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            exitSyncUI()
            setOnClickListener(mSyncButton, mPlaceholderOnClickListener)

            val activity = activity ?: return
            val intent = Intent(activity, mAppConstants.iapActivityClass)
            startActivity(intent)
        }
    }

    /**
     * Resets the sync UI and opens the account dialog with a listener that refetches the state
     * after a successful login.
     */
    private val onInvalidLoginErrorListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            exitSyncUI()
            setOnClickListener(mSyncButton, mPlaceholderOnClickListener)

            val frag = AccountDialogFragment()
            frag.setAccountDialogFragmentListener(accountDialogFragmentListener)
            frag.showSafely(childFragmentManager, "FRAGMENT_TAG_ACCOUNT_DIALOG")
        }
    }

    private val accountDialogFragmentListener: AccountDialogFragment.AccountDialogFragmentListener = object : AccountDialogFragment.AccountDialogFragmentListener {
        override fun didLoginSuccessfully(accountDialogFragment: AccountDialogFragment, response: CLZResponse?) {
            // Logged in again: the dialog closes and the sync state is fetched with the new login.
            accountDialogFragment.dismiss()
            refreshLoggedInAs()
            lifecycleScope.launch {
                tryAndGetSyncState()
            }
        }
    }

    /**
     * Sets the click action, the matching title and the remembered listener together, so
     * onViewCreated can reapply them. A null listener leaves the button with empty text.
     */
    private fun setOnClickListener(button: Button, listener: SyncButtonOnClickListener?) {
        button.setOnClickListener(listener)
        if (listener != null) {
            button.text = listener.getSyncButtonTitle()
        } else {
            button.text = ""
        }

        mButtonOnClickListener = listener
    }

    /**
     * Posting waits for the adapter's new rows, then selects the last index. An empty log is left
     * alone.
     */
    private fun scrollDownLog() {
        if (mLogListView != null) {
            mLogListView!!.post(object : Runnable {
                override fun run() {
                    if (mLogList.size > 0) {
                        mLogListView!!.setSelection(mLogList.size - 1)
                    }
                }
            })
        }
    }

    /**
     * Returning from the request code handled here clears the cached state and the log.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_IAP_ACTIVITY) {
            reset()
        }
    }

    /**
     * The new state is not fetched here. The next onResume launches that fetch, because the cache
     * is now null.
     */
    private fun reset() {
        mLastSyncStateData = null
        mLogList = ArrayList()

        mLogAdapter.notifyDataSetChanged()
    }

    /**
     * Reports whether any cloud change reached the local database, using a fixed result code. It
     * does nothing when detached.
     */
    private fun updateActivityResult() {
        if (activity != null) {
            val data = Intent()
            data.putExtra("INTENT_RESULT_HAS_SYNC_CHANGES", mHasSyncChanges)

            requireActivity().setResult(573, data)
        }
    }

    /**
     * Every enable change through here is remembered, so rebuilt views restore it.
     */
    private fun setSyncButtonEnabled(enabled: Boolean) {
        mButtonEnabled = enabled
        mSyncButton.isEnabled = mButtonEnabled
    }

    /**
     * For the host: false when the service is not bound.
     */
    fun isRunning(): Boolean {
        return if (mCloudV2SyncService != null) mCloudV2SyncService!!.isRunning() else false
    }

    /**
     * For the host: asks a bound service to cancel. When unbound it does nothing.
     */
    fun cancelSync() {
        if (mCloudV2SyncService != null) {
            mCloudV2SyncService!!.cancel(false, null)
        }
    }

    private interface ClearCloudListener {
        fun onCloudCleared(response: CLZResponse)
    }

    /**
     * The dialog tags are the keys onCreate uses to find restored dialogs and reattach their
     * listeners. A dialog shown without a tag cannot be rebound this way.
     */
    companion object {
        private val LOG: String = CloudSyncFragment::class.java.simpleName

        private const val FRAGMENT_TAG_DIALOG_LOCAL_ERROR_ENCOUNTERED = "FRAGMENT_TAG_DIALOG_LOCAL_ERROR_ENCOUNTERED"
        private const val FRAGMENT_TAG_DIALOG_SYNC_CANCELED = "FRAGMENT_TAG_DIALOG_SYNC_CANCELED"
        private const val FRAGMENT_TAG_DIALOG_SYNC_ERROR = "FRAGMENT_TAG_DIALOG_SYNC_ERROR"
        private const val FRAGMENT_TAG_INVALID_LOGIN_ERROR = "FRAGMENT_TAG_INVALID_LOGIN_ERROR"
        private const val FRAGMENT_TAG_INVALID_USER_ERROR = "FRAGMENT_TAG_INVALID_USER_ERROR"
        private const val FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT_DIRTY_ALL = "FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT_DIRTY_ALL"
        private const val FRAGMANT_TAG_DIALOG_SYNC_THE_OLD_WAY = "FRAGMANT_TAG_DIALOG_SYNC_THE_OLD_WAY"
        private const val FRAGMENT_TAG_DIALOG_INVALID_LOGIN = "FRAGMENT_TAG_DIALOG_INVALID_LOGIN"
        private const val FRAGMENT_TAG_DIALOG_CLOUD_CLEARED = "FRAGMENT_TAG_DIALOG_CLOUD_CLEARED"
        private const val FRAGMENT_TAG_DIALOG_CONFIRM_CLEAR_CLOUD = "FRAGMENT_TAG_DIALOG_CONFIRM_CLEAR_CLOUD"
        private const val FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT_CLEAR_CLOUD = "FRAGMENT_TAG_DIALOG_DIFFERENT_ACCOUNT_CLEAR_CLOUD"
        private const val FRAGMENT_TAG_DIALOG_NEED_ACCOUNT = "FRAGMENT_TAG_DIALOG_NEED_ACCOUNT"

        private const val INSTANCE_STATE_SYNCBUTTON_ENABLED = "INSTANCE_STATE_SYNCBUTTON_ENABLED"

        private const val REQUEST_CODE_IAP_ACTIVITY = 1337
    }
}
