package com.renvinia.android.activity

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.main.DrawerMenuSeparatorView
import com.renvinia.android.main.DrawerMenuTitleView
import com.renvinia.android.main.DrawerMenuView
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.sync.SyncParametersProvider
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getAccessToken
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.inject.Inject
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Abstract base for the main screens: builds the drawer menu entries, tracks cloud sync state for
 * the drawer icon and shows the ongoing auto-sync notification.
 */
abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    @Inject private lateinit var appConstants : AppConstants
    @Inject lateinit var prefs : Prefs
    @Inject lateinit var iapHelper : IapHelper
    @Inject lateinit var database : Database

    private var cloudV2SyncService : CloudSyncService? = null

    private var didCheckForInvalidPassword = false
    private var didTrySyncState = false

    private var folderDrawerMenuView : DrawerMenuView? = null
    private var syncDrawerMenuView : DrawerMenuView? = null
    private var syncStateData : CloudSyncService.SyncStateData? = null

    private var isAutoSyncing = false
    private var autoSyncTemporaryBlock = 0

    /**
     * Fetches the cloud sync state at most once per start, because didTrySyncState is only cleared
     * in onStop. It does nothing unless the sync service is set, the license has been updated with
     * the server and an access token exists.
     */
    private fun trySyncState(userInitiated: Boolean) {
        val license = iapHelper.getLicense()

        if (!didTrySyncState) {
            if (cloudV2SyncService != null && license.getDidUpdateWithServer()) {
                val accessToken = getAccessToken(prefs)
                if (accessToken.isNotEmpty()) {
                    // Set before launching so that calls made while the request is still running
                    // do not start a second fetch.
                    didTrySyncState = true
                    lifecycleScope.launch {
                        val connectUtilAppName = appConstants.getConnectUtilAppName()
                        val syncParameters = SyncParametersProvider.getSyncParameters(this@MainLayoutActivity, prefs, appConstants)
                        val syncState = CloudSyncService.getSyncState(this@MainLayoutActivity, connectUtilAppName, prefs, syncParameters)

                        setSyncStateData(syncState)
                        updateSyncAlertIcon()

                        val numberOfItems = database.getTotalNumberOfCollectibles()
                        if (userInitiated && syncState.getTotal() > 0) {
                            // The download offer appears only for a user-initiated check when the
                            // cloud has items, nothing has been uploaded from this device
                            // (lastUpdateCount is 0) and the local database is empty.
                            if (prefs.lastUpdateCount == 0 && numberOfItems == 0L) {
                                val dialogMessage = "You already have " + syncState.getUpdates() + " " + appConstants.collectibleNameForCount(syncState.getUpdateCount()).lowercase(Locale.getDefault()) + " in your CLZ Cloud. Would you like to download them to your device?"

                                val collectibleName = appConstants.collectibleNameForCount(syncState.getUpdateCount()).lowercase(Locale.getDefault())
                                val dialog = ThreeButtonDialogFragment.newInstance("Existing collection found", dialogMessage, "Download my " + collectibleName, null, "Not now", mEmptyLocalCloudItemsListener)
                                dialog.show(supportFragmentManager, "FRAGMENT_TAG_EMPTYLOCAL_ITEMSINCLOUD")
                            }
                        }

                        layoutManager.updateFloatingActionButtons()

                        val responseCode = syncState.getResponse().getResponseCode()
                        // Either response code shows the invalid password dialog, but only on the
                        // first completed check in this activity instance.
                        if (!didCheckForInvalidPassword && (responseCode == 401 || responseCode == 103)) {
                            accountLicenseUtil.showInvalidPasswordDialog()
                        }
                        // Set after every completed check, whatever the code, and never cleared
                        // here, so later checks in this instance never show the dialog.
                        didCheckForInvalidPassword = true
                    }
                }
            }
        }
    }

    private fun tryReviewPopup() {
        val collectibleCount = database.getTotalNumberOfCollectibles().toInt()
        // The review prompt needs at least 5 successful add sessions or at least 5 successful sync
        // sessions, and also at least 100 collectibles. For example, 6 add sessions, 0 syncs and
        // 150 items qualifies.
        if (prefs.numberOfSuccessfulAddSessions < 5 && prefs.numberOfSuccessfulSyncSessions < 5) {
            return
        }
        if (collectibleCount < 100) {
            return
        }

        // Runs 2000 ms later on this thread's looper. By then the activity may have saved its
        // state, so the check below skips the review flow rather than starting it on a stopped
        // screen.
        Handler().postDelayed({
            if (supportFragmentManager.isStateSaved()) {
                return@postDelayed
            }
            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.getResult()

                    val flow = manager.launchReviewFlow(this, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                    }
                }
            }
        }, 2000)
    }

    protected fun updateSyncAlertIcon() {
        var syncImageResource = R.drawable.ic_cloud_sync
        // Local copy so the null check and the read below see the same value of the mutable
        // property.
        val syncStateCopy = syncStateData

        // With no username the changes icon is shown, which prompts the user to sign in and sync.
        if (TextUtils.isEmpty(prefs.getClzUserName())) {
            syncImageResource = R.drawable.ic_cloud_sync_changes
        } else if (database!!.getDirtyGUIDs().size > 0 || syncStateCopy != null && syncStateCopy.getTotalRemoteChanges() > 0) {
            syncImageResource = R.drawable.ic_cloud_sync_changes
        }

        var syncDetailText = ""
        val lastSyncDate = prefs.lastSyncDate
        if (lastSyncDate != null) {
            syncDetailText = "Last synced: " + CLZStringUtils.localizedDayMonth(prefs.lastSyncDate, true)
        }

        // No-ops until addCloudSyncSectionToDrawerMenu has created the view.
        syncDrawerMenuView?.setImageResource(syncImageResource)
        syncDrawerMenuView?.setDetailText(syncDetailText)
    }

    override fun onStop() {
        super.onStop()
        // Lets the next start fetch a fresh sync state.
        didTrySyncState = false
    }

    /**
     * Only called on API 26 and up, where channels exist. Re-creating a channel with the same id
     * on every notification does not reset the user's importance setting.
     */
    private fun createChannel() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val name = "CLZ Sync"
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL, name, importance)

        notificationChannel.description = "CLZ Cloud Sync indicator"
        notificationChannel.setShowBadge(false)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(notificationChannel)
    }

    @SuppressLint("NotificationPermission")
    private fun showAutoSyncProgressIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
        builder.setTicker("Syncing...")
        builder.setSmallIcon(R.drawable.ic_sync_white_24dp)
        builder.setContentTitle(appConstants.getAppPrettyName() + " is syncing...")

        val notificationIntent = Intent(this, MainLayoutActivity::class.java)
        // Request code 0 with FLAG_IMMUTABLE; tapping the notification reopens this activity
        // class.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        val notification = builder.build()
        // Ongoing and no-clear, so the user cannot swipe it away. It stays until
        // hideAutoSyncProgressIcon cancels the same id.
        notification.flags = notification.flags or (Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID_SYNC_INFO, notification)
    }

    private fun hideAutoSyncProgressIcon() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID_SYNC_INFO)
    }

    /**
     * Always clears the auto-sync flag and notification. Caches are cleared and the root reloaded
     * only when the caller asks for it.
     */
    private fun syncStopped(shouldClearCaches: Boolean) {
        isAutoSyncing = false

        hideAutoSyncProgressIcon()

        if (shouldClearCaches) {
            clearCaches(false, false)
            refreshRoot()
        }
    }

    protected fun dismissKeyboardAndClearFocus() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        currentFocus?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Counter rather than a boolean, so nested blocks each need their own matching decrement.
     */
    private fun incrementAutoSyncBlock() {
        autoSyncTemporaryBlock++
    }

    private fun decrementAutoSyncBlock() {
        // Floors at zero, so an unmatched decrement cannot leave a negative count.
        if (autoSyncTemporaryBlock > 0) {
            autoSyncTemporaryBlock--
        }
    }

    fun updateListBackdrop(message: String?) {
        layoutManager.updateBackdrop(message)
    }

    fun updateDetailViewBackdrop(message: String?) {
        layoutManager.updateDetailBackdrop(message)
    }

    protected fun addCloudBackupSectionToDrawerMenu(license: License?) {
        // check if items are on device but not in cloud

        val hasPurchases = license?.hasPurchases() ?: false
        val hasCountInCollection = database.getTotalNumberOfCollectibles() > 0
        val hasUpdateCount = prefs.lastUpdateCount > 0
        val isLoggedIn = !TextUtils.isEmpty(prefs.getClzUserName())

        // The backup prompt appears only for paying users with local items that have never been
        // uploaded. A null license counts as no purchases.
        if (hasPurchases && hasCountInCollection && !hasUpdateCount) {
            mDrawerContentContainer.addView(DrawerMenuTitleView(this, "Don't risk losing your data!"))

            val view = DrawerMenuView(this, R.drawable.ic_cloud_sync, "Back up to CLZ Cloud (free)", null) {
                mDrawerLayout.closeDrawers()

                if (!isLoggedIn) {
                    showLoginSignUp(true, false)
                } else {
                    showCloudSync(false)
                }
            }
            mDrawerContentContainer.addView(view)
            mDrawerContentContainer.addView(DrawerMenuSeparatorView(this))
        }
    }

    protected fun addCloudSyncSectionToDrawerMenu() {
        val isLoggedIn = !TextUtils.isEmpty(prefs.getClzUserName())

        mDrawerContentContainer.addView(DrawerMenuTitleView(this, "CLZ Cloud"))

        // Kept in a field so updateSyncAlertIcon can later change its icon and detail text.
        syncDrawerMenuView = DrawerMenuView(this, R.drawable.ic_cloud_sync, "Sync with CLZ Cloud", null) {
            mDrawerLayout.closeDrawers()
            showCloudSync(false)
        }
        mDrawerContentContainer.addView(syncDrawerMenuView)

        // The cloud link embeds the username, so it is added only when one is set.
        if (isLoggedIn) {
            val view = DrawerMenuView(this, R.drawable.ic_view_cloud, "View My CLZ Cloud", null) {
                mDrawerLayout.closeDrawers()
                val url = "https://cloud.app-host.example/" + prefs.getClzUserName() + "/" + appConstants.getCloudURLAppExtension()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            mDrawerContentContainer.addView(view)
        }
        mDrawerContentContainer.addView(DrawerMenuSeparatorView(this))
    }

    protected fun addFolderOptionToDrawerMenu() {
        folderDrawerMenuView = DrawerMenuView(this, R.drawable.ic_folder_open, "Select Folder Field", null) {
            mDrawerLayout.closeDrawers()
            showFolders()
        }
        updateFolderViewInDrawer()
        mDrawerContentContainer.addView(folderDrawerMenuView)
    }

    protected fun addStatisticsOptionToDrawerMenu() {
        val view = DrawerMenuView(this, R.drawable.ic_stats, "Statistics", null, false) {
            mDrawerLayout.closeDrawers()
            startActivity(getStatisticsActivityIntent())
        }
        mDrawerContentContainer.addView(view)
    }

    protected fun addManagePickListsOptionToDrawerMenu() {
        val view = DrawerMenuView(this, R.drawable.ic_manage_pick_lists, "Manage Pick Lists", null) {
            mDrawerLayout.closeDrawers()
            showManagePickLists()
        }
        mDrawerContentContainer.addView(view)
    }

    protected fun addPrefillOptionToDrawerMenu() {
        val view = DrawerMenuView(this, R.drawable.ic_field_defaults, "Pre-fill Settings", null) {
            mDrawerLayout.closeDrawers()
            showPrefillSettings()
        }
        mDrawerContentContainer.addView(view)
    }

    protected fun addMaintenanceOptionToDrawerMenu() {
        val view = DrawerMenuView(this, R.drawable.ic_build, "Maintenance", null) {
            mDrawerLayout.closeDrawers()
            showMaintenanceActivity()
        }
        mDrawerContentContainer.addView(view)
    }

    companion object {
        private const val NOTIFICATION_CHANNEL = "CLZ_SYNC_NOTIFICATION_CHANNEL"
        /**
         * The show and hide calls share this id, so both must use it for cancel to remove the sync
         * notification.
         */
        private const val NOTIFICATION_ID_SYNC_INFO = 3478
    }
}
