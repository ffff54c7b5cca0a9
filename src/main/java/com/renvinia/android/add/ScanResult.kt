package com.renvinia.android.add

/**
 * One barcode read from a camera frame: the main code and, when one was read with it, the
 * extension code.
 */
data class ScanResult(val text: String, val extension: String?)
