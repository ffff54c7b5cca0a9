/*
 * A base edit fragment that hosts its form in a generated FrameLayout, picking a phone or tablet
 * view hierarchy from the smallest screen width. Values are loaded from the collectible, the
 * add-manually prefill or the view model, depending on whether state is being restored. onCreate
 * registers two activity-result launchers. The listener inner classes launch these for look-up
 * item fields and store the target field in singleLookUpItemToPickFor or
 * multipleLookUpItemToPickFor, so the result callback can write the picked names back and then
 * clear the target. Edit actions open a pick-list detail fragment for the item fetched or inserted
 * in the database, and copy its display name back into the field.
 */
package com.renvinia.android.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.fragment.ManagePickListDetailFragment
import com.renvinia.android.lookupitempicker.MultipleLookUpItemPickerActivity
import com.renvinia.android.lookupitempicker.MultipleLookUpItemPickerActivityInput
import com.renvinia.android.lookupitempicker.SingleLookUpItemPickerActivity
import com.renvinia.android.lookupitempicker.SingleLookUpItemPickerActivityInput
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.util.FilePathHelper

abstract class EditBaseFragmentMaterial : EditBaseFragment() {
	private lateinit var pickListInfoProvider: PickListInfoProvider

	private lateinit var appConstants: AppConstants
	private lateinit var database: Database
	private lateinit var filePathHelper: FilePathHelper

	private lateinit var singleLookUpItemPickerLauncher: ActivityResultLauncher<SingleLookUpItemPickerActivityInput>
	private lateinit var multipleLookUpItemPickerLauncher: ActivityResultLauncher<MultipleLookUpItemPickerActivityInput>

	/**
	 * Field that receives the pending single-picker result; it is set when a pick is launched and
	 * cleared by the result callback whether or not an item came back.
	 */
	var singleLookUpItemToPickFor: EditLookUpItem? = null
	var multipleLookUpItemToPickFor: EditMultipleLookUpItem? = null

	lateinit var rootFrameLayout: FrameLayout

	/**
	 * Layout of the hierarchy now in rootFrameLayout; onDestroyView resets it to null so the next
	 * onCreateView always rebuilds.
	 */
	var currentLayout: EditLayout? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		// These services are assigned before super.onCreate runs.
		pickListInfoProvider = CLZApplication.instance.pickListInfoProvider
		appConstants = CLZApplication.instance.appConstants
		database = CLZApplication.instance.database
		filePathHelper = CLZApplication.instance.filePathHelper

		super.onCreate(savedInstanceState)

		// Result launchers must be registered while the fragment is being created, before it is
		// started, which is why this happens in onCreate.
		singleLookUpItemPickerLauncher = registerForActivityResult(SingleLookUpItemPickerActivity.Contract()) { result: LookUpItem? ->
			result?.let {
				// A null result, such as a cancelled picker, leaves the field unchanged.
				this.singleLookUpItemToPickFor?.value = it.displayName
			}
			this.singleLookUpItemToPickFor = null
		}

		multipleLookUpItemPickerLauncher = registerForActivityResult(MultipleLookUpItemPickerActivity.Contract()) { result: List<LookUpItem>? ->
			result?.let {
				// The field's whole values list is replaced by the display names of the picked
				// items.
				multipleLookUpItemToPickFor?.values = LookUpItem.getDisplayStringList(it)
			}
			this.multipleLookUpItemToPickFor = null
		}
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val context = inflater.context

		// A new root with a fresh generated id is made on every call, so views from an earlier
		// root are not reused here.
		rootFrameLayout = FrameLayout(context)
		rootFrameLayout.id = View.generateViewId()

		// smallestScreenWidthDp does not change on rotation, so portrait and landscape get the
		// same layout.
		val smallestScreenWidthDp = resources.configuration.smallestScreenWidthDp
		val layout = EditLayout.editLayoutForWidthDp(smallestScreenWidthDp)

		if (layout != this.currentLayout) {
			currentLayout = layout

			removeEditViewsFromParent()

			val viewHierarchy = getViewHierarchyFor(layout, context)
			rootFrameLayout.addView(viewHierarchy)

			// Add-manually setup and prefill run only on a fresh start; on a restore, the values
			// come from the view model in onViewStateRestored instead.
			if (savedInstanceState == null && inAddManuallyMode) {
				configureForAddManually()

				// prefillData is applied first, then editPrefillValues.
				prefillData?.let { applyPrefill(it) }
				editPrefillValues?.let { prefillWithAddAutoValues(it) }
			}
		}
		this.currentLayout = layout

