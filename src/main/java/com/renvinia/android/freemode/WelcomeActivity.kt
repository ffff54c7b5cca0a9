/*
 * Sets up three ways forward. The subscribe button launches IAPActivity through its contract, the
 * login button opens AccountDialogFragment with setSkipSignUp(true), and the free-mode button asks
 * the license server for a token. A path that ends in a license allowing canDoBasicAppStuff goes
 * through finishWithResult. finishWithResult sets RESULT_OK and a start-adding flag, which the
 * nested Contract reads back. Subclasses supply only the catalog text. The helpers are taken from
 * the application object before super.onCreate runs.
 */
package com.renvinia.android.freemode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.fragment.AccountDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IAPActivity
import com.renvinia.android.iap.IapActivityInput
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.util.XMLQueryBuilder
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import kotlinx.coroutines.launch

/**
 * Shown when the license does not allow using the app: the user can start a subscription (the
 * subscription screen), log in with an account that has one, or start free mode, for which the
 * license server hands out a free-mode token. The result is true when the user can start adding
 * (a subscription or free mode started here).
 */
abstract class WelcomeActivity : DialogWhenLargeActivity() {

    /**
     * Read once in onCreate, after setContentView, to fill easilyCatalogTextView.
     */
    abstract val easilyCatalogText: String

    private lateinit var iapHelper: IapHelper
    private lateinit var prefs: Prefs
    private lateinit var appConstants: AppConstants

    private lateinit var iapActivityLauncher: ActivityResultLauncher<IapActivityInput>

    /**
     * The intent targets the class carried in the input, so one contract opens any subclass.
     * parseResult ignores the result code: backing out returns no intent and yields false, the
     * same value as a finish with startAdding false.
     */
    class Contract : ActivityResultContract<WelcomeActivityInput, Boolean>() {
        override fun createIntent(context: Context, input: WelcomeActivityInput): Intent {
            return Intent(context, input.welcomeActivityClass)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return intent?.getBooleanExtra(RESULT_EXTRA_START_ADDING, false) ?: false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so these fields are already set during the base class's
        // creation.
        val application = CLZApplication.instance
        iapHelper = application.iapHelper
        prefs = application.prefs
        appConstants = application.appConstants
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)

        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started. A false result, meaning no subscription, leaves this screen open.
        iapActivityLauncher = registerForActivityResult(IAPActivity.Contract()) { didSubscribe ->
            if (didSubscribe) {
                finishWithResult(true)
            }
        }

        findViewById<TextView>(R.id.easilyCatalogTextView).text = easilyCatalogText

        val startFreeModeButton = findViewById<Button>(R.id.startFreeModeButton)
        // Example: freeModeMaxCollectibles 100 and plural name "Comics" give the label "Start free
        // mode (up to 100 comics)".
        startFreeModeButton.text = "Start free mode (up to ${appConstants.freeModeMaxCollectibles} " +
                appConstants.collectibleNamePlural.lowercase() + ")"
        startFreeModeButton.setOnClickListener { startFreeMode() }

        findViewById<Button>(R.id.subscribeButton).setOnClickListener {
            iapActivityLauncher.launch(IapActivityInput(appConstants.iapActivityClass, false))
        }

        findViewById<Button>(R.id.loginButton).setOnClickListener { showLogin() }

        // Adds the system bar insets to the padding value passed in, top and bottom only, so the
        // content stays clear of the status and navigation bars.
        findViewById<View>(R.id.coordinatorLayout).doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(top = padding.top + systemBars.top, bottom = padding.bottom + systemBars.bottom)
        }
    }

    /**
     * Asks the license server for a free-mode token. With a token the license is fetched again and
     * the user can start adding; otherwise the server's message is shown.
     */
    private fun startFreeMode() {
        showIndeterminateLoadingDialog()
        lifecycleScope.launch {
            // The request names the start_free_mode action and carries the app name, a three-part
            // app version and the device-size string.
            val vars = XMLQueryBuilder.XMLQueryBuilderVars(
                "start_free_mode",
                appConstants.connectUtilAppName,
                ContextUtils.threeNumberAppVersionString(this@WelcomeActivity),
                ContextUtils.getDeviceSizeForContext(this@WelcomeActivity).xmlString
            )
            // Sends the built XML query to the license server and parses the reply with the
            // default parser. An error reply skips the token lookup below.
            val response = QueryExecutor.mangledQuery(
                this@WelcomeActivity, appConstants.connectUtilAppName, prefs,
                LICENSE_SERVER_URL, XMLQueryBuilder(vars).queryString(), CLZResponse.DefaultParser()
            )

            var token: String? = null
            if (!response.isError) {
                // The token is the text of freemodetoken under the data element. A missing
                // navigator or data element leaves token null.
                val navigator = VTDHelp.navigatorInRootForXMLString(response.result)
                if (navigator != null && VTDHelp.toFC(navigator, "data")) {
                    token = VTDHelp.textForTag(navigator, "freemodetoken")
                }
            }

            // A null or empty token means no free mode. A server error shows the server's message;
            // a successful reply without a token shows the fixed text.
            if (token.isNullOrEmpty()) {
                hideIndeterminateLoadingDialog()
                val message = if (response.isError) response.responseMessage else "No free mode available."
                ThreeButtonDialogFragment.newInstance("Free mode", message).show(supportFragmentManager, "FRAGMENT_TAG_FREE_MODE_ERROR")
                return@launch
            }

            // The token stays stored even if the license fetched next does not allow basic use. In
            // that case the loading dialog closes and the screen stays open with no message.
            prefs.freeModeAccessToken = token
            val licenseResponse = iapHelper.getLicenseFromServer()
            hideIndeterminateLoadingDialog()
            if (licenseResponse.license.canDoBasicAppStuff()) {
                finishWithResult(true)
            }
        }
    }

    /**
     * After a login the license is fetched again; with an account that allows using the app the
     * screen closes.
     */
    private fun showLogin() {
        val accountDialogFragment = AccountDialogFragment()
        accountDialogFragment.setSkipSignUp(true)
        accountDialogFragment.setAccountDialogFragmentListener(object : AccountDialogFragment.AccountDialogFragmentListener {
            override fun didLoginSuccessfully(accountDialogFragment: AccountDialogFragment, response: CLZResponse?) {
                showIndeterminateLoadingDialog()
                lifecycleScope.launch {
                    val licenseResponse = iapHelper.getLicenseFromServer()
                    hideIndeterminateLoadingDialog()
                    if (licenseResponse.license.canDoBasicAppStuff()) {
                        // Finishing here passes false, unlike subscribing or free mode, so the
                        // contract yields the same value as backing out.
                        finishWithResult(false)
                    }
                }
            }
        })
        accountDialogFragment.show(supportFragmentManager, FRAGMENT_TAG_ACCOUNT_DIALOG)
    }

    private fun finishWithResult(startAdding: Boolean) {
        val result = Intent()
        result.putExtra(RESULT_EXTRA_START_ADDING, startAdding)
        // RESULT_OK is used on every path; the caller's choice rests only on the extra that
        // Contract reads.
        setResult(RESULT_OK, result)
        finish()
    }

    companion object {
        private const val RESULT_EXTRA_START_ADDING = "RESULT_EXTRA_START_ADDING"
        private const val FRAGMENT_TAG_ACCOUNT_DIALOG = "FRAGMENT_TAG_ACCOUNT_DIALOG"
        private const val LICENSE_SERVER_URL = "https://validate.service.example/mobile/app"
    }
}
