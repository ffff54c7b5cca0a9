/*
 * A compound view holding a PasteEditText and an ImageButton from its inflated layout. The button
 * is shown only while the field has text, and a press is passed to the listener. Pasted IMDb links
 * are rewritten into tracking URLs. The constructors only inflate, and onFinishInflate looks up
 * the children and wires their callbacks, so both child fields stay null until then.
 */
package com.renvinia.android.edit

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.LinearLayoutCompat
import com.renvinia.CLZStringUtils
import com.renvinia.javamobile.android.movies.R

class EditImdbLinkView : LinearLayoutCompat {
  /**
   * Every use goes through a null check, because this stays null until onFinishInflate finds the
   * child with android.R.id.edit.
   */
  private var editText: PasteEditText? = null
  private var button: ImageButton? = null
  var listener: EditImdbLinkViewListener? = null

  constructor(context: Context) : super(context) {
    inflateLayout()
  }

  constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
    inflateLayout()
  }

  constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(
    context,
    attributeSet,
    defStyleAttr
  ) {
    inflateLayout()
  }

  private fun inflateLayout() {
    // Adds the layout's views as children of this view, so onFinishInflate can look them up by id.
    inflate(context, R.layout.edit_imdb_link_view, this)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    editText = findViewById<View>(android.R.id.edit) as PasteEditText?
    button = findViewById<View>(android.R.id.button1) as ImageButton?

    button?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // Passes this view itself, so the listener can read its text through getText.
        listener?.openImdbLinkButtonPushed(this@EditImdbLinkView)
      }
    })

    editText?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        // Runs after every change, including setText and pastes, so visibility always follows the
        // content.
        updateLinkButtonVisibility()
      }
    })

    // A pasted IMDb link is replaced by its tracking URL when an IMDb number can be extracted
    editText?.onPasteListener = object : OnPasteListener {
      override fun onTextPasted(editText: PasteEditText) {
        // The paste has already been applied here, so this reads the full field.
        val text = getText()
        val numberString = CLZStringUtils.imdbNumberFromUrlString(text)

        if (!TextUtils.isEmpty(numberString)) {
          val trackUrl = CLZStringUtils.imdbNumberToUrlStringWithTracking(numberString)

          if (!TextUtils.isEmpty(trackUrl)) {
            // Replaces the whole field, not just the pasted part.
            setText(trackUrl)
          }
        }
      }
    }

    // Sets visibility for text the layout already holds, because the watcher only fires on later
    // changes.
    updateLinkButtonVisibility()
  }

  private fun updateLinkButtonVisibility() {
    var length = 0
    if (editText != null) {
      // For example, one character shows the button, while an empty or missing field hides it.
      length = editText!!.getText()?.length ?: 0
    }
    if (length > 0) {
      button?.visibility = View.VISIBLE
    }
    else {
      button?.visibility = View.GONE
    }
  }

  fun setText(text: String?) {
    editText?.setText(text)
    updateLinkButtonVisibility()
  }

  fun getText() : String {
    return editText?.getText().toString()
  }
}
