/*
 * Extension helpers for edit forms: each diff compares a view's current value with a stored one
 * and returns the given name when they differ, or null when they match, so callers can collect the
 * names of changed fields. intValue and stringValue read an EditText's text.
 */
package com.renvinia.android.edit

import android.widget.EditText
import com.renvinia.android.view.EditDateView
import com.renvinia.android.view.MultipleValueAutoComplete
import com.renvinia.android.view.SingleValueAutoComplete
import java.math.BigDecimal

fun SingleValueAutoComplete.diff(s: String?, name: String): String? {
    return if (value != s) name else null
}

/**
 * A null string is compared as empty, so an empty field counts as unchanged against null.
 */
fun EditText.diff(string: String?, name: String): String? {
    var stringToCompare = ""
    if (string != null) stringToCompare = string

    return if (this.text.toString() != stringToCompare) name else null
}

/**
 * Null counts as 0, and intValue also gives 0 for unparsable text, so text "abc" checked against
 * null reports no change.
 */
fun EditText.diff(i: Int?, name: String): String? {
    var intToCompare = 0
    if (i != null) intToCompare = i

    return if (intToCompare != this.intValue) name else null
}

fun PriceEditView.diff(bd: BigDecimal?, name: String): String? {
    return if (this.getPrice() != bd) name else null
}

fun MultipleValueAutoComplete.diff(values: List<String>?, name: String): String? {
    return if (this.values != values) name else null
}

fun BooleanEditView.diff(b: Boolean?, name: String): String? {
    return if (this.checked != b) name else null
}

fun EditDateView.diff(year: Int, month: Int, day: Int, name: String): String? {
    return if (this.dateYear != year || this.dateMonth != month || this.dateDay != day) name
    else null
}

val EditText.intValue: Int
    get() {
        return try {
            this.text.toString().toInt()
        } catch (e: NumberFormatException) {
            0
        }
    }

val EditText.stringValue: String
    get() {
        return this.text.toString()
    }
