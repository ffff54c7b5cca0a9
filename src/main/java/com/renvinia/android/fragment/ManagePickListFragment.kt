/*
 * Shows a searchable list of one kind of lookup item from the database, and lets the user pick an
 * item, delete one, remove unused ones, or merge several into one. reloadData fetches items
 * asynchronously and orders them into allValues. updateFilteredValues narrows them into
 * filteredValues, which the adapter and view holders index by position. Merge mode is a support
 * action mode: its callback toggles the bars, buttons and row checkboxes, while taps collect items
 * in selectedValues. Merges and deletes set mDidEditData, write an activity result and reload.
 * managePickListInfo must be assigned before onViewCreated, because that method reads it.
 */
package com.renvinia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.fragment.ThreeButtonDialogFragment.OnButtonClickListener
import com.renvinia.android.fragment.ThreeButtonDialogFragment.OnPositiveButtonClickListener
import com.renvinia.android.main.MenuDialogFragment
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.RFastScroller
import java.util.Collections
import org.apache.commons.collections4.ListUtils

/**
 * A screen that lists the lookup items of the class given by managePickListInfo.lookupItemClass.
 * It is open so that subclasses can override shouldShowAddButton, the merge-dialog ordering, the
 * merge dialog itself and the row view holder.
 */
open class ManagePickListFragment : RoboORMSherlockFragment() {
    /**
     * The host implements this. addNewLookUpItem fires from the add button. didPickLookUpItem
     * fires on a row tap outside merge mode, with the item at that position in filteredValues.
     */
    interface ManagePickListFragmentListener {
        fun addNewLookUpItem(fragment: ManagePickListFragment)
        fun didPickLookUpItem(fragment: ManagePickListFragment, lookUpItem: LookUpItem?)
    }

    private lateinit var database: Database
    private lateinit var appConstants: AppConstants
    /**
     * Supplies title, titlePlural and lookupItemClass. It is read in onViewCreated, reloadData and
     * onDeleteClick, so it must be set before the view is created.
     */
    lateinit var managePickListInfo: ManagePickListInfo
    var managePickListFragmentListener: ManagePickListFragmentListener? = null
    /**
     * Used once: the next completed fetch scrolls to the first row in filteredValues whose
     * displayName equals this value, then clears it whether or not a row matched.
     */
    var scrollToItem: String? = null

    lateinit var addButton: Button

    private lateinit var enterMergeModeButton: Button
    private lateinit var mergeButton: Button
    private lateinit var mergeTextView: TextView
    private lateinit var mergeModeBar: ViewGroup
    private var searchView: SearchView? = null
    private lateinit var recyclerView: RecyclerView

    private var inMergeMode = false
    private var showDeleteButtonInCell = false
    /**
     * Replaced by a new list on every fetch, and only inside this class because the setter is
     * private.
     */
    var allValues: MutableList<LookUpItem> = ArrayList()
        private set
    /**
     * Adapter positions index into this list. When the query is empty it is the same list instance
     * as allValues; otherwise it is a new list of matches.
     */
    protected var filteredValues: List<LookUpItem> = ArrayList()
    private var mExistingValues: MutableList<String> = ArrayList()
    /**
     * A LinkedHashSet, so an item can be selected only once and the selection keeps the order in
     * which items were tapped. Membership depends on LookUpItem equality.
     */
    private val selectedValues: MutableSet<LookUpItem> = LinkedHashSet()
    private var actionMode: ActionMode? = null
    /**
     * Set to true after a merge or a delete and never reset, so later results keep reporting a
     * change.
     */
    private var mDidEditData = false
    /**
     * Holds the result of the unused-item search between showing the confirmation dialog and the
     * user pressing one of its buttons.
     */
    private var mObsoleteLookupItems: List<LookUpItem>? = null
    open val shouldShowAddButton: Boolean = true

