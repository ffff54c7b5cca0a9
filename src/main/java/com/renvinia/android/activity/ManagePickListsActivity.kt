/*
 * Hosts a screen for managing pick lists, either as a root list of all lists that drills into one
 * list, or as a single list chosen through an intent extra. The root and list fragments live in
 * the main panel and are found again by tag after recreation, when the activity re-attaches its
 * listeners to them. Picking or adding an item opens a detail fragment shown as a dialog. Closing
 * that dialog reloads the list. The action bar title follows whichever list fragment is present
 * and is refreshed on back-stack changes.
 */
package com.renvinia.android.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.fragment.ManagePickListDetailFragment
import com.renvinia.android.fragment.ManagePickListFragment
import com.renvinia.android.fragment.ManagePickListRootFragment
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

open class ManagePickListsActivity : DialogWhenLargeActivity(), ManagePickListRootFragment.ManagePickListRootFragmentListener {

	/**
	 * The class lets callers launch a subclass of this activity. A null info opens the root list
	 * of all pick lists.
	 */
	data class ManagePickListsActivityInput(val managePicklistsClass: Class<out ManagePickListsActivity>, val singleManagePickListInfo: ManagePickListInfo?)

	companion object {
		const val REQUEST_CODE_MANAGE_PICK_LIST = 578
		const val RESULT_KEY_DID_CHANGE = "RESULT_KEY_DID_CHANGE"
		private const val FRAGMENT_TAG_MPL_ROOT = "FRAGMENT_TAG_MPL_ROOT"
		private const val FRAGMENT_TAG_MPL = "FRAGMENT_TAG_MPL"
		private const val FRAGMENT_TAG_MPL_DETAIL = "FRAGMENT_TAG_MPL_DETAIL"
		/**
		 * Carries only the identifier, which onCreate turns back into an info through the pick
		 * list provider.
		 */
		const val INTENT_EXTRA_SINGLE_INFO_IDENTIFIER = "INTENT_EXTRA_SINGLE_INFO_IDENTIFIER"
	}

	private lateinit var mToolbar: Toolbar
	private var mMainPanel: FrameLayout? = null

