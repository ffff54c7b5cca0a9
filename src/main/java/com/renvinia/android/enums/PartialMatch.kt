/*
 * Pairs a string fragment with a FormatIcon; being a data class, it compares by both values.
 */
package com.renvinia.android.enums

internal data class PartialMatch (
        val part: String,
        val formatIcon: FormatIcon
)
