/*
 * Checkbox-style view. It inflates its layout into itself, and its image button flips `checked` on
 * each click. The `checked` setter swaps the icon to match the new value.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.renvinia.R

/**
 *
 * View for editing Booleans.
 *
 */
class BooleanEditView : FrameLayout {

  /**
   * Lazy so the lookup happens only after init() has inflated the layout that holds the button.
   */
  private val button: ImageButton by lazy { findViewById<ImageButton>(android.R.id.button1) }

  /**
   * The initial false is stored without running the setter, so the icon comes from the layout
   * until the first assignment.
   */
  var checked: Boolean = false
    set(checked) {
      field = checked
      when (checked) {
        true -> button.setImageResource(R.drawable.ic_checkbox_checked24)
        else -> button.setImageResource(R.drawable.ic_checkbox_unchecked24)
      }
    }

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    init()
  }

  private fun init() {
    View.inflate(context, R.layout.edit_boolean, this)

    button.setOnClickListener { checked = !checked }
  }

  fun clear() {
    checked = false
  }
}
