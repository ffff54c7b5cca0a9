/*
 * Shows movie statistics by placing a movie statistics fragment in the content area of the
 * StatisticsActivity layout. If a fragment with the same tag already exists, it is reused rather
 * than added again. Tapping the toolbar home button acts like a back press.
 */
package com.renvinia.android.statistics

import android.os.Bundle
import android.view.MenuItem
import com.renvinia.R

class StatisticsActivityMovie : StatisticsActivity() {

	private var statisticsFragment: StatisticsFragmentMovie? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val fragment = supportFragmentManager.findFragmentByTag(
			FRAGMENT_TAG_STATISTICS) as? StatisticsFragmentMovie
		statisticsFragment = fragment
		// After a configuration change the fragment manager restores the tagged fragment. Adding a
		// new one here too would stack two copies.
		if (fragment == null) {
			statisticsFragment = StatisticsFragmentMovie()
			val fragmentTransaction = supportFragmentManager.beginTransaction()
			fragmentTransaction.add(R.id.contentRootView, statisticsFragment!!, FRAGMENT_TAG_STATISTICS).commit()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val itemId = item.itemId
		if (itemId == android.R.id.home) {
			onBackPressed()
			return true
		}

		return super.onOptionsItemSelected(item)
	}

	companion object {

		const val FRAGMENT_TAG_STATISTICS = "FRAGMENT_TAG_STATISTICS"
	}

}
