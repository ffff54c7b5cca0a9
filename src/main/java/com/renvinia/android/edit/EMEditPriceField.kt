/*
 * Wraps an EditPriceField for a multi-edit form, tinting it with the theme's
 * themedEditMultipleBackground color while its text is null or empty and clearing the tint once
 * text is present. A change listener reruns updateBackground after each edit.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import com.renvinia.R
import java.math.BigDecimal

abstract class EMEditPriceField<T>(context: Context, title: String) : EditMultipleField<T>(title) {
  private val editPriceField: EditPriceField

  val stringValue: String?
    get() = editPriceField.value

  /**
   * Same result as decimalValue, since both read editPriceField.decimalValue.
   */
  val value: BigDecimal?
    get() = editPriceField.decimalValue

  val decimalValue: BigDecimal?
    get() = editPriceField.decimalValue

  init {
    editPriceField = EditPriceField(context, title)
    editPriceField.setOnValueChangedListener(object : OnValueChangedListener<EditTextField> {
      override fun onValueChanged(field: EditTextField) {
        updateBackground()
      }
    })

    updateBackground()
  }

  private fun updateBackground() {
    if (editPriceField.value == null || editPriceField.value!!.isEmpty()) {
      val typedValue = TypedValue()
      val theme = editPriceField.context.theme
      theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)
      editPriceField.setBackgroundColor(typedValue.data)
    } else
      editPriceField.setBackgroundColor(Color.TRANSPARENT)
  }

  override fun getViewFor(context: Context): View {
    return editPriceField
  }

  /**
   * Keyed on decimalValue rather than the raw text that drives the tint, so non-empty text counts
   * as content only when it yields a BigDecimal.
   */
  override fun hasContent(): Boolean {
    return editPriceField.decimalValue != null
  }

  override fun validateValue() {
    editPriceField.validateValue()
  }
}
