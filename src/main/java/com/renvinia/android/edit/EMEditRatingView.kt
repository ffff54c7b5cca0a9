/*
 * Wraps an EditRatingView for a multi-edit form inside a FrameLayout. That FrameLayout is the
 * returned view and carries the tint: the theme's themedEditMultipleBackground color while the
 * rating is 0, transparent otherwise. A change listener reruns updateBackground after each rating
 * change.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.renvinia.CLZUtils
import com.renvinia.R

abstract class EMEditRatingView<T>(context: Context, title: String) : EditMultipleField<T>(title) {
  private val editRatingView: EditRatingView
  private val frameLayout: FrameLayout

  val value: Int
    get() = editRatingView.value

  init {
    this.editRatingView = EditRatingView(context, title)
    editRatingView.setOnValueChangedListener(object : OnValueChangedListener<EditRatingView> {
      override fun onValueChanged(field: EditRatingView) {
        updateBackground()
      }
    })

    this.frameLayout = FrameLayout(context)


    // Fixed 54dp height and a 4dp top margin, both converted to pixels.
    val params = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(54))
    params.setMargins(0, CLZUtils.convertDpToPixel(4), 0, 0)
    frameLayout.addView(editRatingView, params)

    // Must come after frameLayout is assigned, since updateBackground reads both the layout and
    // its context.
    updateBackground()
  }

  private fun updateBackground() {
    if (editRatingView.value == 0) {
      val typedValue = TypedValue()
      val theme = frameLayout.context.theme
      theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)
      frameLayout.setBackgroundColor(typedValue.data)
    } else
      frameLayout.setBackgroundColor(Color.TRANSPARENT)
  }

  override fun getViewFor(context: Context): View {
    return frameLayout
  }

  /**
   * A rating of 0 means unset: 3 gives true with a transparent background, while 0 gives false
   * with the tint.
   */
  override fun hasContent(): Boolean {
    return editRatingView.value > 0
  }

  override fun validateValue() {
    editRatingView.validateValue()
  }
}
