/*
 * Builds the maintenance screen in code. onCreatePreferences makes an empty screen and hands it to
 * the subclass, whose chosen helpers each append a titled category holding one clickable option.
 * Refresh and clear first ask for confirmation. A DeleteDatabaseWorkFragment in the child fragment
 * manager then wipes the data behind a progress dialog and finally calls the listener the host
 * set. Pick-list cleanup runs UnusedLookupItemsDeleter with a determinate progress dialog and then
 * reports how many entries were removed.
 */
package com.renvinia.android.maintenance

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.DesktopImportActivity
import com.renvinia.android.database.UnusedLookupItemsDeleter
import com.renvinia.android.fragment.DeleteDatabaseWorkFragment
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.IntentUtils

/**
 * The maintenance screen: refresh from CLZ Cloud, clear the database, the old desktop import,
 * removing unused pick list entries and diagnostics. Subclasses choose which categories appear and
 * in what order.
 */
abstract class MaintenancePreferenceFragment : PreferenceFragmentCompat() {

    /**
     * Plain fields set by the host and not saved with the fragment. After re-creation they stay
     * null until set again, and the ?.invoke calls then do nothing.
     */
    private var didUpdateFromCloudListener: (() -> Unit)? = null
    private var didClearDatabaseListener: (() -> Unit)? = null

    abstract fun getDesktopImportActivityClass(): Class<out DesktopImportActivity>

    /**
     * Adds the categories to the (empty) screen, with the add...Category helpers below.
     */
    abstract fun addPreferences(preferenceScreen: PreferenceScreen)

    /**
     * Told after the local data was cleared for a refresh; the caller then syncs with the cloud.
     */
    fun setDidUpdateFromCloudListener(listener: (() -> Unit)?) {
        didUpdateFromCloudListener = listener
    }

    fun setDidClearDatabaseListener(listener: (() -> Unit)?) {
        didClearDatabaseListener = listener
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The screen is built from scratch each time, so every category comes from addPreferences
        // rather than from a resource.
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        preferenceScreen = screen
        addPreferences(screen)
    }

    private fun addCategory(preferenceScreen: PreferenceScreen, title: String): PreferenceCategory {
        val category = PreferenceCategory(requireContext())
        category.title = title
        // No preference here has an icon, so no icon space is reserved and titles sit flush left.
        category.isIconSpaceReserved = false
        preferenceScreen.addPreference(category)
        return category
    }

    private fun addOption(category: PreferenceCategory, title: String, summary: String?, onClick: () -> Unit) {
        val preference = Preference(requireContext())
        preference.title = title
        preference.summary = summary
        preference.isIconSpaceReserved = false
        // Returning true marks the click as handled by this option.
        preference.setOnPreferenceClickListener {
            onClick()
            true
        }
        category.addPreference(preference)
    }

