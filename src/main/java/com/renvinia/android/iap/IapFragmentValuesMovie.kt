/*
 * Supplies the movie-specific texts and subscription-management link that the shared
 * in-app-purchase screens read from IapFragmentValues. It also fills the upsell view's core online
 * services description with a bulleted list.
 */
package com.renvinia.android.iap

import android.view.ViewGroup
import android.widget.TextView
import com.renvinia.android.util.BulletSpanner
import com.renvinia.javamobile.android.movies.R

object IapFragmentValuesMovie : IapFragmentValues() {
	override val toUseText: String = "You need a subscription to use\nthe CLZ Movies online services:"
	override val toUseGrandfathered: String = "Your CLZ Movies (Unlocked) status gives you access to:"
	override val clzCoreText: String = "for adding movies by title and barcode"
	override val clzCloudText: String = "for backups and syncing between devices"
	/**
	 * TrialFragment shows this longer core text in place of clzCoreText.
	 */
	override val clzCoreTextExtra: String = "for adding movies by title, barcode and IMDb number. Up-to-date IMDb ratings and votes."
	override val manageSubscriptionUrlClz: String = "https://my.vendor.example/mobile/movie"

	override fun configureUpsellView(upsellView: ViewGroup) {
		val onlineServicesMovies = upsellView.findViewById<TextView>(R.id.upsellCoreOnlineTextView)
		// Each array entry becomes one bulleted line through BulletSpanner. The upsell view must
		// contain upsellCoreOnlineTextView, because the lookup result is used without a null
		// check.
		val onlineServicesMoviesTexts = arrayOf("Adding movies by IMDb number/URL", "Get IMDb number of votes", "Update movies with current IMDb ratings and votes")
        onlineServicesMovies.text = BulletSpanner.addBulletSpans(onlineServicesMoviesTexts)
	}
}
