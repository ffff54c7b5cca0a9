/*
 * Hosts the account flow in a dialog that shows one of three child screens in the same frame:
 * sign-up, login or a logged-in view. On first creation the screen is chosen from the stored user
 * name and access token. The children report back through listener objects held as fields here;
 * these toggle a shared loading overlay, move between screens and forward a successful login to
 * the outer listener. After recreation the children are found again by tag and their listeners
 * reattached, and a pending sign-up result is restored from saved state so the success dialog can
 * still deliver it.
 */
package com.renvinia.android.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.renvinia.R
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getAccessToken

import kotlinx.coroutines.launch

class AccountDialogFragment : RoboORMSherlockDialogFragment() {
    /**
     * Receives only non-error responses: a login at once, and a sign-up only after its success
     * dialog has been answered.
     */
    interface AccountDialogFragmentListener  {
        fun didLoginSuccessfully(accountDialogFragment: AccountDialogFragment, response: CLZResponse?)
    }

    private lateinit var toolbar: Toolbar

    /**
     * This and iapHelper are taken from the application singleton in onCreate, so neither may be
     * read before it runs.
     */
    internal lateinit var appConstants: AppConstants

    internal lateinit var iapHelper: IapHelper

    /**
     * Each child reference stays null until that screen is created here or found by tag after
     * recreation.
     */
    private var signUpFragment: SignUpFragment? = null
    private var loginFragment: LoginFragment? = null
    private var loggedInFragment: LoggedInFragment? = null
    private var loadingView: View? = null

    private lateinit var prefs: Prefs

    /**
     * Guards showLoading and hideLoading so repeated calls from several children do not re-toggle
     * the overlay.
     */
    private var isLoading: Boolean = false

    private var accountDialogFragmentListener: AccountDialogFragmentListener? = null
    /**
     * Read only in onCreate when there is no saved state, so it must be set before the dialog is
     * created.
     */
    private var skipSignUp: Boolean = false
    /**
     * Passed on only when the login screen is the first screen; pushLoginFragment does not use it.
     */
    var prefillUserName: String? = null
    /**
     * Held between a successful sign-up and the answer to its success dialog; saved as its result
     * string so it survives recreation.
     */
    var signUpSuccessResponse: CLZResponse? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.accountdialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setTitle("CLZ Account")

