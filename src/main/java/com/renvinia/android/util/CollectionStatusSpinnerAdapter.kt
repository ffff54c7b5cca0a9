/*
 * getView fills the closed spinner and getDropDownView fills the open list, both through bind,
 * which sets a status's pretty name and its list icon at the start edge.
 * setCurrentCollectionStatus stores the status that the drop-down marks checked and triggers a
 * rebind.
 */
package com.renvinia.android.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.TextView
import com.renvinia.android.enums.CollectionStatus

/**
 * Spinner rows for the collection statuses, in CollectionStatus.orderedCollectionStatus() order,
 * each with its list icon. The drop-down checks the current status.
 */
class CollectionStatusSpinnerAdapter(private val context: Context) : BaseAdapter() {

    private val statuses = CollectionStatus.orderedCollectionStatus()
    /**
     * Null leaves every drop-down row unchecked.
     */
    private var currentCollectionStatus: CollectionStatus? = null

    fun setCurrentCollectionStatus(collectionStatus: CollectionStatus?) {
        currentCollectionStatus = collectionStatus
        // Open drop-down rows rebind, so the check mark moves to the new status.
        notifyDataSetChanged()
    }

    override fun getCount(): Int = statuses.size

    override fun getItem(position: Int): CollectionStatus = statuses[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false)
        bind(view as TextView, getItem(position))
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
        val status = getItem(position)
        bind(view as TextView, status)
        (view as? CheckedTextView)?.isChecked = status == currentCollectionStatus
        return view
    }

    private fun bind(textView: TextView, status: CollectionStatus) {
        textView.text = status.prettyName
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(status.resIDForListIcon, 0, 0, 0)
        // A gap of 16 raw pixels, not scaled by screen density.
        textView.compoundDrawablePadding = ICON_PADDING_PX
    }

    private companion object {
        const val ICON_PADDING_PX = 16
    }
}
