/*
 * Shows a single-choice pick list and hands the chosen item back through the Contract.
 * createIntent clears ACTIVITY_RESULT and passes the pick-list identifier and preselected value.
 * onCreate attaches the fragment and its listener, and a click stores the item in ACTIVITY_RESULT
 * and finishes. parseResult then returns that field, which is null if nothing was picked.
 */
package com.renvinia.android.lookupitempicker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.renvinia.R
import com.renvinia.android.entity.LookUpItem

class SingleLookUpItemPickerActivity : LookUpItemPickerActivity() {

    override val shouldShowApplyButton: Boolean
        get() = false

    private lateinit var singleLookUpItemPickerFragment : SingleLookUpItemPickerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the fragment under this tag, so it is
        // reused rather than duplicated.
        singleLookUpItemPickerFragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_PICKER") as? SingleLookUpItemPickerFragment
            ?: SingleLookUpItemPickerFragment()
        intent.getStringExtra("INTENT_EXTRA_PRESELECTED_VALUES")?.let { preselectedValue ->
            singleLookUpItemPickerFragment.setPreselectedValues(listOf(preselectedValue))
        }

        // The cell provider, pick-list info and listener are plain properties, so they are
        // assigned again on each onCreate, including to a restored fragment.
        singleLookUpItemPickerFragment.apply {
            lookUpItemCellProvider = this@SingleLookUpItemPickerActivity.managePickListInfo.cellProvider
            managePickListInfo = this@SingleLookUpItemPickerActivity.managePickListInfo
            listener = object : SingleLookUpItemPickerFragment.Listener {
                override fun didPickValue(fragment: SingleLookUpItemPickerFragment, pickValue: LookUpItem) {
                    // This is the value Contract.parseResult returns; the result code is not
                    // consulted.
                    ACTIVITY_RESULT = pickValue

                    finish()
                }
            }
        }

        if (!singleLookUpItemPickerFragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .add(R.id.rootFrameLayout, singleLookUpItemPickerFragment, "FRAGMENT_TAG_PICKER")
                .commit()
        }
    }

    override fun applyButtonPushed() {
        singleLookUpItemPickerFragment.applyButtonPushed()
    }

    class Contract : ActivityResultContract<SingleLookUpItemPickerActivityInput, LookUpItem?>() {
        override fun createIntent(context : Context, input: SingleLookUpItemPickerActivityInput): Intent {
            // Cleared before each launch so a previous pick does not carry over into this one.
            ACTIVITY_RESULT = null

            return Intent(context, SingleLookUpItemPickerActivity::class.java).apply {
                putExtra("INTENT_EXTRA_PICKLIST_INFO_IDENTIFIER", input.pickListInfo.identifier)
                putExtra("INTENT_EXTRA_PRESELECTED_VALUES", input.preselectedValue)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): LookUpItem? = ACTIVITY_RESULT
    }

    companion object {
        var ACTIVITY_RESULT : LookUpItem? = null
    }
}
