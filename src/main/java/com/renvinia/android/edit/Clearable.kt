package com.renvinia.android.edit

/**
 * An edit view whose value can be emptied.
 */
interface Clearable {
    fun clearValue()
}
