package com.renvinia.android.add

import androidx.appcompat.content.res.AppCompatResources
import com.renvinia.R
import com.renvinia.android.edit.EditPriceField
import com.renvinia.android.edit.EditTextField
import com.renvinia.android.edit.OnValueChangedListener
import java.math.BigDecimal

/**
 * The highlight follows the text value, not decimalValue. Null or empty text shows the default
 * border and primary text color.
 */
class PrefillFieldPrice(val editPriceField: EditPriceField) : PrefillField() {

    init {
        editPriceField.setOnValueChangedListener(object : OnValueChangedListener<EditTextField> {
            override fun onValueChanged(field: EditTextField) {
                updateHighlight()
            }
        })
        // Applies the starting state, since the listener fires only on later changes.
        updateHighlight()
    }

    override fun getView(): EditPriceField {
        return editPriceField
    }

    fun setDecimalValue(decimal: BigDecimal?) {
        editPriceField.setDecimalValue(decimal)
    }

    fun getDecimalValue(): BigDecimal? {
        return editPriceField.decimalValue
    }

    private fun updateHighlight() {
        val value = editPriceField.value
        if (value == null || value.isEmpty()) {
            editPriceField.boxStrokeColorStateList = AppCompatResources.getColorStateList(editPriceField.context, R.color.material_border_color_default)
            editPriceField.textInputEditText.setTextColor(textColorPrimary)
        } else {
            editPriceField.boxStrokeColorStateList = AppCompatResources.getColorStateList(editPriceField.context, R.color.material_border_color_prefill_highlight)
            editPriceField.textInputEditText.setTextColor(highlightColor)
        }
    }
}
