package com.renvinia.android.edit

/**
 * Told by an edit view each time the user changes its value; the view passes itself.
 */
interface OnValueChangedListener<T> {
    fun onValueChanged(field: T)
}
