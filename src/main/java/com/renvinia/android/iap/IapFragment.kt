/*
 * Renders the subscription screen from three sources: the license (kept in the license field,
 * falling back to the helper's), the plan details that the shared IapHelper gets from Play, and
 * the user name in Prefs. The fragment listens to the helper only between onResume and onPause.
 * Every license or product update ends in refreshContent, which redraws the status, prices, active
 * plan and login parts in one pass. Plan taps go through buySubscriptionProduct and the login
 * button through showLogin. Both show the host's loading dialog and hand the later steps to
 * buySubscriptionProductResult and didLoginSuccessfully.
 */
package com.renvinia.android.iap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.ProductDetails
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.fragment.AccountDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.BulletSpanner
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import kotlinx.coroutines.launch

/**
 * The subscription screen: the license status, what a subscription gives, a button per plan
 * (monthly, yearly) that starts the Play purchase, and a login for users who subscribed elsewhere.
 * A purchase or login only counts once the license fetched from the server says so.
 */
abstract class IapFragment : Fragment(), IapHelper.LicenseUpdateListener {

    /**
     * Texts the concrete screen supplies; onViewCreated puts the catalog text, the grandfathered
     * text and the standard then premium feature bullets into the layout.
     */
    abstract val premiumOnlineServiceBulletPoints: Array<String>
    abstract val grandfatheredBlockText: String
    abstract val standardFeatureBullets: Array<String>
    abstract val premiumFeatureBullets: Array<String>
    abstract val easilyCatalogText: String
    abstract val trialBullets: List<String>

    /**
     * Shared objects taken from the application in onCreate; they are lateinit, so nothing may
     * read them before onCreate runs.
     */
    internal lateinit var iapHelper: IapHelper
    private lateinit var prefs: Prefs
    private lateinit var appConstants: AppConstants

    /**
     * Last license received. It is null until onViewCreated copies the helper's license, and
     * refreshContent falls back to the helper's license while it is null.
     */
    var license: License? = null

    /**
     * Passed to buyIapProduct with each purchase; false unless setShouldSkipTrial was called.
     */
    private var shouldSkipTrial = false

    /**
     * Null when the host activity is not an IAPActivity, and then showLoading and hideLoading do
     * nothing.
     */
    internal val iapActivity: IAPActivity?
        get() = activity as? IAPActivity

    private var statusTextView: TextView? = null
    private var grandfatheredBlock: View? = null
    private var monthlyButton: SubscriptionButton? = null
    private var yearlyButton: SubscriptionButton? = null
    private var loggedInAsLabel: TextView? = null
    private var loginButton: Button? = null

    /**
     * With true the purchase starts without the free trial offer.
     */
    fun setShouldSkipTrial(skipTrial: Boolean) {
        shouldSkipTrial = skipTrial
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val application = CLZApplication.instance
        iapHelper = application.iapHelper
        prefs = application.prefs
        appConstants = application.appConstants
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_iap, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.easilyCatalogTextView).text = easilyCatalogText
        view.findViewById<TextView>(R.id.grandfatheredLabel).text = grandfatheredBlockText
        // Standard bullets come first and premium bullets after, in one bulleted text.
        view.findViewById<TextView>(R.id.featureBulletsTextview).text =
            BulletSpanner.addBulletSpans(standardFeatureBullets + premiumFeatureBullets)

        statusTextView = view.findViewById(R.id.appStatusTextView)
        grandfatheredBlock = view.findViewById(R.id.grandfatheredBlock)
        monthlyButton = view.findViewById(R.id.expiredMonthlyButton)
        yearlyButton = view.findViewById(R.id.expiredYearlyButton)
        loggedInAsLabel = view.findViewById(R.id.loggedInAsLabel)
        loginButton = view.findViewById(R.id.loginButton)

        monthlyButton?.setTitleText("Monthly")
        yearlyButton?.setTitleText("Yearly")
        // The product is read at tap time, so a tap before Play has sent the details passes null
        // and gets the "not available" dialog.
        monthlyButton?.setOnClickListener { buySubscriptionProduct(iapHelper.monthlyProduct) }
        yearlyButton?.setOnClickListener { buySubscriptionProduct(iapHelper.yearlyProduct) }
        loginButton?.setOnClickListener { showLogin() }

