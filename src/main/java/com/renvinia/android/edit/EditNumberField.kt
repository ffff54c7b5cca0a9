/*
 * A text field limited to digits that converts between its text and an Int, where zero is shown as
 * an empty field and an empty field reads back as zero.
 */
package com.renvinia.android.edit

import android.content.Context
import android.text.InputType

open class EditNumberField : EditTextField {
    constructor(context: Context, fieldName: String) : super(context, fieldName) {
        init()
    }

    constructor(context: Context, fieldName: String, imageResId: Int) : super(context, fieldName, imageResId) {
        init()
    }

    private fun init() {
        textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER
    }

    override fun validateValue() {
        super.validateValue()

        // Drops every non-digit character, so '-12.5' becomes '125'.
        val numbersOnlyValue = value?.filter { it.isDigit() }

        value = numbersOnlyValue
    }

    open fun setValue(value: Int?) {
        if (value != null && value == 0) {
            this.value = ""
        } else {
            this.value = value?.toString()
        }
    }

    /**
     * Null, empty or unparsable text, including digit strings beyond Int range, gives 0.
     */
    open val intValue: Int
        get() = try {
            val value = value
            value?.toInt() ?: 0

        } catch (e: Exception) {
            0
        }

}
