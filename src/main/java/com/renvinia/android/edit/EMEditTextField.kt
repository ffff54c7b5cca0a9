/*
 * Wraps an EditTextField for a multi-edit form, tinting it with the theme's
 * themedEditMultipleBackground color while its text is null or empty and clearing the tint once
 * text is present. A change listener reruns updateBackground after each edit, and init runs it
 * once for the starting text.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import com.renvinia.R

abstract class EMEditTextField<T>(context: Context, title: String) : EditMultipleField<T>(title) {
  private val editTextField: EditTextField

  val value: String?
    get() = editTextField.value

  init {
    editTextField = EditTextField(context, title)
    editTextField.setOnValueChangedListener(object : OnValueChangedListener<EditTextField> {
      override fun onValueChanged(field: EditTextField) {
        updateBackground()
      }
    })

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
   * Uses isNotNullOrBlank, while the tint tests only for null or empty text.
   */
  override fun hasContent(): Boolean {
    return editTextField.value.isNotNullOrBlank()
  }

  override fun validateValue() {
    editTextField.validateValue()
  }
}
