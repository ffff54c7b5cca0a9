package com.renvinia.android.iap

/**
 * A Play purchase as sent to the servers: its signed JSON and the signature.
 */
data class Receipt(val originalJson: String, val signature: String)
