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
        if (value == null || value.isEmpty()) {
            editTextField.boxStrokeColorStateList = AppCompatResources.getColorStateList(editTextField.context, R.color.material_border_color_default)
            editTextField.textInputEditText.setTextColor(textColorPrimary)
        } else {
            editTextField.boxStrokeColorStateList = AppCompatResources.getColorStateList(editTextField.context, R.color.material_border_color_prefill_highlight)
            editTextField.textInputEditText.setTextColor(highlightColor)
        }
    }

    fun setValue(value: String?) {
        editTextField.value = value
    }

    fun getValue(): String? {
        return editTextField.value
    }

    override fun getView(): EditTextField {
        return editTextField
    }
}
