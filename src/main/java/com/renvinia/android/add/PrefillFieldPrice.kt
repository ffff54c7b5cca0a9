/*
 * Wraps an EditPriceField so that a prefilled price shows as a highlighted field. Restyling is
 * driven by the field's value-changed listener rather than a text watcher, and it runs once in
 * init for a price already present. Reads and writes use decimalValue, but the highlight test
 * looks at the text value, so empty text counts as unset.
 */
package com.renvinia.android.add

import androidx.appcompat.content.res.AppCompatResources
import com.renvinia.R
import com.renvinia.android.edit.EditPriceField
import com.renvinia.android.edit.EditTextField
import com.renvinia.android.edit.OnValueChangedListener
import java.math.BigDecimal

class PrefillFieldPrice(val editPriceField: EditPriceField) : PrefillField() {

    init {
        editPriceField.setOnValueChangedListener(object : OnValueChangedListener<EditTextField> {
            override fun onValueChanged(field: EditTextField) {
                updateHighlight()
            }
        })
        updateHighlight()
    }

    override val view: EditPriceField
        get() = editPriceField

    var decimalValue: BigDecimal?
        get() = editPriceField.decimalValue
        set(decimal) {
            editPriceField.decimalValue = decimal
        }

    private fun updateHighlight() {
        val value = editPriceField.value
        // Null or empty text: default stroke and primary text color; otherwise the prefill stroke
        // and highlightColor text.
        if (value == null || value.isEmpty()) {
            editPriceField.setBoxStrokeColorStateList(AppCompatResources.getColorStateList(editPriceField.context, R.color.material_border_color_default))
            editPriceField.textInputEditText.setTextColor(textColorPrimary)
        } else {
            editPriceField.setBoxStrokeColorStateList(AppCompatResources.getColorStateList(editPriceField.context, R.color.material_border_color_prefill_highlight))
            editPriceField.textInputEditText.setTextColor(highlightColor)
        }
    }
}
