/*
 * A text field for decimal amounts that shows a numeric keyboard with a decimal point.
 * decimalValue parses the current text after PriceStringUtils converts commas to periods, and
 * gives null when parsing fails. Setting it writes the number back as plain text, and
 * validateValue uses that round trip to normalise the field.
 */
package com.renvinia.android.edit

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import com.renvinia.R
import com.renvinia.android.util.PriceStringUtils
import java.math.BigDecimal

open class EditBigDecimalField : EditTextField {
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.attr.materialTextViewStyleOutlinedBox) {
		init()
	}

	constructor(context: Context, fieldName: String) : super(context, fieldName) {
		init()
	}

	constructor(context: Context, fieldName: String, style: Int) : super(context, fieldName, style) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		init()
	}

	private fun init() {
		textInputEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
	}

	override fun clearValue() {
		value = ""
	}

	var decimalValue: BigDecimal?
		get() {
			val stringValue = PriceStringUtils.toDecimalStringReplaceCommasWithPeriod(value)

			// Any exception from the BigDecimal constructor, such as on empty or non-numeric text,
			// makes the getter return null.
			try {
				return BigDecimal(stringValue)
			}
			catch (e: Exception) {
				return null
			}
		}
		set(decimal) {
			if (decimal != null) {
				// toPlainString avoids exponent notation; for example, 1E+3 is written as "1000".
				value = decimal.toPlainString()
			}
			else {
				value = null
			}
		}

	/**
	 * Round trip: text "1E+3" is parsed and rewritten as "1000", while text that does not parse,
	 * such as "abc", becomes null and clears the field.
	 */
	override fun validateValue() {
		val value = decimalValue
		if (value != null) {
			decimalValue = value
		}
		else {
			decimalValue = null
		}
	}
}
