/*
 * Shows the lookup items of one class from the database in a searchable RecyclerView, and leaves
 * to subclasses what happens when a row is tapped. reloadData fetches the items and matches the
 * current selection against the fresh objects. It then builds allValues with the selected items
 * first and the rest sorted by normalized name. updateFilteredValues narrows allValues by the
 * search text into filteredValues, which is the only list the adapter and view holders read.
 * managePickListInfo and lookUpItemCellProvider must be set before onViewCreated, and the add
 * dialog, edit dialog and manage activity all end in reloadData.
 */
package com.renvinia.android.lookupitempicker

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.ManagePickListsActivity
import com.renvinia.android.database.Database
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.fragment.ManagePickListDetailFragment
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.RFastScroller
import org.apache.commons.collections4.ListUtils
import java.util.Collections
import java.util.Locale

/**
 * Subclasses supply click handling, the apply button behaviour and whether cells show checkboxes;
 * this base class owns loading, ordering, filtering and selection state.
 */
abstract class LookUpItemPickerFragment : RoboORMSherlockFragment() {

    /**
     * The adapter calls this once for each new view holder, so a subclass can swap in a cell
     * layout or a view holder that overrides bind.
     */
    interface LookUpItemCellProvider {
        fun getNewViewHolder(parent: ViewGroup): LookUpItemViewHolder
    }

    /**
     * This ViewModel is scoped to the activity, so it outlives fragment recreation. It carries the
     * two values that are not written to the bundle: onSaveInstanceState fills it and onCreate
     * reads it back.
     */
    class MyViewModel : ViewModel() {
        var managePickListInfo: ManagePickListInfo? = null
        var lookUpItemCellProvider: LookUpItemCellProvider? = null
    }

    lateinit var managePickListInfo: ManagePickListInfo
    private lateinit var database: Database
    private lateinit var appConstants: AppConstants
    lateinit var lookUpItemCellProvider: LookUpItemCellProvider

    private var mLookUpItemClass: Class<out LookUpItem>? = null

    private lateinit var viewModel: MyViewModel

    // view
    private lateinit var mRecyclerView: RecyclerView
    private var searchView: SearchView? = null

    private lateinit var addButton: Button
    private lateinit var addButtonContainer: FrameLayout

    private lateinit var manageButton: Button
    private lateinit var manageButtonContainer: FrameLayout

    /**
     * This flag ensures preselectedValues are applied to selectedValues only on the first fetch.
     * It also tells onSaveInstanceState whether the live selection exists yet.
     */
    private var didAddPreselectedValues = false

    /**
     * Selected items come first, in their selection order, followed by all other fetched items
     * sorted by normalized display name.
     */
    var allValues : MutableList<LookUpItem> = ArrayList()
        private set

    /**
     * With an empty query this is the same list instance as allValues, not a copy. Otherwise it is
     * a new list holding the matches.
     */
    var filteredValues : List<LookUpItem> = ArrayList()
        private set

    var valueTitle: String = ""
    /**
     * These are matched against fetched items by exact displayName equality; names with no match
     * are silently ignored.
     */
    private var preselectedValues : List<String> = ArrayList()

    /**
     * scrollToItem and selectItem are one-shot requests. The next completed fetch acts on them and
     * then sets them back to null.
     */
    var scrollToItem: String? = null
    var selectItem: String? = null

    /**
     * The insertion order of this set is the order in which selected items appear at the top of
     * allValues.
     */
    protected val selectedValues : LinkedHashSet<LookUpItem> = LinkedHashSet()

    private val managePickListDetailFragmentListener: ManagePickListDetailFragment.ManagePickListDetailFragmentListener = object: ManagePickListDetailFragment.ManagePickListDetailFragmentListener {
        override fun requestClose(fragment: ManagePickListDetailFragment) {

        }
    }

