/*
 * A read-only outlined field that hands taps to a listener instead of taking typed input, so a
 * value is picked elsewhere and shown here. The end icon shows a dropdown arrow while empty and a
 * clear icon once filled. Tapping it calls the listener while the field is empty and clears the
 * value otherwise. Setting value refreshes the icon, so changes made in code keep icon and text in
 * step.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.renvinia.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

open class EditLookUpItem: TextInputLayout, Clearable, Validatable {

    var fieldName: String = ""
    private var listener: LookUpItemFieldListener? = null

    interface LookUpItemFieldListener {
        fun onLookUpItemFieldClicked(item: EditLookUpItem)
    }

    /**
     * Constructors taking only attributes leave fieldName empty and listener null, so the hint is
     * blank and taps do nothing.
     */
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs, R.attr.materialTextViewStyleOutlinedBox) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, fieldName: String, listener: LookUpItemFieldListener?) : super(context, null, R.attr.materialTextViewStyleOutlinedBox) {
        this.fieldName = fieldName
        this.listener = listener
        init()
    }

    private fun init() {
        val vi = LayoutInflater.from(context)
        vi.inflate(R.layout.edit_lookupitem, this, true)

        textInputEditText = findViewById<View>(R.id.textInputEditText) as TextInputEditText

        // Not focusable, so tapping never opens the keyboard and goes to the listener instead.
        textInputEditText.isFocusable = false
        textInputEditText.setOnClickListener {
            listener?.onLookUpItemFieldClicked(this@EditLookUpItem)
        }

        hint = fieldName
        endIconMode = END_ICON_CUSTOM

        setEndIconOnClickListener {
            if (textInputEditText.text.isNullOrEmpty()) {
                listener?.onLookUpItemFieldClicked(this@EditLookUpItem)
            } else {
                clearValue()
            }

            updateEndIcon()
        }

        updateEndIcon()
    }

    override fun clearValue() {
        value = ""
    }

    override fun validateValue() {
        // nothing to do
    }

    lateinit var textInputEditText: TextInputEditText

    open var value: String?
        get() = textInputEditText.text.toString()
        set(value) {
            textInputEditText.setText(value)
            updateEndIcon()
        }

    fun addTextChangedListener(textWatcher: TextWatcher) {
        textInputEditText.addTextChangedListener(textWatcher)
    }

    fun updateEndIcon() {
        // textColorSecondary may resolve to a color resource or to a raw color; a non-zero
        // resourceId means a resource to load, otherwise data holds the color itself.
        val value = TypedValue()
        context.theme.resolveAttribute(android.R.attr.textColorSecondary, value, true)

        val drawable: Drawable?
        if (textInputEditText.text.isNullOrEmpty()) {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_disclose_down_24dp)
        } else {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_clear)
        }

        // If the drawable can't be loaded, the previous end icon stays.
        if (drawable != null) {
            DrawableCompat.setTint(drawable, if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data)
            endIconDrawable = drawable
        }
    }

}
