/*
 * Shows one row per field for choosing how an update from the catalogue treats that field. The
 * subclass fills the container in populateSettingsMenu, and it can build that container from
 * SettingCell rows, which write each pick at once through their setter, and divider lines.
 * Contract launches the given subclass with the opened-from-settings flag and turns the result
 * into shouldUpdate. When the screen is not opened from the settings, the Update button finishes
 * it with RESULT_OK and the flag set. Leaving by Up or Back finishes it without setting a result.
 */
package com.renvinia.android.coreupdatesettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.database.CoreUpdateSetting
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

/**
 * Lets the user choose, per field, whether updating from the catalogue replaces the stored value
 * or only fills it when empty. Opened before an update it offers an "Update" button and reports
 * whether the user pressed it; opened from the settings it only stores the choices.
 */
abstract class CoreUpdateSettingsActivity : DialogWhenLargeActivity() {

    /**
     * One field's setting, read and written through the getter and setter.
     */
    class Setting(val title: String, val getter: () -> CoreUpdateSetting, val setter: (CoreUpdateSetting) -> Unit)

    /**
     * A row with the field's title and one radio button per CoreUpdateSetting; a pick is stored at
     * once through the setting's setter.
     */
    class SettingCell(context: Context, val setting: Setting) : LinearLayout(context) {

        private val radioGroup = RadioGroup(context)
        /**
         * Maps each option to its button; it is used both ways, to check the button for a value
         * and to find the option for a checked id.
         */
        private val buttons = HashMap<CoreUpdateSetting, RadioButton>()
        /**
         * True only while the setter checks a button from code, so that the change listener does
         * not write that value back through setting.setter.
         */
        private var isUpdatingButtons = false

        /**
         * Assigning from code only moves the checked button and never calls setting.setter. A
         * property initializer skips the custom setter, so no button is checked until a value is
         * assigned.
         */
        var coreUpdateSetting: CoreUpdateSetting = CoreUpdateSetting.default
            set(value) {
                field = value
                isUpdatingButtons = true
                buttons[value]?.isChecked = true
                isUpdatingButtons = false
            }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val padding = CLZUtils.convertDpToPixel(16)
            setPadding(padding, 0, padding, 0)

            val titleTextView = TextView(context)
            titleTextView.text = setting.title
            // Width 0 with weight 1 lets the title take the space left over after the radio group,
            // which keeps its own width.
            addView(titleTextView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            radioGroup.orientation = RadioGroup.HORIZONTAL
            for (option in CoreUpdateSetting.ordered) {
                val radioButton = RadioButton(context)
                // Each button needs its own id, because the RadioGroup keeps one button checked by
                // id, and the listener looks the option up by checkedId.
                radioButton.id = View.generateViewId()
                radioButton.text = option.title
                radioGroup.addView(radioButton)
                buttons[option] = radioButton
            }
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                if (isUpdatingButtons) return@setOnCheckedChangeListener
                // When no button carries checkedId (for example -1 after the group is cleared),
                // nothing is stored. Assigning coreUpdateSetting re-checks the same button with
                // the guard flag set.
                val picked = buttons.entries.firstOrNull { it.value.id == checkedId }?.key ?: return@setOnCheckedChangeListener
                coreUpdateSetting = picked
                setting.setter(picked)
            }
            addView(radioGroup, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Which concrete subclass to start, and whether to hide the Update button.
     */
    data class CoreUpdateSettingsActivityInput(
        val coreUpdateSettingsActivityClass: Class<out CoreUpdateSettingsActivity>,
        val isOpenedFromSettings: Boolean
    )

    class CoreUpdateSettingsActivityOutput(val shouldUpdate: Boolean)

    class Contract : ActivityResultContract<CoreUpdateSettingsActivityInput, CoreUpdateSettingsActivityOutput>() {
        override fun createIntent(context: Context, input: CoreUpdateSettingsActivityInput): Intent {
            val intent = Intent(context, input.coreUpdateSettingsActivityClass)
            intent.putExtra(INTENT_EXTRA_OPENED_FROM_SETTINGS, input.isOpenedFromSettings)
            return intent
        }

        /**
         * Leaving the screen any other way than with the Update button gives shouldUpdate false.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): CoreUpdateSettingsActivityOutput {
            // Both RESULT_OK and the extra set to true are needed; a cancelled result or a missing
            // intent gives false.
            val shouldUpdate = resultCode == RESULT_OK && intent?.getBooleanExtra(RESULT_EXTRA_SHOULD_UPDATE, false) == true
            return CoreUpdateSettingsActivityOutput(shouldUpdate)
        }
    }

    /**
     * Called once in onCreate, after the layout is set, with the layout's container; the subclass
     * adds its rows there.
     */
    abstract fun populateSettingsMenu(containerLinearLayout: LinearLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_core_update_settings)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Update from Core settings"

        populateSettingsMenu(findViewById(R.id.containerLinearLayout))

        // A missing extra reads as false, so the Update button is shown.
        val isOpenedFromSettings = intent.getBooleanExtra(INTENT_EXTRA_OPENED_FROM_SETTINGS, false)
        val updateButton: Button = findViewById(R.id.updateButton)
        if (isOpenedFromSettings) {
            updateButton.visibility = View.GONE
        } else {
            updateButton.setOnClickListener {
                val result = Intent()
                result.putExtra(RESULT_EXTRA_SHOULD_UPDATE, true)
                // This is the only place a result is set; any other way of leaving returns
                // RESULT_CANCELED, which parseResult maps to shouldUpdate false.
                setResult(RESULT_OK, result)
                finish()
            }
        }

        // Adds the system bar insets to the top and bottom of the padding value passed in; left
        // and right keep their padding.
        findViewById<View>(R.id.coordinatorLayout).doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(top = padding.top + systemBars.top, bottom = padding.bottom + systemBars.bottom)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up closes the screen without setting a result, just like Back.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A one pixel line between two rows.
     */
    protected fun getNewDividerLine(context: Context): View {
        val divider = View(context)
        divider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        // A fixed ARGB colour, not taken from the theme.
        divider.setBackgroundColor(0x1F000000)
        return divider
    }

    companion object {
        /**
         * Both keys are shared by Contract and onCreate; the extra must be written and read under
         * the same name.
         */
        private const val INTENT_EXTRA_OPENED_FROM_SETTINGS = "INTENT_EXTRA_OPENED_FROM_SETTINGS"
        private const val RESULT_EXTRA_SHOULD_UPDATE = "RESULT_EXTRA_SHOULD_UPDATE"
    }
}
