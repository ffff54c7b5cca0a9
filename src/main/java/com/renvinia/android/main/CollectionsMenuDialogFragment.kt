/*
 * Builds the popup's rows from what the three setters stored; getContent reads that state when it
 * builds the content, so the setters must be called before then. A collection row tap or the
 * manage row tap goes to the listener, with this dialog as argument.
 */
package com.renvinia.android.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.renvinia.R
import com.renvinia.android.entity.SubCollectionBase

/**
 * Popup from the collections bar's menu button: one row per collection (the current one checked)
 * and a "Manage Collections" row below them.
 */
class CollectionsMenuDialogFragment : CustomContentDialogFragment() {

    interface Listener {
        fun didSelectSubCollection(dialog: CollectionsMenuDialogFragment, subCollection: SubCollectionBase)
        fun didSelectManageCollections(dialog: CollectionsMenuDialogFragment)
    }

    /**
     * Empty until setSubCollections is called; with no collections only the manage row is shown.
     */
    private var subCollections: List<SubCollectionBase> = listOf()
    private var currentCollectionHash: String? = null
    private var listener: Listener? = null

    fun setSubCollections(subCollections: List<SubCollectionBase>) {
        this.subCollections = subCollections
    }

    fun setCurrentCollectionHash(currentCollectionHash: String?) {
        this.currentCollectionHash = currentCollectionHash
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun getContent(context: Context, parent: ViewGroup?): ViewGroup {
        val inflater = LayoutInflater.from(context)
        val content = inflater.inflate(R.layout.main_collections_dialog_content, parent, false) as ViewGroup
        val contentLinearLayout = content.findViewById<LinearLayout>(R.id.contentLinearLayout)

        for (subCollection in subCollections) {
            val cell = inflater.inflate(R.layout.main_collections_dialog_cell, contentLinearLayout, false)
            cell.findViewById<ImageView>(R.id.collectionIconImageView).setImageResource(subCollection.collectionPickerIconResId)
            cell.findViewById<TextView>(R.id.collectionNameTextView).text = subCollection.displayName
            cell.findViewById<ImageView>(R.id.checkedImageView).visibility =
                if (subCollection.hash == currentCollectionHash) View.VISIBLE else View.INVISIBLE
            cell.setOnClickListener {
                // With no listener set, the tap does nothing.
                listener?.didSelectSubCollection(this, subCollection)
            }
            contentLinearLayout.addView(cell)
        }

        content.findViewById<View>(R.id.manageCollectionsLayout).setOnClickListener {
            listener?.didSelectManageCollections(this)
        }

        return content
    }
}
