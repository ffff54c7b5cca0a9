/*
 * A text input layout turns its inner edit text into a tap target rather than a typing field.
 * Gaining focus immediately drops focus and reports the view to an optional listener, which can
 * then fill value. A clear-text end icon empties the text through clearValue. value reads and
 * writes the inner text unconditionally, and validateValue does nothing.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.renvinia.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

open class EditTextNotEditableView : TextInputLayout, Clearable, Validatable {

    /**
     * Read in init as the hint; only the three-argument constructor sets it, together with the
     * listener.
     */
    var fieldName = ""
    private var listener: EditTextNotEditableViewListener? = null
    /**
     * Protected so that subclasses overriding init can reach the inflated edit text.
     */
    protected lateinit var textInputEditText : TextInputEditText

    interface EditTextNotEditableViewListener {

        fun onTextFieldClicked(view: EditTextNotEditableView)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.attr.materialTextViewStyleOutlinedBox) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, fieldName: String, listener: EditTextNotEditableViewListener?) : super(context, null, R.attr.materialTextViewStyleOutlinedBox) {
        this.fieldName = fieldName
        this.listener = listener
        init()
    }

    /**
     * Open so that subclasses can replace the setup; every constructor calls it.
     */
    open fun init() {
        val layoutInflater = LayoutInflater.from(context)

        layoutInflater.inflate(R.layout.edit_lookupitem, this, true)
        textInputEditText = findViewById(R.id.textInputEditText) as TextInputEditText
        textInputEditText.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // Focus is released first so that the next tap gains focus again and fires the
                // listener again.
                v.clearFocus()
                listener?.onTextFieldClicked(this)
            }
        }

        setHint(fieldName)
        setEndIconMode(END_ICON_CLEAR_TEXT)
        // This click handler routes clearing through clearValue, so subclasses overriding value
        // setting stay in the path.
        setEndIconOnClickListener {
            clearValue()
        }
    }

    override fun clearValue() {
        value = ""
    }

    var value: String?
        get() = textInputEditText.text.toString()
        set(value) {
            // The text is written even when it is unchanged.
            textInputEditText.setText(value)
        }

    override fun validateValue() {

    }
}
