/*
 * Wraps an inflated segmented radio group as an editor for an HdrEnum value, mapping NA, HDR10,
 * HDR10p and DOLBY_VISION to one radio button each. The constructors inflate the layout and
 * register a check-change listener. setHdr and clear check a button, and getHdr maps the checked
 * button back to its value.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.renvinia.android.enums.HdrEnum
import com.renvinia.javamobile.android.movies.R
import info.hoang8f.android.segmented.SegmentedGroup

class EditHdrView : LinearLayout {
    private val segmentedGroup by lazy { findViewById<SegmentedGroup>(R.id.segmentedgroup) }
    private val naButton by lazy { findViewById<RadioButton>(R.id.button_na) }
    private val hdr10Button by lazy { findViewById<RadioButton>(R.id.button_hdr10) }
    private val hdr10pButton by lazy { findViewById<RadioButton>(R.id.button_hdr10p) }
    private val dolbyVisionButton by lazy { findViewById<RadioButton>(R.id.button_dolby_vision) }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    fun setHdr(hdr: HdrEnum) {
        when (hdr) {
            HdrEnum.NA -> naButton.isChecked = true
            HdrEnum.HDR10 -> hdr10Button.isChecked = true
            HdrEnum.HDR10p -> hdr10pButton.isChecked = true
            HdrEnum.DOLBY_VISION -> dolbyVisionButton.isChecked = true
        }
    }

    /**
     * Returns the value of the first checked button in NA, HDR10, HDR10p, DOLBY_VISION order. With
     * no button checked, it falls back to HdrEnum.getDefaultHdrEnum().
     */
    fun getHdr() : HdrEnum {
        when {
            naButton.isChecked -> return HdrEnum.NA
            hdr10Button.isChecked -> return HdrEnum.HDR10
            hdr10pButton.isChecked -> return HdrEnum.HDR10p
            dolbyVisionButton.isChecked -> return HdrEnum.DOLBY_VISION
            else -> return HdrEnum.getDefaultHdrEnum()
        }
    }

    /**
     * Goes through setHdr, so clearing means checking the default value's button rather than
     * leaving no button checked.
     */
    fun clear() {
        setHdr(HdrEnum.getDefaultHdrEnum())
    }

    private fun init() {
        inflate(context, R.layout.edit_hdr_view, this)
        // The listener property is already assigned here, because Kotlin runs property
        // initializers before a secondary constructor's body, even when they are declared later in
        // the class.
        attachListeners()
    }

    private val mOnGroupCheckedChangedListener = RadioGroup.OnCheckedChangeListener { group, checkedId ->
        detachListeners()
        attachListeners()

    }

    internal fun attachListeners() {
        if (segmentedGroup != null) {
            segmentedGroup.setOnCheckedChangeListener(mOnGroupCheckedChangedListener)
        }
    }

    internal fun detachListeners() {
        if (segmentedGroup != null) {
            segmentedGroup.setOnCheckedChangeListener(null)
        }
    }
}
