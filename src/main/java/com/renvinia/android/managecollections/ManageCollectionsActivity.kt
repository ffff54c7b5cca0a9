/*
 * Lists the user's sub-collections in a reorderable list and lets the user add, rename, remove or
 * pick one. Subclasses supply the list, the row adapter, the dialog fragments and how a collection
 * is saved. onCreate stores a first copy of the list as a baseline and wires a drag-only
 * ItemTouchHelper that swaps entries in currentCollections as rows move. Each dialog listener
 * calls setDidSave and then reloadCollections after a change, and the launcher reads that flag
 * back through Contract. On pause, if the order differs from the baseline, each collection gets
 * its list index as sort rank and is saved.
 */
package com.renvinia.android.managecollections

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication.Companion.getInstance
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration
import java.util.Collections

abstract class ManageCollectionsActivity : DialogWhenLargeActivity() {
    /**
     * Rows the adapter shows, in on-screen order. Drag moves swap entries in place, and
     * reloadCollections replaces the whole list with a fresh one from getSubCollectionList.
     */
    var currentCollections: List<SubCollectionBase> = emptyList()
    /**
     * Holds the target between showing a yes/no removal dialog and its Yes callback, because those
     * shared listeners receive only the fragment, not the collection.
     */
    private var collectionToRemove: SubCollectionBase? = null

    internal lateinit var database: Database
    internal lateinit var prefs: Prefs
    private lateinit var appConstants: AppConstants

    /**
     * Order as first loaded in onCreate. shouldReindex compares against it, and nothing here
     * refreshes it after later reloads, so it stays the baseline for the whole activity.
     */
    private var initialCollections: List<SubCollectionBase>? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var newCollectionButton: Button
    private lateinit var collectionsAdapter: CollectionsAdapter
    private lateinit var toolbar: Toolbar
    private lateinit var alwaysShowSwitch: SwitchCompat

    private lateinit var itemTouchHelper: ItemTouchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        // The lateinit services are assigned first, because prefs is read later in this method by
        // the switch and by the adapter when rows bind.
        database = getInstance().database
        prefs = getInstance().prefs
        appConstants = getInstance().appConstants

        super.onCreate(savedInstanceState)

