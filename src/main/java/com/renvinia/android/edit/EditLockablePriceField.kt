/*
 * A price field with a lock/unlock end icon: tapping the icon flips isLocked, whose setter swaps
 * the drawable, and clearing empties the text and unlocks.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.renvinia.R

open class EditLockablePriceField : EditPriceField, Clearable, Validatable {

    constructor(context: Context, fieldName: String) : super(context, fieldName) {
        init()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = R.attr.materialTextViewStyleOutlinedBox) : super(context, attrs, defStyleAttr) {
        init()
    }

    var isLocked: Boolean = false
        set(v: Boolean) {
            field = v
            updateEndIconDrawable()
        }

    private fun init() {
        endIconMode = END_ICON_CUSTOM
        // Assigned through the setter so the icon is drawn; the property's initializer does not
        // run the setter, and the icon mode must already be custom.
        isLocked = false

        this.setEndIconOnClickListener {
            isLocked = !isLocked
        }
    }

    override fun clearValue() {
        this.value = ""
        isLocked = false
    }

    override fun validateValue() {
        // Writes the value read back through decimalValue's setter, null included.
        val decimal = decimalValue
        if (decimal != null) {
            decimalValue = decimal
        } else {
            decimalValue = null
        }
    }

    private fun updateEndIconDrawable() {
        this.setEndIconDrawable(if (isLocked) ContextCompat.getDrawable(context, R.drawable.ic_lock24) else ContextCompat.getDrawable(context, R.drawable.ic_lock_open24))
    }

}
