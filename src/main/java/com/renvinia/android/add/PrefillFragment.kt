/*
 * Base fragment for a prefill screen: it lays out a column of chosen edit fields, wires lookup
 * pickers, and hands the entered data back to its activity. onCreate registers the two picker
 * launchers and, only while a Prefs flag is unset, copies field defaults. onViewCreated then binds
 * the views and runs initializeViewsWith, addCustomFieldsToLinearLayout and setInitialValues in
 * that order. Subclasses supply the field list, a view per option and the data. The add button
 * saves the values and finishes the activity with RESULT_FIRST_USER and quickFillData, and closing
 * the field picker tears down the generated rows and rebuilds them.
 */
package com.renvinia.android.add

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.edit.EditLookUpItem
import com.renvinia.android.edit.EditMultipleLookUpItem
import com.renvinia.android.edit.LookUpItemPickerListener
import com.renvinia.android.edit.MarginsDp
import com.renvinia.android.edit.removeFromParent
import com.renvinia.android.edit.setMarginsDp
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.lookupitempicker.MultipleLookUpItemPickerActivity
import com.renvinia.android.lookupitempicker.MultipleLookUpItemPickerActivityInput
import com.renvinia.android.lookupitempicker.SingleLookUpItemPickerActivity
import com.renvinia.android.lookupitempicker.SingleLookUpItemPickerActivityInput
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Differs from customViewMargins only in its second value (2 versus 7).
 */
val standardViewMargins: MarginsDp = MarginsDp(4, 2, 4, 2)

/**
 * Applied to the empty spacers that fill out a half-used row.
 */
val customViewMargins: MarginsDp = MarginsDp(4, 7, 4, 2)

abstract class PrefillFragment : RoboORMSherlockFragment(), LookUpItemPickerListener {
    // Set in onViewCreated; because it is lateinit, reading it earlier throws.
    protected lateinit var customFieldsLinearLayout: LinearLayout
    var prefillOptions: PrefillActivityOptions? = null
    var isAddingAsMultiDisc: Boolean = false
    // -1 means no count is set; any other value changes the add button text in
    // updateAddButtonText.
    var numAddingAsMultiDisc: Int = -1
    var inSettingsMode: Boolean = false

    // Rows and spacers made by addCustomFieldsToLinearLayout, kept so showFieldPicker can detach
    // them before a rebuild; the field views themselves are not stored here.
    private val additionalLayouts: MutableList<View> = ArrayList<View>()

    private lateinit var bottomToolbar: Toolbar
    private lateinit var addButton: AddAutoAddButton
    private lateinit var clearAllButton: Button
    private lateinit var alwaysShowSwitch: SwitchCompat
    private lateinit var addRemoveFieldsButton: ImageButton
    private lateinit var settingsBar: ViewGroup
    private lateinit var prefs: Prefs

    private val eventBus: EventBus = EventBus.getDefault()

    private lateinit var singleLookUpItemPickerActivityResultLauncher: ActivityResultLauncher<SingleLookUpItemPickerActivityInput>
    // The field that started the single picker, so the result callback knows where to write;
    // cleared after every result.
    private var singleLookUpItemToPickFor: EditLookUpItem? = null

    private lateinit var multipleLookUpItemPickerActivityResultLauncher: ActivityResultLauncher<MultipleLookUpItemPickerActivityInput>

    // Same role for the multiple picker: set on an add-chip click, cleared after every result.
    private var multiLookUpItemToPickFor: EditMultipleLookUpItem? = null

    // A full-width, wrap-content horizontal row that holds two half-width fields side by side.
    private fun getNewHorizontalLinearLayout(context: Context): LinearLayout {
        val layout = LinearLayout(context)
        layout.setOrientation(LinearLayout.HORIZONTAL)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layout.setLayoutParams(params)
        return layout
    }

    abstract fun getFavoriteEditFieldsFromPrefs(): List<PrefillOption>

    abstract fun getEditViewForOption(option: PrefillOption): View

