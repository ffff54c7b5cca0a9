/*
 * Shows the signed-in user's name, with links to change the email address and to log out. onCreate
 * takes prefs and app constants from the application instance, and onViewCreated reads them to
 * fill the view and wire the clicks. Logging out first calls willLogOut on the listener. It then
 * asks the server to log out in a coroutine tied to the fragment's lifecycle, clears stored
 * credentials and tokens, and finally calls didLogOut.
 */
package com.renvinia.android.fragment

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.getAccessToken
import com.renvinia.android.util.setAccessToken
import com.renvinia.android.util.setRefreshToken
import kotlinx.coroutines.launch

class LoggedInFragment : RoboORMSherlockFragment() {

    interface Listener {
        fun willLogOut()
        fun didLogOut()
    }

    var listener: Listener? = null

    private lateinit var userNameTextView: TextView
    private lateinit var changeEmailTextView: TextView
    private lateinit var logoutButton: Button

    lateinit var prefs: Prefs
    lateinit var appConstants: AppConstants

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = CLZApplication.instance.prefs
        appConstants = CLZApplication.instance.appConstants
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_loggedin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userNameTextView = view.findViewById(R.id.userNameTextView)
        changeEmailTextView = view.findViewById(R.id.changeEmailTextView)
        logoutButton = view.findViewById(R.id.logoutButton)

        userNameTextView.text = prefs.clzUserName
        changeEmailTextView.paintFlags = changeEmailTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        changeEmailTextView.setOnClickListener {
            // Does nothing while the fragment is detached; Uri.Builder encodes the query values,
            // so a user name containing '+' or '@' arrives intact.
            activity?.let { activity ->
                val uri: Uri = Uri.parse(CHANGE_EMAIL_BASE_URL).buildUpon()
                    .appendQueryParameter("email", prefs.clzUserName)
                    .appendQueryParameter("from", "change_email")
                    .build()

                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
       }

        logoutButton.setOnClickListener {
            val context = context ?: return@setOnClickListener

            listener?.willLogOut()

            // The response is only logged, not checked, so local credentials are cleared even
            // after a failed server logout; if the lifecycle ends first, the coroutine is
            // cancelled and neither the clearing nor didLogOut runs.
            lifecycleScope.launch {
                val response = QueryExecutor.logOut(context, appConstants.connectUtilAppName, prefs.getAccessToken())
                Log.d("hee", "${response.responseMessage}")

                prefs.clzUserName = ""
                prefs.clzPassword = ""
                prefs.setAccessToken("")
                prefs.setRefreshToken("")

                listener?.didLogOut()
            }
        }
    }

    companion object {
        private const val CHANGE_EMAIL_BASE_URL = "https://my.app.example/account"
    }
}
