package com.renvinia.android.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.main.SubmitToCoreWorkFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.showSafely
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.IntentUtils
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.getAccessToken
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import java.util.Locale

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider,
    ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener,
    UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {

    private lateinit var appConstants: AppConstants
    internal lateinit var database: Database
    internal lateinit var prefs: Prefs
    private var loadingCount = 0
    private lateinit var mLoadingFrameLayout: FrameLayout

    private var deleteConfirmDialogFragment: ThreeButtonDialogFragment? = null
    private var updateConfirmDialogFragment: ThreeButtonDialogFragment? = null

    private var isAutoSyncing = false
    private var cloudV2SyncService: CloudSyncService? = null

    private var collectiblesToRemove: TIntList = TIntArrayList(0)
    internal lateinit var iapHelper: IapHelper
    private var collectiblesToUpdate: TIntList = TIntArrayList(0)
    private val accountLicenseUtil: AccountLicenseUtil
    private var collectiblesToDuplicate: TIntList = TIntArrayList(0)
    private val mSubmitToCoreWorkFragmentListener: SubmitToCoreWorkFragment.Listener
    private val mDuplicateCollectiblesListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener

    internal fun removeSelectedCollectibles(collectibleIds: TIntList) {

        // Checks run in a fixed order: the stored invalid-password flag, then an access token when
        // a user name is set, then the license. The first one that fails shows its screen and
        // stops.
        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        // An access token is only required when a user name is stored. With no user name, the
        // license check alone decides.
        if (clzUserName != null && clzUserName.isNotEmpty()) {

            val accessToken = getAccessToken(prefs)
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        val license = iapHelper.getLicense()
        if (license.canDoBasicAppStuff() == false) {
            showTrialOrIapScreen(license)
            return
        }

        // Stored before the size check so the confirm dialog's button handler, which gets this
        // activity as its listener, can read the ids later. An empty list is stored too, but no
        // dialog is shown.
        collectiblesToRemove = collectibleIds

        if (collectibleIds.size() > 0) {

            // Singular or plural name, lowercased. For example, 3 ids gives "Are you sure you want
            // to remove 3 " plus the lowercased plural name and "?".
            val baseCollectibleName = if (collectibleIds.size() == 1) appConstants.getCollectibleName() else appConstants.getCollectibleNamePlural()
            val collectibleName = baseCollectibleName.lowercase(Locale.getDefault())

            deleteConfirmDialogFragment = ThreeButtonDialogFragment.newInstance(null, "Are you sure you want to remove " + collectibleIds.size() + " " + collectibleName + "?", "Remove", null, "Cancel", this)
            deleteConfirmDialogFragment!!.show(supportFragmentManager, FRAGMENT_TAG_DELETE_CONFIRM)
        }
    }

    internal fun updateSelectedCollectibles(collectibleIds: TIntList) {

        collectiblesToUpdate = collectibleIds

        if (collectibleIds.size() > 0) {

            // When the core update settings screen is supported and enabled, it replaces the
            // confirm dialog.
            if (supportsUpdateFromCoreSettings() && prefs.getShowCoreUpdateSettings()) {
                openUpdateFromCoreSettings()
                return
            }

            val baseCollectibleName = if (collectibleIds.size() == 1) appConstants.getCollectibleName() else appConstants.getCollectibleNamePlural()
            val collectibleName = baseCollectibleName.lowercase(Locale.getDefault())

            updateConfirmDialogFragment = ThreeButtonDialogFragment.newInstance(null, "Are you sure you want to update " + collectibleIds.size() + " " + collectibleName + "?", "Update", null, "Cancel", this)
            updateConfirmDialogFragment!!.show(supportFragmentManager, FRAGMENT_TAG_UPDATE_CONFIRM)
        }
    }

    internal fun editSelectedCollectibles(collectibleIds: TIntList) {

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {
            val accessToken = getAccessToken(prefs)
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        // A single id opens the editor directly, before the license check. The license is only
        // checked for editing several items.
        if (collectibleIds.size() == 1) {
            showEdit(collectibleIds, 0)
            return
        }

        val license = iapHelper.getLicense()
        if (license.canDoBasicAppStuff() == false) {
            showTrialOrIapScreen(license)
            return
        }

        val intent = Intent(this, appConstants.getEditMultipleActivityClass())
        // Ids travel as an IntArray extra. The result comes back under
        // RESULT_CODE_COLLECTIBLES_UPDATED.
        intent.putExtra(EXTRA_EDIT_MULTIPLE_IDS, collectibleIds.toArray())
        startActivityForResult(intent, RESULT_CODE_COLLECTIBLES_UPDATED)
        // Selection mode ends right after the editor is launched, not when it returns.
        endSelectionMode()
    }

    internal fun duplicateSelectedCollectibles(collectibleIds: TIntList) {

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {
            val accessToken = getAccessToken(prefs)
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        val license = iapHelper.getLicense()
        if (license.canDoBasicAppStuff() == false) {
            showTrialOrIapScreen(license)
            return
        }

        collectiblesToDuplicate = collectibleIds

        if (collectibleIds.size() > 0) {
            // This dialog uses mDuplicateCollectiblesListener rather than this activity.
            // collNameLowerCaseForCount chooses the name form from the count.
            ThreeButtonDialogFragment.newInstance("Duplicating " + collectibleIds.size() + " " + appConstants.collNameLowerCaseForCount(collectibleIds.size()), "Are you sure you want to duplicate " + collectibleIds.size() + " " + appConstants.collNameLowerCaseForCount(collectibleIds.size()) + "?", "Duplicate", null, "Cancel", mDuplicateCollectiblesListener).show(supportFragmentManager, FRAGMENT_TAG_DUPLICATE_CONFIRM)
        }
    }

    internal fun submitSelectedCollectibleToCore(collectibleIds: TIntList) {

        if (collectibleIds.size() > 0) {
            // Only the first id is submitted, even when several are selected.
            val collectibleId = collectibleIds.get(0)

            val fragment = getNewSubmitToCoreWorkFragment(mSubmitToCoreWorkFragmentListener)
            // commitNow attaches the work fragment synchronously, so it is already added when
            // submitCollectibleToCore runs on the next line.
            supportFragmentManager.beginTransaction()
                    .add(fragment, FRAGMENT_TAG_SUBMIT_TO_CORE_WORKFRAGMENT)
                    .commitNow()
            fragment.submitCollectibleToCore(collectibleId)
        }

        // Runs even when the list is empty.
        endSelectionMode()
    }

    internal fun moveSelectedCollectiblesToAnotherCollection(collectibleIds: TIntList, license: License) {

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {
            val accessToken = getAccessToken(prefs)
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        if (license.canDoBasicAppStuff() == false) {
            showTrialOrIapScreen(license)
            return
        }

        val currentSubCollection = database.getSubCollection(prefs.getCurrentCollectionHash())
        // With no current sub-collection, type id 0 selects the saved sort config.
        val collectionTypeId = currentSubCollection?.getCollectionTypeId() ?: 0

        // The non-null assertion throws if the database returns null.
        val partialResults = database.getPartialResultsForCollectibleIds(
                collectibleIds, prefs.getSavedSortOptionConfig(collectionTypeId), license)!!

        // A null message means the items may be moved. Otherwise the message is shown and nothing
        // moves.
        val cantMoveError = canMoveCollectiblesToOtherCollectionErrorMessage(partialResults)
        if (cantMoveError == null) {

            val moveToAnotherCollection = getNewMoveToAnotherCollectionFragment(partialResults)
            moveToAnotherCollection.setSourceCollectionHash(prefs.getCurrentCollectionHash())
            moveToAnotherCollection.setCollectibles(partialResults)
            // Runs whenever the move dialog is dismissed. It ends selection mode and refreshes
            // fragments, data sets and root, then notifies the layout manager with the original
            // ids.
            moveToAnotherCollection.setOnDismissListener {
                endSelectionMode()
                refreshAllFragments()
                invalidateDataSets()
                refreshRoot()
                layoutManager.didMoveCollectiblesToOtherCollection(collectibleIds)
            }
            moveToAnotherCollection.show(supportFragmentManager, FRAGMENT_TAG_MOVE_TO_ANOTHER_COLLECTION)

        } else {
            val dialogFragment = ThreeButtonDialogFragment.newInstance("Cannot move items", cantMoveError)
            dialogFragment.showSafely(supportFragmentManager)
        }
    }

    /**
     * Nested loads share one overlay. Each increase must be paired with exactly one decrease,
     * because the overlay is hidden only when the count returns to exactly 0.
     */
    protected fun increaseLoadCount() {
        loadingCount++
        if (loadingCount > 0) {
            if (mLoadingFrameLayout.visibility != View.VISIBLE) {
                mLoadingFrameLayout.visibility = View.VISIBLE
            }
        }
    }

    protected fun decreaseLoadCount() {
        loadingCount--
        if (loadingCount == 0) {
            mLoadingFrameLayout.visibility = View.GONE
        }
    }

    private fun tryCancelAutoSync(clearProgress: Boolean, callWhenStopped: Boolean, callback: CloudSyncService.SyncCancelCallback) {
        // Does nothing when no sync service is bound, but syncStopped still runs below.
        cloudV2SyncService?.cancel(clearProgress, callback)

        // isAutoSyncing is cleared only when progress is cleared as well.
        if (clearProgress) {
            isAutoSyncing = false
        }

        syncStopped(callWhenStopped)
    }

    protected open fun addAutoIndexPicked(index: Int) {
        // 0 opens automatic add. 1 and 2 open manual add with arguments 0 and 1. Any other index
        // is ignored.
        when (index) {
            0 -> showAddAuto(0)
            1 -> checkPasswordLicenseAndShowAddManually(0)
            2 -> checkPasswordLicenseAndShowAddManually(1)
        }
    }

    protected fun showSettings() {
        endSelectionMode()

        val intent = Intent(this, getPreferenceActivityClass())
        // Tells the settings screen whether the tablet layout manager is active.
        intent.putExtra(INTENT_EXTRA_TABLET_LAYOUT, layoutManager is TabletLayoutManager)
        startActivityForResult(intent, RESULTCODE_SETTINGS)
    }

    protected fun showManagePickLists() {
        endSelectionMode()

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {
            val accessToken = getAccessToken(prefs)
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        val license = iapHelper.getLicense()
        if (!license.canDoBasicAppStuff()) {
            showTrialOrIapScreen(license)
            return
        }

        val intent = Intent(this, appConstants.getManagePickListsActivityClass())
        startActivityForResult(intent, RESULTCODE_MANAGE_PICK_LISTS)
    }

    protected fun showMaintenanceActivity() {
        endSelectionMode()

        val intent = Intent(this, getMaintenanceActivityClass())
        startActivityForResult(intent, RESULTCODE_MAINTENANCE)
    }

    protected fun showPrefillSettings() {
        endSelectionMode()

        val intent = Intent(this, appConstants.getPrefillActivityClass())
        intent.putExtra(INTENT_EXTRA_OPTIONS, getPrefillActivityOptions())
        // Opens the prefill screen in settings mode rather than for adding an item.
        intent.putExtra(INTENT_EXTRA_SETTINGS_MODE, true)
        startActivity(intent)
    }

    protected fun showManual() {
        endSelectionMode()
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appConstants.manualURL)))
    }

    protected fun showContactUs() {
        endSelectionMode()

        val body = getSupportEmailBody()
        startActivity(Intent.createChooser(IntentUtils.newEmailIntent(this, appConstants,
                "", body, prefs.getClzUserName()), "Send E-Mail..."))
    }

    protected fun getSupportEmailBody(): String {
        return ""
    }

    /**
     * These values are passed as request codes to startActivityForResult, so they must stay
     * distinct for results to be told apart.
     */
    private companion object {
        internal val RESULT_CODE_COLLECTIBLES_UPDATED = 361
        internal val RESULTCODE_SETTINGS = 231
        internal val RESULTCODE_MANAGE_PICK_LISTS = 578
        internal val RESULTCODE_MAINTENANCE = 134

        internal val EXTRA_EDIT_MULTIPLE_IDS = "EXTRA_EDIT_MULTIPLE_IDS"
        internal val INTENT_EXTRA_SETTINGS_MODE = "INTENT_EXTRA_SETTINGS_MODE"
        internal val INTENT_EXTRA_OPTIONS = "INTENT_EXTRA_OPTIONS"
        internal val INTENT_EXTRA_TABLET_LAYOUT = "INTENT_EXTRA_TABLET_LAYOUT"

        internal val FRAGMENT_TAG_DELETE_CONFIRM = "FRAGMENT_TAG_DELETE_CONFIRM"
        internal val FRAGMENT_TAG_UPDATE_CONFIRM = "FRAGMENT_TAG_UPDATE_CONFIRM"
        internal val FRAGMENT_TAG_SUBMIT_TO_CORE_WORKFRAGMENT = "FRAGMENT_TAG_SUBMIT_TO_CORE_WORKFRAGMENT"
        internal val FRAGMENT_TAG_DUPLICATE_CONFIRM = "FRAGMENT_TAG_DUPLICATE_CONFIRM"

        internal val FRAGMENT_TAG_MOVE_TO_ANOTHER_COLLECTION = "FRAGMENT_TAG_MOVE_TO_ANOTHER_COLLECTION"
    }

}
