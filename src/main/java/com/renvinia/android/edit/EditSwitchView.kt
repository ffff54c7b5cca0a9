/*
 * A vertical, bordered layout pairs a title label with a SwitchCompat, both inflated from a layout
 * resource. Checked changes on the switch are relayed to a replaceable listener field. value and
 * clearValue read and write the switch's checked state directly, so setting them fires the
 * listener whenever the state actually changes.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.renvinia.R

class EditSwitchView : LinearLayout, Clearable, Validatable {
    lateinit var switch: SwitchCompat
    private lateinit var titleTextView: TextView
    var onCheckedChangeListener: CompoundButton.OnCheckedChangeListener? = null
    /**
     * Read only in init to fill the label, so later assignments leave the shown title unchanged.
     */
    var fieldTitle = ""

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, fieldTitle: String) : super(context) {
        // Assigned before init() so that the label picks up the title.
        this.fieldTitle = fieldTitle
        init()
    }

    private fun init() {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.edit_switch, this, true)
        setBackgroundResource(R.drawable.edit_border)
        orientation = VERTICAL

        switch = findViewById(R.id.switchWidget)
        titleTextView = findViewById(R.id.titleTextView)
        titleTextView.text = fieldTitle

        // The lambda reads onCheckedChangeListener at each change, so the listener can be assigned
        // or replaced after construction.
        switch.setOnCheckedChangeListener { buttonView, isChecked -> onCheckedChangeListener?.onCheckedChanged(buttonView, isChecked) }
    }

    override fun clearValue() {
        // If the switch is already off, the state does not change and no listener call results.
        switch.isChecked = false
    }

    override fun validateValue() {
    }

    var value: Boolean
        get() = switch.isChecked
        set(b) {
            switch.isChecked = b
        }
}
