/*
 * Shows a free-trial screen with monthly and yearly purchase buttons, plus a login path for people
 * who already pay. onViewCreated wires the lazily found views and click handlers, then starts a
 * license check whose result becomes currentLicense. onResume and the account dialog's dismissal
 * both call refreshContent, which fills in prices and picks between the login prompt and the
 * logged-in-as line. Purchases and the license check after login show the host TrialActivity's
 * loading state and hide it in their callbacks. The listener properties let the host react when a
 * login finds a subscription or grandfathered status.
 */
package com.renvinia.android.iap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.renvinia.R
import com.renvinia.android.fragment.AccountDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.CLZResponse

abstract class TrialFragment : BaseIapFragment() {
    companion object {
        const val FRAGMENT_TAG_ACCOUNT_DIALOG = "FRAGMENT_TAG_ACCOUNT_DIALOG"
    }

    /**
     * Set in onViewCreated only when the host activity is a TrialActivity. When it is null,
     * showLoading and hideLoading do nothing.
     */
    var trialActivity: TrialActivity? = null

    var didStartTrialListener: (() -> Unit)? = null
    /**
     * Invoked after a login when the rechecked license is subscribed.
     */
    var didLoginListener: (() -> Unit)? = null
    /**
     * Invoked after a login when the license is grandfathered but not subscribed.
     */
    var didFindGrandfathered: (() -> Unit)? = null

    /**
     * Each lookup runs on first access and its result is cached, so these must first be touched
     * after the view exists. A first access while view is null caches null for good.
     */
    private val startTrialTextView by lazy { view?.findViewById<TextView>(R.id.startTrialTextView) }
    private val startMonthlyTrialButton by lazy { view?.findViewById<TrialScreenButton>(R.id.startMonthlyTrialButton) }
    private val startYearlyTrialButton by lazy { view?.findViewById<TrialScreenButton>(R.id.startYearlyTrialButton) }
    private val alreadyASubscriberTextView by lazy { view?.findViewById<TextView>(R.id.alreadyASubscriberTextView) }
    private val alreadySubscriberButton by lazy { view?.findViewById<Button>(R.id.alreadySubscribedButton) }
    private val loggedInAsTextView by lazy { view?.findViewById<TextView>(R.id.loggedInAsTextView) }

    /**
     * Null until the license check started in onViewCreated calls back.
     */
    var license : License? = null

    override val currentLicense: License?
        get() = license

    // Re-checks the license after a login through the account dialog
    private val loginListener = object : AccountDialogFragment.AccountDialogFragmentListener {
        // Subscribed takes precedence over grandfathered. Only when neither holds does a dialog
        // report that no subscription was found.
        override fun didLoginSuccessfully(accountDialogFragment: AccountDialogFragment, response: CLZResponse?) {
            showLoading()

            // Unlike the check in onViewCreated, this one passes true.
            iapHelper.checkLicense(true) { license ->
                hideLoading()

                if (license.isSubscribed()) {
                    didLoginListener?.invoke()
                } else if (license.isGrandfathered()) {
                    didFindGrandfathered?.invoke()
                } else {
                    ThreeButtonDialogFragment.newInstance("Login", "Successfully logged in, no active ${appConstants.appPrettyName} subscription found.").show(childFragmentManager)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_trial, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activityTmp = activity
        // A host of any other type leaves trialActivity null.
        trialActivity = if (activityTmp is TrialActivity) activityTmp else null

        startTrialTextView?.text = "Start your 7-day free trial:"

        startMonthlyTrialButton?.setTopText("7 days free, then")
        startYearlyTrialButton?.setTopText("7 days free, then")

        alreadyASubscriberTextView?.text = "Already paid for ${appConstants.appPrettyName}?"

        clzCoreDescriptionTextView?.setText(iapFragmentValues.clzCoreTextExtra)

        // Taps do nothing while the matching product details are still null.
        startMonthlyTrialButton?.setOnClickListener {
            monthlyProduct?.let { startTrialWith(it) }
        }

        startYearlyTrialButton?.setOnClickListener {
            yearlyProduct?.let {startTrialWith(it) }
        }

        alreadySubscriberButton?.text = "Log in to unlock the app"

        alreadySubscriberButton?.setOnClickListener {
            val fragment = AccountDialogFragment()
            fragment.setSkipSignUp(true)
            fragment.setAccountDialogFragmentListener(loginListener)
            // When the dialog closes, refreshContent runs, so a newly stored user name hides the
            // login prompt.
            fragment.setOnDismissListener { refreshContent() }
            fragment.showNow(childFragmentManager, FRAGMENT_TAG_ACCOUNT_DIALOG)
        }

        // This only records the result; the screen itself is not changed here.
        iapHelper.checkLicense(false) {
            license = it
        }
    }

    override fun onResume() {
        super.onResume()

        refreshContent()
    }

    /**
     * Loading is shown through the host activity and hidden in the purchase callback, whatever
     * result that callback receives.
     */
    private fun startTrialWith(product: ProductDetails) {
        trialActivity?.showLoading()

        activity?.let {
            iapHelper.buyIapProduct(it, product, false) { _, _ ->
                hideLoading()
            }
        }
    }

    override fun showLoading() {
        trialActivity?.showLoading()
    }

    override fun hideLoading() {
        trialActivity?.hideLoading()
    }

    /**
     * Loading is hidden only once both products are present. For example, with only the monthly
     * product loaded, the monthly button shows its price, the yearly button shows "... / year",
     * and loading stays visible.
     */
    override fun refreshContent() {
        if (monthlyProduct != null && yearlyProduct != null) {
            hideLoading()
        }

        startMonthlyTrialButton?.setBottomText("${monthlyProduct?.getBasePlanPricingPhase()?.formattedPrice ?: "..."} / month")
        startYearlyTrialButton?.setBottomText("${yearlyProduct?.getBasePlanPricingPhase()?.formattedPrice ?: "..."} / year")

        // This text is set even when no user name is stored; the visibility switch below then
        // hides it.
        loggedInAsTextView?.text = "Logged in as: ${prefs.clzUserName}"

        // A null or empty user name shows the login prompt and button. Otherwise only the
        // logged-in-as line is visible.
        if (prefs.clzUserName.isNullOrEmpty()) {
            alreadyASubscriberTextView?.visibility = View.VISIBLE
            alreadySubscriberButton?.visibility = View.VISIBLE
            loggedInAsTextView?.visibility = View.GONE
        } else {
            alreadyASubscriberTextView?.visibility = View.GONE
            alreadySubscriberButton?.visibility = View.GONE
            loggedInAsTextView?.visibility = View.VISIBLE
        }
    }
}