        // Starts from the helper's current license; later changes arrive through licenseDidUpdate.
        license = iapHelper.license
        refreshContent()
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed; the refresh picks up any license or product change that
        // came while the listener was removed.
        iapHelper.addLicenseUpdateListener(this)
        refreshContent()
    }

    override fun onPause() {
        super.onPause()
        iapHelper.removeLicenseUpdateListener(this)
    }

    override fun licenseDidUpdate(newLicense: License) {
        license = newLicense
        refreshContent()
    }

    override fun productsDidUpdate() {
        // The refresh changes views, so it is run on the UI thread; with no activity attached
        // nothing happens.
        activity?.runOnUiThread { refreshContent() }
    }

    fun showLoading() {
        iapActivity?.showLoading()
    }

    fun hideLoading() {
        iapActivity?.hideLoading()
    }

    /**
     * Shows the current license, the plan prices (or "..." until Play has sent them), the active
     * plan and the login state.
     */
    fun refreshContent() {
        // Listener callbacks and the login dialog's dismiss can arrive when there is no view, and
        // then there is nothing to draw.
        if (view == null) {
            return
        }
        val currentLicense = license ?: iapHelper.license

        statusTextView?.text = currentLicense.getLicenseLevelDescription()
        grandfatheredBlock?.visibility = if (currentLicense.isGrandfathered()) View.VISIBLE else View.GONE

        monthlyButton?.setPriceText(priceText(iapHelper.monthlyProduct, "month"))
        yearlyButton?.setPriceText(priceText(iapHelper.yearlyProduct, "year"))
        // Each button takes its own receipt flag, so both, one or neither can show as active.
        monthlyButton?.setIsActive(currentLicense.receiptIsSubscribedMonthly)
        yearlyButton?.setIsActive(currentLicense.receiptIsSubscribedYearly)

        val userName = prefs.clzUserName
        // A null or empty name counts as logged out: the label hides and the login button shows.
        if (userName.isNullOrEmpty()) {
            loggedInAsLabel?.visibility = View.GONE
            loginButton?.visibility = View.VISIBLE
        } else {
            loggedInAsLabel?.text = "Logged in as: $userName"
            loggedInAsLabel?.visibility = View.VISIBLE
            loginButton?.visibility = View.GONE
        }
    }

    private fun priceText(product: ProductDetails?, period: String): String {
        // Example: with no details yet this gives "... / month"; with a base plan price of "$4.99"
        // it gives "$4.99 / month".
        val price = product?.getBasePlanPricingPhase()?.formattedPrice ?: "..."
        return "$price / $period"
    }

    /**
     * A purchase that Play reports as failed shows Play's message; otherwise the outcome is judged
     * by the license from the server (buySubscriptionProductResult).
     */
    private fun buySubscriptionProduct(product: ProductDetails?) {
        // Without an attached activity the purchase flow cannot start, so the tap is dropped.
        val activity = activity ?: return
        if (product == null) {
            ThreeButtonDialogFragment.newInstance("Subscription", "The subscriptions are not available right now. Please try again later.")
                .show(childFragmentManager)
            return
        }

        // The error branch hides the loading dialog itself; on success it stays up and
        // buySubscriptionProductResult takes over.
        showLoading()
        iapHelper.buyIapProduct(activity, product, shouldSkipTrial) { clzIapResponse, _ ->
            lifecycleScope.launch {
                if (clzIapResponse.isError) {
                    hideLoading()
                    ThreeButtonDialogFragment.newInstance("Error", clzIapResponse.responseMessage).show(childFragmentManager)
                } else {
                    buySubscriptionProductResult(clzIapResponse)
                }
            }
        }
    }

    private fun showLogin() {
        val accountDialogFragment = AccountDialogFragment()
        // Only the login part is offered, since the button is for users who already have an
        // account.
        accountDialogFragment.setSkipSignUp(true)
        accountDialogFragment.setAccountDialogFragmentListener(object : AccountDialogFragment.AccountDialogFragmentListener {
            override fun didLoginSuccessfully(accountDialogFragment: AccountDialogFragment, response: CLZResponse?) {
                // Loading stays up while didLoginSuccessfully runs in the lifecycle scope.
                showLoading()
                lifecycleScope.launch {
                    this@IapFragment.didLoginSuccessfully()
                }
            }
        })
        // Any dismiss, including one after a login, redraws the screen so the "Logged in as" label
        // and the login button match Prefs.
        accountDialogFragment.setOnDismissListener { refreshContent() }
        accountDialogFragment.show(childFragmentManager, FRAGMENT_TAG_ACCOUNT_DIALOG)
    }

    companion object {
        private const val FRAGMENT_TAG_ACCOUNT_DIALOG = "FRAGMENT_TAG_ACCOUNT_DIALOG"
    }
}
