/*
 * Shows a searchable, selectable list of lookup items in a dialog fragment. Items arrive through
 * the database fetch callback, which orders them into allValues with already-chosen values first
 * and the rest sorted by normalized name. updateFilteredValues narrows allValues to filteredValues
 * by the search query, and the adapter and CellViewHolder draw rows from filteredValues. Selection
 * is kept as a set of display names that holders and subclass hooks share, so it survives
 * filtering. onCreate must run before refresh or any binding, because it assigns the database.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.view.DividerItemDecoration
import java.util.Collections
import java.util.LinkedHashSet
import org.apache.commons.collections4.ListUtils

abstract class LookUpItemListFragment : OptionalFullscreenDialogFragment(), Database.OnLookupItemFetchListener {

    private var mLookUpItemClass: Class<out LookUpItem>? = null
    /**
     * Display name to scroll to after the next fetch; it is cleared once that fetch is handled,
     * whether or not a row matched.
     */
    var scrollToItem: String? = null
    /**
     * Display name passed to onItemClick after the next fetch, as if tapped; it is cleared
     * afterwards, whether or not a row matched.
     */
    var selectItem: String? = null
    var valueTitle: String = ""

    /**
     * Values the caller already chose; the next fetch puts items with these display names at the
     * top of allValues.
     */
    private var mExistingValues: List<String> = ArrayList()
    /**
     * Selection keyed by display name, not row, so it holds across filtering; duplicate names
     * collapse to one entry, and insertion order is kept.
     */
    private val mSelect = LinkedHashSet<String>()
    var searchView: SearchView? = null
        private set
    private var mRecyclerView: RecyclerView? = null
    /**
     * Kept so onStart can remove the previous divider before adding a new one; onStart may run
     * many times, and dividers would otherwise stack.
     */
    private var mDividerDecoration: DividerItemDecoration? = null

    /**
     * Replaced with a new list on each fetch, never edited in place.
     */
    var allValues: MutableList<LookUpItem> = ArrayList()
        private set
    /**
     * Holds the same instance as allValues when the query is empty.
     */
    var filteredValues: List<LookUpItem> = ArrayList()
        private set
    private lateinit var mDatabase: Database
    private val viewHolderLayoutID = R.layout.lookupitempicker_listitem
    var managePickListInfo: ManagePickListInfo? = null

    protected var showDeleteButtonInCell = false
    protected var hideAddButton = false

    /**
     * For example, valueTitle "Genre" gives "Select genre".
     */
    val fragmentTitle: String
        get() = "Select " + valueTitle.lowercase()

    /**
     * Empty until onStart finds the search view.
     */
    val query: String
        get() = searchView?.query?.toString() ?: ""

    /**
     * Returns a copy, so callers cannot change the selection; the order is insertion order.
     */
    protected val selectedValues: List<String>
        get() = ArrayList<String>().apply {
            addAll(mSelect)
        }

    protected open fun getViewHolderLayoutID() : Int {
        return viewHolderLayoutID;
    }

    override fun windowTitle(): String {
        return fragmentTitle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // mDatabase is lateinit, so refresh and CellViewHolder.bind throw if they run before this
        // line.
        mDatabase = CLZApplication.getInstance().database
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
    }

    override fun onStart() {
        super.onStart()

        // Views are looked up again on every start; if one is missing, the ?. calls below on it do
        // nothing.
        searchView = getViewForID(R.id.fragment_multipicker_searchbar) as SearchView?
        mRecyclerView = getViewForID(R.id.fragment_multipicker_recyclerview) as RecyclerView?

        searchView?.setIconifiedByDefault(false)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Filters again on every text change; returning false leaves the event unhandled, so
            // SearchView keeps its default behaviour.
            override fun onQueryTextChange(s: String): Boolean {
                updateFilteredValues(s)
                return false
            }
        })

        mRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mRecyclerView?.adapter = recyclerViewAdapter
        // Removes the divider added by an earlier onStart before adding a fresh one.
        mDividerDecoration?.let { mRecyclerView?.removeItemDecoration(it) }
        val dividerDecoration = DividerItemDecoration(
                requireContext(),
                LinearLayoutManager.VERTICAL,
                2
        )
        mDividerDecoration = dividerDecoration
        mRecyclerView?.addItemDecoration(dividerDecoration)

        // The pick-list title wins over valueTitle; for example, title "Genres" gives the hint
        // "Search genres list".
        val typeName = managePickListInfo?.title ?: valueTitle
        // Refills filteredValues from the current query, which can still hold text from before the
        // fragment stopped.
        updateFilteredValues(query)

        searchView?.queryHint = "Search ${typeName.lowercase()} list"

        notifyDatasetChanged()
    }

    override fun desiredDialogWidthDP(): Int {
        return -10
    }

    override fun desiredDialogHeightDP(): Int {
        return -10
    }

    override fun dismissOnTouchOutside(): Boolean {
        return false
    }

    override fun fragmentMenuResourceID(): Int {
        return 0
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        // Applies the current query again when the fragment returns to the foreground.
        updateFilteredValues(query)
    }

    fun refresh() {
        // managePickListInfo must be set, or !! throws; results come back to this fragment through
        // onDidFetchLookupItems.
        mDatabase.getLookupItems(managePickListInfo!!.lookupItemClass, this)
    }

    fun setLookUpItemClass(mLookUpItemClass: Class<out LookUpItem>?) {
        this.mLookUpItemClass = mLookUpItemClass
    }

    protected open fun shouldShowSelectionCheckboxes(): Boolean {
        return false
    }

    protected open fun shouldShowSelectionHighlight(): Boolean {
        return true
    }

    /**
     * Row indexes filteredValues, not allValues. The row is not redrawn here, so callers must
     * notify the adapter.
     */
    protected fun setItemChecked(row: Int, checked: Boolean) {
        val lookUpItem = filteredValues[row]
        if (checked) {
            mSelect.add(lookUpItem.displayName)
        } else {
            mSelect.remove(lookUpItem.displayName)
        }
    }

    protected fun isItemChecked(row: Int): Boolean {
        val lookUpItem = filteredValues[row]
        return mSelect.contains(lookUpItem.displayName)
    }

    /**
     * Flips the row's state: an unchecked row becomes checked, and a checked row becomes
     * unchecked.
     */
    protected fun toggleSelection(row: Int) {
        val value = !isItemChecked(row)
        setItemChecked(row, value)
    }

    protected fun clearSelection() {
        mSelect.clear()
        notifyDatasetChanged()
    }

    /**
     * Adds each existing value to the selection without clearing earlier ones, and keeps the list
     * for ordering the next fetch, so call it before that fetch completes.
     */
    fun setExistingValues(existingValues: List<String>) {
        this.mExistingValues = existingValues
        for (existingValue in ListUtils.emptyIfNull(existingValues)) {
            mSelect.add(existingValue);
        }
    }

    protected open fun onAddButtonClicked() {}

    protected open fun onItemClick(row: Int, newValue: String) {}

    protected open fun onItemLongClick(row: Int, newValue: String) {}

    protected open fun onDeleteClick(row: Int, lookupItem: LookUpItem) {}

    /**
     * Subclasses override this to supply their own holder; the checkbox and highlight flags are
     * read once for each holder.
     */
    protected open fun newViewHolder(sourceFragment: LookUpItemListFragment, itemView: View): CellViewHolder {
        return CellViewHolder(sourceFragment, itemView, shouldShowSelectionCheckboxes(), shouldShowSelectionHighlight())
    }

    open inner class CellViewHolder(val mSourceFragment: LookUpItemListFragment, private val mRootView: View, showSelectionCheckboxes: Boolean, private val showHighLight: Boolean) : RecyclerView.ViewHolder(mRootView) {
        var mTextView: TextView
        var mUsageView: TextView
        var mCheckBox: ImageView
        var deleteButton: ImageButton

        init {
            mTextView = mRootView.findViewById(android.R.id.text1)
            mUsageView = mRootView.findViewById(android.R.id.text2)
            mCheckBox = mRootView.findViewById(android.R.id.icon)
            deleteButton = mRootView.findViewById(R.id.deleteButton)
            // The checkbox is hidden only here; bind never shows it again.
            if (!showSelectionCheckboxes) {
                mCheckBox.visibility = View.GONE
            }
        }

        open fun bind(row: Int) {
            val lookUpItem = mSourceFragment.filteredValues[row]
            mTextView.text = lookUpItem.displayName
            // Checked state comes from the fragment's shared name set, so it matches whatever row
            // the item now sits on.
            val checked = mSourceFragment.mSelect.contains(lookUpItem.displayName)
            if (checked) {
                mCheckBox.setImageResource(R.drawable.ic_checkbox_checked24)
            } else {
                mCheckBox.setImageResource(R.drawable.ic_checkbox_unchecked24)
            }
            // A row is activated only when it is both checked and highlighting is on.
            itemView.isActivated = (checked && showHighLight)
            // Listeners are set again on every bind, so they capture this row and item rather than
            // a recycled holder's earlier ones.
            mRootView.setOnClickListener { mSourceFragment.onItemClick(row, lookUpItem.displayName ?: "") }
            mRootView.setOnLongClickListener { mSourceFragment.onItemLongClick(row, lookUpItem.displayName); true }

            val database = mSourceFragment.mDatabase
            // Usage is counted by a database call on every bind and shown as a plain number.
            val usage = database.countUsage(lookUpItem)
            mUsageView.text = "" + usage
            // This reads the outer fragment's flag, which is possible because the holder is an
            // inner class.
            if (showDeleteButtonInCell) {
                deleteButton.visibility = View.VISIBLE
            } else {
                deleteButton.visibility = View.GONE
            }
            deleteButton.setOnClickListener { mSourceFragment.onDeleteClick(row, lookUpItem) }
        }
    }

    val recyclerViewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> =
        object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder {
                val entryView = LayoutInflater
                    .from(parent.context)
                    .inflate(
                        getViewHolderLayoutID(),
                        parent,
                        false
                    )
                return newViewHolder(this@LookUpItemListFragment, entryView)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder as CellViewHolder).bind(position)
            }

            override fun getItemCount(): Int {
                // The row count follows filteredValues, so each filter change changes the list
                // length.
                return filteredValues.size;
            }
        }

    /**
     * An empty query shows every item. Otherwise the query is normalized and an item is kept when
     * its normalizedDisplayName contains it as a substring. Items without a normalized name are
     * compared as the empty string. Order follows allValues.
     */
    private fun updateFilteredValues(query: String) {
        if (TextUtils.isEmpty(query)) {
            filteredValues = allValues
            notifyDatasetChanged()
            return
        }

        val queryUpper = CLZStringUtils.normalizeForSearchingAndSortingNotNull(query)

        // This local list shadows the field until it is assigned below.
        val filteredValues: MutableList<LookUpItem> = ArrayList()
        for (lookUpItem in ListUtils.emptyIfNull(allValues)) {
            val normalizedDisplayName = lookUpItem.normalizedDisplayName ?: ""
            if (normalizedDisplayName.contains(queryUpper)) {
                filteredValues.add(lookUpItem)
            }
        }
        this.filteredValues = filteredValues

        notifyDatasetChanged()
    }

    override fun onWillFetchLookupItems() {}

    override fun onDidFetchLookupItems(lookUpItems: Set<LookUpItem>) {
        // Clears the search first, so the rebuilt list is shown unfiltered.
        searchView?.setQuery("", false)

        val lookUpItemList = ArrayList(lookUpItems)

        // Items that match existing values keep the set's iteration order and are not sorted.
        val existingItems: MutableList<LookUpItem> = ArrayList()
        for (individual in lookUpItemList) {
            if (mExistingValues.contains(individual.displayName)) {
                existingItems.add(individual)
            }
        }

        val inExistingItems: MutableList<LookUpItem> = ArrayList()
        for (individual in lookUpItemList) {
            if (!mExistingValues.contains(individual.displayName)) {
                inExistingItems.add(individual)
            }
        }

        // Items not already chosen are listed alphabetically after the chosen ones
        Collections.sort(inExistingItems, object : Comparator<LookUpItem> {
            override fun compare(o1: LookUpItem, o2: LookUpItem): Int {
                return (o1.normalizedDisplayName ?: "").compareTo(o2.normalizedDisplayName ?: "")
            }
        })

        // Chosen items come first, then the sorted rest. For example, with existing values [B],
        // items {C, A, B} become [B, A, C].
        allValues = ArrayList()
        allValues.addAll(existingItems)
        allValues.addAll(inExistingItems)

        (allValues as MutableCollection<LookUpItem?>).removeAll(setOf(null))

        // The query was cleared above, so this normally makes filteredValues the whole list.
        updateFilteredValues(query)
        // Scrolls to the first row whose display name matches.
        if (scrollToItem != null) {
            for (i in filteredValues.indices) {
                if (filteredValues[i].displayName == scrollToItem) {
                    mRecyclerView?.scrollToPosition(i)
                    break
                }
            }
            scrollToItem = null
        }
        if (selectItem != null) {
            // Only the first row with a matching display name is clicked.
            for (i in filteredValues.indices) {
                if (filteredValues[i].displayName == selectItem) {
                    onItemClick(i, filteredValues[i].displayName)
                    break
                }
            }
            selectItem = null
            return
        }
    }

    protected fun notifyDatasetChanged() {
        // Posted to the view's queue so the full refresh is not called while RecyclerView may be
        // computing a layout or scrolling.
        mRecyclerView?.post { mRecyclerView?.adapter?.notifyDataSetChanged() }
    }

    protected fun notifyItemChanged(row: Int) {
        // Unlike notifyDatasetChanged, this runs at once and redraws a single row.
        mRecyclerView?.adapter?.notifyItemChanged(row)
    }
}
