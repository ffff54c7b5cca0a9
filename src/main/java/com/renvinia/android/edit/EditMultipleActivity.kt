/*
 * Hosts a two-step bulk edit of the collectibles whose ids arrive in the launching intent. A field
 * picker fragment is shown first, and when the user confirms a selection, an edit fragment
 * replaces it on the back stack. Subclasses decide which picker and edit fragments are built, and
 * both fragments receive the single editMultipleIds list held here. Back and up presses go through
 * a check that offers to save, cancel or discard unsaved edits, and a successful save ends the
 * activity with a custom result code.
 */
package com.renvinia.android.edit

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.renvinia.R
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList

abstract class EditMultipleActivity : DialogWhenLargeActivity() {
    companion object {
        const val REQUEST_CODE_EDIT_ACTIVITY = 361
        const val EXTRA_EDIT_MULTIPLE_IDS = "EXTRA_EDIT_MULTIPLE_IDS"

        const val FRAGMENT_TAG_FIELD_PICKER = "FRAGMENT_TAG_FIELD_PICKER"
        const val FRAGMENT_TAG_EDIT_MULTIPLE = "FRAGMENT_TAG_EDIT_MULTIPLE"

        const val FRAGMENT_TAG_UNSAVED = "FRAGMENT_TAG_UNSAVED"
    }

    /**
     * Set in onCreate and read by getCollectibleSummaryString; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appConstants: AppConstants

    // views
    private val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) }
    /**
     * Lazy lookups like this one must not be touched before setContentView in onCreate, or
     * findViewById finds nothing.
     */
    private val loadingFrameLayout: FrameLayout by lazy { findViewById(R.id.loading) }

    // other
    private var pickEditFieldsFragment: PickEditFieldFragment? = null
    /**
     * The same instance is handed to both fragments, so they see the same ids.
     */
    var editMultipleIds: TIntArrayList = TIntArrayList()

    /**
     * Save runs the edit fragment's save procedure, Cancel only closes the dialog, and Discard
     * pops the back stack so the edit fragment is dropped and the picker returns.
     */
    private val unsavedOnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDIT_MULTIPLE) as? EditMultipleFragment<*>
            fragment?.startSaveProcedure()
        }

        override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            dialogFragment.dismiss()
        }

        override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            supportFragmentManager.popBackStack()
        }

    }

    abstract fun getNewPickEditFieldFragment(collectibleIds: TIntList): PickEditFieldFragment

    abstract fun getNewEditMultipleFragment(): EditMultipleFragment<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so it is ready when fragments restored during that call
        // attach.
        appConstants = CLZApplication.instance.appConstants

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_multiple)

        setSupportActionBar(toolbar)

        // swallow touches while the loading overlay is shown
        loadingFrameLayout.setOnTouchListener { v, event -> true }
        loadingFrameLayout.visibility = View.GONE

        if (intent != null) {
            val intArray = intent.getIntArrayExtra(EditMultipleActivity.EXTRA_EDIT_MULTIPLE_IDS)
            // A missing extra yields an empty list rather than null.
            editMultipleIds = TIntArrayList(intArray ?: IntArray(0))
        }

        var actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = "Select edit fields"
        }

        // After recreation the FragmentManager has already restored the picker, so it is looked up
        // by tag to avoid adding a second one.
        pickEditFieldsFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_FIELD_PICKER) as? PickEditFieldFragment
		if (pickEditFieldsFragment == null) {
			pickEditFieldsFragment = getNewPickEditFieldFragment(editMultipleIds)
			supportFragmentManager
				.beginTransaction()
                .add(R.id.root_framelayout, pickEditFieldsFragment!!, FRAGMENT_TAG_FIELD_PICKER)
				.commit()
		}

        // The title follows the visible step, e.g. three ids give "Edit 3 " followed by the
        // count-dependent collection name.
        supportFragmentManager.addOnBackStackChangedListener {
            actionBar = supportActionBar ?: return@addOnBackStackChangedListener

            val editMultipleFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDIT_MULTIPLE)
            if (editMultipleFragment != null) {
                actionBar?.title = "Edit " + getCollectibleSummaryString(TIntArrayList(editMultipleIds))
            } else {
                actionBar?.title = "Select edit fields"
            }
        }

        val coordinatorLayout: View = findViewById(R.id.coordinatorLayout)
        // The inset is added to the initial padding rather than the current one, so repeated inset
        // passes do not stack: initial 8 plus inset 24 stays 32.
        coordinatorLayout.doOnApplyWindowInsetsPadding { view, windowInsetsCompat, initialPadding ->
            val insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(top = initialPadding.top + insets.top)
        }
    }

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
                // Up is routed through onBackPressed so it gets the same unsaved-changes check.
                onBackPressed()
                return true
            }
			else -> return super.onOptionsItemSelected(item)
		}
	}

    fun showLoading() {
        loadingFrameLayout.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingFrameLayout.visibility = View.GONE
    }

    fun didSave() {
        AnalyticsHelper.logEvent("edit_multiple", null)

        // RESULT_FIRST_USER tells the caller that items were saved, as distinct from
        // RESULT_CANCELED.
        setResult(Activity.RESULT_FIRST_USER)
        finish()
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDIT_MULTIPLE) as? EditMultipleFragment<*>
        // The dialog is shown instead of navigating; without unsaved changes, the default back
        // pops the edit step or finishes from the picker.
        if (fragment != null && fragment.hasUnsavedChanges()) {
            val dialogFragment = ThreeButtonDialogFragment.newInstance(
                "Unsaved changes",
                "You have unsaved changes, what would you like to do?",
                "Save Changes",
                "Cancel",
                "Discard Changes",
                unsavedOnButtonClickListener)
            dialogFragment.show(supportFragmentManager, FRAGMENT_TAG_UNSAVED)
            return
        }

        super.onBackPressed()
    }

    /**
     * Called with the chosen options; a fresh edit fragment is built each time and added to the
     * back stack so back returns to the picker.
     */
    fun didPushEditButtonWithSelection(editFields: List<EditMultipleOption>) {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = getNewEditMultipleFragment()
        fragment.editOptions = editFields
        fragment.collectibleIds = editMultipleIds

        // The first pair animates the push, and the second pair animates the pop when going back.
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out)
        transaction.addToBackStack("hey")
        transaction.replace(R.id.root_framelayout, fragment, FRAGMENT_TAG_EDIT_MULTIPLE)
        transaction.commit()
    }

    /**
     * Open so subclasses can word the toolbar summary differently.
     */
    open fun getCollectibleSummaryString(collectibleIds: TIntList): String {
        return "${collectibleIds.size()} ${appConstants.collNameLowerCaseForCount(collectibleIds.size())}"
    }
}
