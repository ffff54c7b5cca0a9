/*
 * Wraps an EditSwitchView for a multi-edit form, exposing its Boolean state as value.
 */
package com.renvinia.android.edit

import android.content.Context
import android.view.View

abstract class EMEditSwitchView<T>(context: Context, title: String) : EditMultipleField<T>(title) {
  private val editSwitchView: EditSwitchView = EditSwitchView(context, title)

  val value: Boolean
    get() = editSwitchView.value

  override fun getViewFor(context: Context): View {
    return editSwitchView
  }

  /**
   * Returns the switch state itself, so off counts as no content and on counts as content.
   */
  override fun hasContent(): Boolean {
    return editSwitchView.value
  }

  override fun validateValue() {
    editSwitchView.validateValue()
  }
}
