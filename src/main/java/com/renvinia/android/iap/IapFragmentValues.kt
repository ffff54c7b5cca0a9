package com.renvinia.android.iap

import android.view.ViewGroup

/**
 * The app-specific texts of the subscription and trial screens.
 */
abstract class IapFragmentValues {
	abstract val toUseText: String
	abstract val toUseGrandfathered: String
	abstract val clzCoreText: String
	abstract val clzCloudText: String
	abstract val clzCoreTextExtra: String
	abstract val manageSubscriptionUrlClz: String

	/**
	 * Fills the app-specific parts of the upsell view (layout upsell_view).
	 */
	abstract fun configureUpsellView(upsellView: ViewGroup)
}
