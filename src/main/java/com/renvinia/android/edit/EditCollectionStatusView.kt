/*
 * A bordered vertical view with a title and a spinner for picking a collection status, whose
 * positions follow CollectionStatus.orderedCollectionStatus(). Both user selection and assignment
 * to value tell the adapter the current status; clearing resets to IN_COLLECTION and validation
 * does nothing.
 */
package com.renvinia.android.edit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.util.CollectionStatusSpinnerAdapter

class EditCollectionStatusView : LinearLayout,  Clearable,
    Validatable {
    private lateinit var titleTextView: TextView
    private lateinit var spinner: Spinner
    private lateinit var adapter: CollectionStatusSpinnerAdapter
    /**
     * Only the fieldTitle constructor sets this before init copies it to the title view; the XML
     * constructors leave the title empty and later assignments do not change the shown text.
     */
    var fieldTitle: String = ""

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, fieldTitle: String) : super(context) {
        this.fieldTitle = fieldTitle
        init()
    }

    fun init() {
        LayoutInflater.from(context).inflate(R.layout.edit_collection_status, this, true)
        setBackgroundResource(R.drawable.edit_border)
        orientation = VERTICAL

        spinner = findViewById(R.id.spinner)
        adapter = CollectionStatusSpinnerAdapter(context)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner position indexes the ordered status list, so the adapter is expected
                // to list statuses in that same order.
                adapter.setCurrentCollectionStatus(CollectionStatus.orderedCollectionStatus()[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        titleTextView = findViewById(R.id.titleTextView)
        titleTextView.text = fieldTitle
    }

    /**
     * Reading maps the selected position back through the same ordered list that setting uses.
     */
    var value: CollectionStatus
        get() {
            val list = CollectionStatus.orderedCollectionStatus()
            return list[spinner.selectedItemPosition]
        }
        set(status) {
            val newStatus = status ?: CollectionStatus.IN_COLLECTION
            spinner.setSelection(CollectionStatus.orderedCollectionStatus().indexOf(newStatus))
            // The adapter is updated here too because setSelection does not fire onItemSelected
            // when the position is unchanged.
            adapter.setCurrentCollectionStatus(newStatus)
        }

    override fun clearValue() {
        // Clearing means returning to IN_COLLECTION, since the spinner always shows some status.
        value = CollectionStatus.IN_COLLECTION
    }

    override fun validateValue() {

    }
}
