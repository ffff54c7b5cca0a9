/*
 * Turns a TextInputLayout's custom end icon into a clear button. The icon gets a secondary-text
 * tint and a click handler that empties the field, focuses it and asks the input method to show
 * the keyboard. A text watcher and an initial check keep the icon visible only while the field has
 * text. Nothing is attached to text changes if the layout has no EditText.
 */
package com.renvinia.android.util

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import com.renvinia.R
import com.google.android.material.textfield.TextInputLayout

class TextInputLayoutUtil {
    companion object {
        fun addClearEndButton(textInputLayout: TextInputLayout) {
            // Custom mode lets the click listener below replace the layout's built-in end icon
            // behaviour.
            textInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            textInputLayout.setEndIconTintList(ColorStateList.valueOf(ContextCompat.getColor(textInputLayout.context, R.color.textColorSecondary)))
            textInputLayout.setEndIconOnClickListener {
                textInputLayout.editText?.let { editText ->
                    editText.setText("")

                    // Focus is requested before showSoftInput, which needs the focused view to
                    // open the keyboard for it.
                    editText.requestFocus()

                    (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.let { inputMethodManager ->
                        inputMethodManager.showSoftInput(editText, 0)
                    }
                }
            }

            // only show the clear button while there is text to clear
            textInputLayout.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    textInputLayout.isEndIconVisible = !s.isNullOrEmpty()
                }
            })
            // The watcher fires only on later changes, so the starting visibility is set here from
            // the current text.
            textInputLayout.editText?.let { textInputLayout.isEndIconVisible = it.text.isNotEmpty() }
        }
    }
}
