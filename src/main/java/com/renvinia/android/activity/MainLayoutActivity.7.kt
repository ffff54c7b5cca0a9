package com.renvinia.android.activity

import android.content.res.Configuration
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.lifecycle.lifecycleScope
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.sync.SyncParametersProvider
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.getAccessToken
import com.renvinia.android.view.AccountSuggestionBar
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.workfragment.DeleteWorkFragment
import kotlinx.coroutines.launch

abstract class MainLayoutActivity :
        RoboORMSherlockActivity(),
        ActionBarDrawerToggle.DelegateProvider,
        ThreeButtonDialogFragment.OnButtonClickListener,
        IndeterminateProgressFragment.OnCancelListener,
        UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
        DeleteWorkFragment.DeleteWorkFragmentListener
{
    private val LOG = MainLayoutActivity::class.java.simpleName

    // Pairs the screen layout with the saved view mode for the list fragment.
    class LayoutVars(val layout: Layout, val viewMode: CollectibleListFragment.ViewMode)

    private lateinit var iapHelper: IapHelper

    private var isResumed = false
    private var blockAutoSync = false
    private var autoSyncTemporaryBlock = 0
    private var isAutoSyncing = false

    private var cloudV2SyncService: CloudSyncService? = null
    private var mCurrentSpinner: Spinner? = null
    private lateinit var accountSuggestionBar: AccountSuggestionBar
    private var didInitialLoad = false
    private var blockQuickSearch = false
    private var didCheckForInvalidPassword = false
    private var didShowTrialScreenOnStartUp = false
    private var searchView: CLZSearchView? = null
    private lateinit var onboardingViewAdd: ViewGroup
    private lateinit var onboardingEmptyDatabase: TextView
    protected lateinit var database: Database
    private lateinit var accountLicenseUtil: AccountLicenseUtil
    private lateinit var prefs: Prefs
    private lateinit var appConstants: AppConstants
    private lateinit var licenseUpdateListener: LicenseUpdateListener

    suspend fun tryAutoSync() {
        val syncService = cloudV2SyncService ?: return

        val license = iapHelper.license
        // Auto sync only runs for free mode below the collectible limit, grandfathered or subscribed licenses
        val canUseSpecialFeatures = license.isInFreeMode() && database.getTotalNumberOfCollectibles().toInt() < appConstants.freeModeMaxCollectibles
        if (!canUseSpecialFeatures && !license.isGrandfathered() && !license.isSubscribed()) return

        // Any running sync, temporary block or paused activity skips this poll;
        // autoSyncTemporaryBlock must return to exactly 0 for polling to resume.
        if (syncService.isRunning() || isAutoSyncing || blockAutoSync || autoSyncTemporaryBlock != 0 || !isResumed) return
        if (!prefs.autoSyncEnabled()) return

        // This flag stays set once a sync has been started below; only the no-sync paths clear it,
        // so later calls return early at the guard above until it is cleared elsewhere.
        isAutoSyncing = true

        val appName = appConstants.connectUtilAppName

        var syncParameters = SyncParametersProvider.getSyncParameters(this, prefs, appConstants)
        val data = CloudSyncService.getFastSyncState(this, appName, prefs, syncParameters)

        Log.d(LOG, "Polling cloud changes")
        val syncState =
            CloudSyncService.getSyncStateAnalysis(prefs.lastSyncedUserID, prefs.lastUpdateCount, prefs.lastClearCount, data)

        // isResumed is checked again because the activity may have been paused while the sync
        // state was being fetched.
        if (syncState == CloudSyncService.SyncState.OK && isResumed) {
            val numberOfDirtyCollectibles = database.dirtyGUIDs.size + database.deletedGUIDs.size

            if (numberOfDirtyCollectibles > 0) {
                syncParameters = SyncParametersProvider.getSyncParameters(this, prefs, appConstants)
                syncService.start(syncParameters, true, license)
            } else {
                // With no local changes, a sync starts only if the server's update count is ahead
                // of the last synced one; an equal count means nothing new.
                if (data.updateCount > prefs.lastUpdateCount) {
                    syncParameters = SyncParametersProvider.getSyncParameters(this, prefs, appConstants)
                    syncService.start(syncParameters, true, license)
                } else {
                    isAutoSyncing = false
                }
            }
        } else {
            isAutoSyncing = false
        }
    }

    protected val currentLayout: Layout
        get() {
            val layout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            val orientation = resources.configuration.orientation

            // Extra-large sizes match with >= and large with ==, so small, normal or undefined
            // sizes, and any orientation other than landscape or portrait, fall through to
            // ONE_PANEL.
            if (layout >= Configuration.SCREENLAYOUT_SIZE_XLARGE && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return Layout.XLARGE_LAND
            } else if (layout >= Configuration.SCREENLAYOUT_SIZE_XLARGE && orientation == Configuration.ORIENTATION_PORTRAIT) {
                return Layout.XLARGE_PORT
            } else if (layout == Configuration.SCREENLAYOUT_SIZE_LARGE && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return Layout.LARGE_LAND
            } else if (layout == Configuration.SCREENLAYOUT_SIZE_LARGE && orientation == Configuration.ORIENTATION_PORTRAIT) {
                return Layout.LARGE_PORT
            }

            return Layout.ONE_PANEL
        }

    protected val layoutVars: LayoutVars
        get() {
            val layout = currentLayout
            val viewModeObj = prefs.getSavedViewMode()
            return LayoutVars(layout, viewModeObj)
        }

    private fun refreshCollectionStatusSpinner() {
        val statuses = prefs.getSavedCollectionStatuses()

        // Spinner positions 0 to 6 follow this order; a mixed set selects the first status matched
        // here, and an empty set leaves the selection unchanged.
        if (statuses == CollectionStatus.allStatuses()) {
            mCurrentSpinner?.setSelection(0)
        } else if (statuses.contains(CollectionStatus.IN_COLLECTION)) {
            mCurrentSpinner?.setSelection(1)
        } else if (statuses.contains(CollectionStatus.FOR_SALE)) {
            mCurrentSpinner?.setSelection(2)
        } else if (statuses.contains(CollectionStatus.ON_WISH_LIST)) {
            mCurrentSpinner?.setSelection(3)
        } else if (statuses.contains(CollectionStatus.ON_ORDER)) {
            mCurrentSpinner?.setSelection(4)
        } else if (statuses.contains(CollectionStatus.SOLD)) {
            mCurrentSpinner?.setSelection(5)
        } else if (statuses.contains(CollectionStatus.NOT_IN_COLLECTION)) {
            mCurrentSpinner?.setSelection(6)
        }
    }

    override fun onResume() {
        super.onResume()

        val license = iapHelper.license

        isResumed = true

        if (!didInitialLoad) {
            didInitialLoad = true

            // Posting defers the refresh until after onResume returns, and it runs only on the
            // first resume of this instance.
            Handler().post { refreshAllFragments() }
        }

        refreshDrawerMenu(license)
        layoutManager.updateEditFloatingActionButton()

        layoutManager.updateToolbar()
        trySyncState(false)
        layoutManager.updateActionButtons()
        refreshCollectionStatusSpinner()
        invalidateOptionsMenu()
        startAutoSyncTimer()

        layoutManager.attachQuickSearch()
        lifecycleScope.launch {
            refreshDrawerHeaderView()
        }

        mTabletSearchView.setOnTextChangeListener(
            object : CLZSearchView.OnTextChangeListener {
                override fun onTextChanged(searchView: CLZSearchView, text: String) {
                    blockQuickSearch = false
                    doQuickSearchWithQuery(text)
                }
            }
        )

        // The flag is set only when the dialog is shown, so the check repeats on every resume
        // until one of the conditions holds.
        if (!didCheckForInvalidPassword) {
            if (QueryExecutor.didEncounterInvalidPassword) {
                accountLicenseUtil.showInvalidPasswordDialog()
                didCheckForInvalidPassword = true
            } else if (!prefs.getClzUserName().isNullOrEmpty() && getAccessToken(prefs).isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                didCheckForInvalidPassword = true
            }
        }

        // The trial screen is offered at most once per activity instance, and only when no user
        // name is stored.
        if (!didShowTrialScreenOnStartUp) {
            if (license.isEligibleForPlayStoreTrial() && !license.isInFreeMode() && !license.isSubscribed() && !license.isGrandfathered() && !license.isExpired()) {
                val clzUserName = prefs.getClzUserName()
                if (clzUserName.isEmpty()) {
                    didShowTrialScreenOnStartUp = true
                    showTrialScreen()
                }
            }
        }

        if (license.covrPriceSubscriptionStatusHasChanged()) {
            // The flag is reset before refreshing so the change is handled only once.
            license.resetCovrPriceSubscriptionHasChangedFlag()
            invalidateDataSets()
            refreshAllFragments()
        }


        iapHelper.showInAppMessages(this)
        updateBottomBars(license)
        enableShakeToShuffle()
        layoutManager.updateActionButtons()

        // Posted so visibility is set from the collectible count read when the view's queue runs,
        // not during onResume itself.
        onboardingViewAdd.post {
            if (database.totalNumberOfCollectibles > 0) {
                onboardingViewAdd.visibility = View.GONE
            } else {
                onboardingViewAdd.visibility = View.VISIBLE
            }
        }
        reloadSubcollections()

        AnalyticsHelper.logScreenViewEvent("main", javaClass)

        updateOnboardingEmptyDatabase()
        iapHelper.addLicenseUpdateListener(licenseUpdateListener)
    }

    private fun updateOnboardingEmptyDatabase() {
        onboardingEmptyDatabase.post {
            if (database.totalNumberOfCollectibles == 0L) {
                onboardingEmptyDatabase.visibility = View.VISIBLE
            } else {
                onboardingEmptyDatabase.visibility = View.GONE
            }
        }
    }

    fun shouldShowExpiredBar(license: License): Boolean {
        // numberOfDaysExpired must be at least 1, so a license that expired less than a full day
        // ago shows no bar.
        return (license.isExpired() && license.numberOfDaysExpired >= 1 && !license.isGrandfathered() && !license.isInFreeMode())
    }

    fun shouldShowAccountBar(license: License): Boolean {
        val showBar = prefs.showBackupSuggestionBar
        // The bar needs a subscribed license, no user name, the preference enabled and enough
        // collectibles.
        return showBar && TextUtils.isEmpty(prefs.getClzUserName()) && accountSuggestionBar.hasEnoughCollectiblesToShowBar(database.totalNumberOfCollectibles.toInt()) && license.isSubscribed()
    }
}
