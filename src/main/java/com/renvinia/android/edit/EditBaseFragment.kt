/*
 * Serves as the base for each edit tab. Subclasses load and save their form against a Collectible
 * and the view model, validate input, apply prefill and report unsaved changes. The base decides
 * whether a tab can be saved from cantSaveMessages and manages this tab's child back stack.
 * Through EditFragmentListener, tabs ask the host to push pickers and to expand or collapse the
 * app bar. Form values are copied into the view model whenever instance state is saved.
 */
package com.renvinia.android.edit

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.renvinia.android.CLZApplication
import com.renvinia.android.add.PrefillData
import com.renvinia.android.entity.Collectible
import com.renvinia.android.fragment.ManagePickListDetailFragment
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.lookupitempicker.MultipleLookUpItemPickerFragment
import com.renvinia.android.lookupitempicker.SingleLookUpItemPickerFragment
import com.renvinia.android.util.Prefs

abstract class EditBaseFragment : RoboORMSherlockFragment() {
    /**
     * Implemented by the host. Tabs hand it picker and detail fragments with a tag to be pushed,
     * and ask it to expand or collapse the app bar.
     */
    interface EditFragmentListener {
        fun requestPushMultipleValueFragment(fragment: MultipleLookUpItemPickerFragment, fragmentTag: String)

        fun requestPushSingleLookUpItemPickerFragment(fragment: SingleLookUpItemPickerFragment, fragmentTag: String)

        fun requestPushPickItemDetailFromBottom(detailFragment: ManagePickListDetailFragment, fragmentTag: String)

        fun setExpandAppBar(expand: Boolean)
    }

    private var prefs: Prefs? = null
    var collectible: Collectible? = null
        set(value) {
            field = value
            view
        }
    var inAddManuallyMode = false
    var prefillData: PrefillData? = null
    var editFragmentListener: EditFragmentListener? = null
    var editPrefillValues: EditPrefillValues? = null

    private var currentLayout: EditLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The preferences come from the application instance and are set before the superclass's
        // onCreate.
        prefs = CLZApplication.getInstance().prefs
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // keep the current form values in the view model
        saveCurrentValuesToViewModel()
    }

    /**
     * Hooks called around tab switches; they do nothing unless a subclass overrides them.
     */
    open fun editFragmentWillBecomeActive() {}

    open fun editFragmentWillBecomeInactive() {}

    /**
     * True only when the subclass reports no messages.
     */
    fun canSave(): Boolean {
        return cantSaveMessages.isEmpty()
    }

    open fun prefillWithAddAutoValues(prefillValues: EditPrefillValues?) {}

    abstract fun recordInitialValues()

    abstract fun saveCurrentValuesToViewModel()

    abstract fun loadValuesFromViewModel()

    abstract fun loadFromCollectible(collectible: Collectible)

    abstract fun saveToCollectible(collectible: Collectible)

    /**
     * Each entry is a reason the tab's current input cannot be saved; an empty list lets canSave
     * return true.
     */
    abstract val cantSaveMessages: List<String>

    abstract val modifiedFieldNames: List<String>

    /**
     * isAdded is checked first because childFragmentManager throws when the fragment is not
     * attached. The result is true only while at least one child fragment, such as a pushed
     * picker, is on this tab's back stack.
     */
    fun canPopBackStack(): Boolean {
        return isAdded && childFragmentManager.backStackEntryCount >= 1
    }

    /**
     * This queues the pop rather than performing it at once; call canPopBackStack first.
     */
    fun popBackStack() {
        childFragmentManager.popBackStack()
    }

    abstract val tabTitle: String

    abstract fun configureForAddManually()

    protected abstract fun clearViews()

    abstract fun applyPrefill(prefillData: PrefillData)

    abstract fun validateInputs()

    private val cursorToEndFocusListener = View.OnFocusChangeListener { v, hasFocus ->
        if (hasFocus && v is EditText) {

            val text: EditText = v
            if (text.text != null) {
                text.setSelection(text.text.length)
                collapseAppBarIfNecessary()
            }
        }
    }

    private fun collapseAppBarIfNecessary() {
        editFragmentListener?.setExpandAppBar(false)
    }

    companion object {
        const val FRAGMENT_TAG_VALUEPICKER = "FRAGMENT_TAG_VALUEPICKER"
        const val FRAGMENT_TAG_VALUE_DETAIL = "FRAGMENT_TAG_VALUE_DETAIL"
    }
}
