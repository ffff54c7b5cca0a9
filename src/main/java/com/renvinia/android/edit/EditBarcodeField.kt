/*
 * A barcode text field that, when the device can scan, shows a tinted camera icon at its start and
 * forwards taps on it to an optional listener. Clearing sets the value to an empty string, and
 * validation trims surrounding whitespace.
 */
package com.renvinia.android.edit

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.renvinia.R
import com.renvinia.android.util.ContextUtils

open class EditBarcodeField : EditTextField, Clearable, Validatable {

    var listener: Listener? = null

    constructor(context: Context, fieldName: String) : super(context, fieldName) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, R.attr.materialTextViewStyleOutlinedBox) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * The icon and click handler are added only when scanning is possible, so otherwise the
     * listener is never called.
     */
    private fun init() {
        @Suppress("LeakingThis")
        if (ContextUtils.canScanBarcodes(context)) {
            startIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_camera24)
            setStartIconTintList(ColorStateList.valueOf(resources.getColor(R.color.colorPrimary)))

            // listener is read at click time, so it may be set after construction.
            setStartIconOnClickListener { listener?.barcodeButtonClicked() }
        }
    }

    override var value: String?
        get() = super.value
        set(value) {
            super.value = value
        }

    override fun clearValue() {
        value = ""
    }

    override fun validateValue() {
        // A null value stays null.
        value = value?.trim()
    }

    interface Listener {
        fun barcodeButtonClicked()
    }
}
