/*
 * Wraps an EditNumberField used as a quantity, where 1 is the untouched default. Every text change
 * runs updateHightlight, which changes only the box stroke and never the text color.
 * isInputEnabled keeps its own backing flag and forwards each write to setInputEnabled, so reading
 * it returns the last value assigned, not a state read back from the view.
 */
package com.renvinia.android.add

import android.text.Editable
import androidx.appcompat.content.res.AppCompatResources
import com.renvinia.R
import com.renvinia.android.edit.EditNumberField
import com.renvinia.android.edit.SmallTextWatcher

class PrefillFieldQuantityField(val editNumberField: EditNumberField) : PrefillField() {

    init {
        editNumberField.textInputEditText.addTextChangedListener(object : SmallTextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateHightlight()
            }
        })
        updateHightlight()
    }

    private fun updateHightlight() {
        // A quantity of 1 counts as the default and is not highlighted
        if (editNumberField.intValue == 1) {
            editNumberField.setBoxStrokeColorStateList(AppCompatResources.getColorStateList(editNumberField.context, R.color.material_border_color_default))
        } else {
            editNumberField.setBoxStrokeColorStateList(AppCompatResources.getColorStateList(editNumberField.context, R.color.material_border_color_prefill_highlight))
        }
    }

    /**
     * Starts as true without calling setInputEnabled, so the view keeps its own enabled state
     * until the first assignment.
     */
    var isInputEnabled: Boolean = true
        set(enabled) {
            field = enabled
            editNumberField.setInputEnabled(enabled)
        }

    fun setValue(integer: Int?) {
        editNumberField.setValue(integer)
    }

    fun getIntValue(): Int {
        return editNumberField.intValue
    }

    override val view: EditNumberField
        get() = editNumberField
}
