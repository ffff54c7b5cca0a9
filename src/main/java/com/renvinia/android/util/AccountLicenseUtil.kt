/*
 * Shows a "Not logged in" dialog and, when its positive button is pressed, opens the account login
 * dialog with sign-up skipped. Subclasses supply the FragmentManager that both dialogs are shown
 * on. The class passes itself as the button listener, so the three button callbacks below are
 * driven by the dialog built in showInvalidPasswordDialog. The negative and neutral handlers are
 * empty.
 */
package com.renvinia.android.util

import androidx.fragment.app.FragmentManager
import com.renvinia.android.fragment.AccountDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment

abstract class AccountLicenseUtil : ThreeButtonDialogFragment.OnButtonClickListener {

    companion object {
        private const val FRAGMENT_TAG_INVALID_LOGIN = "FRAGMENT_TAG_INVALID_LOGIN"
    }

    /**
     * Read each time a dialog is shown, so it must be usable whenever either dialog opens.
     */
    abstract val fragmentManager: FragmentManager

    fun showInvalidPasswordDialog() {
        val fragment: ThreeButtonDialogFragment = ThreeButtonDialogFragment.newInstance(
            "Not logged in",
            "Please verify your login information to continue",
            "Log in with CLZ Account",
            null,
            "Cancel",
            this
        )
        // The fixed tag is the only way to find this dialog again through the manager.
        fragment.show(fragmentManager, FRAGMENT_TAG_INVALID_LOGIN)
    }

    override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
        val accountDialogFragment = AccountDialogFragment()
        // Sign-up is skipped because this path only re-verifies an existing login.
        accountDialogFragment.setSkipSignUp(true)
        // The account listener and the dismiss listener are both empty, so nothing here reacts to
        // how the account dialog ends.
        accountDialogFragment.setAccountDialogFragmentListener(object : AccountDialogFragment.AccountDialogFragmentListener {
            override fun didLoginSuccessfully(accountDialogFragment: AccountDialogFragment, response: CLZResponse?) {}
        })
        accountDialogFragment.setOnDismissListener {  }
        accountDialogFragment.show(fragmentManager, "FRAGMENT_TAG_ACCOUNT_DIALOG")
    }

    override fun onNegativeButtonClicked(fragment: ThreeButtonDialogFragment) {}

    override fun onNeutralButtonClicked(fragment: ThreeButtonDialogFragment) {}
}
