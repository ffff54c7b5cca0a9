/*
 * Extends the text field so a tinted clear icon sits at its end only while it holds text. A text
 * watcher, the value setter and clearValue all call updateEndIcon, so the icon stays in step
 * however the text changes.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.TypedValue
import android.text.Editable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.renvinia.R
import com.google.android.material.textfield.TextInputLayout

open class EditClearableTextField : EditTextField {
    constructor(context: Context, fieldName: String) : super(context, fieldName) {
        init()
    }

    private fun init() {
        textInputEditText.addTextChangedListener(object : SmallTextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateEndIcon()
            }
        })

        updateEndIcon()
    }

    fun updateEndIcon() {
        val themeColor = TypedValue()
        // Looks up the theme's secondary text color, whose resolved data is used below as the tint
        // for the clear icon.
        context.theme.resolveAttribute(android.R.attr.textColorSecondary, themeColor, true)

        val value = textInputEditText.text
        if (value != null && value.isNotEmpty()) {
            endIconMode = TextInputLayout.END_ICON_CUSTOM
            setEndIconOnClickListener {
                val text = textInputEditText.text
                // Rechecks the text at click time, since it may have changed after this listener
                // was attached; with no text the click only focuses the field.
                if (text != null && text.isNotEmpty()) {
                    clearValue()
                } else {
                    textInputEditText.requestFocus()
                }
                updateEndIcon()
            }

            // If the drawable can't be loaded the icon mode is still custom but no drawable is
            // assigned.
            with(ContextCompat.getDrawable(context, R.drawable.ic_clear)) {
                if (this != null) {
                    DrawableCompat.setTint(this, themeColor.data)
                    endIconDrawable = this
                }
            }
        } else {
            endIconDrawable = null
            endIconMode = TextInputLayout.END_ICON_NONE
        }
    }

    override var value: String?
        get() = super.value
        set(value) {
            super.value = value

            updateEndIcon()
        }

    override fun clearValue() {
        super.clearValue()

        updateEndIcon()
    }
}