    // Fields that don't need the full width are laid out two per row; a row holding
    // a single field is completed with an empty spacer.
    private fun addCustomFieldsToLinearLayout(layout: LinearLayout) {
        val context = layout.getContext()

        var newHorizontalLayout: LinearLayout? = null
        for (option in this.getFavoriteEditFieldsFromPrefs()) {
            Log.d("Log", "option:" + option.title)
            // No row is open: a full-width option goes straight into the column, otherwise a new
            // row is opened with this option as its left half.
            if (newHorizontalLayout == null) {
                if (option.needsFullWidth) {
                    val view: View = getEditViewForOption(option)

                    // A positive heightDp is converted to pixels; zero or negative values pass
                    // through unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) still work as
                    // heights.
                    val params2 = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (if (option.heightDp > 0) CLZUtils.convertDpToPixel(option.heightDp) else option.heightDp),
                        0f
                    )
                    params2.setMarginsDp(option.marginsDp)
                    view.setLayoutParams(params2)

                    layout.addView(view)
                } else {
                    newHorizontalLayout = getNewHorizontalLinearLayout(context)

                    layout.addView(newHorizontalLayout)
                    // Tracked so the rebuild after the field picker can detach it.
                    additionalLayouts.add(newHorizontalLayout)

                    val view: View = getEditViewForOption(option)
                    // Width 0 with weight 1 makes the two entries in a row share its width
                    // equally.
                    val params2 = LinearLayout.LayoutParams(
                        0,
                        (if (option.heightDp > 0) CLZUtils.convertDpToPixel(option.heightDp) else option.heightDp),
                        1f
                    )
                    params2.setMarginsDp(option.marginsDp)
                    view.setLayoutParams(params2)

                    newHorizontalLayout.addView(view)
                }
            } else {
                // A row is open with one field: it is closed with a weighted spacer so the lone
                // field keeps half the width, then this option goes in the column at full width.
                if (option.needsFullWidth) {
                    val spacer = View(context)
                    additionalLayouts.add(spacer)

                    val params = LinearLayout.LayoutParams(
                        0, 0, 1f
                    )
                    params.setMarginsDp(customViewMargins)
                    spacer.setLayoutParams(params)
                    newHorizontalLayout.addView(spacer)

                    newHorizontalLayout = null

                    val view: View = getEditViewForOption(option)
                    val params2 = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (if (option.heightDp > 0) CLZUtils.convertDpToPixel(option.heightDp) else option.heightDp),
                        0f
                    )
                    params2.setMarginsDp(option.marginsDp)
                    view.setLayoutParams(params2)

                    layout.addView(view)
                } else {
                    // Second half-width field completes the open row, which is then closed.
                    val view: View = getEditViewForOption(option)

                    val params2 = LinearLayout.LayoutParams(
                        0,
                        (if (option.heightDp > 0) CLZUtils.convertDpToPixel(option.heightDp) else option.heightDp),
                        1f
                    )
                    params2.setMarginsDp(option.marginsDp)
                    view.setLayoutParams(params2)

                    newHorizontalLayout.addView(view)

                    newHorizontalLayout = null
                }
            }
        }
        // A trailing lone field still has its row open; e.g. options half, full, half, half, half
        // give rows [half, spacer], full, [half, half], [half, spacer].
        if (newHorizontalLayout != null) {
            val spacer = View(context)
            additionalLayouts.add(spacer)

            val params2 = LinearLayout.LayoutParams(
                0, 0, 1f
            )
            params2.setMarginsDp(customViewMargins)
            spacer.setLayoutParams(params2)
            newHorizontalLayout.addView(spacer)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // prefs is assigned before super.onCreate, so it is already set when the superclass's
        // onCreate runs.
        this.prefs = CLZApplication.getInstance().prefs
        super.onCreate(savedInstanceState)

        // Launchers are registered in onCreate because registerForActivityResult has to be called
        // before the fragment is started.
        singleLookUpItemPickerActivityResultLauncher = registerForActivityResult(
            SingleLookUpItemPickerActivity.Contract(),
            ActivityResultCallback { lookUpItem ->
                if (lookUpItem != null) {
                    // A null result leaves the field unchanged; the target is cleared either way.
                    singleLookUpItemToPickFor?.value = lookUpItem.getDisplayName()
                }

                singleLookUpItemToPickFor = null
            }
        )

        this.multipleLookUpItemPickerActivityResultLauncher = registerForActivityResult(
            MultipleLookUpItemPickerActivity.Contract(),
            ActivityResultCallback { resultList ->
                if (resultList != null) {
                    if (multiLookUpItemToPickFor != null) {
                        // The chosen items replace the field's whole value list, stored as their
                        // display strings.
                        multiLookUpItemToPickFor!!.values = LookUpItem.getDisplayStringList(resultList)
                    }
                }

                multiLookUpItemToPickFor = null
            }
        )

        // The flag is written before the copy runs, so a copy that throws is not retried on a
        // later onCreate.
        if (!prefs.getDidCopyFieldDefaultsToPrefill()) {
            prefs.setDidCopyFieldDefaultsToPrefill(true)
            copyFieldDefaultsToPrefill()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_quickfill, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.settingsBar = view.findViewById<ViewGroup>(R.id.settingsBar)
        this.bottomToolbar = view.findViewById<Toolbar>(R.id.bottomToolbar)
        this.customFieldsLinearLayout = view.findViewById<LinearLayout>(R.id.customFieldsLinearLayout)
        this.clearAllButton = view.findViewById<Button>(R.id.clearAllButton)
        this.alwaysShowSwitch = view.findViewById<SwitchCompat>(R.id.alwaysShowSwitch)
        this.addButton = view.findViewById<AddAutoAddButton>(R.id.addAutoAddButton)

        val context = view.getContext()

        // initializeViewsWith runs before the layout pass that calls getEditViewForOption, and
        // setInitialValues runs last, after the views are placed.
        initializeViewsWith(context)
        addCustomFieldsToLinearLayout(customFieldsLinearLayout)
        setInitialValues()

        addButton.addButtonListener = (object : AddAutoAddButton.AddAutoAddButtonInterface {
            override fun addButtonPushed(button: AddAutoAddButton) {
                // Values are saved first so that quickFillData, read next into the intent,
                // reflects them.
                saveQuickFillValues()
                val returnIntent = Intent()
                returnIntent.putExtra("RESULT_EXTRA_QUICKFILLDATA", quickFillData)
                val activity = getActivity()
                if (activity != null) activity.setResult(Activity.RESULT_FIRST_USER, returnIntent)
                val activity1 = getActivity()
                if (activity1 != null) activity1.finish()
            }

            override fun addButtonOptionButtonPushed() {
                val dialogFragment = AddMenuDialogFragment()
                dialogFragment.source = addButton
                dialogFragment.listener = mAddMenuDialogFragmentListener
                // The dialog opens on the status stored in prefs; its choice comes back through
                // mAddMenuDialogFragmentListener.
                dialogFragment.currentCollectionStatus = prefs.getAddAutoCollectionStatus()
                dialogFragment.show(getChildFragmentManager(), "FRAGMENT_TAG_ADDMENU_DIALOGFRAGMENT")
            }
        })
        addButton.collectionStatus = prefs.getAddAutoCollectionStatus()
        updateAddButtonText()

        // Registered here and unregistered in onDestroyView, so events are handled only while
        // addButton and the other views exist.
        eventBus.register(this)

        this.addRemoveFieldsButton = view.findViewById<ImageButton>(R.id.addRemoveFieldsButton)
        addRemoveFieldsButton.setOnClickListener(View.OnClickListener { view1: View? ->
            this.showFieldPicker()
        })

        // In settings mode the bottom toolbar is hidden and the settings bar takes the system-bar
        // bottom inset; e.g. initial padding 8px plus a 48px navigation bar gives 56px.
        if (this.inSettingsMode) {
            this.bottomToolbar.setVisibility(View.GONE)
            this.settingsBar.doOnApplyWindowInsetsPadding { v: View, insets: WindowInsetsCompat, initialPadding: InitialPadding ->
                val bottomPadding = initialPadding.bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding)
            }
        } else {
            this.bottomToolbar.setVisibility(View.VISIBLE)
            this.bottomToolbar.doOnApplyWindowInsetsPadding { v: View, insets: WindowInsetsCompat, initialPadding: InitialPadding ->
                val bottomPadding = initialPadding.bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding)
            }
        }

        alwaysShowSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                // Turning the switch off clears the stored preference and the values at once;
                // turning it on stores nothing until saveQuickFillValues reads isChecked.
                if (!isChecked) {
                    prefs.setAlwaysShowPreFill(false)
                    clearQuickFillValues()
                    setInitialValues()
                }
            }
        })

        clearAllButton.setOnClickListener(View.OnClickListener { view1: View? ->
            clearQuickFillValues()
            setInitialValues()
        })

        // Runs after the listener is attached, so if this call turns the switch off, the listener
        // also clears the values.
        alwaysShowSwitch.setChecked(prefs.getAlwaysShowPreFill())
    }

    override fun onResume() {
        super.onResume()

        // Pulses the add button on every resume, not only the first.
        addButton.pulse()
    }

    // Read by the add button handler only after saveQuickFillValues has run.
    abstract val quickFillData: PrefillData?

    var mAddMenuDialogFragmentListener: AddMenuDialogFragment.Listener = object : AddMenuDialogFragment.Listener {
        override fun addMenuDialogFragmentDidPickCollectionStatus(
            addMenuDialogFragment: AddMenuDialogFragment,
            collectionStatus: CollectionStatus
        ) {
            prefs.setAddAutoCollectionStatus(collectionStatus)

            EventBus.getDefault().post(AddAutoAddButton.ChangeAddModeEvent())

            addMenuDialogFragment.dismiss()

            updateAddButtonText()
        }
    }

    abstract fun copyFieldDefaultsToPrefill()

    abstract fun initializeViewsWith(ctx: Context)

    // The rebuild happens on dismiss: tracked rows and spacers are detached,
    // removeCustomFieldsFromParent handles the field views, and the column is laid out again from
    // the current favorites.
    private fun showFieldPicker() {
        val dialogFragment = getNewQuickFillFieldPickerDialogFragment()
        dialogFragment.setOnDismissListener {
            for (layoutToRemove in additionalLayouts) {
                layoutToRemove.removeFromParent()
            }
            additionalLayouts.clear()
            removeCustomFieldsFromParent()
            addCustomFieldsToLinearLayout(customFieldsLinearLayout)
        }
        dialogFragment.show(getChildFragmentManager(), FRAGMENT_TAG_FIELD_PICKER)
    }

    abstract fun getNewQuickFillFieldPickerDialogFragment(): PreFillFieldPickerDialogFragment

    abstract fun removeCustomFieldsFromParent()

    // Does nothing by default; called after the first layout, after Clear All, and when the
    // always-show switch turns off.
    open fun setInitialValues() {
    }

    override fun onDestroyView() {
        super.onDestroyView()

        eventBus.unregister(this)
    }

    // Later checks override earlier ones: a count of 1 first, then numAddingAsMultiDisc when it is
    // not -1, then a fixed multi-disc label; e.g. isAddingAsMultiDisc true with count 3 shows "Add
    // 3 as Multi-Disc Album".
    protected open fun updateAddButtonText() {
        addButton.setButtonText(
            AddAutoAddButton.getDefaultAddAutoButtonStringFor(
                1,
                addButton.collectionStatus
            )
        )

        addButton.setEnabled(true)

        if (this.numAddingAsMultiDisc != -1) {
            addButton.setButtonText(
                AddAutoAddButton.getDefaultAddAutoButtonStringFor(
                    this.numAddingAsMultiDisc, addButton.collectionStatus
                )
            )
        }

        if (this.isAddingAsMultiDisc) {
            addButton.setButtonText("Add " + this.numAddingAsMultiDisc + " as Multi-Disc Album")
        }
    }

    // Called by EventBus for each posted ChangeAddModeEvent; rereads the status from prefs before
    // updating the text.
    @Subscribe
    open fun onEvent(event: AddAutoAddButton.ChangeAddModeEvent?) {
        addButton.collectionStatus = prefs.getAddAutoCollectionStatus()
        updateAddButtonText()
    }

    open fun saveQuickFillValues() {
        // The base version stores only the always-show switch state, so an override that skips
        // super does not store it.
        prefs.setAlwaysShowPreFill(alwaysShowSwitch.isChecked())
    }

    abstract val toolBarTitle: String

    abstract val alwaysShowText: String

    abstract fun clearQuickFillValues()

    override fun popUpFragment(dialogFragment: RoboORMSherlockDialogFragment, tag: String) {
        // Lookup pickers show their dialogs through the child fragment manager, tied to this
        // fragment's lifetime.
        dialogFragment.show(getChildFragmentManager(), tag)
    }

    // Given to single lookup fields: a click records the field as the pick target and launches the
    // picker with the field's current value.
    protected inner class PrefillLookUpItemFieldListener(val pickListInfo: ManagePickListInfo) :
        EditLookUpItem.LookUpItemFieldListener {
        override fun onLookUpItemFieldClicked(lookUpItemField: EditLookUpItem) {
            this@PrefillFragment.singleLookUpItemToPickFor = lookUpItemField

            singleLookUpItemPickerActivityResultLauncher.launch(
                SingleLookUpItemPickerActivityInput(
                    pickListInfo,
                    lookUpItemField.value
                )
            )
        }
    }

    // Given to multiple lookup fields: an add-chip click records the field and launches the picker
    // with its current values; row clicks are ignored.
    protected inner class PrefillMultipleLookUpItemFieldListener(val pickListInfo: ManagePickListInfo) :
        EditMultipleLookUpItem.MultipleLookUpItemFieldListener {
        override fun onAddChipClicked(multipleLookUpItemField: EditMultipleLookUpItem) {
            this@PrefillFragment.multiLookUpItemToPickFor = multipleLookUpItemField

            this@PrefillFragment.multipleLookUpItemPickerActivityResultLauncher.launch(
                MultipleLookUpItemPickerActivityInput(
                    pickListInfo,
                    multipleLookUpItemField.values
                )
            )
        }

        override fun onEditRowClick(multipleValueAutoComplete: EditMultipleLookUpItem, index: Int) {
        }
    }

    companion object {
        /**
         * Tag under which showFieldPicker shows the field picker dialog.
         */
        const val FRAGMENT_TAG_FIELD_PICKER: String = "FRAGMENT_TAG_FIELD_PICKER"
    }
}
