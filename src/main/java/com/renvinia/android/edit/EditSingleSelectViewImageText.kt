/*
 * A bordered form field that shows a title above a SegmentedControl whose segments are ImageText
 * options, and that reports user picks through the public valueChangedListener. init does all the
 * setup in a fixed order: inflate, style, load options, apply the default, then attach the
 * selection callback. The programmatic constructors fill in their fields before init runs. Reads
 * and writes of the selection go to the SegmentedControl through selectedIndex or setValue.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.renvinia.R
import com.renvinia.android.view.SegmentedControl

class EditSingleSelectViewImageText : LinearLayout, Clearable, Validatable {

    private var fixedWidthDp = 0

    private lateinit var segmentedControl: SegmentedControl
    private lateinit var titleTextView: TextView

    var valueChangedListener: OnValueChangedListener<EditSingleSelectViewImageText>? = null

    var fieldTitle = ""
    private var options: List<SegmentedControl.ImageText> = emptyList()
    /**
     * Stays null when the view is built from XML; indexOf(null) then yields -1, so no default is
     * applied.
     */
    private var defaultOption: SegmentedControl.ImageText? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.init()
    }

    /**
     * The fields are assigned before init because init reads options, defaultOption, fieldTitle
     * and fixedWidthDp. The four-argument form leaves fixedWidthDp at 0.
     */
    constructor(context: Context, fieldTitle: String, options: List<SegmentedControl.ImageText>, defaultOption: SegmentedControl.ImageText,
                fixedWidthDp: Int) : super(context) {
        this.fieldTitle = fieldTitle
        this.options = options
        this.defaultOption = defaultOption
        this.fixedWidthDp = fixedWidthDp
        this.init()
    }

    constructor(context: Context, fieldTitle: String, options: List<SegmentedControl.ImageText>, defaultOption: SegmentedControl.ImageText) : super(context) {
        this.fieldTitle = fieldTitle
        this.options = options
        this.defaultOption = defaultOption
        this.init()
    }

    private fun init() {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.edit_singleselect, this, true)

        setBackgroundResource(R.drawable.edit_border)
        orientation = VERTICAL

        segmentedControl = findViewById(R.id.segmentedControl) as SegmentedControl
        segmentedControl.fixedWidthDp = fixedWidthDp
        segmentedControl.textSizeDp = 10f

        val typedValue1 = TypedValue()
        // Reads the colorPrimary attribute, with 0 as the fallback; the TypedArray is recycled
        // straight after use.
        val ta1 = context.obtainStyledAttributes(typedValue1.data, intArrayOf(androidx.appcompat.R.attr.colorPrimary))
        val colorPrimary = ta1.getColor(0, 0)
        ta1.recycle()

        segmentedControl.setTintColors(Color.WHITE, colorPrimary, colorPrimary)

        titleTextView = findViewById(R.id.titleTextView) as TextView
        titleTextView.text = fieldTitle

        segmentedControl.setOptionImageTexts(options)

        // The default is found by equality against the options. The callback is set only after
        // this, so the default selection sends nothing to valueChangedListener.
        selectedIndex = options.indexOf(defaultOption)

        segmentedControl.onSegmentSelectedListener = object : SegmentedControl.OnSegmentSelectedListener {
            override fun onSegmentSelected(index: Int) {
                valueChangedListener?.onValueChanged(this@EditSingleSelectViewImageText)
            }
        }
    }

    fun setValue(value: String) {
        // Compares only the text of each ImageText, so the first option whose label equals value
        // wins. No match leaves the selection unchanged.
        val optionIndex = options.indexOfFirst { it.text == value }
        if (optionIndex >= 0) {
            segmentedControl.setSelectedIndex(optionIndex)
        }
    }

    var selectedIndex: Int
        get() = segmentedControl.getSelectedIndex()
        set(index) {
            // Only 0 through options.size - 1 is accepted; with two options, index 2 or -1 is
            // ignored.
            if (index in 0..options.size - 1) {
                segmentedControl.setSelectedIndex(index)
            }
        }

    override fun clearValue() {}
    override fun validateValue() {}

}
