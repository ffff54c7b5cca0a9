/*
 * Open FrameLayout that inflates a title above an EditText. The text property reads and writes the
 * edit text as a plain String, and setTitle hides the title when it is given an empty string.
 */
package com.renvinia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.renvinia.R

open class BoxedEditField
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    protected val titleTextView: TextView
    val editText: EditText

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.custom_edit_text, this, true)
        titleTextView = findViewById(R.id.titleTextView)
        editText = findViewById(R.id.editText)
    }

    fun setTitle(title: String) {
        titleTextView.text = title
        // GONE rather than INVISIBLE, so an empty title takes no space and leaves no blank line
        // above the edit text.
        if (title.isEmpty()) {
            titleTextView.visibility = View.GONE
        } else {
            titleTextView.visibility = View.VISIBLE
        }
    }

    // The getter turns the edit text's current contents into a String, and the setter replaces
    // those contents through setText.
    var text: String
        get() = editText.text.toString()
        set(text) {
            editText.setText(text)
        }
}
