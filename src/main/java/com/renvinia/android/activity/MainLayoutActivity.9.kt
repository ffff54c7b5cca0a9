package com.renvinia.android.activity

import android.content.Intent
import android.content.ServiceConnection
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZStringUtils
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.database.PartialResult
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.showSafely
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import kotlinx.coroutines.async
import java.util.ArrayList
import java.util.Locale

/**
 * Base activity for the main layout. It owns the selection action mode, the remove-collectibles
 * flow and the update-from-core flow, and it receives the dialog, progress and work-fragment
 * callbacks for them.
 */
abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider,
    ThreeButtonDialogFragment.OnButtonClickListener,
    IndeterminateProgressFragment.OnCancelListener,
    UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
    DeleteWorkFragment.DeleteWorkFragmentListener {
    private val LOG = MainLayoutActivity::class.java.simpleName
    private lateinit var appConstants: AppConstants
    private lateinit var filePathHelper: FilePathHelper
    lateinit var iapHelper: IapHelper
    lateinit var database: Database

    private var shouldClearCollectibleIdCache = false
    private var partialResultsCache: PartialResultsCache? = null

    private val folderedCollectiblesCache = FolderedCollectiblesCache()

    private var actionMode: ActionMode? = null

    private var removeProgressFragment: DeterminateProgressDialogFragment? = null

    private var currentSelectionModeFragment: SelectionModeFragment? = null

    private var deleteWorkFragment: DeleteWorkFragment? = null

    private var deleteConfirmDialogFragment: ThreeButtonDialogFragment? = null

    private var collectiblesToRemove: TIntList = TIntArrayList(0)

    private var updateFromCoreFragment: UpdateFromCoreFragment? = null

    private var updateProgressFragment: DeterminateProgressDialogFragment? = null

    private var isResumed = false

    private var updateConfirmDialogFragment: ThreeButtonDialogFragment? = null

    private lateinit var mActionModeCallback: ActionMode.Callback

    private lateinit var accountLicenseUtil: AccountLicenseUtil

    private lateinit var mSyncServiceConnection: ServiceConnection

    private lateinit var licenseUpdateListener: IapHelper.LicenseUpdateListener

    private lateinit var mOpenSubscriptionScreenListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener

    private var blockAutoSync = false

    private lateinit var mDeterminateProgressDialogFragmentOnCancelListener: DeterminateProgressDialogFragment.OnCancelListener

    override fun onPause() {
        super.onPause()
        iapHelper.removeLicenseUpdateListener(licenseUpdateListener)
        isResumed = false
        // Clearing these listeners stops work-fragment callbacks from reaching a paused activity
        // until a listener is set again.
        deleteWorkFragment?.setDeleteWorkFragmentListener(null)
        updateFromCoreFragment?.setUpdateAutoWorkFragmentListener(null)
        // Temp files are cleaned only when the activity is really finishing. A failure there is
        // printed and does not interrupt the pause.
        if (isFinishing) {
            try {
                filePathHelper.cleanTempPath()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Pausing cancels any auto sync, resets the block flag and stops the timer, so nothing
        // syncs while the activity is not resumed.
        tryCancelAutoSync(true, false, null)
        blockAutoSync = false
        stopAutoSyncTimer()
        stopShakeToShuffle()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The service is unbound on every destroy but stopped only when finishing, so a destroy
        // that is not a finish leaves it running.
        unbindService(mSyncServiceConnection)
        if (isFinishing) {
            stopService(Intent(this, CloudSyncService::class.java))
        }
        hideAutoSyncProgressIcon()
    }

    protected fun updateFolderItemContainerVisibility() {
        if (folders.isNotEmpty()) {
            showFolderItemContainer()
        } else {
            hideFolderItemContainer()
        }
    }

    private fun showFolderItemContainer() {
        listFragment.setTopBarFolderButtonVisible(false)
    }

    private fun hideFolderItemContainer() {
        listFragment.setTopBarFolderButtonVisible(true)
    }

    override fun onProgressFragmentCancel(progressFragment: IndeterminateProgressFragment) {
        deleteWorkFragment?.cancel()
        removeProgressFragment = null
    }

    protected fun refreshAllFragments() {
        refreshRoot()
    }

    protected open fun updateSelectionLabels(selectionModeFragment: SelectionModeFragment) {
        actionMode ?: return
        val allCollectibles = selectionModeFragment.allCollectibles
        // A null list counts as zero.
        val numSelectable = allCollectibles?.size() ?: 0
        val selectedCollectibles = selectionModeFragment.selectedCollectibles
        val numSelected = selectedCollectibles?.size() ?: 0
        selectionModeFragment.setNumSelected(numSelected)

        // Update the select menu item to select / deselect all here, since we now know how many are selected.
        if (numSelected == numSelectable) {
            selectionModeFragment.setSelectButtonToSelectNone()
        } else {
            selectionModeFragment.setSelectButtonToSelectAll()
        }
    }

    override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        // Dialogs are matched by identity, so only the confirm dialog instance this activity
        // stored routes here. Any other ThreeButtonDialogFragment falls through and is ignored.
        if (dialogFragment === deleteConfirmDialogFragment) {

            // The worker fragment is created and added once, then reused while this reference is
            // non-null. onDeleteWorkFragmentEnd clears the reference.
            if (deleteWorkFragment == null) {
                deleteWorkFragment = DeleteWorkFragment(database)
                val fm = supportFragmentManager
                val tag = "FRAGMENT_TAG_DELETE_WORKER"
                val ft = fm.beginTransaction()
                ft.add(deleteWorkFragment!!, tag).commit()
            }

            val title = "Remove " + appConstants.collectibleNamePlural
            val message = "Removing " + appConstants.collectibleNamePlural.lowercase(Locale.getDefault()) + " from your database"

            // The progress maximum is the number of ids queued for removal.
            removeProgressFragment = DeterminateProgressDialogFragment.newInstance(title, message, "Preparing...",
                collectiblesToRemove.size(), true, mDeterminateProgressDialogFragmentOnCancelListener
            )
            removeProgressFragment!!.show(supportFragmentManager, "taggerino")

            // Sort before we do actual work.
            val sortOption = sortOptionForUpdateFromCore
            val sortSettings = SortSettings(false, false)
            // Deletion starts only in didSortCollectibles, after the ids are sorted with the
            // update-from-core sort option. The progress dialog is already showing and reads
            // "Preparing..." until then.
            database.sortCollectibleIds(
                collectiblesToRemove, sortOption, true, sortSettings, iapHelper.license, object : Database.OnCollectibleIdSortListener {
                    override fun willSortCollectibles() {
                        removeProgressFragment?.setMessage("Preparing...")
                    }

                    override fun didSortCollectibles(sortedCollectibles: List<PartialResult>) {
                        deleteWorkFragment!!.start(PartialResult.getIdListFromPartialResults(sortedCollectibles), this@MainLayoutActivity)
                        deleteConfirmDialogFragment = null
                        // Reset to an empty list so the next remove confirmation starts without
                        // ids left over from this one.
                        collectiblesToRemove = TIntArrayList(0)
                    }
                })
        } else if (dialogFragment === updateConfirmDialogFragment) {
            reallyUpdateCollectiblesFromCore()
        }
    }

    override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        if (dialogFragment === deleteConfirmDialogFragment) {
            deleteConfirmDialogFragment = null
        } else if (dialogFragment === updateConfirmDialogFragment) {
            updateConfirmDialogFragment = null
        }
    }

    override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        if (dialogFragment === deleteConfirmDialogFragment) {
            deleteConfirmDialogFragment = null
        } else if (dialogFragment === updateConfirmDialogFragment) {
            updateConfirmDialogFragment = null
        }
    }

    override fun onUpdateAutoWorkFragmentProgress(progress: Int, message: String?) {
        updateProgressFragment?.setProgress(progress)
        updateProgressFragment?.setMessage(message)
    }

    override fun onUpdateAutoWorkFragmentDone(updateResult: UpdateFromCoreFragment.UpdateResult) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Hide the progress...
        updateProgressFragment?.dismiss()
        val ft = supportFragmentManager.beginTransaction()
        // The worker fragment must still be set when this callback arrives. It is removed and its
        // reference dropped before the result is handled.
        ft.remove(updateFromCoreFragment!!).commit()
        updateFromCoreFragment = null

        // Caches are invalidated before the refresh below, so the refreshed views rebuild from
        // current data.
        invalidateDataSets()

        if (updateResult.isError) {
            val code = updateResult.responseCode
            // Response codes 105 and 102 get the subscription dialog, and 104 and 401 get the
            // password dialog. Any other error gets the generic dialog, which may be null and then
            // shows nothing.
            if (code == 105 || code == 102) {
                ThreeButtonDialogFragment.newInstance("Subscription required",
                    "To use this online service you need an active subscription.", "Manage subscriptions", null,
                    "Cancel", mOpenSubscriptionScreenListener).show(supportFragmentManager)
            } else if (code == 104 || code == 401) {
                accountLicenseUtil.showInvalidPasswordDialog()
            } else {
                val errorDialog = QueryExecutor.getNewGenericErrorDialogForResponse(updateResult)
                errorDialog?.showSafely(supportFragmentManager)
            }
        } else {
            AnalyticsHelper.logEvent("update_from_core", null)
            val lowerSingularName = appConstants.collectibleName.lowercase(Locale.getDefault())
            val lowerPluralName = appConstants.collectibleNamePlural.lowercase(Locale.getDefault())

            // Example: 3 updated and 2 unlinked gives "3 <plural name> updated." followed by "2
            // skipped (not linked to Core)." Exactly 1 updated uses the singular name.
            val updateMessage = if (updateResult.updatedCollectibles == 0) {
                "No updates found"
            } else {
                "" + updateResult.updatedCollectibles + " " +
                        (if (updateResult.updatedCollectibles == 1) lowerSingularName else lowerPluralName) + " updated."
            }

            val skippedMessage = if (updateResult.unlinkedCollectibles > 0) {
                "" + updateResult.unlinkedCollectibles + " skipped (not linked to Core)."
            } else {
                null
            }

            val message = CLZStringUtils.concatWithSeparator(updateMessage, skippedMessage, "\n")

            val fragment = ThreeButtonDialogFragment.newInstance("Update Results:", message, "OK", null, null, null)
            fragment.show(supportFragmentManager, "irrelevant_tag")
        }

        // Selection mode ends and the views refresh on both the error and the success path.
        endSelectionMode()
        refreshAllFragments()

        // Auto sync is retried in lifecycleScope, so it is cancelled if the activity's lifecycle
        // is destroyed.
        lifecycleScope.async {
            tryAutoSync()
        }
    }

    // Delete fragment listeners
    override fun onDeleteWorkFragmentStart(fragment: DeleteWorkFragment) {
        Log.d(LOG, "Delete started")
        // The screen stays on for the whole delete. onDeleteWorkFragmentEnd clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDeleteWorkFragmentProgress(fragment: DeleteWorkFragment, progress: Int, message: String?) {
        removeProgressFragment?.setProgress(progress)
        removeProgressFragment?.setMessage(message)
    }

    override fun onDeleteWorkFragmentEnd(fragment: DeleteWorkFragment, result: DeleteWorkFragment.DeleteResult) {
        Log.d(LOG, "Delete ended")
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The detail view is emptied because the item it shows may have just been removed.
        detailFragment.setCollectibles(null, 0)
        layoutManager.updateEditFloatingActionButton()

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.remove(deleteWorkFragment!!).commit()

        invalidateDataSets()

        deleteWorkFragment = null
        removeProgressFragment?.dismiss()
        removeProgressFragment = null

        refreshAllFragments()
        endSelectionMode()

        layoutManager.onPostRemove()
    }

    protected fun showUnlicensedAlertForLicense(license: License?) {
        // A null license shows no dialog.
        license ?: return

        ThreeButtonDialogFragment.newInstance("Subscription expired",
            "To use this online service you need an active subscription.", "Manage subscriptions", null, "Cancel",
            mOpenSubscriptionScreenListener).show(supportFragmentManager)
    }

    /**
     * Marks the collectible id cache for clearing and drops the partial results and foldered
     * caches, so the next reads rebuild them.
     */
    protected open fun invalidateDataSets() {
        shouldClearCollectibleIdCache = true
        partialResultsCache = null
        folderedCollectiblesCache.invalidate()
    }

    open fun clearCaches(refresh: Boolean, clearViews: Boolean) {
        invalidateDataSets()

        shouldClearCollectibleIdCache = true
        partialResultsCache = null
        folderedCollectiblesCache.invalidate()

        if (clearViews) {
            listFragment.setCollectibles(ArrayList(), ArrayList(), ArrayList(), null, false, null, null, null)
            layoutManager.emptyAllFolderItemControllers()
            // Passing -1 here differs from the 0 used after a delete.
            detailFragment.setCollectibles(null, -1)
            layoutManager.updateEditFloatingActionButton()
        }

        if (refresh) {
            refreshAllFragments()
        }
    }

    protected fun startSelectionMode(selectionModeFragment: SelectionModeFragment) {
        // Auto sync and shake-to-shuffle are cancelled on every call. A new action mode starts
        // only if none is active.
        tryCancelAutoSync(true, false, null)
        stopShakeToShuffle()

        if (actionMode == null) {
            currentSelectionModeFragment = selectionModeFragment
            actionMode = startSupportActionMode(mActionModeCallback)
            updateSelectionLabels(selectionModeFragment)
        }
    }

    protected fun endSelectionMode() {
        // finish the selection mode.
        actionMode?.let {
            it.finish()
            currentSelectionModeFragment?.setInSelectionMode(false)
            currentSelectionModeFragment = null
        }

        // This runs even when no action mode was active.
        decrementAutoSyncBlock()
    }

    interface SelectionModeFragment {
        fun getFragment(): Fragment

        fun setInSelectionMode(inSelectionMode: Boolean)

        val selectedCollectibles: TIntList?

        val allCollectibles: TIntList?

        val numSelected: Int

        fun areAllCollectiblesSelected(): Boolean

        fun setNumSelected(numSelected: Int)

        fun toggleSelection()

        fun setSelectButtonToSelectAll()

        fun setSelectButtonToSelectNone()

        fun showSelectionBottomBar()

        fun hideSelectionBottomBar()
    }
}