    /**
     * database and appConstants are taken from the application before super.onCreate, so they
     * exist for everything that follows. retainInstance keeps all the fields across configuration
     * changes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        database = CLZApplication.instance.database
        appConstants = CLZApplication.instance.appConstants
        super.onCreate(savedInstanceState)

        showDeleteButtonInCell = true

        retainInstance = true
        setHasOptionsMenu(false)
        // Ties removeObsoleteLookupItemsListener to the tag that onOptionsItemSelected uses when
        // it shows the remove-unused dialog.
        ThreeButtonDialogFragment.bindListener(childFragmentManager, FRAGMENT_TAG_DELETE_OBSOLETE, removeObsoleteLookupItemsListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manage_pick_list, container, false)
    }

    /**
     * Order matters here. The adapter, recyclerView and enterMergeModeButton are all set before
     * reloadData, because the fetch callback notifies the adapter, may scroll the list and updates
     * the merge button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        searchView = view.findViewById(R.id.fragment_multipicker_searchbar)
        searchView?.let {
            it.setIconifiedByDefault(false)
        }

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Refilters on every keystroke. Returning false leaves the search view's default
            // handling in place.
            override fun onQueryTextChange(s: String): Boolean {
                updateFilteredValues(s)
                return false
            }
        })

        searchView?.let {
            // For example, a title of "Genre" gives the hint "Search genre list".
            val title = managePickListInfo.title.lowercase()
            it.queryHint = "Search $title list"
        }

        recyclerView = view.findViewById(R.id.fragment_multipicker_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = recyclerViewAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(view.context, 1, 2))

        val grayColor = ContextCompat.getColor(view.context, R.color.textColorSecondary)
        val blueColor = ContextCompat.getColor(view.context, R.color.colorPrimary)
        RFastScroller(recyclerView, grayColor, blueColor)

        addButton = view.findViewById(R.id.addButton)
        addButton.setOnClickListener {
            managePickListFragmentListener?.addNewLookUpItem(this@ManagePickListFragment)
        }
        addButton.text = "New ${managePickListInfo.title}"
        if (shouldShowAddButton) {
            addButton.visibility = View.VISIBLE
        } else {
            addButton.visibility = View.GONE
        }

        enterMergeModeButton = view.findViewById(R.id.enterMergeModeButton)
        enterMergeModeButton.setOnClickListener { startActionMode() }

        mergeButton = view.findViewById(R.id.mergeButton)
        mergeButton.setOnClickListener { clickedView: View ->
            showMergeDialog(clickedView)
        }

        mergeModeBar = view.findViewById(R.id.mergeModeBar)
        mergeModeBar.visibility = View.GONE
        mergeTextView = view.findViewById(R.id.mergeTextView)
        // For example, a titlePlural of "Genres" gives "Tap the genres you want to merge".
        val textMerge = "Tap the ${managePickListInfo.titlePlural.lowercase()} you want to merge"
        mergeTextView.text = textMerge

        reloadData()

        // Turning off clipping lets rows scroll through the bottom padding added below, instead of
        // stopping above the system bars.
        recyclerView.clipToPadding = false
        // Bottom padding is the initial bottom padding plus the system-bar inset, for example 16 +
        // 48 = 64. Starting from initialPadding rather than the current padding keeps repeated
        // inset dispatches from adding up.
        recyclerView.doOnApplyWindowInsetsPadding { v, insets, initialPadding ->
            val insetBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            val bottomPadding = initialPadding.bottom + insetBottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottomPadding)
        }

        // Uses the same bottom-inset rule as the list, so the merge bar sits above the system
        // bars.
        mergeModeBar.doOnApplyWindowInsetsPadding { v, insets, initialPadding ->
            val insetBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            val bottomPadding = initialPadding.bottom + insetBottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottomPadding)
        }
    }

    /**
     * Remove-unused shows a progress dialog, then asks the database for unused items of this
     * class. The callback finds the progress dialog by its tag, dismisses it, and shows either a
     * confirmation with the count or a notice that nothing was found.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_manage_pick_list_remove_unused) {
            val progressDialogFragment = OldProgressDialogFragment.newInstance(null, null)
            progressDialogFragment.show(childFragmentManager, "dialogtag")
            database.findObsoleteItems(managePickListInfo?.lookupItemClass) { lookUpItems ->
                val progressDialogFragment2: RoboORMSherlockDialogFragment? = childFragmentManager.findFragmentByTag("dialogtag") as OldProgressDialogFragment?
                progressDialogFragment2?.dismiss()
                if (lookUpItems.size > 0) {
                    mObsoleteLookupItems = lookUpItems
                    // The plural depends on the count: 1 gives "Found 1 unused item", 3 gives
                    // "Found 3 unused items".
                    val s = "Found " + lookUpItems.size + " unused item" + (if (lookUpItems.size == 1) "" else "s") + ", do you want to remove them from the list?"
                    ThreeButtonDialogFragment.newInstance("Remove unused items", s, "Remove", null, "Cancel", removeObsoleteLookupItemsListener)
                            .show(childFragmentManager, FRAGMENT_TAG_DELETE_OBSOLETE)
                } else {
                    ThreeButtonDialogFragment.newInstance("Remove unused items", "No unused items have been found in this list.")
                            .show(childFragmentManager, "randomstringetje")
                }
            }
            return true
        }
        if (item.itemId == R.id.menu_manage_pick_list_merge) {
            startActionMode()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Finishing the action mode runs onDestroyActionMode, which clears the selection and restores
     * the normal bars.
     */
    override fun onDetach() {
        super.onDetach()
        stopActionMode()
    }

