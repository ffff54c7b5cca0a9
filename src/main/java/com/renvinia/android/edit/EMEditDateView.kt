/*
 * Wraps an EditDateView in a vertical LinearLayout, with an optional TextView below it, and
 * exposes year, month and day as pass-through properties. While all three parts are zero the
 * layout shows the themed edit-multiple background; once any part is set it turns transparent. A
 * value-changed listener keeps this up to date.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.renvinia.CLZUtils
import com.renvinia.R

/**
 *
 * View for editing dates (year, month, day).
 *
 * @param <T> the class to get/set the value to/from
 *
 */
abstract class EMEditDateView<T>(context: Context, title: String, text: CharSequence? = null) :
  EditMultipleField<T>(title) {

  private val editDateView = EditDateView(context, title)

  private val linearLayout: LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

  /**
   * Property initializers run first in declaration order, so editDateView and linearLayout already
   * exist here.
   */
  init {
    editDateView.setOnValueChangedListener(object : OnValueChangedListener<EditDateView> {
      override fun onValueChanged(field: EditDateView) {
        updateBackground()
      }
    })

    // Sets the starting background before any value change fires.
    updateBackground()

    val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // A 4 dp top margin, converted to pixels.
    layoutParams.setMargins(0, CLZUtils.convertDpToPixel(4), 0, 0)

    linearLayout.addView(editDateView, layoutParams)

    if (text != null) {
      val textView = TextView(context)
      textView.text = text

      val layoutParams2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      layoutParams2.setMarginsDp(0, 0, 0, 8)

      linearLayout.addView(textView, layoutParams2)
    }
  }

  public override fun getViewFor(context: Context): View {
    return linearLayout
  }

  public override fun hasContent(): Boolean {
    // Any nonzero part counts, so year 0, month 5, day 0 has content.
    return editDateView.dateYear != 0 || editDateView.dateMonth != 0 || editDateView.dateDay != 0
  }

  public override fun validateValue() {
    editDateView.validateValue()
  }

  var year: Int
    get() = editDateView.dateYear
    set(year) {
      editDateView.dateYear = year
    }

  var month: Int
    get() = editDateView.dateMonth
    set(month) {
      editDateView.dateMonth = month
    }

  var day: Int
    get() = editDateView.dateDay
    set(day) {
      editDateView.dateDay = day
    }

  fun setListener(listener: EditDateView.EditDateViewListener?) {
    editDateView.editDateViewListener = listener
  }

  /**
   * Validity is decided entirely by the wrapped view's check of the entered date.
   */
  override fun valueIsValid(): Boolean {
    return editDateView.enteredDateIsValid()
  }

  private fun updateBackground() {
    if (editDateView.dateYear == 0 && editDateView.dateMonth == 0 && editDateView.dateDay == 0) {
      val typedValue = TypedValue()
      val theme = linearLayout.context.theme
      // Resolves the theme attribute and uses its data as the color for an empty date.
      theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)
      linearLayout.setBackgroundColor(typedValue.data)
    } else {
      linearLayout.setBackgroundColor(Color.TRANSPARENT)
    }
  }
}
