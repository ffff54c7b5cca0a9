/*
 * Wraps an EditSingleSelectView for a multi-edit form; value is the selected index, and hasContent
 * compares the selected option against defaultValue.
 */
package com.renvinia.android.edit

import android.content.Context
import android.view.View

abstract class EMEditSingleSelectView<T>(
  context: Context,
  title: String,
  val options: List<String>,
  val defaultValue: String,
  noneNameResId: Int) : EditMultipleField<T>(title) {

  private val editSingleSelectView: EditSingleSelectView

  val value: Int
    get() = editSingleSelectView.selectedIndex

  init {
    this.editSingleSelectView = EditSingleSelectView(context, title, options, defaultValue, noneNameResId)
  }

  override fun getViewFor(context: Context): View {
    return editSingleSelectView
  }

  /**
   * Needs selectedIndex to be a valid index into options; with options [None, Red] and
   * defaultValue None, index 0 gives false and index 1 gives true.
   */
  override fun hasContent(): Boolean {
    val idx = editSingleSelectView.selectedIndex
    return options[idx] != defaultValue
  }

  override fun validateValue() {
    editSingleSelectView.validateValue()
  }
}
