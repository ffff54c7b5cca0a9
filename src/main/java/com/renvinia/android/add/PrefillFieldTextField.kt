/*
 * Wraps an EditTextField so a prefilled text value is marked by the highlight stroke and text
 * color. A text watcher on the inner edit text reruns updateHighlight after each edit, and init
 * runs it once for any preset text.
 */
package com.renvinia.android.add

import android.text.Editable
import androidx.appcompat.content.res.AppCompatResources
import com.renvinia.R
import com.renvinia.android.edit.EditTextField
import com.renvinia.android.edit.SmallTextWatcher

class PrefillFieldTextField(val editTextField: EditTextField) : PrefillField() {

    init {
        editTextField.textInputEditText.addTextChangedListener(object : SmallTextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateHighlight()
            }
        })
        updateHighlight()
    }

    private fun updateHighlight() {
        val value = editTextField.value
        // Null and empty text share the default look; a single space is not empty and so is
        // highlighted.
        if (value == null || value.isEmpty()) {
            editTextField.setBoxStrokeColorStateList(AppCompatResources.getColorStateList(editTextField.context, R.color.material_border_color_default))
            editTextField.textInputEditText.setTextColor(textColorPrimary)
        } else {
            editTextField.setBoxStrokeColorStateList(AppCompatResources.getColorStateList(editTextField.context, R.color.material_border_color_prefill_highlight))
            editTextField.textInputEditText.setTextColor(highlightColor)
        }
    }

    var value: String?
        get() = editTextField.value
        set(value) {
            editTextField.value = value
        }

    override val view: EditTextField
        get() = editTextField
}
