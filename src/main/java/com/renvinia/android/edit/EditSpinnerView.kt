/*
 * A vertical, bordered layout pairs a title label with a spinner, both inflated from a layout
 * resource, and reports every selection change to an optional listener. Only the code constructor
 * supplies an adapter, which init attaches when present. Reads and writes of index go straight to
 * the spinner, writes outside the adapter's range are dropped, and clearing selects the first
 * item.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import com.renvinia.R

class EditSpinnerView : LinearLayout, Clearable, Validatable {
    private lateinit var spinner: Spinner
    private lateinit var titleTextView: TextView
    private lateinit var spinnerAdapter: SpinnerAdapter
    /**
     * Read only once, in init, to fill the label, so changing it afterwards does not update the
     * title shown.
     */
    var fieldTitle = ""

    var onValueChangedListener: OnValueChangedListener<EditSpinnerView>? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, fieldTitle: String, spinnerAdapter: SpinnerAdapter) : super(context) {
        this.fieldTitle = fieldTitle
        // Both fields are assigned before init() because init reads fieldTitle for the label and
        // checks whether the adapter has been set.
        this.spinnerAdapter = spinnerAdapter
        init()
    }

    fun init() {
        LayoutInflater.from(context).inflate(R.layout.edit_collection_status, this, true)
        setBackgroundResource(R.drawable.edit_border)
        orientation = VERTICAL
        spinner = findViewById<View>(R.id.spinner) as Spinner
        // The XML constructors never assign spinnerAdapter, so this check keeps init from touching
        // an uninitialized lateinit field.
        if (this::spinnerAdapter.isInitialized) {
            spinner.adapter = spinnerAdapter
        }
        titleTextView = findViewById<View>(R.id.titleTextView) as TextView
        titleTextView.text = fieldTitle
        // Both callbacks pass the view itself rather than the position, so the listener reads
        // index to learn the new selection.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (onValueChangedListener != null) {
                    onValueChangedListener!!.onValueChanged(this@EditSpinnerView)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                if (onValueChangedListener != null) {
                    onValueChangedListener!!.onValueChanged(this@EditSpinnerView)
                }
            }
        }
    }

    var index: Int
        get() = spinner.selectedItemPosition
        set(index) {
            // With an adapter of 3 items, index 2 is selected, while 3 or -1 is silently ignored
            // and the current selection stays.
            if (index >= 0 && index < spinnerAdapter.count) {
                spinner.setSelection(index)
            }
        }

    override fun clearValue() {
        // On an empty adapter the range check in the setter turns this into a no-op.
        index = 0
    }

    override fun validateValue() {
    }
}
