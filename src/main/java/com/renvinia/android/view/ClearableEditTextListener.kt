package com.renvinia.android.view

/**
 * Told when the user cleared a ClearableEditText with its clear icon.
 */
interface ClearableEditTextListener {
    fun onEditTextCleared(clearableEditText: ClearableEditText)
}