    /**
     * Refreshing replaces the data on this device with what is in CLZ Cloud: the local data is
     * cleared, then the caller starts a sync that downloads everything again.
     */
    protected fun addClzCloudCategory(preferenceScreen: PreferenceScreen) {
        val category = addCategory(preferenceScreen, "CLZ Cloud")
        addOption(category, "Refresh from CLZ Cloud", "Replace the data on this device with the data in your CLZ Cloud") {
            ThreeButtonDialogFragment.newInstance(
                "Refresh from CLZ Cloud",
                "All data on this device will be removed and downloaded again from your CLZ Cloud. Continue?",
                "Refresh", null, "Cancel",
                object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
                    override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
                        // The listener is read when the wipe ends, not when the dialog opens, so
                        // whichever listener is set at that moment is the one called.
                        deleteDatabase("Preparing refresh...") { didUpdateFromCloudListener?.invoke() }
                    }
                }).show(childFragmentManager)
        }
    }

    protected fun addClearDatabaseCategory(preferenceScreen: PreferenceScreen) {
        val category = addCategory(preferenceScreen, "Database")
        addOption(category, "Clear database", "Remove all data from this device") {
            ThreeButtonDialogFragment.newInstance(
                "Clear database",
                "Are you sure you want to remove all data from this device? This cannot be undone.",
                "Clear", null, "Cancel",
                object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
                    override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
                        // Same wipe as the refresh, but it ends by calling
                        // didClearDatabaseListener.
                        deleteDatabase("Clearing database...") { didClearDatabaseListener?.invoke() }
                    }
                }).show(childFragmentManager)
        }
    }

    /**
     * The import result comes back to the activity under the request code it treats as changed
     * data.
     */
    protected fun addOldImportCategory(preferenceScreen: PreferenceScreen) {
        val category = addCategory(preferenceScreen, "Import")
        addOption(category, "Import from desktop program", "Import your database from the desktop program over Wi-Fi") {
            // Started from the activity, not from this fragment, so the result arrives in the
            // activity's onActivityResult.
            requireActivity().startActivityForResult(Intent(requireContext(), getDesktopImportActivityClass()), REQUEST_CODE_DATA_CHANGED)
        }
    }

    protected fun addManagePickListsCategeory(preferenceScreen: PreferenceScreen) {
        val category = addCategory(preferenceScreen, "Pick Lists")
        addOption(category, "Remove unused pick list entries", "Remove entries that no item uses") {
            removeUnusedLookupItems()
        }
    }

    protected fun addDiagnosticsCategory(preferenceScreen: PreferenceScreen) {
        val category = addCategory(preferenceScreen, "Diagnostics")
        addOption(category, "Send license debug info", "E-mail the license details to support") {
            val application = CLZApplication.getInstance()
            // The license debug lines become the mail body, one per line.
            val body = TextUtils.join("\n", application.iapHelper.debugInfo)
            val intent = IntentUtils.newEmailIntent(requireContext(), application.appConstants, "License debug info", body, application.prefs.clzUserName)
            // A chooser lets the user pick the mail app every time.
            startActivity(Intent.createChooser(intent, "Send E-Mail..."))
        }
    }

    /**
     * Wipes the local data in a work fragment behind a progress dialog, then calls didEnd.
     */
    private fun deleteDatabase(message: String, didEnd: () -> Unit) {
        // Each wipe uses a new work fragment; commitNow attaches it at once, before
        // deleteDatabaseAsynchronous is called on it.
        val workFragment = DeleteDatabaseWorkFragment()
        childFragmentManager.beginTransaction().add(workFragment, FRAGMENT_TAG_DELETE_DATABASE).commitNow()

        workFragment.deleteDatabaseAsynchronous(object : DeleteDatabaseWorkFragment.OnDeleteDatabaseListener {
            override fun onDeleteDatabaseStart(fragment: DeleteDatabaseWorkFragment) {
                // Shown under the tag that onDeleteDatabaseDidEnd later uses to find and dismiss
                // it.
                IndeterminateProgressFragment.newInstance(null, message, false, null)
                    .show(childFragmentManager, FRAGMENT_TAG_PROGRESS)
            }

            override fun onDeleteDatabaseDidEnd(fragment: DeleteDatabaseWorkFragment) {
                (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_PROGRESS) as IndeterminateProgressFragment?)?.dismissAllowingStateLoss()
                // The work fragment is removed before didEnd runs. The state-loss variants let
                // this cleanup go ahead even if the state was already saved.
                childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                didEnd()
            }
        })
    }

    private fun removeUnusedLookupItems() {
        val application = CLZApplication.getInstance()
        val pickListInfoProvider = application.pickListInfoProvider
        // Kept in a var that the listener captures, because the dialog only exists once the start
        // callback has created it. Progress calls before then see null and do nothing.
        var progressFragment: DeterminateProgressDialogFragment? = null

        val deleter = UnusedLookupItemsDeleter(
            pickListInfoProvider.picklistInfoList,
            pickListInfoProvider.removeUnusedExceptions,
            application.database,
            application.filePathHelper,
            object : UnusedLookupItemsDeleter.Listener {
                override fun unusedLookupItemsDeleterWillStart(deleter: UnusedLookupItemsDeleter) {
                    progressFragment = DeterminateProgressDialogFragment.newInstance("Remove unused entries", null, "Preparing...")
                    progressFragment?.show(childFragmentManager, FRAGMENT_TAG_PROGRESS)
                }

                override fun unusedLookupItemsDeleterProgress(deleter: UnusedLookupItemsDeleter, progress: Int, modifiedFieldname: String?) {
                    // The maximum is re-read from the deleter on every progress call, so the bar
                    // follows it.
                    progressFragment?.setMaxProgress(deleter.maxProgress)
                    progressFragment?.setProgress(progress)
                    progressFragment?.setMessage(modifiedFieldname)
                }

                override fun unusedLookupItemsDeleterDidEnd(deleter: UnusedLookupItemsDeleter, clzResponse: UnusedLookupItemsDeleter.Response) {
                    progressFragment?.dismissAllowingStateLoss()

                    // The main list shows pick list values, so it reloads when maintenance closes.
                    val maintenanceActivity = activity as? MaintenanceActivity
                    // Only when entries were actually removed; a run that removed nothing leaves
                    // the activity's flags alone.
                    if (maintenanceActivity != null && clzResponse.numRemoved > 0) {
                        maintenanceActivity.didMessWithData = true
                        maintenanceActivity.recordResults()
                    }

                    // For example, numRemoved 3 gives "3 unused entries removed."; on an error the
                    // response's own message is shown instead.
                    val message = if (clzResponse.isError) clzResponse.responseMessage else "${clzResponse.numRemoved} unused entries removed."
                    ThreeButtonDialogFragment.newInstance("Remove unused entries", message).show(childFragmentManager)
                }
            })
        // The dialog and the handling of the result all happen in the listener callbacks above.
        deleter.start()
    }

    companion object {
        /**
         * MaintenanceActivity treats a result under this code as changed data.
         */
        const val REQUEST_CODE_DATA_CHANGED = 578

        private const val FRAGMENT_TAG_DELETE_DATABASE = "FRAGMENT_TAG_DELETE_DATABASE"
        /**
         * The wipe and the pick-list cleanup both show their progress dialog under this tag in
         * childFragmentManager.
         */
        private const val FRAGMENT_TAG_PROGRESS = "FRAGMENT_TAG_MAINTENANCE_PROGRESS"
    }
}
