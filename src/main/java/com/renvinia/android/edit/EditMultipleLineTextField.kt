/*
 * Wraps an outlined text input layout around an inflated multi-line edit text and reports each
 * text change to one optional listener. Every constructor ends in init(), which inflates the
 * layout, looks up the inner field, applies the field name as hint when one was given and attaches
 * the watcher. Reads and writes go through value, which forwards to the inner field, so a write
 * from code notifies the listener the same way typing does.
 */
package com.renvinia.android.edit

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater

import com.renvinia.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class EditMultipleLineTextField : TextInputLayout, Clearable, Validatable {

    private var onValueChangedListener: OnValueChangedListener<EditMultipleLineTextField>? = null

    fun setOnValueChangedListener(listener: OnValueChangedListener<EditMultipleLineTextField>?) {
        onValueChangedListener = listener
    }
    lateinit var textInputEditText: TextInputEditText

    private var fieldName = ""

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.attr.materialTextViewStyleOutlinedBox) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        init()
    }

    constructor(context: Context, fieldName: String) : super(context, null, R.attr.materialTextViewStyleOutlinedBox) {
        this.fieldName = fieldName

        init()
    }

    private fun init() {
        // Inflating with attachToRoot true puts the layout's views inside this layout, so
        // findViewById below can find the inner field.
        LayoutInflater.from(context).inflate(R.layout.edit_multiple_lines_text, this, true)

        textInputEditText = findViewById<TextInputEditText>(R.id.textInputEditText)

        // Only the fieldName constructor sets fieldName before init() runs, so the XML
        // constructors keep the hint read from the layout.
        if (fieldName.isNotEmpty()) hint = fieldName

        textInputEditText.addTextChangedListener(object : SmallTextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                onValueChangedListener?.onValueChanged(this@EditMultipleLineTextField)
            }
        })
    }

    /**
     * Goes through the value setter, so clearing also notifies the value-changed listener.
     */
    override fun clearValue() {
        value = ""
    }

    override fun validateValue() {
        // nothing
    }

    /**
     * Reads the inner field's text on each access, and nothing is cached here.
     */
    var value: String?
        get() = textInputEditText.text.toString()
        set(value) {
            // setText fires the watcher added in init(), which notifies the listener once.
            textInputEditText.setText(value)
        }
}
