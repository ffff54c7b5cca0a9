package com.renvinia.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.renvinia.R
import com.renvinia.android.activity.CLZPreferenceActivity

/**
 * The settings screen's preference list (R.xml.preferences). The app-specific subclass wires the
 * preferences to the prefs; this base keeps what the screen hands back to the main screen when it
 * closes (see recordResults).
 */
abstract class CLZPreferenceFragment : PreferenceFragmentCompat() {

    private var reloadMainListAfterClose = false

    /**
     * The main screen opens the settings with its layout; on tablets they show as a dialog.
     */
    val inTabletMode: Boolean
        get() = activity?.intent?.getBooleanExtra(CLZPreferenceActivity.INTENT_EXTRA_TABLET_LAYOUT, false) ?: false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
    }

    /**
     * A change that alters what the main list shows (e.g. prices after a currency change) asks
     * for a reload when the settings close.
     */
    fun setReloadMainListAfterClose(reloadMainListAfterClose: Boolean) {
        this.reloadMainListAfterClose = reloadMainListAfterClose
    }

    /**
     * Sets the activity result the main screen reads when the settings close.
     */
    fun recordResults() {
        val intent = Intent()
        intent.putExtra(RESULT_RELOAD_MAIN_LIST_AFTER_CLOSE, reloadMainListAfterClose)
        activity?.setResult(Activity.RESULT_OK, intent)
    }

    abstract fun showCoreUpdateSettings()

    companion object {
        const val RESULT_RELOAD_MAIN_LIST_AFTER_CLOSE = "RESULT_RELOAD_MAIN_LIST_AFTER_CLOSE"
    }
}
