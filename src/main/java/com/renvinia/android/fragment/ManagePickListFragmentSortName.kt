/*
 * Extends the pick-list manager so each row also shows a sort name. It inflates a layout with an
 * extra sort-name field and binds it after the inherited binding. When the item's raw sort name is
 * null or empty, the display name is shown instead.
 */
package com.renvinia.android.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renvinia.R

class ManagePickListFragmentSortName : ManagePickListFragment() {
    override fun getNewViewHolder(parent: ViewGroup): ManagePickListCellViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(
                        R.layout.managepicklists_listitem_sort,
                        parent,
                        false
                )
        return ManagePickListCellViewHolderSortTitle(view)
    }

    inner class ManagePickListCellViewHolderSortTitle(view: View)
        : ManagePickListCellViewHolder(view) {
        val sortTitleTextView: TextView = view.findViewById(R.id.sortname)

        /**
         * The base bind runs first, then the sort-name field is filled for the same position in
         * the inherited filteredValues. For example, rawSortName "" shows the display name.
         */
        override fun bind(position: Int) {
            super.bind(position)
            val lookUpItem = filteredValues[position]
            sortTitleTextView.text =
                    if (!lookUpItem.rawSortName.isNullOrEmpty()) {
                        lookUpItem.rawSortName
                    } else {
                        lookUpItem.displayName
                    }
        }
    }
}
