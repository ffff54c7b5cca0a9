/*
 * Wraps a titled spinner, inflated from custom_edit_spinnable, in one FrameLayout and passes each
 * selection change to an optional listener as a position. Callers set the title and adapter, then
 * read or set the selected index through the wrapper rather than the inner Spinner.
 */
package com.renvinia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import com.renvinia.R

class BoxedSpinnerField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    protected val titleTextView: TextView
    private val spinner: Spinner
    var listener: Listener? = null

    interface Listener {
        fun boxedSpinnerDidChangeSelection(boxedSpinnerField: BoxedSpinnerField, index: Int)
    }

    init {

        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.custom_edit_spinnable, this, true)

        titleTextView = findViewById(R.id.titleTextView)
        spinner = findViewById(R.id.spinner)

        // Android also calls onItemSelected after setSelection or the first adapter layout, so the
        // listener can see changes the user did not make.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The listener is read at callback time, so one assigned after construction still
                // gets events; while it is null, selections are dropped.
                listener?.boxedSpinnerDidChangeSelection(this@BoxedSpinnerField, position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    fun setTitle(title: String) {
        titleTextView.text = title
    }

    fun setSpinnerAdapter(spinnderAdapter: SpinnerAdapter) {
        spinner.adapter = spinnderAdapter
    }

    /**
     * Returns AdapterView.INVALID_POSITION (-1) when there is no adapter or it is empty.
     */
    fun getSpinnerIndex() = spinner.selectedItemPosition
    fun setSpinnerIndex(index: Int) {
        spinner.setSelection(index)
    }
}
