/*
 * Keeps a private copy of the collections the subclass lists and shows it in a RecyclerView
 * through CollectionsAdapter. Drag moves change only that copy and the adapter; when a drag ends,
 * clearView writes the new sort ranks back through save. The new, rename and remove dialogs come
 * from the subclass. Each of their save, remove or merge callbacks reloads the copy from
 * subCollectionList.
 */
package com.renvinia.android.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.managecollections.NewOrRenameCollectionFragment
import com.renvinia.android.managecollections.RemoveCollectionFragment
import com.renvinia.android.view.DividerItemDecoration
import java.util.Collections

/**
 * List of the user's collections, each with a rename and a remove button, in an order set by
 * dragging, and a button that adds a new collection. Subclasses supply the collections, the dialogs and the storage.
 */
abstract class CollectionsFragment : RoboORMSherlockFragment() {

    /**
     * Returning null makes the matching button do nothing, since showRenameFragment and
     * showRemoveFragment then return early.
     */
    abstract val newRenameCollectionFragment: RenameCollectionFragment?
    abstract val subCollectionList: List<SubCollectionBase>
    abstract val newRemoveCollectionFragment: RemoveCollectionFragment?
    abstract fun save(existingCollection: SubCollectionBase)

    /**
     * Replaced whole by reloadCollections, while the drag callback swaps entries in it in place.
     */
    private var collections: MutableList<SubCollectionBase> = mutableListOf()
    private lateinit var recyclerView: RecyclerView
    private val adapter = CollectionsAdapter()

    private val renameListener = object : NewOrRenameCollectionFragment.Listener {
        override fun newOrRenameCollectionsFragmentDidSaveChanges(fragment: NewOrRenameCollectionFragment, subCollection: SubCollectionBase) {
            reloadCollections()
        }
    }

    private val removeListener = object : RemoveCollectionFragment.Listener {
        override fun removeCollectionFragmentDidRemoveCollection(removeCollectionFragment: RemoveCollectionFragment) {
            reloadCollections()
        }

        override fun removeCollectionFragmentDidMergeCollection(removeCollectionFragment: RemoveCollectionFragment) {
            reloadCollections()
        }
    }

    /**
     * Collections are reordered by dragging; when a drag ends, every collection gets its list
     * position as sort rank and is saved.
     */
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
            val fromPosition = from.bindingAdapterPosition
            val toPosition = to.bindingAdapterPosition
            // Example: dragging the third row onto the second of [A, B, C] swaps positions 2 and
            // 1, giving [A, C, B]; notifyItemMoved animates the move without rebinding the whole
            // list.
            Collections.swap(collections, fromPosition, toPosition)
            adapter.notifyItemMoved(fromPosition, toPosition)
            return true
        }

        // The swipe directions are 0, so there is nothing to handle here.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Only ranks that changed are saved. Example: with A=0, B=1, C=2 and the list now [A,
            // C, B], C becomes 1 and B becomes 2 and both are saved, while A is left alone.
            collections.forEachIndexed { index, collection ->
                if (collection.sortRank != index) {
                    collection.sortRank = index
                    save(collection)
                }
            }
        }
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_collections, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.addItemDecoration(DividerItemDecoration(view.context, RecyclerView.VERTICAL, 2))
        recyclerView.adapter = adapter
        // The helper is attached to the new RecyclerView each time the view is created.
        itemTouchHelper.attachToRecyclerView(recyclerView)

        view.findViewById<Button>(R.id.newCollectionButton).setOnClickListener {
            // Null asks the dialog for a new collection rather than a rename.
            showRenameFragment(null)
        }

        reloadCollections()
    }

    private fun reloadCollections() {
        // toMutableList copies, so drags reorder this list and not the one the subclass returns.
        collections = subCollectionList.toMutableList()
        adapter.notifyDataSetChanged()
    }

    private fun showRenameFragment(existingCollection: SubCollectionBase?) {
        val fragment = newRenameCollectionFragment ?: return
        fragment.existingSubCollection = existingCollection
        fragment.listener = renameListener
        fragment.show(childFragmentManager, FRAGMENT_TAG_RENAME_COLLECTION)
    }

    private fun showRemoveFragment(collection: SubCollectionBase) {
        val fragment = newRemoveCollectionFragment ?: return
        fragment.collectionToRemove = collection
        // The same list object is passed, so the dialog sees the current drag order.
        fragment.allCollections = collections
        fragment.listener = removeListener
        fragment.show(childFragmentManager, FRAGMENT_TAG_REMOVE_COLLECTION)
    }

    /**
     * Row views: the name, the rename and remove buttons, and a count field that onBindViewHolder
     * hides.
     */
    private inner class CollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(android.R.id.text1)
        val renameButton: ImageButton = itemView.findViewById(android.R.id.button1)
        val removeButton: ImageButton = itemView.findViewById(android.R.id.button2)
        val countTextView: TextView = itemView.findViewById(R.id.count)
    }

    private inner class CollectionsAdapter : RecyclerView.Adapter<CollectionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.collection_cell, parent, false)
            return CollectionViewHolder(view)
        }

        override fun getItemCount(): Int = collections.size

        override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
            val collection = collections[position]
            holder.textView.text = collection.displayName
            holder.countTextView.visibility = View.GONE
            holder.renameButton.setOnClickListener { showRenameFragment(collection) }
            // The last collection cannot be removed.
            holder.removeButton.visibility = if (collections.size > 1) View.VISIBLE else View.INVISIBLE
            holder.removeButton.setOnClickListener { showRemoveFragment(collection) }
        }
    }

    companion object {
        private const val FRAGMENT_TAG_RENAME_COLLECTION = "FRAGMENT_TAG_RENAME_COLLECTION"
        private const val FRAGMENT_TAG_REMOVE_COLLECTION = "FRAGMENT_TAG_REMOVE_COLLECTION"
    }
}