    /**
     * onCreate only restores values when savedInstanceState is present. If the ViewModel fields
     * are null at that point, the lateinit properties stay unset unless the caller sets them
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        database = CLZApplication.instance.database
        appConstants = CLZApplication.instance.appConstants

        super.onCreate(savedInstanceState)

        val viewModel = ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
        this.viewModel = viewModel

        if (savedInstanceState != null) {
            viewModel.managePickListInfo?.let { managePickListInfo = it }
            viewModel.lookUpItemCellProvider?.let { lookUpItemCellProvider = it }
            // The selection made before recreation is picked again on the first fetch.
            savedInstanceState.getStringArrayList(STATE_SELECTED_VALUES)?.let { preselectedValues = it }
        }
    }

    /**
     * Before the first fetch, selectedValues is still empty, so the pending preselected names are
     * saved instead; otherwise they would be lost across recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        viewModel.managePickListInfo = managePickListInfo
        viewModel.lookUpItemCellProvider = lookUpItemCellProvider
        // Only display names are saved. onCreate feeds them back through preselectedValues, and
        // reloadData re-resolves them to items.
        outState.putStringArrayList(STATE_SELECTED_VALUES, ArrayList(if (didAddPreselectedValues) selectedValues.map { it.displayName } else preselectedValues))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lookupitempicker, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        searchView = view.findViewById(R.id.searchView)
        mRecyclerView = view.findViewById(R.id.recyclerView)

        searchView?.setIconifiedByDefault(false)

        searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                updateFilteredValues(newText)
                return false
            }
        })

        mRecyclerView.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        mRecyclerView.adapter = recyclerViewAdapter
        mRecyclerView.addItemDecoration(DividerItemDecoration(view.context, 1, 2))
        RFastScroller(mRecyclerView, ContextCompat.getColor(view.context, R.color.textColorSecondary), ContextCompat.getColor(view.context, R.color.colorPrimary))

        addButton = view.findViewById(R.id.addButton)
        addButton.setOnClickListener {  }

        manageButtonContainer = view.findViewById(R.id.manageButtonContainer)
        manageButton = view.findViewById(R.id.manageButton)
        manageButton.text = "Manage ${managePickListInfo.titlePlural}"
        manageButton.setOnClickListener {
            managePickListsActivityLauncher.launch(ManagePickListsActivity.ManagePickListsActivityInput(appConstants.managePickListsActivityClass, managePickListInfo))
        }

        addButton.text = "New ${managePickListInfo.title}"
        addButton.setOnClickListener {
            showAddLookUpItemDialog()
        }

        addButtonContainer = view.findViewById(R.id.addButtonContainer)
        // This compares all four bounds, not just width. When the button's measured width reaches
        // the container's (for example both 200 px), the label shortens to "New". A later layout
        // with more room restores the full title.
        addButtonContainer.addOnLayoutChangeListener { addButtonContainer: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            val isSameWidth = top == oldTop && left == oldLeft && right == oldRight && bottom == oldBottom
            if (isSameWidth == false) {
                val containerWidth = addButtonContainer.measuredWidth

                val mainButtonWidth = addButton.measuredWidth
                if (mainButtonWidth >= containerWidth) {
                    addButton.text = "New"
                } else {
                    addButton.text = "New ${managePickListInfo.title}"
                }
            }
        }

        // On first creation allValues is still empty here, so the list starts blank until
        // reloadData's fetch listener fills it.
        updateFilteredValues(query)
        searchView?.let {
            it.queryHint = "Search ${managePickListInfo.title.lowercase(Locale.ROOT)} list"
        }

        recyclerViewAdapter.notifyDataSetChanged()

        // This is the same shortening rule as the add button, applied to the manage button with
        // the plural title.
        manageButtonContainer.addOnLayoutChangeListener { manageButtonContainer: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            val isSameWidth = top == oldTop && left == oldLeft && right == oldRight && bottom == oldBottom
            if (isSameWidth == false) {
                val containerWidth = manageButtonContainer.measuredWidth

                val mainButtonWidth = manageButton.measuredWidth
                if (mainButtonWidth >= containerWidth) {
                    manageButton.text = "Manage"
                } else {
                    manageButton.text = "Manage ${managePickListInfo.titlePlural}"
                }
            }
        }

        // The list contents, selection, scrolling and auto-select are all applied inside the fetch
        // listener that reloadData registers.
        reloadData()

        // clipToPadding is false, and the bottom padding below becomes the original padding plus
        // the system bar inset. Rows therefore scroll under the bar but the last row can still be
        // scrolled clear of it.
        mRecyclerView.clipToPadding = false
        mRecyclerView.doOnApplyWindowInsetsPadding { targetView, insets, padding ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val bottomPadding = padding.bottom + systemInsets.bottom
            targetView.setPadding(targetView.paddingLeft, targetView.paddingTop, targetView.paddingRight, bottomPadding)
        }
    }

    abstract fun onItemClick(position: Int, lookUpItem: LookUpItem)
    abstract val shouldShowApplyButton: Boolean
    abstract val shouldShowCheckBoxesInCells: Boolean
    abstract fun applyButtonPushed()

    /**
     * Item count and binding both read filteredValues, so every change to it must be followed by a
     * notifyDataSetChanged, as updateFilteredValues does.
     */
    val recyclerViewAdapter: RecyclerView.Adapter<LookUpItemViewHolder> = object : RecyclerView.Adapter<LookUpItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LookUpItemViewHolder {
            return lookUpItemCellProvider.getNewViewHolder(parent)
        }

        override fun onBindViewHolder(holder: LookUpItemViewHolder, position: Int) {
            holder.bind(position, this@LookUpItemPickerFragment)
        }

