/*
 * Base class for subscription screens. onCreate takes IapHelper, Prefs and AppConstants from the
 * application object. While resumed, the fragment is registered with that helper as a
 * license-update listener, so both license and product changes lead to refreshContent. The product
 * getters read through to the helper on every access instead of keeping their own copy.
 */
package com.renvinia.android.iap

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.ProductDetails
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.util.Prefs

/**
 * Base of the screens that sell a subscription: the helpers they use, the plans Play offers and
 * the app's texts. Subclasses show the license and refresh when it or the prices change.
 */
abstract class BaseIapFragment : Fragment(), IapHelper.LicenseUpdateListener {

    abstract val iapFragmentValues: IapFragmentValues

    abstract val currentLicense: License?

    abstract fun showLoading()

    abstract fun hideLoading()

    abstract fun refreshContent()

    protected lateinit var iapHelper: IapHelper
    protected lateinit var prefs: Prefs
    protected lateinit var appConstants: AppConstants

    protected val monthlyProduct: ProductDetails?
        get() = iapHelper.monthlyProduct

    protected val yearlyProduct: ProductDetails?
        get() = iapHelper.yearlyProduct

    /**
     * Resolved on first access and then kept, including a null result, so it must first be read
     * once the view exists.
     */
    protected val clzCoreDescriptionTextView: TextView? by lazy { view?.findViewById(R.id.clzCoreDescriptionTextView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        val application = CLZApplication.instance
        iapHelper = application.iapHelper
        prefs = application.prefs
        appConstants = application.appConstants
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Registered only between onResume and onPause; updates that arrive while paused do not
        // trigger refreshContent.
        iapHelper.addLicenseUpdateListener(this)
    }

    override fun onPause() {
        super.onPause()
        iapHelper.removeLicenseUpdateListener(this)
    }

    override fun licenseDidUpdate(newLicense: License) {
        // Called directly on whatever thread the helper uses; unlike productsDidUpdate, it is not
        // posted to the UI thread.
        refreshContent()
    }

    override fun productsDidUpdate() {
        // Posted to the UI thread. When the fragment has no activity, for example after detaching,
        // the refresh is skipped.
        activity?.runOnUiThread { refreshContent() }
    }
}