    /**
     * Falls back to an empty string when there is no search view or no query text.
     */
    private val query: String
        get() = searchView?.query?.toString() ?: ""

    /**
     * Called after a confirmed merge or delete so the list shows the new database state.
     */
    fun reloadRecyclerViewData() {
        reloadData()
    }

    /**
     * An empty query shows every item. Otherwise an item matches when its normalizedDisplayName
     * contains the normalized query as a substring; for example, a normalized query "roc" matches
     * "rock" and "hard rock". A null name counts as "" and never matches a non-empty query.
     */
    private fun updateFilteredValues(searchString: String) {
        if (TextUtils.isEmpty(searchString)) {
            filteredValues = allValues
            recyclerViewAdapter.notifyDataSetChanged()
        } else {
            val searchForNormalized = CLZStringUtils.normalizeForSearchingAndSortingNotNull(searchString)
            val matches: MutableList<LookUpItem> = java.util.ArrayList()
            for (lookUpItem in ListUtils.emptyIfNull(allValues)) {
                val name = lookUpItem.normalizedDisplayName ?: ""
                if (name.contains(searchForNormalized)) {
                    matches.add(lookUpItem)
                }
            }
            filteredValues = matches
            recyclerViewAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Merging needs at least two items, so the button is shown only when allValues has more than
     * one. The early return covers calls made before onViewCreated has assigned the button.
     */
    private fun updateEnterMergeModeEnabled() {
        if (!this::enterMergeModeButton.isInitialized) {
            return
        }

        if (allValues.size > 1) {
            enterMergeModeButton.isEnabled = true
            enterMergeModeButton.visibility = View.VISIBLE
        } else {
            enterMergeModeButton.isEnabled = false
            enterMergeModeButton.visibility = View.GONE
        }
    }

    /**
     * Entering merge mode hides the add button, the merge-mode button and each row's delete
     * button, and shows the merge bar. It then rebinds every row so the checkboxes appear.
     */
    private val mSelectionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            showDeleteButtonInCell = false
            addButton.visibility = View.GONE
            enterMergeModeButton.visibility = View.GONE
            mergeModeBar.visibility = View.VISIBLE
            inMergeMode = true
            recyclerViewAdapter.notifyItemRangeChanged(0, filteredValues.size)
            // The merge button needs at least two selected items. After a long press starts the
            // mode with one item, it stays disabled until a second item is tapped.
            mergeButton.isEnabled = selectedValues.size > 1
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            mergeButton.isEnabled = selectedValues.size > 1
            return true
        }

        // onCreateActionMode inflates no menu items, so there is nothing to dispatch here.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return true
        }

