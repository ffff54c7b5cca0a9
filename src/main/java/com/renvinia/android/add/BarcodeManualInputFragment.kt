/*
 * A single text field for typing a barcode by hand. A watcher strips any character not in
 * validCharacters. Any editor action hands the text to the listener's shouldSearch, and whether
 * the field is then cleared depends on the keyboard type. The views are lateinit and bound in
 * onViewCreated, so onPause and the public methods must only run after that. The companion adds a
 * clear button that is visible only while the field has text.
 */
package com.renvinia.android.add

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.renvinia.R
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.google.android.material.textfield.TextInputLayout

open class BarcodeManualInputFragment : RoboORMSherlockFragment() {

    /**
     * The set is open so subclasses can widen it; by default only the ASCII digits 0 to 9 survive
     * the filter.
     */
    open val validCharacters: Set<Char> = setOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9')

    // - Interface

    interface Listener {

        // Types on a software keyboard or from a hardware keyboard "1234<enter>"
        fun shouldSearch(text: String): Boolean
    }

    // - Constants

    open val searchFieldHintText: String = "barcode"

    // - Properties

    var listener: BarcodeManualInputFragment.Listener? = null

    // - Views

    protected lateinit var textInputLayout: TextInputLayout
    /**
     * Touching this before onViewCreated has bound it throws, and that includes through
     * focusKeyboardOnSearchField, clearFocus or onPause.
     */
    protected lateinit var searchEditText: EditText

    // -----------------------------------------------------------------------------------------------------------------

    protected var hardwareKeyboardAttached = false

    // -----------------------------------------------------------------------------------------------------------------
    // MARK: Fragment life cycle
    // -----------------------------------------------------------------------------------------------------------------

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_barcode_manually, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // This is a snapshot taken at view creation; the editor-action handler re-reads the
        // configuration each time instead of using this field.
        hardwareKeyboardAttached = resources.configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
        textInputLayout = view.findViewById(R.id.textInputLayout)
        textInputLayout.hint = searchFieldHintText
        searchEditText = view.findViewById(R.id.searchEditText)

        addClearEndButton(textInputLayout)

        // The handler ignores the action id and key event, so any editor action triggers a search
        // attempt; returning true consumes it.
        searchEditText.setOnEditorActionListener { _, _, _ ->
            val editTextSearchValue = searchEditText.text.toString()

            if (resources.configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {



                // hardware keyboard: pressing search = yes, search please.

                if (editTextSearchValue.isNotEmpty()) {
                    // The listener's answer is ignored here, because hardware-keyboard input is
                    // always cleared afterwards so the next barcode can be typed.
                    listener?.shouldSearch(editTextSearchValue)
                }

                // always clear it for hardware keyboards

                searchEditText.setText("")

            } else {
                // softkeyboard
                if (editTextSearchValue.isNotEmpty()) {
                    // With the soft keyboard, the text is cleared only if a listener exists and
                    // returns true; a null listener or a false answer keeps the text for editing.
                    val shouldClearSearch = listener?.shouldSearch(editTextSearchValue)
                    if (shouldClearSearch == true) {
                        searchEditText.setText("")
                    }
                }
            }

            true
        }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // For example, "12a3" becomes "123" and the cursor moves to the end. Calling setText
            // fires this watcher again, but the text is then already filtered, so the recursion
            // stops after one pass.
            override fun afterTextChanged(s: Editable) {
                val string = s.toString()
                val filtered = string.filter { validCharacters.contains(it) }
                if (string != filtered) {
                    searchEditText.setText(filtered)
                    searchEditText.setSelection(searchEditText.text.length)
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        // Dropping focus on pause means the field does not come back focused on its own.
        searchEditText.clearFocus()
    }

    // -----------------------------------------------------------------------------------------------------------------
    // MARK: Public API
    // -----------------------------------------------------------------------------------------------------------------

    fun focusKeyboardOnSearchField(showKeyboard: Boolean) {
        // Flag 0 asks for the soft keyboard with no special show flags.
        searchEditText.requestFocus()

        if (showKeyboard) {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(searchEditText, 0)
        }
    }

    fun clearFocus() {
        if (searchEditText.hasFocus()) {
            searchEditText.clearFocus()
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // MARK: convenience
    // -----------------------------------------------------------------------------------------------------------------

    companion object {

        /**
         * A custom end icon that empties the attached EditText and refocuses it. Emptying the
         * field fires the watcher below, which hides the icon again.
         */
        fun addClearEndButton(textInputLayout: TextInputLayout) {
            textInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            textInputLayout.setEndIconTintList(ColorStateList.valueOf(ContextCompat.getColor(textInputLayout.context, R.color.textColorSecondary)))
            textInputLayout.setEndIconOnClickListener {
                textInputLayout.editText?.let {
                    it.setText("")
                    it.requestFocus()
                } ?: return@setEndIconOnClickListener
            }
            textInputLayout.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // only show the clear button while there is text to clear
                    textInputLayout.isEndIconVisible = !s.isNullOrEmpty()
                }
            })
            // The watcher reacts only to later edits, so this sets the icon's starting visibility
            // from whatever text is already in the field.
            textInputLayout.editText?.let { textInputLayout.isEndIconVisible = it.text.isNotEmpty() }
        }
    }
}
