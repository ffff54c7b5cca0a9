/*
 * A `FrameLayout` that wraps an `EditText` and exposes its content as a `BigDecimal`. Both
 * constructors call `init`, which inflates `layoutResourceId` into this view and hooks focus loss
 * to `validateInput`. `validateInput` parses the text with `PriceStringUtils` and either writes
 * back the formatted value or clears the field. A layout used here needs a view with id
 * `android.R.id.text1`; otherwise `editText` is null and the setters do nothing.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.renvinia.R
import com.renvinia.android.util.PriceStringUtils
import java.math.BigDecimal

open class PriceEditView : FrameLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Lazy, so the lookup runs on first access inside `init`, after inflation has added the child
     * views.
     */
    protected val editText: EditText? by lazy {
        findViewById(android.R.id.text1)
    }

    /**
     * This is read during construction. A subclass override must not depend on the subclass's own
     * fields, because those are not yet initialized at that point.
     */
    open val layoutResourceId: Int
        get() = R.layout.price_edit_view

    private fun init() {
        View.inflate(context, layoutResourceId, this)

        editText?.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                validateInput()
            }
        }
    }

    fun setPrice(value: BigDecimal?) {
        if (value != null) {
            editText?.setText(PriceStringUtils.toString(value))
        } else {
            editText?.setText(null)
        }
    }

    fun getPrice(): BigDecimal? {
        val text = editText?.text.toString()
        // Commas are turned into periods before parsing, so "12,50" and "12.50" give the same
        // value.
        return PriceStringUtils.toDecimalReplaceCommasWithPeriods(text)
    }

    /**
     * Round-trips the text through parse and format. Input that does not parse is cleared, and
     * input that does parse is shown in the form `PriceStringUtils.toString` produces.
     */
    fun validateInput() {
        val value = getPrice()
        if (value != null) {
            setPrice(value)
        } else {
            setPrice(null)
        }
    }

    @Suppress("unused")
    open fun clear() {
        setPrice(null)
    }
}
