/*
 * Adapts an EditLookUpItem into an EditMultipleField. A text watcher refreshes the background on
 * each edit: it shows the themed highlight while the text is null or empty and is transparent
 * otherwise.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.util.TypedValue
import android.view.View
import com.renvinia.R

/**
 *
 * View for editing LookUpItem values.
 *
 * @param <T> the class to get/set the value to/from.
 *
 */
abstract class EMEditLookUpItem<T>(context: Context, title: String, lookUpItemFieldListener: EditLookUpItem.LookUpItemFieldListener?) : EditMultipleField<T>(title) {

  private val editLookUpItem = EditLookUpItem(context, title, lookUpItemFieldListener)

  init {
    editLookUpItem.addTextChangedListener(object : SmallTextWatcher {
      override fun afterTextChanged(editable: Editable) {
        updateBackground()
      }
    })

    updateBackground()
  }

  public override fun getViewFor(context: Context): View {
    return editLookUpItem
  }

  public override fun hasContent(): Boolean {
    // Uses a blank check, so text of only spaces does not count as content even though it clears
    // the highlight.
    return editLookUpItem.value.isNotNullOrBlank()
  }

  public override fun validateValue() {
    editLookUpItem.validateValue()
  }

  val value: String?
    get() = editLookUpItem.value

  private fun updateBackground() {
    // Null and empty text both count as no text here.
    val hasText = editLookUpItem.value?.isEmpty() == false

    if (hasText) {
      editLookUpItem.setBackgroundColor(Color.TRANSPARENT)
    }
    else {
      val typedValue = TypedValue()
      val theme = editLookUpItem.context.theme
      theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)
      editLookUpItem.setBackgroundColor(typedValue.data)
    }
  }
}
