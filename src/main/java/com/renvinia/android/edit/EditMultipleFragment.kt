/*
 * Lets the user edit one set of fields and apply it to every collectible whose id is in
 * collectibleIds. Subclasses build the form, validate it and copy its values onto each
 * collectible. Saving runs in order: the Save menu item calls startSaveProcedure, which checks
 * invalidFields() and asks for confirmation. A Yes answer runs saveChanges, which sorts the ids
 * through the database. It then saves each collectible on a worker thread inside one transaction,
 * posts progress to the main thread, and finally tells an EditMultipleActivity host. Look-up
 * fields work in two steps: a field listener records the target field and launches a picker, and
 * the picker's result callback fills that field and clears the target.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher

import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.database.PartialResult
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.lookupitempicker.MultipleLookUpItemPickerActivity
import com.renvinia.android.lookupitempicker.MultipleLookUpItemPickerActivityInput
import com.renvinia.android.lookupitempicker.SingleLookUpItemPickerActivity
import com.renvinia.android.lookupitempicker.SingleLookUpItemPickerActivityInput
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.util.CLZSnackBar

import gnu.trove.list.array.TIntArrayList

import java.util.Locale

/**
 * Base for batch-edit screens over collectibles of type T; it also receives popUpFragment requests
 * as a LookUpItemPickerListener.
 */
abstract class EditMultipleFragment<T : Collectible> : RoboORMSherlockFragment(), LookUpItemPickerListener {

    private lateinit var database: Database
    lateinit var iapHelper: IapHelper
    private lateinit var appConstants: AppConstants

    /**
     * Registered in onCreate, since AndroidX requires result launchers to be registered before the
     * fragment reaches STARTED.
     */
    private lateinit var singleLookUpItemPickerActivityResultLauncher: ActivityResultLauncher<SingleLookUpItemPickerActivityInput?>
    private lateinit var multipleLookUpItemPickerActivityResultLauncher: ActivityResultLauncher<MultipleLookUpItemPickerActivityInput?>

    /**
     * Assigned in onCreateView, so clearFocusAndDismissKeyboard must not run before the view
     * exists, or this lateinit access throws.
     */
    lateinit var rootFrameLayout: FrameLayout

    // variables for single look up item picking
    private var singleLookUpItemToPickFor: EditLookUpItem? = null

    // variables for multiple look up item picking
    private var multiLookUpItemToPickFor: EditMultipleLookUpItem? = null

    var editOptions: List<EditMultipleOption> = emptyList()

    /**
     * Its size drives the header text, the confirmation message and the progress maximum;
     * saveChanges passes it to the database sort and iterates the sorted id list it gets back.
     */
    var collectibleIds = TIntArrayList()

    /**
     * Reset to false when each save starts and set to true by the progress dialog's cancel; the
     * worker loop checks it before each collectible, so collectibles already saved stay saved.
     */
    internal var isSaveCanceled = false

    /**
     * Dependencies are taken from the application before super.onCreate so they are ready for
     * anything that runs during creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        database = CLZApplication.instance.database
        appConstants = CLZApplication.instance.appConstants
        iapHelper = CLZApplication.instance.iapHelper

        super.onCreate(savedInstanceState)

        // A null result, such as a cancelled picker, leaves the field unchanged; the target is
        // cleared in both cases so a later result cannot land on a stale field.
        singleLookUpItemPickerActivityResultLauncher = registerForActivityResult(SingleLookUpItemPickerActivity.Contract()) { lookUpItem: LookUpItem? ->
            if (lookUpItem != null) {
                singleLookUpItemToPickFor?.value = lookUpItem.displayName
            }

            singleLookUpItemToPickFor = null
        }
        multipleLookUpItemPickerActivityResultLauncher =
                registerForActivityResult(MultipleLookUpItemPickerActivity.Contract()) { lookUpItems: List<LookUpItem>? ->
                    if (lookUpItems != null) {
                        // The picked items are stored as their display strings, replacing the
                        // field's previous list.
                        multiLookUpItemToPickFor?.values = LookUpItem.getDisplayStringList(lookUpItems)
                    }

                    multiLookUpItemToPickFor = null
                }

        // Needed for onCreateOptionsMenu to run and show the Save item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context

        // The root is made focusable so clearFocusAndDismissKeyboard can move focus onto it, away
        // from any input field.
        rootFrameLayout = FrameLayout(context)
        rootFrameLayout.isFocusable = true
        rootFrameLayout.isFocusableInTouchMode = true

        val backgroundAttributeValue = TypedValue()
        // With resolveRefs set to true, data holds the final color value rather than a reference
        // id.
        context.theme.resolveAttribute(R.attr.themedBackgroundColor, backgroundAttributeValue, true)
        rootFrameLayout.setBackgroundColor(backgroundAttributeValue.data)

        // The subclass's form is the root's only child.
        rootFrameLayout.addView(getViewHierarchyFor(context))

        return rootFrameLayout
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.fragment_edit_multiple, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the Save item is handled here; all other items go to the superclass.
        if (item.itemId == R.id.menu_save) {
            startSaveProcedure()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // Sub class overrides

    abstract fun getViewHierarchyFor(context: Context): View

    /**
     * validateFields runs inside saveChanges, after the progress dialog is shown. invalidFields is
     * checked in startSaveProcedure: an empty list lets the save go ahead, otherwise only its
     * first entry is reported.
     */
    abstract fun validateFields()
    abstract fun invalidFields(): List<String>

