/*
 * Small Kotlin extensions: comparisons that treat null as empty or zero, joining strings without
 * stray separators, a click on an EditText's right drawable, and hiding the keyboard.
 */
package com.renvinia.android.util

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.math.BigDecimal

fun String?.equalsIgnoreNull(string: String?): Boolean {
    // Null and "" count as equal, so null.equalsIgnoreNull("") is true.
    return (this ?: "") == (string ?: "")
}

fun String?.notEqualsIgnoreNull(string: String?): Boolean {
    return !equalsIgnoreNull(string)
}

fun BigDecimal?.equalsIgnoreNull(big: BigDecimal?): Boolean {
    // Null counts as ZERO; BigDecimal equality also checks scale, so 1.0 and 1.00 are not equal.
    return (this ?: BigDecimal.ZERO) == (big ?: BigDecimal.ZERO)
}

fun BigDecimal?.notEqualsIgnoreNull(big: BigDecimal?): Boolean {
    return !equalsIgnoreNull(big)
}

fun String?.concatWithSeparator(string: String?, separator: String): String {
    val leftString = this ?: ""
    val rightString = string ?: ""

    if (leftString.isNotEmpty() && rightString.isNotEmpty()) {
        return "$leftString$separator$rightString"
    }

    // The separator is used only when both sides are non-empty: null.concatWithSeparator("b", ",
    // ") gives "b", and "a" with "b" gives "a, b".
    return leftString.ifEmpty { rightString }
}

inline fun EditText.onRightDrawableClicked(crossinline onClicked: (view: EditText) -> Unit) {
    this.setOnTouchListener { v, event ->
        var hasConsumed = false
        if (v is EditText) {
            // Hits in the right padding, where the compound drawable sits, are all consumed, so
            // the EditText never sees them; the callback fires only on ACTION_UP.
            if (event.x >= v.width - v.totalPaddingRight) {
                if (event.action == MotionEvent.ACTION_UP) {
                    onClicked(this)
                }
                hasConsumed = true
            }
        }
        hasConsumed
    }
}

fun View.dismissKeyboardAndReleaseFocus() {
    val imm = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    if (imm != null) {
        // A view with no window token is left alone, and its focus is kept.
        this.windowToken?.let { windowToken ->
            imm.hideSoftInputFromWindow(windowToken, 0)
            this.clearFocus()
        }
    }
}
