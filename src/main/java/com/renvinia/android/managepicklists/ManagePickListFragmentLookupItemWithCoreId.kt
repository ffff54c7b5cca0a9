/*
 * Configures the pick-list screen for items that may carry a core id. It hides the add button and
 * shows each row with a sort name and an icon marking whether a core id is set. It narrows and
 * orders the merge candidates and hands them to NewMergeDialogCoreId along with the screen's
 * pick-list info.
 */
package com.renvinia.android.managepicklists

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.entity.LookUpItemWithCoreId
import com.renvinia.android.fragment.LookUpItemWithUsage
import com.renvinia.android.fragment.ManagePickListFragment
import com.renvinia.android.fragment.NewMergeDialogFragment

class ManagePickListFragmentLookupItemWithCoreId : ManagePickListFragment() {

    override val shouldShowAddButton: Boolean = false

    /**
     * Any LookUpItem that is not a LookUpItemWithCoreId is dropped. Sorting by the Boolean puts
     * false (coreId not 0) before true, and the sort keeps input order within each group, so core
     * ids [0, 5, 0, 7] come out as 5, 7, 0, 0.
     */
    override fun sortLookUpItemsForMergeDialog(lookupItems: List<LookUpItem>): List<LookUpItem> {
        val lookUpItemWithCoreIdList = ArrayList<LookUpItemWithCoreId>()

        for (lookupItem in lookupItems) {
            if (lookupItem is LookUpItemWithCoreId) {
                lookUpItemWithCoreIdList.add(lookupItem)
            }
        }

        // Items that already have a core id come first
        return lookUpItemWithCoreIdList.sortedBy { it.coreId == 0 }
    }

    override fun getNewViewHolder(parent: ViewGroup): ManagePickListCellViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false, so parent only supplies layout params and the caller adds the
        // view.
        val view = layoutInflater.inflate(R.layout.managepicklists_listitem_coreperson, parent, false)

        return ActorCellViewHolder(view)
    }

    override fun getNewMergeDialogFragment(lookUpItems: List<LookUpItemWithUsage>): NewMergeDialogFragment {
        return NewMergeDialogCoreId(lookUpItems, managePickListInfo)
    }

    private inner class ActorCellViewHolder(view: View) : ManagePickListCellViewHolder(view) {
        val sortNameTextView: TextView
        val coreIdImageView: ImageView
        
        init {
            sortNameTextView = view.findViewById(R.id.sortNameTextView)
            coreIdImageView = view.findViewById(R.id.coreIdImageView)
        }

        override fun bind(position: Int) {
            super.bind(position)

            val lookUpItem = filteredValues[position]
            
            // TextUtils.isEmpty treats null and "" alike, so either falls back to displayName.
            sortNameTextView.text = if (!TextUtils.isEmpty(lookUpItem.rawSortName)) lookUpItem.rawSortName else lookUpItem.displayName
            
            // Only a coreId above 0 counts; a non-core-id item, 0 or a negative id gets the person
            // icon.
            val hasCoreId = ((lookUpItem as? LookUpItemWithCoreId)?.coreId ?: 0) > 0
            if (hasCoreId) {
                coreIdImageView.setImageResource(R.drawable.ic_link_solid24)
            } else {
                coreIdImageView.setImageResource(R.drawable.ic_person)
            }
        }
    }
}
