/*
 * Runs the picker in multi-select mode by hosting a MultipleLookUpItemPickerFragment and
 * forwarding the apply button to it. Results travel through the companion's ACTIVITY_RESULT, not
 * the result intent. The Contract clears that value when it builds the launch intent, the
 * fragment's listener stores the chosen items before finishing, and parseResult returns whatever
 * the value holds.
 */
package com.renvinia.android.lookupitempicker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.renvinia.R
import com.renvinia.android.entity.LookUpItem

class MultipleLookUpItemPickerActivity : LookUpItemPickerActivity() {
	
	private lateinit var multipleLookUpItemPickerFragment: MultipleLookUpItemPickerFragment
	override val shouldShowApplyButton: Boolean = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// After recreation, the fragment manager already holds the fragment under this tag. The
		// existing fragment is reused so that a second one is not added.
		val restoredFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_PICKER) as? MultipleLookUpItemPickerFragment
		multipleLookUpItemPickerFragment = restoredFragment ?: MultipleLookUpItemPickerFragment()
		
		val preselectedValues = intent.getStringArrayListExtra(INTENT_EXTRA_PRESELECTED_VALUES)
		// Preselected values only seed a new fragment, so a restored fragment keeps its current
		// selection.
		if (restoredFragment == null && preselectedValues != null) {
			multipleLookUpItemPickerFragment.setPreselectedValues(preselectedValues)
		}
		
		// These properties are reassigned on every create, including for a restored fragment,
		// because the listener must call finish on the current activity instance.
		multipleLookUpItemPickerFragment.lookUpItemCellProvider = managePickListInfo.cellProvider
		multipleLookUpItemPickerFragment.managePickListInfo = managePickListInfo
		multipleLookUpItemPickerFragment.listener = object : MultipleLookUpItemPickerFragment.Listener {
			override fun didPickValues(fragment: MultipleLookUpItemPickerFragment, lookUpItems: List<LookUpItem>) {
				ACTIVITY_RESULT = lookUpItems
				this@MultipleLookUpItemPickerActivity.finish()
			}
		}
		
		if (restoredFragment == null) {
			val transaction = supportFragmentManager.beginTransaction()
			transaction.add(R.id.rootFrameLayout, multipleLookUpItemPickerFragment, FRAGMENT_TAG_PICKER).commit()
		}
	}

	override fun applyButtonPushed() {
		multipleLookUpItemPickerFragment.applyButtonPushed()
	}
	
	class Contract : ActivityResultContract<MultipleLookUpItemPickerActivityInput, List<LookUpItem>?>() {
		override fun createIntent(context: Context, input: MultipleLookUpItemPickerActivityInput): Intent {
			ACTIVITY_RESULT = null
			val i = Intent(context, MultipleLookUpItemPickerActivity::class.java)
			i.putExtra(INTENT_EXTRA_PICKLIST_INFO_IDENTIFIER, input.pickListInfo.identifier)
			input.preselectedValues?.let {
				// The values are copied into an ArrayList so they can be passed as an extra, which
				// onCreate reads back with getStringArrayListExtra.
				val arrayList = ArrayList(it)
				i.putExtra(INTENT_EXTRA_PRESELECTED_VALUES, arrayList)
			}

			return i
		}
	
		/**
		 * This ignores both resultCode and intent. If the picker was closed without applying, the
		 * result is the null that createIntent set.
		 */
		override fun parseResult(resultCode: Int, intent: Intent?): List<LookUpItem>? {
			return ACTIVITY_RESULT
		}
	}
	
	companion object {
		var ACTIVITY_RESULT: List<LookUpItem>? = null
	}
}