		return rootFrameLayout
	}

	abstract fun removeEditViewsFromParent()

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// In edit mode the collectible is loaded only on a fresh start, and the loaded values
		// become the baseline for recordInitialValues.
		if (!inAddManuallyMode) {
			val collectible = this.collectible
			if (savedInstanceState == null && collectible != null) {
				loadFromCollectible(collectible)
				recordInitialValues()
			}
			return
		}

		// In add-manually mode the prefill has already run in onCreateView, which comes before
		// this method, so the baseline includes the prefilled values.
		if (savedInstanceState == null) {
			recordInitialValues()
		}
	}

	override fun onViewStateRestored(savedInstanceState: Bundle?) {
		super.onViewStateRestored(savedInstanceState)

		// This runs after super has restored the view state, so the values from the view model
		// replace whatever the views restored.
		if (savedInstanceState != null) {
			loadValuesFromViewModel()
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()

		currentLayout = null
	}

	abstract fun getViewHierarchyForPhone(context: Context): View
	abstract fun getViewHierarchyForTablet(context: Context): View

	fun getViewHierarchyFor(currentLayout: EditLayout, context: Context): View {
		// The when has no else branch, so PHONE and TABLET must cover every EditLayout value.
		return when (currentLayout) {
			EditLayout.PHONE -> getViewHierarchyForPhone(context)
			EditLayout.TABLET -> getViewHierarchyForTablet(context)
		}
	}

	/**
	 * Click listener for a single look-up field: it opens the single picker for the pick list of
	 * mLookupItemClass.
	 */
	open inner class LookUpItemListenerImpl(
		val mLookupItemClass: Class<out LookUpItem?>
	) : EditLookUpItem.LookUpItemFieldListener {
		override fun onLookUpItemFieldClicked(lookUpItemField: EditLookUpItem) {
			// If no pick list is known for the class, the click is ignored.
			val pickListInfo = pickListInfoProvider.getPickListInfoForClass(mLookupItemClass) ?: return
			singleLookUpItemPickerLauncher.launch(SingleLookUpItemPickerActivityInput(pickListInfo, lookUpItemField.value))
			// The target is set after launch; this is fine because the result is delivered later
			// through the callback registered in onCreate.
			singleLookUpItemToPickFor = lookUpItemField
		}
	}

	fun getNewLookUpItemListenerImpl(mLookupItemClass: Class<out LookUpItem>) : LookUpItemListenerImpl {
		return LookUpItemListenerImpl(mLookupItemClass)
	}

	/**
	 * Adds an edit button that opens the detail screen for the item named in the field; clicks
	 * still open the picker through the parent class.
	 */
	inner class EditableLookUpItemListenerImpl(mLookupItemClass: Class<out LookUpItem>) : LookUpItemListenerImpl(mLookupItemClass), EditEditableLookUpItem.EditableLookUpItemFieldListener {
		override fun onEditButtonPushed(editEditableLookUpItem: EditEditableLookUpItem) {
			val pickListInfo = pickListInfoProvider.getPickListInfoForClass(mLookupItemClass) ?: return
			val newFragment = pickListInfo.detailFragmentClass.newInstance() as ManagePickListDetailFragment

			// The field's current text is looked up, or inserted if missing; when this returns
			// null, nothing is shown.
			val fromDB = database.getOrInsertLookUpItem(mLookupItemClass, editEditableLookUpItem.value)
			if (fromDB != null) {
				newFragment.lookUpItem = fromDB
				newFragment.setManagePickListInfo(pickListInfo)

				newFragment.setManagePickListDetailFragmentListener(object : ManagePickListDetailFragment.ManagePickListDetailFragmentListener {
					// When the detail screen asks to close, the field takes the name it holds and
					// the screen is dismissed; the dismiss listener then sets the final name.
					override fun requestClose(frag: ManagePickListDetailFragment) {
						editEditableLookUpItem.value = frag.lookUpItem.displayName
						frag.dismiss()
					}
				})

				// The dismiss listener also writes the name back, which covers dismissals that do
				// not go through requestClose.
				newFragment.setOnDismissListener {
					editEditableLookUpItem.value = newFragment.lookUpItem.displayName
				}

				editFragmentListener?.requestPushPickItemDetailFromBottom(newFragment, "FRAGMENT_TAG_VALUE_DETAIL")
			}
		}
	}

	/**
	 * Works like EditableLookUpItemListenerImpl, but after dismissal it reports to didEdit whether
	 * the detail fragment changed the item.
	 */
	abstract inner class EditableLookUpItemListenerImplWithEditedCallback(mLookupItemClass: Class<out LookUpItem>) : LookUpItemListenerImpl(mLookupItemClass), EditEditableLookUpItem.EditableLookUpItemFieldListener {
		override fun onEditButtonPushed(editEditableLookUpItem: EditEditableLookUpItem) {
			val pickListInfo = pickListInfoProvider.getPickListInfoForClass(mLookupItemClass) ?: return
			val newFragment = pickListInfo.detailFragmentClass.newInstance() as ManagePickListDetailFragment

			val fromDB = database.getOrInsertLookUpItem(mLookupItemClass, editEditableLookUpItem.value)
			if (fromDB != null) {
				newFragment.lookUpItem = fromDB
				newFragment.setManagePickListInfo(pickListInfo)

				newFragment.setManagePickListDetailFragmentListener(object : ManagePickListDetailFragment.ManagePickListDetailFragmentListener {
					override fun requestClose(frag: ManagePickListDetailFragment) {
						editEditableLookUpItem.value = frag.lookUpItem.displayName
						frag.dismiss()
					}
				})

				newFragment.setOnDismissListener {
					editEditableLookUpItem.value = newFragment.lookUpItem.displayName

					// didEdit is called after the field already holds the final name.
					didEdit(newFragment.didChange())
				}

				editFragmentListener?.requestPushPickItemDetailFromBottom(newFragment, "FRAGMENT_TAG_VALUE_DETAIL")
			}
		}

		abstract fun didEdit(changed: Boolean)
	}

	/**
	 * Listener for a multi-value look-up field: adding a chip opens the multiple picker, and
	 * editing a row opens the detail screen for that row.
	 */
	inner class MultipleLookUpItemFieldListenerImpl(
		private val mLookupItemClass: Class<out LookUpItem>
	) : EditMultipleLookUpItem.MultipleLookUpItemFieldListener {
		override fun onAddChipClicked(multipleLookUpItemField: EditMultipleLookUpItem) {
			val pickListInfo = pickListInfoProvider.getPickListInfoForClass(mLookupItemClass) ?: return

			// The target is stored before launch, so the callback finds it when the result
			// arrives.
			multipleLookUpItemToPickFor = multipleLookUpItemField
			multipleLookUpItemPickerLauncher.launch(MultipleLookUpItemPickerActivityInput(pickListInfo, multipleLookUpItemField.values))
		}

		override fun onEditRowClick(editMultipleLookUpItem: EditMultipleLookUpItem, index: Int) {
			val pickListInfo = pickListInfoProvider.getPickListInfoForClass(mLookupItemClass)
			if (pickListInfo != null) {
				val newFragment = pickListInfo.detailFragmentClass.newInstance() as ManagePickListDetailFragment

				// index must be within the field's values; the text at that row is looked up, or
				// inserted if missing.
				val fromDB = database.getOrInsertLookUpItem(mLookupItemClass, editMultipleLookUpItem.values[index])

				newFragment.setLookUpItem(fromDB)
				newFragment.setManagePickListInfo(pickListInfo)

				newFragment.setManagePickListDetailFragmentListener(object : ManagePickListDetailFragment.ManagePickListDetailFragmentListener {
					override fun requestClose(frag: ManagePickListDetailFragment) {
						val displayName = frag.lookUpItem.displayName
						// Only the entry at index is replaced, so the other rows keep their order.
						editMultipleLookUpItem.replaceValueAt(index, displayName)
						frag.dismiss()
					}
				})

				newFragment.setOnDismissListener {
					val displayName = newFragment.lookUpItem.displayName
					editMultipleLookUpItem.replaceValueAt(index, displayName)
				}

				editFragmentListener?.requestPushPickItemDetailFromBottom(newFragment, "FRAGMENT_TAG_VALUE_DETAIL")
			}
		}
	}
}
