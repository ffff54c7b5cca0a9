/*
 * Provides the shared screen for picking look-up items from a pick list, while subclasses decide
 * whether the apply button shows and what pressing it does. onCreate reads the pick list
 * identifier from the intent and resolves it through the application's provider. It stores the
 * result in managePickListInfo for subclasses and titles the toolbar from it. The screen opens
 * with a slide-from-bottom animation and closes with a matching slide-to-bottom one.
 */
package com.renvinia.android.lookupitempicker

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

abstract class LookUpItemPickerActivity : DialogWhenLargeActivity() {

	private lateinit var toolbar: Toolbar
	private lateinit var applyButton: Button
	
	lateinit var pickListInfoProvider: PickListInfoProvider
	lateinit var managePickListInfo: ManagePickListInfo
	abstract val shouldShowApplyButton: Boolean
	
	override fun onCreate(savedInstanceState: Bundle?) {
		// The provider is set before super.onCreate, so it is already available while the base
		// activity's onCreate runs.
		pickListInfoProvider = CLZApplication.instance.pickListInfoProvider
		super.onCreate(savedInstanceState)
		
		overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_stay)
		
		setContentView(R.layout.activity_lookupitempicker)
		
		toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)
		
		applyButton = findViewById(R.id.applyButton)
		applyButton.setOnClickListener { applyButtonPushed() }
		
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		val pickListInfoIdentifier = intent.getStringExtra(INTENT_EXTRA_PICKLIST_INFO_IDENTIFIER)
		// The intent must carry an identifier, and the provider must know a pick list for it. If
		// either is missing, the !! throws.
		val pickListInfo = pickListInfoProvider.getPickListInfoForIndentifier(pickListInfoIdentifier!!)!!

		managePickListInfo = pickListInfo
		
		if (shouldShowApplyButton) {
			applyButton.visibility = View.VISIBLE
		} else {
			applyButton.visibility = View.GONE
		}
		
		// For example, a pick list titled Genres gives the toolbar title Select Genres.
		supportActionBar?.title = "Select " + pickListInfo.title
		
		val coordinatorLayout: View = findViewById(R.id.coordinatorLayout)
		coordinatorLayout.doOnApplyWindowInsetsPadding { view, windowInsets, insets ->
			val innerPadding = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

			// The system-bar top inset is added to the top value supplied by the helper, which
			// keeps the content below the status bar. The other three paddings stay as they are.
			val top = insets.top + innerPadding.top
			view.setPadding(
				view.paddingLeft,
				top,
				view.paddingRight,
				view.paddingBottom
			)
		}
	}
	
	abstract fun applyButtonPushed()
	
	override fun finish() {
		super.finish()
		
		overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_to_bottom)
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// The toolbar's up arrow acts like back, and the event is reported as handled.
			android.R.id.home -> this.onBackPressed()
			else -> return super.onOptionsItemSelected(item)
		}
		
		return true
	}
	
	companion object {
		const val INTENT_EXTRA_PICKLIST_INFO_IDENTIFIER = "INTENT_EXTRA_PICKLIST_INFO_IDENTIFIER"
		const val INTENT_EXTRA_PRESELECTED_VALUES = "INTENT_EXTRA_PRESELECTED_VALUES"
		const val PICKER_RESULT = "PICKER_RESULT"
		const val FRAGMENT_TAG_PICKER = "FRAGMENT_TAG_PICKER"
	}
}
