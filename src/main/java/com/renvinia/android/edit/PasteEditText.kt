/*
 * An EditText that tells an optional listener about paste commands from its text context menu. It
 * calls the listener after the normal handling, and its constructors only forward to EditText.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

class PasteEditText : EditText {
  var onPasteListener : OnPasteListener? = null

  constructor(context: Context) : super(context) {

  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

  }

  override fun onTextContextMenuItem(id: Int): Boolean {
    // The superclass applies the paste first, so the listener sees the new text; the listener is
    // called whatever consumed holds.
    var consumed = super.onTextContextMenuItem(id)

    // Notify the listener after the paste has been applied
    if (id == android.R.id.paste) {
      onPasteListener?.onTextPasted(this)
    }

    return consumed
  }
}
