/*
 * A dialog that merges one collection into another the user picks. The creator sets
 * collectionHashToRemove. onCreate loads every collection and resolves that hash to an object, and
 * the hash is saved so the same object can be found after recreation. The list shows every
 * collection with its item count. The source row is marked and cannot be tapped; tapping any other
 * row runs the merge, dismisses the dialog and notifies the listener.
 */
package com.renvinia.android.managecollections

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
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment
import com.renvinia.android.util.Prefs
import com.renvinia.android.view.DividerItemDecoration

open class MoveCollectionFragment : RoboORMSherlockDialogFragment() {

    private var collectionToRemove: SubCollectionBase? = null
    /**
     * Must be set before onCreate on first creation, because onCreate resolves it once into
     * collectionToRemove.
     */
    var collectionHashToRemove: String? = null
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var topTextView: TextView
    private lateinit var allCollections: List<SubCollectionBase>
    private lateinit var database: Database
    private lateinit var prefs: Prefs

    var listener: MoveCollectionFragmentListener? = null

    interface MoveCollectionFragmentListener {
        fun didMergeCollections(fragment: MoveCollectionFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Database and prefs are taken before super.onCreate so they are available for the rest of
        // creation.
        database = CLZApplication.getInstance().database
        prefs = CLZApplication.getInstance().prefs

        super.onCreate(savedInstanceState)

        // get collections

        allCollections = database.subCollections

        // A saved hash replaces the current value only when one is present.
        savedInstanceState?.getString("collectionHashToRemove")?.let { collectionHashToRemove = it }

        // Looked up in the list just loaded, so the == checks in the adapter compare against
        // elements of that same list. If no hash matches, the value stays null and no row is
        // marked or made untappable.
        collectionToRemove = allCollections.firstOrNull { it.hash == collectionHashToRemove }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the hash is saved; the object is found again from it in onCreate.
        outState.putString("collectionHashToRemove", collectionHashToRemove)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_collection_move, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = "Move to other collection"

        recyclerView = view.findViewById(R.id.recyclerview)
        topTextView = view.findViewById(android.R.id.text1)
        topTextView.text = "Pick a collection to move the contents of '" + collectionToRemove?.displayName + "' to:"

        val context = context
        // The layout manager and dividers are set only when a context is attached, while the
        // adapter is set in every case.
        if (context != null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL, 2))
        }

        recyclerView.adapter = MyAdapter()
    }


    private fun mergeWith(collection: SubCollectionBase) {
        // If the collection being removed is the current one, the current hash moves to the target
        // first, so prefs point at the collection that receives the contents.
        if (prefs.currentCollectionHash == collectionToRemove?.hash) {
            prefs.setCurrentCollectionHash(collection.hash)
        }

        database.mergeSubCollections(collectionToRemove, collection)

        // Dismisses before notifying, so the listener runs with the dialog already closing.
        dismiss()

        listener?.didMergeCollections(this)
    }

    private inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(android.R.id.text1)
        val iconView: ImageView = itemView.findViewById(android.R.id.icon)
        val countTextView: TextView = itemView.findViewById(R.id.countTextView)
    }

    private inner class MyAdapter : RecyclerView.Adapter<MyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.fragment_move_to_another_collection_cell, parent, false)
            return MyViewHolder(view)
        }

        override fun getItemCount(): Int {
            return allCollections.size
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val collection = allCollections[position]

            // The source row shows the check mark. Every other row keeps its icon space but hides
            // the icon.
            if (collection == collectionToRemove) {
                holder.iconView.visibility = View.VISIBLE
            } else {
                holder.iconView.visibility = View.INVISIBLE
            }

            holder.iconView.setImageResource(R.drawable.ic_done)
            holder.textView.text = collection.displayName ?: ""

            // The click listener is cleared for the source row because a recycled holder may still
            // carry a listener from another row, which would merge the collection into itself.
            if (collection != collectionToRemove) {
                holder.itemView.setOnClickListener {
                    mergeWith(collection)
                }
            } else {
                holder.itemView.setOnClickListener(null)
            }

            // Counts items across all collection statuses for this row's hash, using an empty
            // string and null for the other filter values. It is recomputed on every bind.
            val count = database.countCollectibles(DatabaseFilter(CollectionStatus.allStatuses(), "", collection.hash, null))
            holder.countTextView.text = count.toString()
        }
    }
}
