/*
 * A Material text input layout wraps an inflated TextInputEditText and uses the field name as its
 * hint. Every text change, whether typed or written through value, notifies an optional listener
 * with this view. The value setter skips writes equal to the current text, and validateValue trims
 * surrounding whitespace by writing the trimmed text back through that setter. setInputEnabled
 * toggles the whole layout and swaps its background between transparent and a theme-resolved
 * color, while setUiEnabled toggles only the inner edit text.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import com.renvinia.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

open class EditTextField : TextInputLayout, Clearable, Validatable {

    /**
     * Used only as the hint in init, so the XML constructors leave the hint empty.
     */
    private var fieldName = ""
    lateinit var textInputEditText : TextInputEditText
    private var onValueChangedListener: OnValueChangedListener<EditTextField>? = null

    fun setOnValueChangedListener(listener: OnValueChangedListener<EditTextField>?) {
        onValueChangedListener = listener
    }

    /**
     * The XML constructor applies materialTextViewStyleOutlinedBox as the default style attribute
     * instead of the layout's usual default.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.attr.materialTextViewStyleOutlinedBox) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, fieldName: String) : super(context, null, R.attr.materialTextViewStyleOutlinedBox) {
        // Assigned before init() because init copies fieldName into the hint.
        this.fieldName = fieldName
        init()
    }

    constructor(context: Context, fieldName: String, defStyleAttr: Int) : super(context, null, defStyleAttr) {
        this.fieldName = fieldName
        init()
    }

    private fun init() {
        val layoutInflater = LayoutInflater.from(context)

        layoutInflater.inflate(R.layout.edit_text, this, true)
        textInputEditText = findViewById(R.id.textInputEditText) as TextInputEditText

        // This fires after programmatic setText calls as well as after typing, so assigning value
        // also reaches the listener.
        textInputEditText.addTextChangedListener(object: SmallTextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (onValueChangedListener != null) {
                    onValueChangedListener!!.onValueChanged(this@EditTextField)
                }
            }
        })

        setHint(fieldName)
    }

    override fun clearValue() {
        value = ""
    }

    open var value: String?
        get() = textInputEditText.text.toString()
        set(value) {
            // If the text is already "abc", assigning "abc" skips setText, so the watcher and
            // listener are not triggered.
            if (this.value != value) {
                textInputEditText.setText(value)
            }
        }

    override fun validateValue() {
        // "  Ann " becomes "Ann"; already trimmed text matches in the setter and causes no rewrite
        // or callback.
        val valueWithoutWhitespaces = value?.trim()

        value = valueWithoutWhitespaces
    }

    fun setInputEnabled(enabled: Boolean) {
        if (enabled) {
            setEnabled(true)
            setBackgroundColor(Color.TRANSPARENT)
        } else {
            val typedValue = TypedValue()
            // The attribute is resolved through references, and its data is then used directly as
            // the background color for the disabled state.
            getContext().theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)

            setBackgroundColor(typedValue.data)

            setEnabled(false)
        }
    }

    fun setUiEnabled(enabled: Boolean) {
        // Only the inner edit text is affected; the layout's background and enabled state stay as
        // they are.
        textInputEditText.setEnabled(enabled)
    }
}
