/*
 * Turns chart values into price labels in a fixed currency by passing them, with the rounding and
 * trailing-zero options, to PriceStringUtils.
 */
package com.renvinia.android.statistics

import com.renvinia.android.util.CLZCurrency
import com.renvinia.android.util.PriceStringUtils
import com.github.mikephil.charting.formatter.ValueFormatter

class PriceCurrencyValueFormatter : ValueFormatter {
    private val currency: CLZCurrency
    val roundToInteger: Boolean
    val stripDoubleTrailingZeroes: Boolean

    constructor(currency: CLZCurrency, roundToInteger: Boolean, stripDoubleTrailingZeroes: Boolean) {
        this.currency = currency
        this.roundToInteger = roundToInteger
        this.stripDoubleTrailingZeroes = stripDoubleTrailingZeroes
    }

    override fun getFormattedValue(value: Float): String {
        // toInt truncates toward zero, so 12.9 is passed as 12; if the formatter returns null, the
        // label is blank.
        return PriceStringUtils.toComicPriceStringWithCurrency(value.toInt(), currency, roundToInteger, stripDoubleTrailingZeroes, false) ?: ""
    }
}
