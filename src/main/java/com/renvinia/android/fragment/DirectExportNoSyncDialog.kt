package com.renvinia.android.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.renvinia.android.CLZApplication
import com.renvinia.android.util.Prefs

/**
 * Warning after a direct import from the desktop program (a replace that left the database
 * unsynced, last update count -2): changes made in the app do not go back to the desktop program
 * unless the collection is synced through the cloud. "Don't show again" turns it off; the next
 * direct import turns it on again.
 */
class DirectExportNoSyncDialog : RoboORMSherlockDialogFragment() {

    fun showIfNessecary(activity: FragmentActivity, tag: String?, prefs: Prefs) {
        val fragmentManager = activity.supportFragmentManager
        if (!prefs.shouldShowDirectExportNoSyncDialog() || prefs.lastUpdateCount != DIRECT_IMPORT_UPDATE_COUNT) return
        // Shown once at a time, and never after the state is saved.
        if (fragmentManager.isStateSaved || fragmentManager.findFragmentByTag(tag) != null) return
        show(fragmentManager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val application = CLZApplication.getInstance()
        val prefs = application.prefs
        val appConstants = application.appConstants

        return AlertDialog.Builder(activity)
            .setTitle("Warning")
            .setMessage("Your collection was imported directly from the desktop program. Changes you make on this device will not go back to the desktop program. Use CLZ Cloud syncing to keep both in sync.")
            .setPositiveButton("OK", null)
            .setNeutralButton("More info") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, appConstants.manualWarningDirectExportNoSyncURL))
            }
            .setNegativeButton("Don't show again") { _, _ ->
                prefs.setShouldShowDirectExportNoSyncDialog(false)
            }
            .create()
    }

    companion object {
        /**
         * The last update count a direct (replace) import leaves behind until the next sync.
         */
        private const val DIRECT_IMPORT_UPDATE_COUNT = -2
    }
}
