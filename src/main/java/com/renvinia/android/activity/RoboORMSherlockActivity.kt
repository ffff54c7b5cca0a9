package com.renvinia.android.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvinia.android.CLZApplication
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.OldProgressDialogFragment

/**
 * Base of the app's activities. It applies the theme the user picked (its dialog variant for
 * activities that show as a dialog on large screens) and shows or hides the shared loading dialogs.
 */
abstract class RoboORMSherlockActivity : AppCompatActivity() {

    /**
     * Activities that show as a dialog on large screens return true, so they get the dialog theme.
     */
    protected open fun isDialogActivity(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate, which inflates the decor with it.
        val theme = CLZApplication.getInstance().prefs.currentTheme
        setTheme(if (isDialogActivity()) theme.themeDialogResourceID else theme.themeResourceID)
        super.onCreate(savedInstanceState)
    }

    /**
     * Show and hide use this tag on the activity's fragment manager.
     */
    fun showLoadingDialog(title: String?, message: String?) {
        val progressDialog = OldProgressDialogFragment.newInstance(title, message)
        progressDialog.show(supportFragmentManager, FRAGMENT_TAG_LOADING)
    }

    fun hideLoadingDialog() {
        val loadingDialogFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_LOADING) as OldProgressDialogFragment?
        loadingDialogFragment?.dismissAllowingStateLoss()
    }

    /**
     * A spinner without title or message that the user cannot cancel. A second call while one is
     * showing adds no other.
     */
    fun showIndeterminateLoadingDialog() {
        if (isShowingIndeterminateLoadingDialog()) {
            return
        }
        val progressFragment = IndeterminateProgressFragment.newInstance(null, null, false, null)
        // Kept until hidden, so a show or hide before the transaction has run still finds it.
        pendingIndeterminateFragment = progressFragment
        progressFragment.show(supportFragmentManager, FRAGMENT_TAG_INDETERMINATE)
    }

    private var pendingIndeterminateFragment: IndeterminateProgressFragment? = null

    fun isShowingIndeterminateLoadingDialog(): Boolean {
        return pendingIndeterminateFragment != null || supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_INDETERMINATE) != null
    }

    fun hideIndeterminateLoadingDialog() {
        val progressFragment = pendingIndeterminateFragment ?: supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_INDETERMINATE) as IndeterminateProgressFragment?
        pendingIndeterminateFragment = null
        progressFragment?.dismissAllowingStateLoss()
    }

    companion object {
        private const val FRAGMENT_TAG_LOADING = "FRAGMENT_TAG_ACTIVITY_LOADING"
        private const val FRAGMENT_TAG_INDETERMINATE = "FRAGMENT_TAG_ACTIVITY_INDETERMINATE"
    }
}
