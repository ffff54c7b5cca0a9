/*
 * Drives a login form. onViewCreated fills the user-name field and wires both the button and the
 * password keyboard action to logIn. logIn checks both fields, asks the listener to show loading,
 * and runs AccountQuery.logIn in the fragment's lifecycle scope. Prefs and AppConstants are taken
 * from the application object in onCreate, which runs before the view exists, so they are set
 * before any tap can reach logIn. The listener and the prefill name are plain fields, so after
 * recreation they are null until the host sets them again.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import kotlinx.coroutines.launch

/**
 * Log in to the account with e-mail (user name) and password. On success the user name and the
 * tokens from the reply are stored; the listener gets the response either way.
 */
class LoginFragment : RoboORMSherlockFragment() {

    /**
     * Within this class only shouldShowLoading and loginFragmentDidLogIn are invoked. Hiding the
     * loading state after a reply is left to the host, and the log-out callbacks are not used here
     * at all.
     */
    interface LoginFragmentListener {
        fun shouldShowLoading()
        fun shouldHideLoading()
        fun loginFragmentDidLogIn(loginFragment: LoginFragment, response: CLZResponse)
        fun willLogOut()
        fun didLogOut()
    }

    private var loginFragmentListener: LoginFragmentListener? = null
    /**
     * Read only in onViewCreated, so it must be set before the view is created to have any effect.
     * A non-empty e-mail in the arguments still takes precedence over it.
     */
    private var prefillUserName: String? = null

    private lateinit var prefs: Prefs
    private lateinit var appConstants: AppConstants

    private lateinit var userNameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button

    fun setLoginFragmentListener(listener: LoginFragmentListener?) {
        loginFragmentListener = listener
    }

    fun setPrefillUserName(userName: String?) {
        prefillUserName = userName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = CLZApplication.getInstance().prefs
        appConstants = CLZApplication.getInstance().appConstants
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userNameEditText = view.findViewById(R.id.usernameTextInputEditText)
        passwordEditText = view.findViewById(R.id.passwordTextInputEditText)
        loginButton = view.findViewById(R.id.loginButton)

        // An e-mail handed over in the arguments (e.g. after a sign-up with a known address) wins
        // over the prefill name; without either the stored user name is offered.
        val email = arguments?.getString("email")
        // TextUtils.isEmpty treats null and "" alike. Example: no e-mail argument and prefill
        // "user1" gives "user1". If both are null or empty, the stored prefs.clzUserName is used,
        // which may itself be null and leaves the field empty.
        val userName = when {
            !TextUtils.isEmpty(email) -> email
            !TextUtils.isEmpty(prefillUserName) -> prefillUserName
            else -> prefs.clzUserName
        }
        // Set only on a first creation; after recreation the field keeps what the user had typed,
        // as restored by the framework.
        if (savedInstanceState == null) {
            userNameEditText.setText(userName)
        }

        loginButton.setOnClickListener { logIn() }
        // Done or Go on the keyboard submits. Returning true consumes the action, while false
        // leaves every other action, such as Next, to its default handling.
        passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                logIn()
                true
            } else {
                false
            }
        }
    }

    private fun logIn() {
        // Only the user name is trimmed; leading or trailing spaces in the password are kept and
        // sent as typed.
        val userName = userNameEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        if (userName.isEmpty() || password.isEmpty()) {
            // After trimming, a user name of only spaces counts as empty. In that case nothing is
            // sent and loading is never shown.
            ThreeButtonDialogFragment.newInstance("Error", "Please enter your e-mail address and password.")
                .show(childFragmentManager)
            return
        }
        // A detached fragment has no context; the tap is then dropped before loading is shown.
        val context = context ?: return

        loginFragmentListener?.shouldShowLoading()

        // The coroutine belongs to the fragment's lifecycle. If it is cancelled by the fragment's
        // destruction while waiting, neither the login is stored nor the listener told.
        lifecycleScope.launch {
            val response = AccountQuery.logIn(context, appConstants.connectUtilAppName, userName, password)
            if (!response.isError) {
                // The listener call below also runs for error replies, so the host must check
                // response.isError itself.
                AccountQuery.storeLogin(prefs, userName, response)
            }
            loginFragmentListener?.loginFragmentDidLogIn(this@LoginFragment, response)
        }
    }
}