	private lateinit var managePickListInfoProvider: PickListInfoProvider
	private lateinit var mManagePickListRootFragment: ManagePickListRootFragment
	/**
	 * Null until a list fragment is shown or found again by tag.
	 */
	private var mManagePickListFragment: ManagePickListFragment? = null
	private var mManagePickListDetailFragment: ManagePickListDetailFragment? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		managePickListInfoProvider = CLZApplication.getInstance().pickListInfoProvider
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_manage_pick_lists)

		mToolbar = findViewById(R.id.toolbar)
		setSupportActionBar(mToolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		setFinishOnTouchOutside(false)

		mMainPanel = findViewById<View>(R.id.layout_mainpanel) as FrameLayout

		// If the extra is missing, or the provider returns null for it, the root-list branch below
		// runs instead.
		val singleInfoIdentifier = intent.getStringExtra(INTENT_EXTRA_SINGLE_INFO_IDENTIFIER)
		val singleInfo = when {
			singleInfoIdentifier != null -> managePickListInfoProvider.getPickListInfoForIndentifier(singleInfoIdentifier)
			else -> null
		}
		if(singleInfo != null) {
			// After recreation the fragment manager has already restored the list fragment, so it
			// is reused and given the info and listener again rather than added twice.
			val restoredListFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MPL) as ManagePickListFragment?
			val managePickListFragment = restoredListFragment ?: singleInfo.managePickListFragment.newInstance() as ManagePickListFragment
			managePickListFragment.managePickListInfo = singleInfo
			managePickListFragment.managePickListFragmentListener = mManagePickListFragmentListener
			if(restoredListFragment == null) {
				setRoot(managePickListFragment, FRAGMENT_TAG_MPL, mMainPanel!!.id)
			}
			mManagePickListFragment = managePickListFragment
			supportActionBar?.setTitle("Manage " + singleInfo.title + " List")
		}
		else {
			// A null bundle means a first launch, so the root is created. Otherwise every fragment
			// is looked up by its tag, and the root is expected to exist because the first launch
			// added it.
			if(savedInstanceState == null) {
				mManagePickListRootFragment = ManagePickListRootFragment()
				setRoot(mManagePickListRootFragment, FRAGMENT_TAG_MPL_ROOT, R.id.layout_mainpanel)
			}
			else {
				mManagePickListRootFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MPL_ROOT) as ManagePickListRootFragment
				mManagePickListFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MPL) as ManagePickListFragment?
				mManagePickListDetailFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MPL_DETAIL) as ManagePickListDetailFragment?
			}

			// Listeners are set on each pass, including restored fragments, so callbacks reach
			// this activity instance.
			mManagePickListRootFragment.setManagePickListRootFragmentListener(this)
			if(mManagePickListFragment != null) {
				mManagePickListFragment!!.managePickListFragmentListener = mManagePickListFragmentListener
			}
			if(mManagePickListDetailFragment != null) {
				mManagePickListDetailFragment!!.setManagePickListDetailFragmentListener(mManagePickListDetailFragmentListener)
			}

			updateTitle()
		}

		// Pushes and pops both change which fragment holds the list tag, so the title is
		// recomputed after each change.
		supportFragmentManager.addOnBackStackChangedListener { updateTitle() }

		// Add the system bar top inset to the coordinator layout's top padding.
		findViewById<View>(R.id.coordinatorLayout).doOnApplyWindowInsetsPadding { v, windowInsets, padding ->
			val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
			// Adds the system bar's top inset to the padding passed in; for example, a padding of
			// 8 and a bar of 24 give a top padding of 32.
			val topPadding = padding.top + bars.top
			v.setPadding(v.paddingLeft, topPadding, v.paddingRight, v.paddingBottom)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if(item.itemId == android.R.id.home) {
			// Sends the Up button through the back dispatcher so it follows the same path as the
			// Back key.
			onBackPressedDispatcher.onBackPressed()
			return true
		}

		return super.onOptionsItemSelected(item)
	}

	/**
	 * Shows the list-specific title whenever a fragment is registered under the list tag, and the
	 * generic title otherwise.
	 */
	protected fun getActivtyTitle(): String {
		if(supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MPL) != null) {
			val managePickListFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MPL) as ManagePickListFragment?
			var screenTitle = "error"
			if(managePickListFragment != null) {
				val managePickListInfo = managePickListFragment.managePickListInfo
				screenTitle = "Manage " + managePickListInfo?.title + " List"
			}
			return screenTitle
		}
		else {
			return "Manage Pick Lists"
		}
	}

	/**
	 * Pops one pushed list before finishing. The root added by setRoot has no back-stack entry, so
	 * with zero entries the activity closes.
	 */
	override fun onBackPressed() {
		if(supportFragmentManager.backStackEntryCount > 0) {
			supportFragmentManager.popBackStack()
		}
		else {
			super.onBackPressed()
		}
	}

	private fun pushFragment(fragment: Fragment, fragmentTag: String, containerViewId: Int) {
		val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
		ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out)
		// Recording the replace lets a pop bring back the root fragment with the reverse
		// animations.
		ft.addToBackStack(null)
		ft.replace(containerViewId, fragment, fragmentTag)
		ft.commit()
		// Runs the commit at once so findFragmentByTag, which updateTitle relies on in
		// showListForInfo, already sees the new fragment.
		supportFragmentManager.executePendingTransactions()
	}

	/**
	 * The fragment shows itself through the fragment manager under the tag, outside the back
	 * stack, so a back-stack change never follows it.
	 */
	private fun showAsDialogOnLarge(fragment: OptionalFullscreenDialogFragment, fragmentTag: String, containerViewId: Int) {
		// never pushed
		fragment.show(supportFragmentManager, fragmentTag)
	}

	private fun updateTitle() {
		val actionBar = getSupportActionBar()
		if(actionBar != null) {
			actionBar.title = getActivtyTitle()
		}
		else {
			title = getActivtyTitle()
		}
	}

	private fun updateTitleWithDelay() {
		// Posts to the current thread's looper and runs updateTitle after 500 ms.
		Handler().postDelayed({ updateTitle() }, 500)
	}

	private fun setRoot(fragment: Fragment, fragmentTag: String, containerViewId: Int) {
		// Adds without a back-stack entry and with no enter animation, so the first screen appears
		// in place.
		supportFragmentManager.beginTransaction()
			.setCustomAnimations(0, 0, R.anim.push_right_in, R.anim.push_right_out)
			.apply { this.add(containerViewId, fragment, fragmentTag).commit() }
	}

	/**
	 * Runs when the detail fragment reports a change: it closes the detail dialog found by tag,
	 * then reloads the visible list's rows.
	 */
	private val mManagePickListDetailFragmentListener = ManagePickListDetailFragment.ManagePickListDetailFragmentListener {
		(supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MPL_DETAIL) as ManagePickListDetailFragment?)?.dismiss()
		val managePickListFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MPL) as ManagePickListFragment?
		managePickListFragment?.reloadRecyclerViewData()
	}

	private val mManagePickListFragmentListener: ManagePickListFragment.ManagePickListFragmentListener = object : ManagePickListFragment.ManagePickListFragmentListener {
		override fun didPickLookUpItem(managePickListFragment: ManagePickListFragment, lookUpItem: LookUpItem?) {
			val managePickListInfo = managePickListFragment.managePickListInfo
			// The detail class is created by reflection, so it needs a no-argument constructor.
			val managePickListDetailFragment = managePickListInfo!!.detailFragmentClass.newInstance() as ManagePickListDetailFragment
			managePickListDetailFragment.setLookUpItem(lookUpItem)
			managePickListDetailFragment.setManagePickListInfo(mManagePickListFragment!!.managePickListInfo)
			managePickListDetailFragment.setManagePickListDetailFragmentListener(mManagePickListDetailFragmentListener)
			// When the dialog closes with an item still set, the list scrolls to the picked item's
			// display name. It then reloads its data.
			managePickListDetailFragment.setOnDismissListener {
				if(managePickListDetailFragment.getLookUpItem() != null) {
					managePickListFragment.scrollToItem = lookUpItem?.displayName
				}
				managePickListFragment.reloadData()
			}
			showAsDialogOnLarge(managePickListDetailFragment, FRAGMENT_TAG_MPL_DETAIL, mMainPanel!!.id)
			mManagePickListDetailFragment = managePickListDetailFragment
		}

		override fun addNewLookUpItem(managePickListFragment: ManagePickListFragment) {
			val managePickListInfo = managePickListFragment.managePickListInfo
			val managePickListDetailFragment = managePickListInfo!!.detailFragmentClass.newInstance() as ManagePickListDetailFragment
			managePickListDetailFragment.setManagePickListInfo(managePickListInfo)
			// Replaces the shared detail listener with one that scrolls to the newly saved item
			// before reloading.
			managePickListDetailFragment.setHideWarning(true)
			managePickListDetailFragment.setManagePickListDetailFragmentListener {
				managePickListDetailFragment.dismiss()
				if(it.lookUpItem != null) {
					managePickListFragment.scrollToItem = it.lookUpItem!!.displayName
				}
				managePickListFragment.reloadData()
			}
			managePickListDetailFragment.setOnDismissListener {
				if(managePickListDetailFragment.getLookUpItem() != null) {
					// Uses the item the detail fragment holds at dismissal, which may have been
					// created while the dialog was open.
					managePickListFragment.scrollToItem = managePickListDetailFragment.getLookUpItem().displayName
				}
				managePickListFragment.reloadData()
			}
			showAsDialogOnLarge(managePickListDetailFragment, FRAGMENT_TAG_MPL_DETAIL, mMainPanel!!.id)
			mManagePickListDetailFragment = managePickListDetailFragment
			updateTitleWithDelay()
		}
	}

	override fun onInfoPicked(fragment: ManagePickListRootFragment, info: ManagePickListInfo) {
		showListForInfo(info)
	}

	/**
	 * Each pick pushes a new list fragment onto the back stack, so Back returns to the root. The
	 * title is updated straight away because pushFragment executes the transaction at once.
	 */
	fun showListForInfo(info: ManagePickListInfo) {
		val managePickListFragment = info.managePickListFragment.newInstance() as ManagePickListFragment
		managePickListFragment.managePickListInfo = info
		managePickListFragment.managePickListFragmentListener = mManagePickListFragmentListener
		pushFragment(managePickListFragment, FRAGMENT_TAG_MPL, mMainPanel!!.id)
		mManagePickListFragment = managePickListFragment
		updateTitle()
	}

	/**
	 * Launches the given activity class, adding the identifier only when a single list is
	 * requested, and reports whether anything changed.
	 */
	class Contract : ActivityResultContract<ManagePickListsActivityInput, Boolean>() {

		override fun createIntent(context: Context, input: ManagePickListsActivityInput): Intent {
			val intent = Intent(context, input.managePicklistsClass)
			if(input.singleManagePickListInfo != null) {
				intent.putExtra(ManagePickListsActivity.INTENT_EXTRA_SINGLE_INFO_IDENTIFIER, input.singleManagePickListInfo!!.identifier)
			}
			return intent
		}

		override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
			// Returns false when the intent is null or lacks the key, whatever the result code.
			return intent?.getBooleanExtra(RESULT_KEY_DID_CHANGE, false) ?: false
		}
	}
}
