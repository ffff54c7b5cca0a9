/*
 * Feeds a spinner with the entries of Layer.getLayerList(), showing each entry's displayName in
 * the same edit_text_spinner layout for both the closed spinner and its drop-down. Count, items
 * and views all read that list again on each call, and item ids are simply positions.
 */
package com.renvinia.android.edit

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.renvinia.R
import com.renvinia.android.enums.Layer

open class LayersSpinnerAdapter(val context: Context) : BaseAdapter() {
    override fun getCount(): Int {
        return Layer.getLayerList().size
    }

    override fun getItem(position: Int): Any {
        return Layer.getLayerList().get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored, so a fresh row is inflated on every call; the text is set only
        // when the layout contains android.R.id.text1.
        val view = LayoutInflater.from(context).inflate(R.layout.edit_text_spinner, parent, false)
        val textView: TextView? = view.findViewById(android.R.id.text1)
        if (textView != null) {
            textView.setText(Layer.getLayerList().get(position).displayName)
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.edit_text_spinner, parent, false)
        val textView: TextView? = view.findViewById(android.R.id.text1)
        if (textView != null) {
            textView.setText(Layer.getLayerList().get(position).displayName)
        }
        return view
    }
}
