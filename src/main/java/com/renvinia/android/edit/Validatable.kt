package com.renvinia.android.edit

/**
 * An edit view or field that normalises / checks its entered value before it is saved.
 */
interface Validatable {
    fun validateValue()
}
