/*
 * Wraps an EditSpinnerView for a multi-edit form, exposing the spinner index as value.
 */
package com.renvinia.android.edit

import android.content.Context
import android.view.View
import android.widget.SpinnerAdapter

abstract class EMEditSpinnerView<T>(context: Context, title: String, spinnerAdapter: SpinnerAdapter) : EditMultipleField<T>(title) {
  private val editSpinnerView: EditSpinnerView

  val value: Int
    get() = editSpinnerView.index

  override fun validateValue() {
    // nothing to do
  }

  /**
   * Always reports content, whatever index is selected, and validateValue has nothing to check.
   */
  override fun hasContent(): Boolean {
    return true
  }

  init {
    this.editSpinnerView = EditSpinnerView(context, title, spinnerAdapter)
  }

  override fun getViewFor(context: Context): View {
    return editSpinnerView
  }
}
