/*
 * Adapts an EditNumberField into a prefill field whose border and text color show whether a number
 * is entered. A text watcher on the inner edit text calls updateHightlight after every change, and
 * init calls it once so a preset value is styled from the start. The value property reads intValue
 * and writes through setValue.
 */
package com.renvinia.android.add

import android.text.Editable
import androidx.appcompat.content.res.AppCompatResources
import com.renvinia.R
import com.renvinia.android.edit.EditNumberField
import com.renvinia.android.edit.SmallTextWatcher

class PrefillFieldNumberField(val editNumberField: EditNumberField) : PrefillField() {

    init {
        editNumberField.textInputEditText.addTextChangedListener(object : SmallTextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateHightlight()
            }
        })
        updateHightlight()
    }

    private fun updateHightlight() {
        val value = editNumberField.value
        // Null or empty text counts as unset and gets the default stroke and primary text color;
        // any other text, including "0", gets the prefill stroke and highlightColor.
        if (value == null || value.isEmpty()) {
            editNumberField.setBoxStrokeColorStateList(AppCompatResources.getColorStateList(editNumberField.context, R.color.material_border_color_default))
            editNumberField.textInputEditText.setTextColor(textColorPrimary)
        } else {
            editNumberField.setBoxStrokeColorStateList(AppCompatResources.getColorStateList(editNumberField.context, R.color.material_border_color_prefill_highlight))
            editNumberField.textInputEditText.setTextColor(highlightColor)
        }
    }

    /**
     * The getter goes through intValue, the same source getIntValue uses, while the setter passes
     * null unchanged to setValue.
     */
    var value: Int?
        get() = editNumberField.intValue
        set(integer) {
            editNumberField.setValue(integer)
        }

    fun getIntValue(): Int {
        return editNumberField.intValue
    }

    override val view: EditNumberField
        get() = editNumberField
}
