package com.renvinia.android.util

/**
 * A currency from the currency list: its list id, its code ("USD") and the symbol put before
 * prices ("$").
 */
data class CLZCurrency(val id: Int, val currencyCode: String, val symbol: String)
