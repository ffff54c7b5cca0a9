/*
 * Wraps an EditNumberField for a multi-edit form, tinting the field itself with the theme's
 * themedEditMultipleBackground color while its text is null or empty and clearing the tint once
 * text is entered. A change listener reruns updateBackground after each edit, and init runs it
 * once for the starting state.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import com.renvinia.R

abstract class EMEditNumberField<T>(context: Context, title: String) : EditMultipleField<T>(title) {
  private val editNumber: EditNumberField = EditNumberField(context, title)

  val value: Int
    get() = editNumber.intValue

  init {
    editNumber.setOnValueChangedListener(object : OnValueChangedListener<EditTextField> {
      override fun onValueChanged(field: EditTextField) {
        updateBackground()
      }
    })

    updateBackground()
  }

  private fun updateBackground() {
    if (editNumber.value == null || editNumber.value!!.isEmpty()) {
      val typedValue = TypedValue()
      val theme = editNumber.context.theme
      theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)
      editNumber.setBackgroundColor(typedValue.data)
    } else
      editNumber.setBackgroundColor(Color.TRANSPARENT)
  }

  override fun getViewFor(context: Context): View {
    return editNumber
  }

  override fun hasContent(): Boolean {
    return editNumber.value.isNotNullOrBlank()
  }

  override fun validateValue() {
    editNumber.validateValue()
  }
}
