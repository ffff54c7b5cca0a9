package com.renvinia.android.statistics

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Chart labels as whole numbers: 12.0 is shown as "12".
 */
class IntegerValueFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return value.toInt().toString()
    }
}
