/*
 * Builds the merge dialog's option rows, one clickable view per candidate, showing its name, its
 * usage count and whether it has a core id. Clicking a row reports that item to the dialog's
 * listener and then closes the dialog.
 */
package com.renvinia.android.managepicklists

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.renvinia.R
import com.renvinia.android.entity.LookUpItemWithCoreId
import com.renvinia.android.fragment.LookUpItemWithUsage
import com.renvinia.android.fragment.NewMergeDialogFragment
import com.renvinia.android.pojo.ManagePickListInfo

class NewMergeDialogCoreId(lookUpItems: List<LookUpItemWithUsage>, managePickListInfo: ManagePickListInfo) : NewMergeDialogFragment(lookUpItems, managePickListInfo) {

    override fun createOptionViews(): List<View> {
        val optionViews = ArrayList<View>()
        // If the fragment has no context, the dialog gets no options.
        val context = context ?: return optionViews

        for (lookUpItemWithUsage in lookUpItems) {
            val mergeMenuOption = MergeMenuOption(context, lookUpItemWithUsage)
            optionViews.add(mergeMenuOption)
            // If listener is null, the click only dismisses the dialog without reporting a pick.
            mergeMenuOption.setOnClickListener {
                listener?.didPickLookUpItemForMerge(lookUpItemWithUsage.lookUpItem)
                dismiss()
            }
        }
        return optionViews
    }

    private inner class MergeMenuOption(contoxt: Context, lookUpItemWithUsage: LookUpItemWithUsage) : FrameLayout(contoxt) {
        private val titleTextView: TextView
        private val totalsTextView : TextView
        private val hasCoreIdImageView : ImageView

        init {
            // attachToRoot is true, so the inflated layout becomes this FrameLayout's child and
            // the findViewById calls below search it.
            LayoutInflater.from(context).inflate(R.layout.mpl_merge_option_with_coreid, this, true)

            val lookUpItem = lookUpItemWithUsage.lookUpItem
            // A coreId of 0 or below, or an item of another type, counts as having no core id.
            val hasCoreId = lookUpItem is LookUpItemWithCoreId && lookUpItem.coreId > 0

            titleTextView = findViewById(com.renvinia.javamobile.android.movies.R.id.titleTextView)

            totalsTextView = findViewById(R.id.totalTextView)

            hasCoreIdImageView = findViewById(R.id.hasCoreIdImageView)

            // An item that is not a LookUpItemWithCoreId gets an empty title.
            val titleText = (lookUpItem as? LookUpItemWithCoreId)?.displayName ?: ""
            titleTextView.text = titleText
            totalsTextView.text = lookUpItemWithUsage.usage.toString()

            if (hasCoreId) {
                hasCoreIdImageView.setImageResource(R.drawable.ic_link_solid24)
            } else {
                hasCoreIdImageView.setImageResource(R.drawable.ic_person)
            }
        }

    }
}
