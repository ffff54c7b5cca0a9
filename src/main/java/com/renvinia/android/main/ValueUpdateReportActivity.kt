/*
 * Base screen for a value-update report. It sets up a toolbar that uses a close icon as the up
 * button and takes its title from getToolBarTitle. It also adds a loading overlay that starts
 * hidden and pads the top by the system bar inset. Subclasses add the content and toggle the
 * overlay. The companion holds the intent extra keys and the fragment tag that subclasses share.
 */
package com.renvinia.android.main

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

abstract class ValueUpdateReportActivity : DialogWhenLargeActivity() {

	private lateinit var toolbar: Toolbar
    private lateinit var loadingFrameLayout: FrameLayout

    /**
     * This is called during onCreate, so an override must not rely on state that is set only after
     * super.onCreate.
     */
    open fun getToolBarTitle(): String {
        return "Updated Values"
    }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_value_update_report)

		toolbar = findViewById(R.id.toolbar)
		loadingFrameLayout = findViewById(R.id.loading)

		setSupportActionBar(toolbar)

		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			title = getToolBarTitle()
			setHomeAsUpIndicator(R.drawable.ic_clear)
		}

		// Returning true consumes every touch, which blocks the views underneath while the overlay
		// is visible.
		loadingFrameLayout.setOnTouchListener { _, _ -> true }
		loadingFrameLayout.visibility = View.GONE

		val coordinatorLayout = findViewById<View>(R.id.coordinatorLayout)
		coordinatorLayout.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
			val statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
			// The padding is computed from the initial padding, not the current one, so repeated
			// inset passes do not add up. For example, an initial 8 plus a 24 bar always gives 32.
			view.setPadding(view.paddingLeft, initialPadding.top + statusBars.top, view.paddingRight, view.paddingBottom)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Up is handled as back, which closes the screen.
		if (item.itemId == android.R.id.home) {
			onBackPressed()
			return true
		}

		return super.onOptionsItemSelected(item)
	}

    /**
     * Both toggles need onCreate to have run, because the overlay is lateinit.
     */
    fun showLoading() {
        loadingFrameLayout.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingFrameLayout.visibility = View.GONE
    }

	companion object {

		const val INTENT_EXTRA_COLLECTION_OLD_VALUE_CENTS: String = "INTENT_EXTRA_COLLECTION_OLD_VALUE_CENTS"
		const val INTENT_EXTRA_HIDE_OLD_VALUES: String = "INTENT_EXTRA_HIDE_OLD_VALUES"
		const val INTENT_EXTRA_UPDATERESULTS: String = "INTENT_EXTRA_UPDATERESULTS"

		const val FRAGMENT_TAG_VALUE_UPDATE_REPORT = "FRAGMENT_TAG_VALUE_UPDATE_REPORT"
	}

}
