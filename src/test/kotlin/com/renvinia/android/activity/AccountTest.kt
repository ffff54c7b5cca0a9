/*
 * Drives the account dialog the way a user would: signing up, logging out, a refused login and an
 * accepted one, and rebuilding the activity partway through. Each test launches the app, opens the
 * dialog from the drawer, and then checks two things: the views on screen and the stored name and
 * token in prefs. The rest of the app reads the login state from those prefs. The dialog answers
 * asynchronously, so every step that waits on it goes through waitFor.
 */
package com.renvinia.android.activity

import androidx.fragment.app.FragmentActivity
import com.renvinia.android.fragment.AccountDialogFragment
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.getAccessToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : CloudTest() {

    @Test fun aWrongPasswordIsRefusedTheMailedOneLogsInAndLoggingOutForgetsTheAccount() {
        launch()
        // signUp already closes the success message, so the stored user name must be set by the
        // time of the next assertion.
        drawer("clzAccountButton"); signUp("ike@home.test")
        assertEquals("ike@home.test", prefs.clzUserName)

        drawer("clzAccountButton")
        assertEquals(listOf("ike@home.test"), texts("userNameTextView"))
        tap("logoutButton")
        waitFor { views("loginButton").isNotEmpty() }
        // Logging out leaves both the stored user name and the access token empty.
        assertEquals("", prefs.clzUserName)
        assertEquals("", prefs.getAccessToken())

        // This password differs from the one mailed at sign-up, which follows the pass-<local
        // part> rule, so the login must be refused.
        type("usernameTextInputEditText", "ike@home.test"); type("passwordTextInputEditText", "pass-bob"); tap("loginButton")
        waitFor { views("Invalid username or password.").isNotEmpty() }
        tap("OK")
        assertEquals("", prefs.clzUserName)

        type("passwordTextInputEditText", "pass-ike"); tap("loginButton")
        // not its "Logged in" snackbar: Material holds a snackbar queued behind the sign-up's one weakly, and a GC may drop it
        waitFor { prefs.clzUserName == "ike@home.test" }
        // A token is only checked for being non-empty, because its value comes from the sign-in
        // side.
        assertTrue(prefs.getAccessToken().isNotEmpty())

        drawer("clzAccountButton")
        assertEquals(listOf("ike@home.test"), texts("userNameTextView"))
        tap("logoutButton")
        waitFor { views("loginButton").isNotEmpty() }
        back()
        assertEquals("", prefs.clzUserName)
        drawer("Sync with CLZ Cloud") // without an account, sync asks for one first
        assertTrue(views("signUpWithEmailButton").isNotEmpty())
    }

    @Test fun loggingOutAfterTheScreenWasRebuiltStillLeadsToTheLogIn() {
        launch()
        drawer("clzAccountButton"); signUp("jo@home.test")
        drawer("clzAccountButton")
        // The rebuild happens while the dialog is open, so the logout button tapped next belongs
        // to the rebuilt dialog.
        recreate()
        tap("logoutButton")
        waitFor { views("loginButton").isNotEmpty() }
        assertEquals("", prefs.clzUserName)
    }

    @Test fun theSignUpIsStillReportedWhenItsMessageIsClosedAfterTheScreenWasRebuilt() {
        launch()
        drawer("clzAccountButton")
        tap("signUpWithEmailButton"); type("emailEditText", "al@home.test"); enter("emailEditText")
        waitFor { views("Sign up succeeded").isNotEmpty() }
        recreate()
        var reported: CLZResponse? = null // the rebuilt dialog keeps no listener: one is bound again, as its caller would
        ((top as FragmentActivity).supportFragmentManager.findFragmentByTag(AccountDialogFragment.FRAGMENT_TAG_ACCOUNT_DIALOG) as AccountDialogFragment)
            .setAccountDialogFragmentListener(object : AccountDialogFragment.AccountDialogFragmentListener {
                override fun didLoginSuccessfully(accountDialogFragment: AccountDialogFragment, response: CLZResponse?) { reported = response }
            })
        tap("OK")
        // If the listener was never called, reported stays null, and comparing null with false
        // fails the test instead of letting it pass.
        assertEquals(false, reported?.isError)
    }
}
