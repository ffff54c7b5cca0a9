/*
 * Shows an EditTextField that cannot be typed into as a field of a multi-edit form: TYPE_NULL
 * suppresses the keyboard and the inner edit text is disabled. With no change listener attached,
 * the tint is set only once at construction: the theme color when the text is null or empty,
 * transparent otherwise.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.TypedValue
import android.view.View
import com.renvinia.R

abstract class EMEditTextNotEditableView<T>(context: Context, title: String) : EditMultipleField<T>(title) {
  private val editTextField: EditTextField

  val value: String?
    get() = editTextField.value

  init {
    editTextField = EditTextField(context, title)
    editTextField.textInputEditText.inputType = InputType.TYPE_NULL
    editTextField.textInputEditText.isEnabled = false

    updateBackground()
  }

  private fun updateBackground() {
    if (editTextField.value == null || editTextField.value!!.isEmpty()) {
      val typedValue = TypedValue()
      val theme = editTextField.context.theme
      theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)
      editTextField.setBackgroundColor(typedValue.data)
    } else
      editTextField.setBackgroundColor(Color.TRANSPARENT)
  }

  override fun getViewFor(context: Context): View {
    return editTextField
  }

  /**
   * Content follows the current text, even though the background is not recomputed when that text
   * changes.
   */
  override fun hasContent(): Boolean {
    return editTextField.value.isNotNullOrBlank()
  }

  override fun validateValue() {
    editTextField.validateValue()
  }
}
