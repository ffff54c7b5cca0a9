/*
 * A text field for decimal input whose text is read and written as a BigDecimal through
 * PriceStringUtils. validateValue normalizes the typed text by parsing it and writing it back in
 * the utility's string form, or blanks it when the text can't be parsed. The decimal input type is
 * applied in init() by every constructor.
 */
package com.renvinia.android.edit

import android.content.Context
import android.text.InputType
import android.util.AttributeSet

import com.renvinia.R
import com.renvinia.android.util.PriceStringUtils

import java.math.BigDecimal

open class EditPriceField : EditTextField {
    constructor(context: Context, fieldName: String) : super(context, fieldName) {
        init()
    }

    constructor(context: Context, fieldName: String, imageResId: Int) : super(context, fieldName, imageResId) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.attr.materialTextViewStyleOutlinedBox) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    /**
     * Both branches write the parsed result back through the decimalValue setter, so an unparsable
     * entry ends up as null text.
     */
    override fun validateValue() {
        val decimal = decimalValue

        if (decimal != null) {
            decimalValue = decimal
        } else {
            decimalValue = null
        }
    }

    override fun clearValue() {
        value = ""
    }

    /**
     * Null text is parsed as an empty string, and a null BigDecimal is written as null text rather
     * than formatted.
     */
    var decimalValue: BigDecimal?
        get() = PriceStringUtils.toDecimalReplaceCommasWithPeriods(value ?: "")
        set(value) {
            if (value != null) {
                this.value = PriceStringUtils.toString(value)
            } else {
                this.value = null
            }
        }
}