        // Slides in from the bottom; finish plays the matching slide-out.
        overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_stay)
        setContentView(R.layout.activity_managecollections)

        // This is a separate call from the one in reloadCollections below, so the baseline and
        // currentCollections are distinct list objects.
        initialCollections = getSubCollectionList()

        toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Manage Collections"

        newCollectionButton = findViewById(R.id.newCollectionButton)
        newCollectionButton.setOnClickListener { newCollectionButtonPushed() }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, 1, 2))
        collectionsAdapter = getNewCollectionsAdapter()
        recyclerView.adapter = collectionsAdapter
        recyclerView.isNestedScrollingEnabled = false

        // Only vertical drag flags are set and no swipe flags, so rows can be reordered but not
        // swiped away.
        this.itemTouchHelper = ItemTouchHelper(object: ItemTouchHelper.Callback() {

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
                ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN or ItemTouchHelper.UP)

            override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                // Swaps the backing entries before notifying, so adapter positions and
                // currentCollections stay in step. A long drag arrives as several calls, each
                // swapping two rows.
                Collections.swap(currentCollections, from.adapterPosition, to.adapterPosition)
                collectionsAdapter.notifyItemMoved(from.adapterPosition, to.adapterPosition)
                // Returning true tells ItemTouchHelper the move was applied.
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        })
        this.itemTouchHelper.attachToRecyclerView(recyclerView)

        // Fills currentCollections, which was still empty when the adapter was attached, and
        // redraws the rows.
        reloadCollections()

        alwaysShowSwitch = findViewById(R.id.alwaysShowSwitch)
        alwaysShowSwitch.isChecked = prefs.showCollectionsBar
        // The preference is written on each toggle, independent of the result flag set by
        // setDidSave.
        alwaysShowSwitch.setOnCheckedChangeListener { _, isChecked -> prefs.setShowCollectionsBar(isChecked) }

        val coordinatorLayoutView: View? = findViewById(R.id.coordinatorLayout)
        // Top padding becomes the padding given to the callback plus the system-bar inset, leaving
        // the other sides unchanged. For example, 8 px plus a 24 px status bar gives 32.
        coordinatorLayoutView!!.doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, padding.top + systemInsets.top, view.paddingRight, view.paddingBottom)
        }

        val bottomBarView: View? = findViewById(R.id.bottomBar)
        // Same idea for the bottom bar, but only its bottom edge takes the system-bar inset.
        bottomBarView!!.doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            bottomBarView.setPadding(bottomBarView.paddingLeft, bottomBarView.paddingTop, bottomBarView.paddingRight, padding.bottom + systemInsets.bottom)
        }
     }

    override fun onOptionsItemSelected(aItem: MenuItem): Boolean {
        val itemId = aItem.itemId
        // The toolbar's up arrow behaves like back.
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(aItem)
    }

    /**
     * Runs on every finish, including a row tap, so the exit animation always plays.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_to_bottom)
    }

    /**
     * Both outcomes of the remove-or-merge fragment mark the result as changed and reload the
     * list.
     */
    private val removeCollectionFragmentListener = object : RemoveCollectionFragment.Listener {
        override fun removeCollectionFragmentDidRemoveCollection(aRemoveCollectionFragment: RemoveCollectionFragment) {
            setDidSave()
            reloadCollections()
        }

        override fun removeCollectionFragmentDidMergeCollection(aRemoveCollectionFragment: RemoveCollectionFragment) {
            setDidSave()
            reloadCollections()
        }
    }

    /**
     * Order changed by dragging lives only in currentCollections until onPause saves it, so a
     * reload before then shows the stored order again.
     */
    internal fun reloadCollections() {
        currentCollections = getSubCollectionList()
        collectionsAdapter.notifyDataSetChanged()
    }

    /**
     * getSubCollectionList is called once for the baseline and again on every reload. onPause
     * calls save once per collection, after setting its sort rank.
     */
    protected abstract fun getNewCollectionsAdapter(): CollectionsAdapter
    protected abstract fun getNewOrEditCollectionFragment(): NewOrRenameCollectionFragment
    protected abstract fun getRemoveCollectionFragment(): RemoveCollectionFragment
    protected abstract fun getSubCollectionList(): List<SubCollectionBase>
    abstract fun getCollectibleNamePluralForCollection(aSubCollection: SubCollectionBase): String
    protected abstract fun save(aSubCollection: SubCollectionBase)

    /**
     * Uses the same fragment as rename, but without an existing collection and under the add tag.
     */
    private fun newCollectionButtonPushed() {
        val newOrEditCollectionFragment = getNewOrEditCollectionFragment()
        newOrEditCollectionFragment.listener = newOrRenameCollectionFragmentListener
        newOrEditCollectionFragment.show(supportFragmentManager, FRAGMENT_TAG_ADD_COLLECTION)
    }

    private fun editCollectionButtonPushed(aSubCollection: SubCollectionBase) {
        val newOrEditCollectionFragment = getNewOrEditCollectionFragment()
        newOrEditCollectionFragment.existingSubCollection = aSubCollection
        newOrEditCollectionFragment.listener = newOrRenameCollectionFragmentListener
        newOrEditCollectionFragment.show(supportFragmentManager, FRAGMENT_TAG_EDIT_COLLECTION)
    }

    private fun didPickCollection(aCollection: SubCollectionBase) {
        prefs.setCurrentCollectionHash(aCollection.hash)
    }

    /**
     * Chooses one of three flows in this order: the only collection gets a warning that its items
     * go too, an empty collection gets a simple confirm, and any other collection gets the
     * remove/merge fragment. Because of the order, a sole collection holding 5 items still takes
     * the first branch.
     */
    private fun removeCollectionButtonPushed(aCollectionToRemove: SubCollectionBase) {
        // check if last collection
        // check if only empty collection
        // otherwise can remove, show RemoveCollectionDialog
        val isOnlyCollection = currentCollections.size == 1
        // Counts items of every status whose collection hash matches this one. Zero means the
        // collection has no items at all.
        val noCollectibles = database.countCollectibles(DatabaseFilter(CollectionStatus.allStatuses(), "", aCollectionToRemove.hash, null)) == 0

        if (isOnlyCollection) {
            collectionToRemove = aCollectionToRemove
            val theCollectionTitle = aCollectionToRemove.displayName
            // This uses the app-wide plural, while the fragment branch below asks the subclass for
            // a per-collection plural.
            val lowerCaseColName = appConstants.collectibleNamePlural.lowercase()
            val content = "If you remove '" + theCollectionTitle + "', all " + lowerCaseColName + " in this collection will also be removed. Are you sure you want to remove '" + aCollectionToRemove.displayName + "'?"
            ThreeButtonDialogFragment.newInstance("Remove collection", content, "Yes", null, "No", onRemoveLastCollectionListener).show(supportFragmentManager, FRAGMENT_TAG_REMOVE_LAST_COLLECTION)
            return
        }

        if (noCollectibles) {
            collectionToRemove = aCollectionToRemove
            val content = "Are you sure you want to remove the empty collection: '" + aCollectionToRemove.displayName + "'?"
            ThreeButtonDialogFragment.newInstance("Remove collection", content, "Yes", null, "No", onRemoveEmptyCollectionListener).show(supportFragmentManager, FRAGMENT_TAG_REMOVE_LAST_COLLECTION)
            return
        }

        val removeCollectionFragment = getRemoveCollectionFragment()
        removeCollectionFragment.collectionToRemove = aCollectionToRemove
        // The fragment receives the full current list, including the collection being removed.
        removeCollectionFragment.allCollections = currentCollections
        removeCollectionFragment.listener = removeCollectionFragmentListener
        removeCollectionFragment.collectibleNamePlural = this.getCollectibleNamePluralForCollection(aCollectionToRemove)
        removeCollectionFragment.show(supportFragmentManager, FRAGMENT_TAG_REMOVE_COLLECTION)
    }

    /**
     * Runs on every pause, not only on leaving. Ranks are 0-based list positions, so [B, A, C]
     * saves B=0, A=1, C=2.
     */
    override fun onPause() {
        super.onPause()

        if (this.shouldReindex()) {
            for ((index, collection) in currentCollections.withIndex()) {
                collection.setSortRank(index)
                save(collection)
            }

            // Marks the result so the launcher knows the order changed.
            setDidSave()
        }
    }

    /**
     * Compares position by position up to the shorter list's length and returns true at the first
     * differing hash. A null baseline means no reindex. For example, initial [A,B,C] against
     * [A,C,B] differs at index 1 and returns true, while against [A,B] it checks two positions and
     * returns false.
     */
    private fun shouldReindex(): Boolean {
        val initialCollections1 = initialCollections ?: return false

        for (i in 0 until initialCollections1.size) {
            if (i >= currentCollections.size) {
                break
            }

            val initial = initialCollections1[i]
            val current = currentCollections[i]

            if (initial.hash != current.hash) {
                return true
            }
        }

        return false
    }

    /**
     * Each call replaces the result with the same true flag, which Contract.parseResult reads
     * back.
     */
    internal fun setDidSave() {
        val resultIntent = Intent()
        resultIntent.putExtra(RESULT_KEY_DID_CHANGE, true)
        this.setResult(Activity.RESULT_OK, resultIntent)
    }

    protected open inner class CollectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dragIndicatorImageView: ImageView = itemView.findViewById(R.id.dragIndicatorImageView)
        val textView: TextView = itemView.findViewById(android.R.id.text1)
        val editButton: ImageButton = itemView.findViewById(android.R.id.button1)
        val deleteButton: ImageButton = itemView.findViewById(android.R.id.button2)
        val count: TextView = itemView.findViewById(R.id.count)

        /**
         * Holders are recycled, so this wipes the text and the button handlers left over from an
         * earlier row before rebinding.
         */
        fun clear() {
            textView.text = ""
            editButton.setOnClickListener { }
            deleteButton.setOnClickListener { }
        }
    }

    protected open inner class CollectionsAdapter : RecyclerView.Adapter<CollectionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val itemView = layoutInflater.inflate(R.layout.collection_cell, parent, false)
            return CollectionViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: CollectionViewHolder, position: Int) {
            viewHolder.clear()

            // Looks up the current collection from the stored hash on every bind, which is one
            // database call per row.
            val theCurrentCollection = database.getSubCollectionForHash(this@ManageCollectionsActivity.prefs.currentCollectionHash)

            val collection = this@ManageCollectionsActivity.currentCollections[position] ?: return

            // The row whose hash matches the stored current collection is shown activated. If the
            // lookup finds nothing, no row is activated.
            viewHolder.itemView.isActivated = collection.hash == theCurrentCollection?.hash
            viewHolder.textView.text = collection.displayName
            viewHolder.editButton.setOnClickListener { editCollectionButtonPushed(collection) }
            viewHolder.deleteButton.setOnClickListener { removeCollectionButtonPushed(collection) }
            viewHolder.itemView.setOnClickListener { didPickCollection(collection) }
            // Item count for this row, queried again each time the row binds.
            viewHolder.count.text = database.countCollectibles(DatabaseFilter(CollectionStatus.allStatuses(), "", collection.hash, null)).toString()

            // Dragging starts as soon as the handle is touched
            viewHolder.dragIndicatorImageView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Dragging begins on touch-down. Returning true consumes the handle's touches
                    // so they never reach the row's click handling.
                    itemTouchHelper.startDrag(viewHolder)
                }

                true
            }

            // Tapping a row stores it as the current collection and closes the screen.
            viewHolder.itemView.setOnClickListener {
                this@ManageCollectionsActivity.prefs.setCurrentCollectionHash(collection.hash)
                this@ManageCollectionsActivity.finish()
            }
        }

        override fun getItemCount(): Int {
            // Follows currentCollections directly, so it must be notified whenever that list
            // changes.
            return currentCollections.size
        }
    }

    /**
     * Add and rename both end here: the result is marked and the list is reloaded to pick up the
     * saved collection.
     */
    private val newOrRenameCollectionFragmentListener: NewOrRenameCollectionFragment.Listener = object: NewOrRenameCollectionFragment.Listener {
        override fun newOrRenameCollectionsFragmentDidSaveChanges(aNewOrRenameCollectionFragment: NewOrRenameCollectionFragment, aSubCollection: SubCollectionBase) {
            setDidSave()
            reloadCollections()
        }
    }

    private val onRemoveLastCollectionListener = object: ThreeButtonDialogFragment.OnYesNoClickListener() {
        override fun onYesClicked(fragment: ThreeButtonDialogFragment) {
            val collection = collectionToRemove ?: return

            // Shows a progress dialog, then hands the removal to the database with a callback that
            // receives this activity.
            showIndeterminateLoadingDialog()

            database.removeSubCollection(collectionToRemove, RemoveLastCollectionCallback(this@ManageCollectionsActivity))
        }

        override fun onNoClicked(fragment: ThreeButtonDialogFragment) {
        }

    }

    private val onRemoveEmptyCollectionListener = object: ThreeButtonDialogFragment.OnYesNoClickListener() {
        override fun onYesClicked(fragment: ThreeButtonDialogFragment) {
            val collection = collectionToRemove ?: return

            this@ManageCollectionsActivity.showIndeterminateLoadingDialog()

            // The callback also receives the removed collection's hash alongside the activity.
            database.removeSubCollection(collection, RemoveEmptyCollectionCallback(this@ManageCollectionsActivity, collection.hash))
        }

        override fun onNoClicked(fragment: ThreeButtonDialogFragment) {
        }

    }

    class Contract: ActivityResultContract<ManageCollectionsActivityInput, Boolean>() {
        override fun createIntent(context: Context, input: ManageCollectionsActivityInput): Intent {
            // Launches whichever subclass the input names.
            return Intent(context, input.manageCollectionsClass)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // The result code is ignored. A missing intent, as when setDidSave never ran, yields
            // false.
            return intent?.getBooleanExtra(RESULT_KEY_DID_CHANGE, false) ?: false
        }
    }

    companion object {
        /**
         * Tags identify each dialog in the fragment manager.
         */
        const val FRAGMENT_TAG_ADD_COLLECTION = "FRAGMENT_TAG_ADD_COLLECTION"
        const val FRAGMENT_TAG_EDIT_COLLECTION = "FRAGMENT_TAG_EDIT_COLLECTION"
        const val FRAGMENT_TAG_REMOVE_COLLECTION = "FRAGMENT_TAG_REMOVE_COLLECTION"
        const val FRAGMENT_TAG_REMOVE_EMPTY_COLLECTION = "FRAGMENT_TAG_REMOVE_EMPTY_COLLECTION"
        const val FRAGMENT_TAG_REMOVE_LAST_COLLECTION = "FRAGMENT_TAG_REMOVE_LAST_COLLECTION"

        private const val RESULT_KEY_DID_CHANGE = "RESULT_KEY_DID_CHANGE"
    }
}
