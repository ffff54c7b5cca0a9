package com.renvinia.android.edit

/**
 * Told when the user taps an UneditableEditView.
 */
interface UneditableEditViewListener {
    fun onClick(view: UneditableEditView)
}
