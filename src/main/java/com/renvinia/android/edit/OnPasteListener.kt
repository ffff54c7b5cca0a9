/*
 * Callback that PasteEditText calls after a paste has been applied.
 */
package com.renvinia.android.edit

interface OnPasteListener {
  fun onTextPasted(editText: PasteEditText)
}