        override fun getItemCount(): Int {
            return filteredValues.size
        }
    }

    open class LookUpItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The position captured in the click listener is the one at bind time, and onItemClick
         * receives the item from filteredValues at that moment. The usage count is queried from
         * the database on every bind. The edit button is hidden here, so editing is reachable only
         * through a subclass that overrides bind.
         */
        open fun bind(position: Int, lookUpItemPickerFragment: LookUpItemPickerFragment) {
            val lookUpItem = lookUpItemPickerFragment.filteredValues[position]
            mTextView.text = lookUpItem.displayName
            if (lookUpItemPickerFragment.selectedValues.contains(lookUpItem)) {
                checkBoxImageView.setImageResource(R.drawable.ic_checkbox_checked24)
            } else {
                checkBoxImageView.setImageResource(R.drawable.ic_checkbox_unchecked24)
            }
            if (lookUpItemPickerFragment.shouldShowCheckBoxesInCells == false) {
                checkBoxImageView.visibility = View.GONE
            } else {
                checkBoxImageView.visibility = View.VISIBLE
            }
            itemView.setOnClickListener {
                lookUpItemPickerFragment.onItemClick(position, lookUpItem)
            }

            mUsageView.text = "" + lookUpItemPickerFragment.database.countUsage(lookUpItem)

            editButton.visibility = View.GONE
            editButton.setOnClickListener {
                lookUpItemPickerFragment.editLookUpItem(lookUpItem)
            }
        }

        val mTextView: TextView = view.findViewById(android.R.id.text1)
        val mUsageView : TextView = view.findViewById(android.R.id.text2)
        val checkBoxImageView : ImageView = view.findViewById(R.id.checkBoxImageView)
        val editButton : ImageButton = view.findViewById(R.id.editButton)
    }

    /**
     * The list is reloaded only when the manage activity reports a change.
     */
    private val managePickListsActivityLauncher = registerForActivityResult(ManagePickListsActivity.Contract()) { didChange ->
        if (didChange) {
            reloadData()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    val query: String
        get() = searchView?.query?.toString() ?: ""

    /**
     * An empty query shows everything by sharing allValues. Otherwise the query is normalized the
     * same way as item names and matched as a substring. Matches keep allValues order, so selected
     * items stay on top, and an item with a null normalized name never matches a non-empty query.
     */
    private fun updateFilteredValues(query: String) {
        if (TextUtils.isEmpty(query)) {
            filteredValues = allValues
            recyclerViewAdapter.notifyDataSetChanged()

            return
        }

        val newQuery = CLZStringUtils.normalizeForSearchingAndSortingNotNull(query)

        val filteredIssues: MutableList<LookUpItem> = ArrayList()
        val uniques = ListUtils.emptyIfNull(allValues)

        for (value in uniques) {
            val normalizedDisplayName = value.normalizedDisplayName ?: ""
            if (normalizedDisplayName.contains(newQuery)) {
                filteredIssues.add(value)
            }
        }

        filteredValues = filteredIssues

        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Takes effect only if set before the first fetch completes, because didAddPreselectedValues
     * blocks later applications.
     */
    fun setPreselectedValues(preselectedValues: List<String>) {
        this.preselectedValues = preselectedValues
    }

    /**
     * The dialog is pre-filled with the current search text and shown on the activity's fragment
     * manager. Both its listener and its dismiss listener ask the next fetch to scroll to and
     * select the new item, then reload.
     */
    private fun showAddLookUpItemDialog() {
        val fragment = managePickListInfo.detailFragmentClass.newInstance()
        fragment.setQueryString(query)
        fragment.setManagePickListInfo(managePickListInfo)
        fragment.setHideWarning(true)
        fragment.setManagePickListDetailFragmentListener { fragment ->
            fragment.dismiss()
            if (fragment.lookUpItem != null) {
                scrollToItem = fragment.lookUpItem.displayName
                selectItem = fragment.lookUpItem.displayName
            }
            reloadData()
        }
        fragment.setOnDismissListener {
            if (fragment.lookUpItem != null) {
                scrollToItem = fragment.lookUpItem.displayName
                selectItem = fragment.lookUpItem.displayName
            }
            reloadData()
        }

        fragment.show(requireActivity().supportFragmentManager, FRAGMENT_TAG_ADD_LOOKUPITEM)
    }

    /**
     * Editing uses the child fragment manager and a listener that does nothing on requestClose.
     * Only the dismiss listener acts: it scrolls back to the edited item's name from before the
     * edit and reloads, without selecting it.
     */
    private fun editLookUpItem(lookUpItem: LookUpItem) {
        val fragment = managePickListInfo.detailFragmentClass.newInstance()
        fragment.setLookUpItem(lookUpItem)
        fragment.setManagePickListInfo(managePickListInfo)

        fragment.setManagePickListDetailFragmentListener(managePickListDetailFragmentListener)

        fragment.setOnDismissListener {
            if (fragment.lookUpItem != null) {
                scrollToItem = lookUpItem.displayName
            }
            reloadData()
        }

        fragment.show(childFragmentManager, FRAGMENT_TAG_EDIT_LOOKUPITEM)
    }

    /**
     * The fetch result is delivered through onDidFetchLookupItems; onWillFetchLookupItems does
     * nothing.
     */
    fun reloadData() {
        database.getLookupItems(managePickListInfo.lookupItemClass, object: Database.OnLookupItemFetchListener {
            override fun onWillFetchLookupItems() {

            }

            override fun onDidFetchLookupItems(lookUpItems: Set<LookUpItem>) {
                // The search text is cleared, so query reads "" by the time updateFilteredValues
                // runs below, and the full list is shown after every reload.
                searchView?.let {
                    it.setQuery("", false)
                }

                val fetchedLookUpItems = ArrayList(lookUpItems)

                // This runs once per fragment instance. Each preselected name adds the first
                // fetched item with that exact displayName.
                if (didAddPreselectedValues == false) {
                    didAddPreselectedValues = true
                    preselectedValues.forEach { value ->
                        val matchedValue = fetchedLookUpItems.firstOrNull { it -> it.displayName == value }
                        if (matchedValue != null) {
                            selectedValues.add(matchedValue)
                        }
                    }
                }

                // Selected items are swapped for the freshly fetched objects with the same
                // displayName, keeping selection order. Items that were deleted or renamed drop
                // out of the selection; with duplicate names, the first fetched match wins.
                val updatedSelectedItems = LinkedHashSet<LookUpItem>()
                selectedValues.forEach { v ->
                    val updatedV = fetchedLookUpItems.firstOrNull { it -> it.displayName == v.displayName }
                    if (updatedV != null) {
                        updatedSelectedItems.add(updatedV)
                    }
                }
                selectedValues.clear()
                selectedValues.addAll(updatedSelectedItems)

                // Because selectedValues now holds the fetched instances, this keeps each selected
                // item from appearing a second time in the unselected part.
                val remaining = ArrayList<LookUpItem>(fetchedLookUpItems.filterNot { selectedValues.contains(it) })
                // Null normalized names sort as "", which places them before every non-empty name.
                Collections.sort(remaining, object : Comparator<LookUpItem> {
                    override fun compare(o1: LookUpItem, o2: LookUpItem): Int {
                        return (o1.normalizedDisplayName ?: "").compareTo(o2.normalizedDisplayName ?: "")
                    }
                })

                allValues = ArrayList()
                allValues.addAll(selectedValues)
                allValues.addAll(remaining)
                allValues.removeAll { it == null }

                updateFilteredValues(query)

                // The scroll goes to the first row in filteredValues whose name matches. If none
                // matches, nothing scrolls, but the request is still cleared.
                if (scrollToItem != null) {
                    val size = filteredValues.size
                    for (i in 0 until size) {
                        if (filteredValues[i].displayName == scrollToItem) {
                            mRecyclerView.scrollToPosition(i)
                            break
                        }
                    }
                    scrollToItem = null
                }
                // The first matching row is handled as if it had been tapped, so the subclass's
                // onItemClick decides what selecting it means.
                if (selectItem != null) {
                    val size = filteredValues.size
                    for (i in 0 until size) {
                        if (filteredValues.get(i).displayName == selectItem) {
                            onItemClick(i, filteredValues.get(i))
                            break
                        }
                    }
                    selectItem = null
                }
            }

        })
    }

    /**
     * Inflates the standard list item layout. The base LookUpItemViewHolder expects this layout to
     * provide text1, text2, checkBoxImageView and editButton.
     */
    class DefaultLookUpItemCellProvider : LookUpItemCellProvider {
        override fun getNewViewHolder(parent: ViewGroup): LookUpItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.lookupitempicker_listitem, parent, false)
            return LookUpItemViewHolder(view)
        }
    }

    /**
     * The add and edit tags identify the dialogs shown by showAddLookUpItemDialog and
     * editLookUpItem. STATE_SELECTED_VALUES is the bundle key for the saved selection names.
     */
    companion object {
        private const val FRAGMENT_TAG_EDIT_LOOKUPITEM = "FRAGMENT_TAG_EDIT_LOOKUPITEM"
        private const val STATE_SELECTED_VALUES = "STATE_SELECTED_VALUES"
        private const val FRAGMENT_TAG_ADD_LOOKUPITEM = "FRAGMENT_TAG_ADD_LOOKUPITEM"
    }

}