        // Runs whenever the mode ends, whether through stopActionMode, a confirmed merge or the
        // user closing it. It clears the selection and rebinds the rows so the checkboxes hide and
        // the delete buttons return.
        override fun onDestroyActionMode(mode: ActionMode) {
            inMergeMode = false
            clearSelection()
            actionMode = null
            showDeleteButtonInCell = true
            if (shouldShowAddButton) {
                addButton.visibility = View.VISIBLE
            }
            enterMergeModeButton.visibility = View.VISIBLE
            mergeModeBar.visibility = View.GONE
            recyclerViewAdapter.notifyItemRangeChanged(0, filteredValues.size)
        }
    }

    /**
     * Does nothing with fewer than two selected items. Otherwise it sorts the selection, looks up
     * each item's usage count in the database one item at a time, and shows the merge dialog
     * anchored to the tapped view, with this fragment as its listener.
     */
    private fun showMergeDialog(sourceView: View) {
        if (selectedValues.size > 1) {
            val sortedItems: List<LookUpItem> = sortLookUpItemsForMergeDialog(selectedValues.toList())
            val items = ArrayList<LookUpItemWithUsage>()
            for (lookUpItem in sortedItems) {
                val usage = database.countUsage(lookUpItem)
                items.add(LookUpItemWithUsage(lookUpItem, usage))
            }
            val fragment = getNewMergeDialogFragment(items)
            fragment.anchor = MenuDialogFragment.Anchor.BOTTOM_RIGHT
            fragment.setSource(sourceView)
            fragment.listener = this
            fragment.show(childFragmentManager, "hee")
        }
    }

    private fun clearSearch() {
        searchView?.setQuery("", false)
    }

    /**
     * The fetch is asynchronous, and all list state is rebuilt in the callback. Items whose
     * displayName appears in mExistingValues come first in the order fetched; the rest follow,
     * sorted by normalized name.
     */
    fun reloadData() {
        val managePickListInfo = managePickListInfo
        database.getLookupItems(managePickListInfo.lookupItemClass, object : Database.OnLookupItemFetchListener {
            override fun onWillFetchLookupItems() {}
            override fun onDidFetchLookupItems(foundItems: Set<LookUpItem>) {
                clearSearch()
                // The fetched Set is copied into a list so it can be filtered and sorted.
                val lookUpItems = ArrayList(foundItems)

                val existingLookUpItems = lookUpItems.filter { lookupItem -> mExistingValues.contains(lookupItem.displayName) }

                val notExistingLookupItems: MutableList<LookUpItem> = ArrayList()
                for (lookUpItem in lookUpItems) {
                    if (!mExistingValues.contains(lookUpItem.displayName)) {
                        notExistingLookupItems.add(lookUpItem)
                    }
                }
                Collections.sort(notExistingLookupItems, lookUpItemSortNameSorter)

                allValues = ArrayList()
                allValues.addAll(existingLookUpItems)
                allValues.addAll(notExistingLookupItems)
                (allValues as MutableCollection<LookUpItem?>).removeAll(setOf(null))

                // clearSearch has just run, so query is normally empty here and filteredValues
                // ends up as allValues itself.
                updateFilteredValues(query)

                if (scrollToItem != null) {
                    for (i in filteredValues.indices) {
                        val lookUpItem = filteredValues[i]
                        if (lookUpItem.displayName == scrollToItem) {
                            recyclerView.scrollToPosition(i)
                            break
                        }
                    }
                    scrollToItem = null
                }
                updateEnterMergeModeEnabled()
            }
        })
    }

    /**
     * By default the merge dialog lists items by normalized name. Subclasses can reorder them.
     */
    open fun sortLookUpItemsForMergeDialog(lookupItems: List<LookUpItem>): List<LookUpItem> {
        return lookupItems.sortedWith(lookUpItemSortNameSorter)
    }

    open fun getNewMergeDialogFragment(lookUpItems: List<LookUpItemWithUsage>): NewMergeDialogFragment {
        return NewMergeDialogFragment(lookUpItems, managePickListInfo)
    }

    /**
     * Assumes the host activity is an AppCompatActivity. Calling invalidate reruns
     * onPrepareActionMode, so the merge button matches the current selection.
     */
    private fun startActionMode() {
        actionMode = (activity as AppCompatActivity).startSupportActionMode(mSelectionModeCallback)

        if (actionMode != null) {
            actionMode?.title = "Merge Mode"
        }
        actionMode?.invalidate()
    }

    private fun stopActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    private fun didPickValue(lookUpItem: LookUpItem?) {
        managePickListFragmentListener?.didPickLookUpItem(this, lookUpItem)
    }

    /**
     * Asks for confirmation before merging every selected item into mergeToValue. The merge reads
     * selectedValues before finish() triggers onDestroyActionMode, which clears the selection;
     * reversing these steps would merge nothing.
     */
    fun didPickLookUpItemForMerge(mergeToValue: LookUpItem) {
        ThreeButtonDialogFragment.newInstance(
                "Merge now?",
                "Merge the selected items to ${mergeToValue.displayName}?",
                "Merge now",
                null,
                "Cancel",
                object : OnPositiveButtonClickListener() {
                    override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment?) {
                        database.merge(selectedValues.toList(), mergeToValue)
                        mDidEditData = true
                        saveActivityResult()
                        actionMode?.finish()
                        actionMode = null
                        reloadRecyclerViewData()
                    }
                }
        ).show(childFragmentManager)
    }

    /**
     * Reports the change to the host activity with result code 578 and a boolean extra. It is
     * skipped when the fragment has no activity.
     */
    private fun saveActivityResult() {
        if (activity != null) {
            val resultData = Intent()
            resultData.putExtra("RESULT_KEY_DID_CHANGE", mDidEditData)
            activity?.setResult(578, resultData)
        }
    }

    /**
     * In merge mode a tap toggles the row's selection and redraws only that row. Outside merge
     * mode it reports the item at that position in filteredValues. The merge button state is
     * refreshed in both cases.
     */
    fun onItemClick(position: Int, lookUpItem: LookUpItem) {
        if (inMergeMode) {
            if (selectedValues.contains(lookUpItem)) {
                selectedValues.remove(lookUpItem)
            } else {
                selectedValues.add(lookUpItem)
            }
            recyclerViewAdapter.notifyItemChanged(position)
        } else {
            didPickValue(filteredValues[position])
        }
        mergeButton.isEnabled = selectedValues.size > 1
    }

    /**
     * The first long press selects its item and starts merge mode. Later long presses toggle the
     * selection by position, like a tap in merge mode.
     */
    fun onItemLongClick(position: Int, lookUpItem: LookUpItem) {
        if (actionMode == null) {
            selectedValues.add(lookUpItem)
            startActionMode()
        } else {
            toggleSelection(position)
        }
        recyclerViewAdapter.notifyItemChanged(position)
        mergeButton.isEnabled = selectedValues.size > 1
    }

    /**
     * position refers to filteredValues, not allValues, so it must match the rows currently shown.
     */
    protected fun setItemChecked(position: Int, checked: Boolean) {
        val item = filteredValues[position]
        if (checked) {
            selectedValues.add(item)
        } else {
            selectedValues.remove(item)
        }
    }

    protected fun isItemChecked(position: Int): Boolean {
        val item = filteredValues[position]
        return selectedValues.contains(item)
    }

    protected fun toggleSelection(position: Int) {
        setItemChecked(position, !isItemChecked(position))
    }

    /**
     * Rebinds every row because any number of checkboxes may change.
     */
    protected fun clearSelection() {
        selectedValues.clear()
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Every button discards the stored unused items. The positive button also shows a "Working..."
     * progress dialog under the tag "loadingtagje".
     */
    private val removeObsoleteLookupItemsListener: OnButtonClickListener = object : OnButtonClickListener {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            ListUtils.emptyIfNull(mObsoleteLookupItems)
            mObsoleteLookupItems = null
            val progressDialogFragment = OldProgressDialogFragment.newInstance(null, "Working...")
            progressDialogFragment.show(childFragmentManager, "loadingtagje")
        }

        override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            mObsoleteLookupItems = null
        }

        override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            mObsoleteLookupItems = null
        }
    }

    // Orders items by their normalized display name
    private var lookUpItemSortNameSorter = object : Comparator<LookUpItem> {
        // compareValues orders a null name before any non-null name, and treats two nulls as
        // equal.
        override fun compare(lhs: LookUpItem, rhs: LookUpItem): Int {
            return compareValues(lhs.normalizedDisplayName, rhs.normalizedDisplayName)
        }
    }

    /**
     * The row count comes from filteredValues. Creating rows is left to getNewViewHolder so
     * subclasses can supply their own cells.
     */
    private val recyclerViewAdapter: RecyclerView.Adapter<ManagePickListCellViewHolder> =
        object : RecyclerView.Adapter<ManagePickListCellViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManagePickListCellViewHolder {
                return getNewViewHolder(parent)
            }

            override fun onBindViewHolder(cellViewHolder: ManagePickListCellViewHolder, position: Int) {
                cellViewHolder.bind(position)
            }

            override fun getItemCount(): Int {
                return filteredValues.size
            }
        }

    open fun getNewViewHolder(parent: ViewGroup): ManagePickListCellViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.managepicklists_listitem, parent, false)
        return ManagePickListCellViewHolder(view)
    }

    /**
     * An inner class, because bind reads the fragment's filteredValues, selectedValues and mode
     * flags.
     */
    open inner class ManagePickListCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBoxImageView: ImageView = itemView.findViewById(R.id.checkBoxImageView)
        val displayNameTextView: TextView = itemView.findViewById(android.R.id.text1)
        val numUsedTextView: TextView = itemView.findViewById(android.R.id.text2)
        val deleteButton: ImageButton = itemView.findViewById(R.id.deleteButton)

        /**
         * The checkbox icon shows whether the item is selected, but the checkbox is visible only
         * in merge mode. The click, long-click and delete listeners capture this position and
         * item, so rows are rebound whenever the list changes.
         */
        open fun bind(position: Int) {
            val lookUpItem = filteredValues[position]

            displayNameTextView.text = lookUpItem.displayName

            val selected = selectedValues.contains(lookUpItem)
            if (selected) {
                checkBoxImageView.setImageResource(R.drawable.ic_check_circle_24px)
            } else {
                checkBoxImageView.setImageResource(R.drawable.ic_radio_button_unchecked_24px)
            }
            if (inMergeMode) {
                checkBoxImageView.visibility = View.VISIBLE
            } else {
                checkBoxImageView.visibility = View.GONE
            }

            itemView.isActivated = selected

            itemView.setOnClickListener({onItemClick(position, lookUpItem)})
            itemView.setOnLongClickListener {
                onItemLongClick(position, lookUpItem)
                true
            }

            // The usage count is queried from the database every time a row is bound.
            numUsedTextView.text = "${database.countUsage(lookUpItem)}"

            if (showDeleteButtonInCell) {
                deleteButton.visibility = View.VISIBLE
            } else {
                deleteButton.visibility = View.GONE
            }
            deleteButton.setOnClickListener { onDeleteClick(position, lookUpItem) }
        }
    }

    /**
     * Asks before deleting and names how many items use the entry. For example, title "Genre",
     * item "Rock" and usage 3 give "This will remove the genre 'Rock' from 3 …", with the noun
     * from collNameLowerCaseForCount(3). On confirm it deletes, records the change and reloads.
     */
    fun onDeleteClick(position: Int, lookUpItem: LookUpItem) {
        val usage = database.countUsage(lookUpItem)
        val title = "Remove '${lookUpItem.displayName}'"
        val itemName = managePickListInfo.title.lowercase()
        val message = "This will remove the $itemName '${lookUpItem.displayName}' from $usage ${appConstants.collNameLowerCaseForCount(usage)}. Continue?"
        ThreeButtonDialogFragment.newInstance(
                title,
                message,
                "Yes",
                null,
                "Cancel",
                object : OnPositiveButtonClickListener() {
                    override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment?) {
                        database.deleteLookUpItemAndMarkCollectiblesDirty(lookUpItem)
                        mDidEditData = true
                        saveActivityResult()
                        reloadRecyclerViewData()
                    }
                }
        ).show(childFragmentManager)
    }

    companion object {
        private val FRAGMENT_TAG_MERGE = "FRAGMENT_TAG_MERGE"
        /**
         * The same tag is used for the listener binding in onCreate and for showing the
         * remove-unused dialog.
         */
        private val FRAGMENT_TAG_DELETE_OBSOLETE = "FRAGMENT_TAG_DELETE_OBSOLETE"
    }
}