    /**
     * Called on the worker thread inside the transaction, once per collectible, before it is
     * marked dirty and saved.
     */
    abstract fun saveToCollectible(collectible: T)

    /**
     * Sets the order in which collectibles are loaded and saved.
     */
    abstract fun getSortOptionForSorting(): SortOption<*>

    abstract fun hasUnsavedChanges(): Boolean

    // Header generation

    protected fun getHeaderViewForContext(context: Context): View {
        // For 3 ids the first line reads "Modify a field ... for 3 " followed by the lowercased
        // name that collectibleNameForCount(3) returns and a period.
        val headerView = TextView(context)

        val textColorSecondaryAttributeValue = TypedValue()
        val resourceId = android.R.attr.textColorSecondary
        context.theme.resolveAttribute(resourceId, textColorSecondaryAttributeValue, true)

        val sb = SpannableStringBuilder("Modify a field to change the data for this field for ")
        sb.append(collectibleIds.size().toString() + " ")
        sb.append(appConstants.collectibleNameForCount(collectibleIds.size()).lowercase(Locale.ROOT) + ".\n")

        val secondaryTextColor = ForegroundColorSpan(textColorSecondaryAttributeValue.data)
        // The start offset is captured before appending, so the gray span covers exactly "Gray
        // fields:" and no earlier text.
        var length = sb.length
        sb.append("Gray fields:")
        sb.setSpan(secondaryTextColor, length, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        sb.append(" the contents for this field will be ")

        // Same offset technique as the gray span, here making only the word "removed" bold.
        val removedPartSpan = StyleSpan(Typeface.BOLD)
        length = sb.length
        sb.append("removed")
        sb.setSpan(removedPartSpan, length, sb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        sb.append(" for ")
        sb.append(collectibleIds.size().toString() + " ")
        sb.append(appConstants.collectibleNameForCount(collectibleIds.size()).lowercase(Locale.ROOT) + ".")

        headerView.text = sb

        return headerView
    }

    // Saving

    fun startSaveProcedure() {
        // On any invalid field the method returns without a dialog; the snackbar is skipped if the
        // fragment has no activity, but the save is still blocked.
        val invalidFields = invalidFields()
        if (invalidFields.isNotEmpty()) {
            val activity = activity
            if (activity != null) {
                CLZSnackBar.showSnackBar(activity, "Entered " + invalidFields.first() + " is invalid.", 0)
            }
            return
        }

        // No middle button is given, and only Yes starts saveChanges through saveListener.
        ThreeButtonDialogFragment.newInstance(
                "You are about to change data for " + collectibleIds.size() + " " + appConstants.collectibleNamePlural.lowercase(Locale.ROOT) + ".",
                "This action cannot be undone.\nWould you like to continue?",
                "Yes",
                null,
                "No",
                saveListener)
                .show(childFragmentManager)
    }

    /**
     * Created once with the fragment; the No handler does nothing, so declining just closes the
     * dialog.
     */
    private val saveListener = object : ThreeButtonDialogFragment.OnYesNoClickListener() {
        override fun onYesClicked(threeButtonDialogFragment: ThreeButtonDialogFragment?) {
            saveChanges()
        }

        override fun onNoClicked(threeButtonDialogFragment: ThreeButtonDialogFragment?) {
        }
    }

    /**
     * Focus and the keyboard are cleared before the dialog appears so the keyboard does not stay
     * over it.
     */
    override fun popUpFragment(fragment: RoboORMSherlockDialogFragment, tag: String) {
        clearFocusAndDismissKeyboard()
        showAsDialogOnLarge(fragment, tag, R.id.fragment_root)
    }

    protected fun showAsDialogOnLarge(dialog: RoboORMSherlockDialogFragment, tag: String?, dialogContainerViewId: Int) {
        // The dialog is shown only while the child manager's state is not saved, which avoids the
        // exception that showing after onSaveInstanceState causes.
        if (childFragmentManager.isStateSaved == false) {
            dialog.show(parentFragmentManager, tag)
        }
    }

    fun clearFocusAndDismissKeyboard() {
        // With nothing focused no keyboard is hidden, but the root still requests focus.
        if (rootFrameLayout.findFocus() != null) {
            val focusedView = rootFrameLayout.findFocus()
            // If the fragment is detached, imm is null and the hide call is skipped.
            val imm = activity.let { it?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager }
            imm?.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }

        rootFrameLayout.requestFocus()
    }

    private fun saveChanges() {
        isSaveCanceled = false

        // The progress maximum equals the number of ids, so each saved collectible advances it by
        // one step.
        val progressDialog = DeterminateProgressDialogFragment.newInstance(
                "Edit Multiple",
                "Saving changes",
                "Preparing...",
                collectibleIds.size(),
                true,
                object : DeterminateProgressDialogFragment.OnCancelListener {
                    override fun onProgressFragmentCancel(progressDialogFragment: DeterminateProgressDialogFragment) {
                        isSaveCanceled = true
                    }
                }
        )
        progressDialog.show(childFragmentManager, "ding")

        // Runs on the main thread before sorting starts, so subclasses can settle field state
        // before any collectible is written.
        validateFields()

        // Created on the main thread, so code posted to it from the worker can safely touch the
        // dialog and the activity.
        val handler = Handler()
        database.sortCollectibleIds(collectibleIds, getSortOptionForSorting(), true, SortSettings(false, false), iapHelper.license, object : Database.OnCollectibleIdSortListener {
            override fun willSortCollectibles() {
                progressDialog.setMessage("Preparing...")
            }

            override fun didSortCollectibles(sortedCollectibles: List<PartialResult>) {
                // The writes run on a separate thread so the database work does not block the UI.
                Thread {
                    val collectibleIds = PartialResult.getIdListFromPartialResults(sortedCollectibles)
                    // A one-element array acts as a mutable counter that the posted lambdas can
                    // read; each post reads the value at the time it runs, which may already be
                    // higher.
                    val collectibleNumber = intArrayOf(0)
                    // Every collectible is saved inside one transaction.
                    database.performInTransaction {
                        val iterator = collectibleIds.iterator()
                        while (iterator.hasNext()) {
                            val collectibleId = iterator.next()
                            if (isSaveCanceled) {
                                break
                            }

                            // The cast to the erased T is unchecked, so a collectible of another
                            // type would fail only when the subclass uses it.
                            val collectible = database.getCollectible(collectibleId) as T
                            saveToCollectible(collectible)
                            collectible.isDirty = true
                            database.saveCollectibleChanges(collectible, true, true)

                            collectibleNumber[0] += 1

                            handler.post {
                                progressDialog.setProgress(collectibleNumber[0])
                                progressDialog.setMessage(collectible.progressString)
                            }
                        }
                    }

                    // Reached after the loop either finishes or breaks on cancel, so didSave is
                    // called in both cases; state loss is allowed because this can run after the
                    // state has been saved.
                    handler.post {
                        progressDialog.dismissAllowingStateLoss()

                        val activity = activity

                        if (activity is EditMultipleActivity) {
                            (activity as EditMultipleActivity).didSave()
                        }
                    }
                }.start()


            }
        })
    }

    // start inner class LookUpItemFieldListener

    inner class LookUpItemFieldListener(val pickListInfo: ManagePickListInfo) : EditLookUpItem.LookUpItemFieldListener {
        /**
         * The field is remembered before launching so the result callback knows which field to
         * fill; its current value is passed as the picker's starting selection.
         */
        override fun onLookUpItemFieldClicked(lookUpItemField: EditLookUpItem) {
            singleLookUpItemToPickFor = lookUpItemField
            singleLookUpItemPickerActivityResultLauncher.launch(SingleLookUpItemPickerActivityInput(pickListInfo, lookUpItemField.value))
        }
    }

    // start MultipleLookUpItemFieldListener

    inner class MultipleLookUpItemFieldListener(
            val pickListInfo: ManagePickListInfo
    ) : EditMultipleLookUpItem.MultipleLookUpItemFieldListener {

        /**
         * Same pattern as the single picker, passing the field's current values as the starting
         * selection.
         */
        override fun onAddChipClicked(multipleLookUpItemField: EditMultipleLookUpItem) {
            multiLookUpItemToPickFor = multipleLookUpItemField
            multipleLookUpItemPickerActivityResultLauncher.launch(MultipleLookUpItemPickerActivityInput(pickListInfo, multipleLookUpItemField.values))
        }

        override fun onEditRowClick(multipleValueAutoComplete: EditMultipleLookUpItem, rowIndex: Int) {

        }

    }


}
