/*
 * Wraps an EditMultipleLookUpItem for a multi-edit form. It sits in a FrameLayout whose background
 * marks the empty state, with bold-spanned help text below, all inside a vertical LinearLayout.
 * The lookup item's value listener calls updateBackground whenever values are set, and init calls
 * it once so the tint is right before any view is built. hasContent and validateValue delegate to
 * the lookup item, and values reads its list directly.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.renvinia.CLZUtils
import com.renvinia.R

abstract class EMEditMultipleLookUpItem<T>(
  context: Context,
  title: String, val fieldName: String,
  val numCollectibles: Int,
  val collectibleName: String,
  lookUpItemFieldListener: EditMultipleLookUpItem.MultipleLookUpItemFieldListener?) : EditMultipleField<T>(title) {

  val values: List<String>
    get() = editMultipleLookUpItem.values

  private val linearLayout: LinearLayout = LinearLayout(context)
  /**
   * Must stay declared above the init block, because property initializers and init blocks run in
   * textual order and updateBackground reads frameLayout during construction.
   */
  private val frameLayout: FrameLayout = FrameLayout(context)
  private val editMultipleLookUpItem: EditMultipleLookUpItem

  init {
    editMultipleLookUpItem = EditMultipleLookUpItem(context, title, false, lookUpItemFieldListener)
    editMultipleLookUpItem.valueListener = object : EditMultipleLookUpItem.MultipleLookUpItemValueListener {
      override fun onValuesSet(editMultipleLookUpItem: EditMultipleLookUpItem) {
        updateBackground()
      }
    }

    updateBackground()
  }

  /**
   * Attaches children to the shared layouts on every call, so it is meant to run once per
   * instance, since Android refuses to add a view that already has a parent.
   */
  override fun getViewFor(context: Context): View {
    linearLayout.orientation = LinearLayout.VERTICAL
    linearLayout.addView(frameLayout, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.setMargins(0, CLZUtils.convertDpToPixel(4), 0, 0)
    frameLayout.addView(editMultipleLookUpItem, params)

    val textView = TextView(context)
    val ssb = SpannableStringBuilder()
    // With fieldName "tags", numCollectibles 3 and collectibleName "comics", the text reads "Use
    // the 'Add' button to add extra tags to 3 comics." then, on a new line, "If you do nothing,
    // all tags will be removed from 3 comics.", with " add extra tags" and "removed" in bold.
    ssb.append("Use the 'Add' button to")

    var startIndex: Int
    var endIndex: Int

    val boldSpan = StyleSpan(Typeface.BOLD)

    startIndex = ssb.length
    ssb.append(" add extra " + fieldName)
    endIndex = ssb.length
    // INCLUSIVE_EXCLUSIVE keeps the bold off text appended right at endIndex, so the following "
    // to 3 comics." stays plain.
    ssb.setSpan(boldSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    ssb.append(" to " + numCollectibles + " " + collectibleName + ".")
    ssb.append("\n")

    ssb.append("If you do nothing, all " + fieldName + " will be ")

    // A second span object is needed because setting an already attached span again moves it away
    // from its first range.
    val boldSpan2 = StyleSpan(Typeface.BOLD)

    startIndex = ssb.length
    ssb.append("removed")
    endIndex = ssb.length
    ssb.setSpan(boldSpan2, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

    ssb.append(" from " + numCollectibles + " " + collectibleName + ".")

    textView.text = ssb
    val params2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    params2.setMarginsDp(0, 0, 0, 8)
    linearLayout.addView(textView, params2)

    return linearLayout
  }

  private fun updateBackground() {
    if (editMultipleLookUpItem.values.isEmpty()) {
      val typedValue = TypedValue()
      val theme = editMultipleLookUpItem.context.theme
      // Empty list: tint with the theme's themedEditMultipleBackground color; any value clears the
      // tint to transparent.
      theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)
      frameLayout.setBackgroundColor(typedValue.data)
    } else
      frameLayout.setBackgroundColor(Color.TRANSPARENT)
  }

  override fun hasContent(): Boolean {
    return !editMultipleLookUpItem.values.isEmpty()
  }

  override fun validateValue() {
    editMultipleLookUpItem.validateValue()
  }
}
