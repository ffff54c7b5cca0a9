/*
 * Shows a dialog listing the collections a subclass supplies, so the user can move the given
 * collectibles into one of them. `onCreate` loads the list once through `getCollections`, and
 * `onViewCreated` fills the header and attaches the adapter. Each row shows a marker on the source
 * collection, its name, a live collectible count and an optional icon. Tapping any other row moves
 * the items and closes the dialog. `sourceCollectionHash` and `collectibles` are read when the
 * view is built and when rows are bound, so they need to be set before the dialog is shown.
 */
package com.renvinia.android.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.PartialResult
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.util.TIntListUtils
import com.renvinia.android.view.DividerItemDecoration

abstract class MoveToAnotherCollectionFragment : RoboORMSherlockDialogFragment() {

    private val database: Database = CLZApplication.getInstance().database

    /**
     * Compared with each row's hash: the matching row gets the marker and cannot be chosen as a
     * destination.
     */
    var sourceCollectionHash: String? = null
    /**
     * Null counts as zero items in the header and is passed on as is to `TIntListUtils.listFrom`
     * when moving.
     */
    var collectibles: List<PartialResult>? = null

    /**
     * Entries may be null, and the adapter skips binding those rows.
     */
    private var collections: List<SubCollectionBase?>? = null
    private var appConstants: AppConstants? = null

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var topTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        appConstants = CLZApplication.getInstance().appConstants

        super.onCreate(savedInstanceState)

        // Called once per fragment creation, so collections added while the dialog is open do not
        // appear.
        collections = getCollections()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_collection_move_to_another, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = "Move to collection"

        recyclerView = view.findViewById(R.id.recyclerview)
        topTextView = view.findViewById(android.R.id.text1)
        val collectiblesCount = collectibles?.size ?: 0
        // For example, three collectibles give "Move 3 items to:".
        topTextView.text = "Move $collectiblesCount items to:"
        with(recyclerView) {
            layoutManager = LinearLayoutManager(view.context)
            addItemDecoration(DividerItemDecoration(view.context, LinearLayoutManager.VERTICAL, 2))
            // The qualifier picks the fragment's adapter property, because a bare `adapter` inside
            // `with` would mean the RecyclerView's own property.
            adapter = this@MoveToAnotherCollectionFragment.adapter
        }
    }

    abstract fun getCollections(): List<SubCollectionBase?>

    abstract fun getCollectionIconResIdForCollection(collection: SubCollectionBase): Int

    /**
     * Built when the fragment is constructed, but it reads `collections` on demand, so it reports
     * zero rows until `onCreate` has run.
     */
    private val adapter = object : RecyclerView.Adapter<MyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_move_to_another_collection_cell, parent, false))
        }

        override fun getItemCount(): Int {
            return collections?.size ?: 0
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            collections?.get(position)?.let { collection ->
                if (collection.hash == sourceCollectionHash) {
                    holder.iconView.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the marker's space, so names stay aligned
                    // in every row.
                    holder.iconView.visibility = View.INVISIBLE
                }
                holder.textView.text = collection.displayName ?: ""
                // Set on the source row as well; `moveToCollection` then ignores the tap.
                holder.itemView.setOnClickListener { moveToCollection(collection) }

                // Runs a database count every time the row is bound, covering all statuses and
                // filtered only by this collection's hash.
                val count = database.countCollectibles(DatabaseFilter(CollectionStatus.allStatuses(), "", collection.hash, null))
                holder.countTextView.text = count.toString()

                val collectionIconResId = getCollectionIconResIdForCollection(collection)
                // Zero means no icon, and GONE then removes the icon's space from the row.
                if (collectionIconResId != 0) {
                    holder.collectionIconImageView.setImageResource(collectionIconResId)
                    holder.collectionIconImageView.visibility = View.VISIBLE
                } else {
                    holder.collectionIconImageView.visibility = View.GONE
                }
            }
        }
    }

    private inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(android.R.id.text1)
        val iconView: ImageView = itemView.findViewById(android.R.id.icon)
        val collectionIconImageView: ImageView = itemView.findViewById(R.id.collectionIconImageView)
        val countTextView: TextView = itemView.findViewById(R.id.countTextView)
    }

    private fun moveToCollection(collection: SubCollectionBase) {
        // Choosing the source collection does nothing and leaves the dialog open.
        if (collection.hash != sourceCollectionHash) {
            database.moveToCollection(TIntListUtils.listFrom(collectibles), collection)
            // Closes the dialog only after the move call returns.
            dismiss()
        }
    }

}
