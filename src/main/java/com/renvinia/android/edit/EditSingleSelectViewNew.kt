/*
 * A bordered form field that shows a title above a SegmentedGroup from the info.hoang8f segmented
 * library, with one text button added per string option. Unlike the SegmentedControl-based views,
 * it registers no change listener, so callers poll selectedIndex. Selection passes through the
 * getSelectedIndex and setSelectedIndex extension functions on the group. As in the other views,
 * the constructors set their fields before init because init reads them.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.renvinia.R
import com.renvinia.android.util.addButtonWithText
import com.renvinia.android.util.getSelectedIndex
import com.renvinia.android.util.setSelectedIndex

import info.hoang8f.android.segmented.SegmentedGroup

class EditSingleSelectViewNew : LinearLayout, Clearable, Validatable {

    private lateinit var segmentedControl: SegmentedGroup
    private lateinit var titleTextView: TextView

    var fieldTitle = ""
    private var options: List<String> = emptyList()
    private var defaultOption: String = ""
    private var fixedWidthDp = 0

    /**
     * XML constructors leave the options empty, so no buttons are added and the title stays blank.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.init()
    }

    constructor(context: Context, fieldTitle: String, options: List<String>, defaultOption: String, fixedWidthDp: Int) : super(context) {
        this.fieldTitle = fieldTitle
        this.options = options
        this.defaultOption = defaultOption
        this.fixedWidthDp = fixedWidthDp
        this.init()
    }

    constructor(context: Context, fieldTitle: String, options: List<String>, defaultOption: String) : super(context) {
        this.fieldTitle = fieldTitle
        this.options = options
        this.defaultOption = defaultOption
        this.init()
    }

    private fun init() {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.edit_singleselect_segmentedgroup, this, true)

        setBackgroundResource(R.drawable.edit_border)
        orientation = VERTICAL

        segmentedControl = findViewById(R.id.segmentedGroup) as SegmentedGroup

        val typedValue1 = TypedValue()
        val ta1 = context.obtainStyledAttributes(typedValue1.data, intArrayOf(androidx.appcompat.R.attr.colorPrimary))
        val colorPrimary = ta1.getColor(0, 0)
        ta1.recycle()

        titleTextView = findViewById(R.id.titleTextView) as TextView
        titleTextView.text = fieldTitle

        // Buttons are added in list order, the same order that setValue and selectedIndex use when
        // they map options to indexes.
        for (option in options) {
            segmentedControl.addButtonWithText(option)
        }

        // A default that is missing from the options gives -1, which the setter ignores.
        selectedIndex = options.indexOf(defaultOption)

        // Called after all buttons exist so the group's styling covers the whole set.
        segmentedControl.updateBackground()
    }

    fun setValue(value: String) {
        // Picks the first matching label; an unknown value changes nothing.
        val index = options.indexOf(value)
        if (index >= 0) {
            segmentedControl.setSelectedIndex(index)
        }
    }

    var selectedIndex: Int
        get() = segmentedControl.getSelectedIndex()
        set(index) {
            // The range check keeps setSelectedIndex from being called with -1 or an index past
            // the last button.
            if (index in 0..options.size - 1) {
                segmentedControl.setSelectedIndex(index)
            }
        }

    override fun clearValue() {}
    override fun validateValue() {}

}
