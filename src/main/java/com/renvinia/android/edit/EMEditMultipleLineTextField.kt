/*
 * Adapts an EditMultipleLineTextField into an EditMultipleField. The value-changed listener keeps
 * the background updated: it shows the themed highlight while the value is null or empty and is
 * transparent once text is entered.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import com.renvinia.R

/**
 *
 * View for editing Strings displayed in an EditText of multiple lines.
 *
 * @param <T> the class to get/set the value to/from.
 *
 */
abstract class EMEditMultipleLineTextField<T>(context: Context, title: String) : EditMultipleField<T>(title) {

  private val editTextField = EditMultipleLineTextField(context, title)

  init {
    editTextField.setOnValueChangedListener(object : OnValueChangedListener<EditMultipleLineTextField> {
      override fun onValueChanged(field: EditMultipleLineTextField) {
        updateBackground()
      }
    })

    updateBackground()
  }

  private fun updateBackground() {
    // Null and empty values both leave the highlight on.
    val hasText = editTextField.value?.isEmpty() == false

    if (hasText) {
      editTextField.setBackgroundColor(Color.TRANSPARENT)
    }
    else {
      val typedValue = TypedValue()
      val theme = editTextField.context.theme
      theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)
      editTextField.setBackgroundColor(typedValue.data)
    }
  }

  public override fun getViewFor(context: Context): View {
    return editTextField
  }

  public override fun hasContent(): Boolean {
    // A blank check, so a value of only whitespace is not content even though updateBackground
    // treats it as text.
    return editTextField.value.isNotNullOrBlank()
  }

  public override fun validateValue() {
    editTextField.validateValue()
  }

  val value: String?
    get() = editTextField.value

}
