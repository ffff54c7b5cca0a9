/*
 * Offers sign-up by e-mail. A button opens EmailInputDialogFragment as a child dialog; its
 * listener calls signUp, which shows loading through the host listener, runs AccountQuery.signUp
 * in the lifecycle scope and, on success, stores the login before telling the host. The login text
 * view instead hands control to the host. The host listener is a plain field and is null after
 * recreation until set again, while the dialog's listener is reattached in onCreate.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import kotlinx.coroutines.launch

/**
 * Sign up for an account with an e-mail address; the server sends the password to that address
 * and logs the new account in. Users who have an account go on to the login screen.
 */
class SignUpFragment : RoboORMSherlockFragment() {

    /**
     * Within this class hideLoading is never invoked; the host has to hide the loading state
     * itself once didSignUp arrives.
     */
    interface OnSignUpListener {
        fun alreadyHaveAccountButtonPushed(signUpFragment: SignUpFragment)
        fun showLoading()
        fun hideLoading()
        fun didSignUp(signUpFragment: SignUpFragment, email: String?, loginResponse: CLZResponse)
    }

    private var onSignUpListener: OnSignUpListener? = null

    private lateinit var prefs: Prefs
    private lateinit var appConstants: AppConstants

    fun setOnSignUpListener(listener: OnSignUpListener?) {
        onSignUpListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = CLZApplication.getInstance().prefs
        appConstants = CLZApplication.getInstance().appConstants

        // The e-mail dialog may outlive a recreation; its listener is set again here.
        (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EMAIL_INPUT) as? EmailInputDialogFragment)?.listener = emailInputListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each tap creates a new dialog under the same tag; onCreate finds a restored one by that
        // tag.
        view.findViewById<Button>(R.id.signUpWithEmailButton).setOnClickListener {
            val dialog = EmailInputDialogFragment()
            dialog.listener = emailInputListener
            dialog.show(childFragmentManager, FRAGMENT_TAG_EMAIL_INPUT)
        }

        view.findViewById<TextView>(R.id.loginTextView).setOnClickListener {
            onSignUpListener?.alreadyHaveAccountButtonPushed(this)
        }
    }

    /**
     * Although it is declared after onCreate in the source, a property initializer runs during
     * construction, so it is already non-null when onCreate reattaches it to a restored dialog.
     */
    private val emailInputListener = object : EmailInputDialogFragment.Listener {
        override fun didEnterEmailAddress(fragment: EmailInputDialogFragment, email: String) {
            signUp(email)
        }
    }

    private fun signUp(email: String) {
        // Without a context, for example after detaching, the entered address is dropped and no
        // loading is shown.
        val context = context ?: return

        onSignUpListener?.showLoading()

        // Tied to the fragment's lifecycle. If it is cancelled while waiting for the reply, the
        // login is not stored and didSignUp is not called.
        lifecycleScope.launch {
            val response = AccountQuery.signUp(context, appConstants.connectUtilAppName, email)
            if (!response.isError) {
                // On success the entered address is stored as the user name, through the same
                // AccountQuery.storeLogin call that LoginFragment uses.
                AccountQuery.storeLogin(prefs, email, response)
            }
            // Also called for error replies, with the same address, so the host must check
            // loginResponse.isError.
            onSignUpListener?.didSignUp(this@SignUpFragment, email, response)
        }
    }

    companion object {
        private const val FRAGMENT_TAG_EMAIL_INPUT = "FRAGMENT_TAG_EMAIL_INPUT"
    }
}
