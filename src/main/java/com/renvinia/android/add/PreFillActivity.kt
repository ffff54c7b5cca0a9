/*
 * Dialog-style base activity that hosts one pre-fill fragment, chosen by the subclass through
 * getNewPrefillFragment, and titles its toolbar with toolBarTitle. onCreate reads the options,
 * settings-mode flag and multi-disc values from the launching intent and copies them onto the
 * fragment on every creation, including recreation after rotation. When the activity is finishing,
 * onStop has the fragment save its quick-fill values, and the Up button acts like Back.
 */
package com.renvinia.android.add

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

abstract class PreFillActivity : DialogWhenLargeActivity() {
	private lateinit var toolBar: Toolbar
	private lateinit var prefillFragment: PrefillFragment

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Taps outside the dialog-styled window must not finish the activity.
		setFinishOnTouchOutside(false)
		setContentView(R.layout.activity_maintenance)

		toolBar = findViewById(R.id.toolbar)
		setSupportActionBar(toolBar)

		supportActionBar?.title = toolBarTitle
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		val prefillOptions = intent.getSerializableExtra(INTENT_EXTRA_OPTIONS) as? PrefillActivityOptions
		val isSettingsMode = intent.getBooleanExtra(INTENT_EXTRA_SETTINGS_MODE, false)

		if (savedInstanceState == null) {
			prefillFragment = getNewPrefillFragment()

			supportFragmentManager.beginTransaction()
					.add(R.id.root_framelayout, prefillFragment, FRAGMENT_TAG_PREFILL)
					.commit()
		} else {
			// After recreation the fragment manager has already restored the fragment, so it is
			// fetched by tag; adding a new one would stack a second copy.
			prefillFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_PREFILL) as PrefillFragment

		}
		// Set on every creation, whether the fragment is new or restored, so the fragment always
		// reflects the current intent.
		prefillFragment.prefillOptions = prefillOptions
		prefillFragment.inSettingsMode = isSettingsMode
		prefillFragment.isAddingAsMultiDisc = intent.getBooleanExtra(INTENT_EXTRA_ADDING_IN_MULTI_DISC, false)
		prefillFragment.numAddingAsMultiDisc = intent.getIntExtra(INTENT_EXTRA_NUM_ADDING, 0)

		if (isSettingsMode) {
			supportActionBar?.title = "Pre-fill Settings"
		}

		val rootView: View = findViewById(R.id.coordinatorLayout)!!
		rootView.doOnApplyWindowInsetsPadding { v: View, windowInsets: WindowInsetsCompat, relativePadding: InitialPadding ->
			val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
			v.setPadding(v.paddingLeft, relativePadding.top + bars.top,
					v.paddingRight, v.paddingBottom)
		}
	}

	override fun onStop() {
		super.onStop()
		// isFinishing filters out stops from rotation or backgrounding, so values are saved only
		// when the screen is really closing.
		if (isFinishing) {
			prefillFragment.saveQuickFillValues()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == android.R.id.home) {
			onBackPressed()
			true
		} else {
			super.onOptionsItemSelected(item)
		}
	}

	abstract val toolBarTitle: String
	abstract fun getNewPrefillFragment(): PrefillFragment

	companion object {
		const val REQUEST_CODE = 65
		const val INTENT_EXTRA_OPTIONS = "INTENT_EXTRA_OPTIONS"
		const val INTENT_EXTRA_SETTINGS_MODE = "INTENT_EXTRA_SETTINGS_MODE"
		const val INTENT_EXTRA_ADDING_IN_MULTI_DISC = "INTENT_EXTRA_ADDING_IN_MULTI_DISC"
		const val INTENT_EXTRA_NUM_ADDING = "INTENT_EXTRA_NUM_ADDING"
		const val RESULT_EXTRA_QUICKFILLDATA = "RESULT_EXTRA_QUICKFILLDATA"
		const val FRAGMENT_TAG_PREFILL = "FRAGMENT_TAG_PREFILL"
	}
}