        // Back pops the child back stack first and only dismisses the dialog when it is empty
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                if (childFragmentManager.backStackEntryCount >= 1) {
                    childFragmentManager.popBackStack()
                } else {
                    dismiss()
                }
                // Consuming the event keeps the dialog's own back handling from running.
                return@setOnKeyListener true
            }
            false
        }
        dialog?.setCanceledOnTouchOutside(true)

        loadingView = view.findViewById(R.id.simple_progress)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dependencies are fetched before super.onCreate, which restores the child fragments on
        // recreation.
        val clzApplication = CLZApplication.getInstance()
        iapHelper = clzApplication.iapHelper
        appConstants = clzApplication.appConstants
        prefs = clzApplication.prefs

        super.onCreate(savedInstanceState)
        isCancelable = false

        // A screen is added only on a fresh creation; on recreation the child manager has already
        // restored the shown screen, and adding one again would stack a duplicate.
        if (savedInstanceState == null) {
            // For example, skipSignUp false with an empty stored name gives sign-up; a stored name
            // without an access token gives login; a stored name with a token gives the logged-in
            // screen.
            if (!skipSignUp && TextUtils.isEmpty(prefs.clzUserName)) {
                signUpFragment = SignUpFragment().apply {
                    setOnSignUpListener(signUpListener)
                }

                signUpFragment?.also { fragment ->
                    childFragmentManager
                            .beginTransaction()
                            .add(R.id.root_framelayout, fragment, FRAGMENT_TAG_SIGNUP)
                            .commit()
                }
            } else {
                val accessToken = prefs.getAccessToken()

                if (TextUtils.isEmpty(accessToken)) {
                    loginFragment = LoginFragment().apply {
                        setPrefillUserName(this@AccountDialogFragment.prefillUserName)
                    }

                    loginFragment?.also { fragment ->
                        childFragmentManager
                                .beginTransaction()
                                .add(R.id.root_framelayout, fragment, FRAGMENT_TAG_LOGIN)
                                .commit()
                    }
                } else {
                    loggedInFragment = LoggedInFragment().apply {
                        listener = loggedInFragmentListener
                    }

                    loggedInFragment?.also { fragment ->
                        childFragmentManager
                                .beginTransaction()
                                .add(R.id.root_framelayout, fragment, FRAGMENT_TAG_LOGGEDIN)
                                .commit()
                    }
                }
            }
        } else {
            // Each lookup is null unless that screen is in the manager, and listeners are set
            // again because the restored screens are new instances.
            signUpFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_SIGNUP) as? SignUpFragment
            signUpFragment?.setOnSignUpListener(signUpListener)

            loginFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_LOGIN) as? LoginFragment

            loggedInFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_LOGGEDIN) as? LoggedInFragment
            loggedInFragment?.listener = loggedInFragmentListener
            // With no saved string the response stays null, and the success dialog then delivers
            // nothing.
            signUpSuccessResponse = savedInstanceState.getString(STATE_SIGNUP_SUCCESS_RESPONSE)?.let { CLZResponse.parseResponse(it) }
        }

        // Covers both branches: a login screen created above or restored by tag gets its listener
        // here.
        loginFragment?.setLoginFragmentListener(loginFragmentListener)
        // Rebinds the success dialog's listener in case that dialog was restored while still open.
        ThreeButtonDialogFragment.bindListener(childFragmentManager, FRAGMENT_TAG_DIALOG_SIGNUP_SUCCESS, signupSuccessDialogListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores null when no sign-up result is pending.
        outState.putString(STATE_SIGNUP_SUCCESS_RESPONSE, signUpSuccessResponse?.result)
    }

    fun setAccountDialogFragmentListener(listener: AccountDialogFragmentListener?) {
        accountDialogFragmentListener = listener
    }

    fun setSkipSignUp(skipSignUp: Boolean) {
        this.skipSignUp = skipSignUp
    }

    /**
     * Reuses an existing login screen if there is one, and replaces its arguments only when a
     * non-empty email is given.
     */
    internal fun pushLoginFragment(email: String?) {
        hideLoading()

        if (loginFragment == null) {
            loginFragment = LoginFragment()
            loginFragment?.setLoginFragmentListener(loginFragmentListener)
        }

        if (!TextUtils.isEmpty(email)) {
            val bundle = Bundle()
            bundle.putString("email", email)
            loginFragment?.arguments = bundle
        }

        loginFragment?.also { fragment ->
            val ft = childFragmentManager.beginTransaction()
            // On the back stack so the key listener's pop returns to the screen that was replaced.
            ft.addToBackStack(null)
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out)
            ft.replace(R.id.root_framelayout, fragment, FRAGMENT_TAG_LOGIN)
            ft.commit()
        }
    }

    internal fun showLoading() {
        if (!isLoading) {
            isLoading = true
            loadingView?.visibility = View.VISIBLE
            // Raises the overlay above its sibling views so it is drawn over the current screen.
            loadingView?.bringToFront()
        }
    }

    internal fun hideLoading() {
        if (isLoading) {
            isLoading = false
            loadingView?.visibility = View.GONE
        }
    }

    private val signUpListener = object : SignUpFragment.OnSignUpListener {
        override fun alreadyHaveAccountButtonPushed(signUpFragment: SignUpFragment) {
            pushLoginFragment(null)
        }

        override fun showLoading() {
            this@AccountDialogFragment.showLoading()
        }

        override fun hideLoading() {
            this@AccountDialogFragment.hideLoading()
        }

        // The outer listener is not told here; a success is kept in signUpSuccessResponse and
        // delivered when the success dialog is answered.
        override fun didSignUp(signUpFragment: SignUpFragment, email: String?, loginResponse: CLZResponse) {
            if (!loginResponse.isError) {
                // Runs in the fragment's lifecycle scope, so the work is cancelled if the fragment
                // is destroyed; the overlay stays visible until the license call returns.
                lifecycleScope.launch {
                    iapHelper.getLicenseFromServer()
                    hideLoading()

                    signUpSuccessResponse = loginResponse

                    // Shown with a tag so onCreate can find it after recreation and rebind its
                    // listener.
                    ThreeButtonDialogFragment.newInstance("Sign up succeeded", "Your account has been created and your password has been sent to your email address.\nYou are logged in.", signupSuccessDialogListener)
                            .show(childFragmentManager, FRAGMENT_TAG_DIALOG_SIGNUP_SUCCESS)

                    AnalyticsHelper.logEvent("sign_up", null)
                }
            } else if (loginResponse.responseCode == 22) {
                // Shows the error, then moves to login with the entered email, on the back stack
                // above sign-up.
                hideLoading()
                ThreeButtonDialogFragment.newInstance("Error", "E-mail address is already in use. Please enter your password.")
                        .show(childFragmentManager)
                pushLoginFragment(email)
            } else if (loginResponse.responseCode == 3562) {
                hideLoading()
                // signupIapDialogListener acts only when wasConfirmed is true; any other answer
                // does nothing.
                ThreeButtonDialogFragment.newInstance("Subscription required", "In order to sign up for a CLZ Account you need an active subscription.", "Manage subscriptions", null, "Cancel", signupIapDialogListener)
                        .show(childFragmentManager)
            } else {
                hideLoading()

                ThreeButtonDialogFragment.newInstance("Error", loginResponse.responseMessage)
                    .show(childFragmentManager)
            }
        }
    }

    private val loginFragmentListener = object : LoginFragment.LoginFragmentListener {
        override fun shouldShowLoading() {
            showLoading()
        }

        override fun shouldHideLoading() {
            hideLoading()
        }

        override fun loginFragmentDidLogIn(loginFragment: LoginFragment, response: CLZResponse) {
            hideLoading()

            if (response.isError) {
                ThreeButtonDialogFragment.newInstance("Error", response.responseMessage)
                        .show(childFragmentManager)
                return
            }

            // Unlike sign-up, a successful login is passed to the outer listener immediately.
            accountDialogFragmentListener?.didLoginSuccessfully(this@AccountDialogFragment, response)
        }

        override fun willLogOut() {
            showLoading()
        }

        override fun didLogOut() {
            hideLoading()
        }
    }

    private val loggedInFragmentListener = object : LoggedInFragment.Listener {
        override fun willLogOut() {
            showLoading()
        }

        override fun didLogOut() {
            hideLoading()

            // A fresh login screen replaces the logged-in one without a back stack entry, so back
            // does not return to the account view.
            loginFragment = LoginFragment().apply {
                setLoginFragmentListener(this@AccountDialogFragment.loginFragmentListener)
            }

            loginFragment?.also { fragment ->
                if (!childFragmentManager.isStateSaved) {
                    val ft = childFragmentManager.beginTransaction()
                    ft.replace(R.id.root_framelayout, fragment, FRAGMENT_TAG_LOGIN)
                    ft.commit()
                }
            }
        }
    }

    /**
     * Runs whether or not the dialog was confirmed, and does nothing when no sign-up response is
     * pending.
     */
    internal val signupSuccessDialogListener = object : OneOrTwoButtonDialogListener {
        override fun dialogWasConfirmed(dialogFragment: OneOrTwoButtonDialogFragment?, wasConfirmed: Boolean) {
            signUpSuccessResponse?.let { response ->
                accountDialogFragmentListener?.didLoginSuccessfully(this@AccountDialogFragment, response)
            }
        }
    }

    internal val signupIapDialogListener = object : OneOrTwoButtonDialogListener {
        override fun dialogWasConfirmed(dialogFragment: OneOrTwoButtonDialogFragment?, wasConfirmed: Boolean) {
            if (wasConfirmed) {
                // Opens the Play Store's subscription page; a missing store app or activity ends
                // in the error dialog.
                val opened = try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_SUBSCRIPTIONS_URL)))
                    true
                } catch (ignored: Exception) {
                    false
                }

                if (!opened) {
                    ThreeButtonDialogFragment.newInstance("Error", "Failed to open Play Store")
                            .show(childFragmentManager)
                }
            }
        }
    }

    companion object {
        const val FRAGMENT_TAG_ACCOUNT_DIALOG = "FRAGMENT_TAG_ACCOUNT_DIALOG"

        private const val PLAY_STORE_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"

        /**
         * onCreate finds restored screens by these tags, so changing one breaks the restoration of
         * that screen.
         */
        private const val FRAGMENT_TAG_SIGNUP = "FRAGMENT_TAG_SIGNUP"
        private const val FRAGMENT_TAG_LOGIN = "FRAGMENT_TAG_LOGIN"
        private const val FRAGMENT_TAG_LOGGEDIN = "FRAGMENT_TAG_LOGGEDIN"

        private const val FRAGMENT_TAG_DIALOG_SIGNUP_SUCCESS = "FRAGMENT_TAG_DIALOG_SIGNUP_SUCCESS"
        /**
         * Bundle key for the result string of the pending sign-up response.
         */
        private const val STATE_SIGNUP_SUCCESS_RESPONSE = "STATE_SIGNUP_SUCCESS_RESPONSE"
    }
}
