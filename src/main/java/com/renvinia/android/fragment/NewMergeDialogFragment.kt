/*
 * Builds a merge-target menu from the given lookup items, one row per item showing its display
 * name and usage count. The rows are created in onCreate and served to the base menu through
 * menuOptions. Tapping a row reports that row's lookup item to the listener, then dismisses the
 * dialog.
 */
package com.renvinia.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.renvinia.R
import com.renvinia.android.main.MenuDialogFragment
import com.renvinia.android.pojo.ManagePickListInfo

import java.util.ArrayList

open class NewMergeDialogFragment(
    val lookUpItems: List<LookUpItemWithUsage>,
    val pickListInfo: ManagePickListInfo
) : MenuDialogFragment() {
    /**
     * If this is still null at tap time, a tap only dismisses the dialog.
     */
    var listener: ManagePickListFragment? = null
    private var optionViews: List<View> = listOf()

    /**
     * Empty until onCreate has run.
     */
    override val menuOptions: List<View>
        get() = optionViews

    /**
     * For example, 3 items with titlePlural "Colors" give "Merge 3 colors to:".
     */
    override val menuTitle: String
        get() = "Merge ${lookUpItems.size} ${pickListInfo.titlePlural.lowercase()} to:"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        optionViews = createOptionViews()
    }

    open fun createOptionViews(): List<View> {
        val views: MutableList<View> = ArrayList()
        // With no attached context, the menu gets no options.
        val context = context ?: return views

        for (lookUpItemWithUsage in lookUpItems) {
            val optionView = MergeMenuOption(context, lookUpItemWithUsage)
            optionView.setOnClickListener {
                listener?.didPickLookUpItemForMerge(lookUpItemWithUsage.lookUpItem)
                dismiss()
            }
            views.add(optionView)
        }

        return views
    }

    private inner class MergeMenuOption(contoxt: Context, lookUpItemWithUsage: LookUpItemWithUsage) :
        FrameLayout(contoxt) {
        private val titleTextView: TextView
        private val totalsTextView: TextView

        init {
            // attachToRoot is true, so the layout's children join this FrameLayout and the
            // findViewById calls below can find them.
            LayoutInflater.from(context).inflate(R.layout.mpl_merge_option, this, true)

            titleTextView = findViewById(R.id.titleTextView)
            totalsTextView = findViewById(R.id.totalsTextView)

            titleTextView.text = lookUpItemWithUsage.lookUpItem.displayName
            totalsTextView.text = lookUpItemWithUsage.usage.toString()
        }
    }
}
