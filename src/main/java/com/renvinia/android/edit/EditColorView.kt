/*
 * Wraps an inflated segmented radio group as an editor for a Color value. Each constructor
 * inflates the layout into this view and registers a check-change listener. setColor and clear
 * check the matching button, and getColor reads back whichever button is checked. The button
 * fields are lazy, so their lookups run only after init has inflated the layout.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.renvinia.android.enums.Color
import com.renvinia.javamobile.android.movies.R
import info.hoang8f.android.segmented.SegmentedGroup

class EditColorView : LinearLayout {
    private val segmentedGroup by lazy { findViewById<SegmentedGroup>(R.id.segmentedgroup) }
    private val colorButton by lazy { findViewById<RadioButton>(R.id.button_color) }
    private val bwButton by lazy { findViewById<RadioButton>(R.id.button_bw) }
    private val bothButton by lazy { findViewById<RadioButton>(R.id.button_both) }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    fun setColor(hdr: Color) {
        when (hdr) {
            Color.COLOR -> colorButton.isChecked = true
            Color.BLACK_WHITE -> bwButton.isChecked = true
            Color.BOTH -> bothButton.isChecked = true
        }
    }

    /**
     * Tests the buttons in COLOR, BLACK_WHITE, BOTH order and returns the value of the first
     * checked one. When none is checked, it returns Color.getDefaultColor() rather than failing.
     */
    fun getColor() : Color {
        when {
            colorButton.isChecked -> return Color.COLOR
            bwButton.isChecked -> return Color.BLACK_WHITE
            bothButton.isChecked -> return Color.BOTH
            else -> return Color.getDefaultColor()
        }
    }

    fun clear() {
        setColor(Color.getDefaultColor())
    }

    private fun init() {
        // This must happen before any lazy button field is read, since findViewById returns null
        // for views that have not been inflated yet.
        inflate(context, R.layout.edit_color_view, this)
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
