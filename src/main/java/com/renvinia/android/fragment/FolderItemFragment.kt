/*
 * Shows one folder's items as a scrolling list: a search field, a totals row, an entry for all
 * collectibles, an optional none entry, and the folder items, grouped under section headers when
 * the list is long. Callers pass data in through setFolderItems. updateWithFilter then rebuilds
 * the whole row list from folderDataSet, folder, folderFilterString and folderItemSortOption and
 * hands it to one FlexibleAdapter. Row taps go out through FolderItemFragmentListener, and top-bar
 * events are passed on to folderTopBarListener. Top-bar state is cached in fields and pushed again
 * by refreshTopBar after every change. Highlight requests that arrive before the view has a size
 * are stored and replayed by a layout-change listener.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.BreadCrumbData
import com.renvinia.android.activity.FolderItemController
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.folder.FolderItemSortOption
import com.renvinia.android.folder.FolderItemSorter
import com.renvinia.android.main.FolderTopBar
import com.renvinia.android.main.FolderTopBarListener
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.dismissKeyboardAndReleaseFocus
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.onRightDrawableClicked
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.RFastScroller
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.SelectableAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.AbstractHeaderItem
import eu.davidea.flexibleadapter.items.AbstractSectionableItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder
import eu.davidea.viewholders.FlexibleViewHolder

import java.util.ArrayList
import kotlin.math.abs

/**
 * Besides its own list, this fragment implements the three interfaces. The FolderTopBarListener
 * methods only forward to folderTopBarListener, and the FolderItemController methods feed the list
 * and top-bar state. It is open, and so are several item factories below, so a subclass can swap
 * in its own row types.
 */
open class FolderItemFragment : RoboORMSherlockFragment(), FolderTopBarListener, ResizableController, FolderItemController {
    /**
     * Every callback receives the fragment itself, so one listener can serve several instances.
     */
    interface FolderItemFragmentListener {
        fun onFolderItemPicked(fragment: FolderItemFragment, folderItem: FolderItem)
        fun onManagePickListButtonPushed(fragment: FolderItemFragment, folder: Folder?)
        fun onShowAllItemPicked(fragment: FolderItemFragment)
    }

    /**
     * The row for the whole folder's collectibles. It shares the folder row layout but has its own
     * view type. Its title is read from _showAllTitle when the row is bound, so setShowAllTitle
     * must run before binding for the title to appear.
     */
    protected open inner class AllCollectiblesListItem(item: SectionHeaderItem?) : AbstractSectionableItem<AllCollectiblesViewHolder, SectionHeaderItem>(item) {
        /**
         * Identity equality means two rows from different rebuilds never compare equal, even when
         * they show the same thing.
         */
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.folderitemgroupview
        }

        override fun getItemViewType(): Int {
            return ITEM_TYPE_SHOW_ALL
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): AllCollectiblesViewHolder {
            return AllCollectiblesViewHolder(view, adapter)
        }

        override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: AllCollectiblesViewHolder?, position: Int, payloads: MutableList<Any>) {
            if (holder != null) holder.textView?.text = _showAllTitle
            if (holder != null) holder.icon?.setImageResource(R.drawable.ic_folder_open)
            // The count falls back to 0 when there is no data set or it has no collectible ids.
            if (holder != null) holder.collectibleCountTextView?.text = (folderDataSet?.collectibleIds?.size() ?: 0).toString()
        }
    }

    /**
     * totalsString is mutable because updateWithFilter adds this row before it has counted the
     * items and fills in the text after its loop.
     */
    protected inner class TotalsHeaderItem(var totalsString: String) : AbstractHeaderItem<TotalsHeaderViewHolder>() {
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.folderitem_list_header_totalscell
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): TotalsHeaderViewHolder {
            return TotalsHeaderViewHolder(view, adapter)
        }

        /**
         * Binding keeps a reference to the button in totalsManagePickListsButton, so later calls
         * to setEditLookUpItemButtonVisible can show or hide it. It then applies the current flag
         * at once, so a rebind never shows a stale visibility.
         */
        override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: TotalsHeaderViewHolder, position: Int, payloads: MutableList<Any>) {
            val folderItemFragment = this@FolderItemFragment
            holder.textView.text = totalsString
            holder.managePickListButton.setOnClickListener {
                folderItemFragmentListener?.onManagePickListButtonPushed(folderItemFragment, folder)
            }
            totalsManagePickListsButton = holder.managePickListButton
            refreshTotalsManagePickListsButtonVisible()
        }
    }

    protected inner class TotalsHeaderViewHolder(itemView: View, flexibleAdapter: FlexibleAdapter<*>) : FlexibleViewHolder(itemView, flexibleAdapter, true) {
        val textView: TextView = itemView.findViewById(R.id.totalsTextView)
        val managePickListButton: ImageButton = itemView.findViewById(R.id.managePickListsImageButton)
    }

    /**
     * Binding does nothing here. All search wiring happens once, in SearchViewHolder's init block,
     * when its holder is created.
     */
    protected inner class SearchItem : AbstractHeaderItem<SearchViewHolder>() {
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.folderitem_list_header_search
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): SearchViewHolder {
            return SearchViewHolder(view, adapter)
        }

        override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: SearchViewHolder, position: Int, payloads: MutableList<Any>) {
        }
    }

    protected inner class SearchViewHolder(itemView: View, flexibleAdapter: FlexibleAdapter<*>) : FlexibleViewHolder(itemView, flexibleAdapter, true) {
        val searchEditText: EditText = itemView.findViewById(R.id.folderItemSearchEditText)

        /**
         * The left drawable is always the search icon. The right clear icon appears only while the
         * text has at least one character, for example "" gives no clear icon and "a" shows it.
         * Nothing happens while the fragment has no context.
         */
        fun updateSearchBarDrawables() {
            context?.let {
                val folderSearchIcon = ContextCompat.getDrawable(it, R.drawable.ic_folder_search)
                val length = searchEditText.text?.toString()?.length ?: 0
                val folderSearchClearIcon = when {
                    length > 0 -> ContextCompat.getDrawable(it, R.drawable.ic_folder_search_clear)
                    else -> null
                }
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(folderSearchIcon, null, folderSearchClearIcon, null)
            }
        }

        /**
         * Registers this EditText as the fragment's search field, which updateWithFilter,
         * clearSearch, updateFolderSearchTitle and the scroll listener all reach through
         * folderItemSearchEditText. It then sets the hint at once from the current folder.
         */
        init {
            val folderItemFragment = this@FolderItemFragment
            folderItemSearchEditText = searchEditText
            updateFolderSearchTitle()
            // No extract UI keeps the field in place in landscape, and the action key is shown as
            // search.
            searchEditText.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEARCH
            searchEditText.addTextChangedListener(object : TextWatcher {
                // Holds the text seen before each change, so onTextChanged acts only when the
                // content really differs.
                private var current = ""
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    current = s.toString()
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (current != s.toString()) {
                        current = s.toString()
                        // Assigning through the folderFilterString setter rebuilds the list with
                        // the new filter.
                        folderItemFragment.folderFilterString = current
                        updateWithFilter()
                    }
                    // Runs on every change, even when the filter did not change, so the clear icon
                    // follows the text length.
                    updateSearchBarDrawables()
                }

                override fun afterTextChanged(s: Editable) {}
            })
            // Either the IME search action or a hardware Enter key-down closes the keyboard and
            // drops focus. Returning false leaves the event unconsumed.
            searchEditText.setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchEditText.dismissKeyboardAndReleaseFocus()
                }
                false
            }
            // Clearing the text fires the watcher above, so the filter becomes empty and the list
            // is rebuilt.
            searchEditText.onRightDrawableClicked { searchEditText.setText("") }
            updateSearchBarDrawables()
        }
    }

    /**
     * updateWithFilter creates one of these per non-empty section, and every row in that section
     * points to it as its header.
     */
    protected inner class SectionHeaderItem(val sectionTitle: String) : AbstractHeaderItem<SectionHeaderViewHolder>() {
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.listheaderview
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): SectionHeaderViewHolder {
            return SectionHeaderViewHolder(view, adapter)
        }

        override fun bindViewHolder(
            adapter: FlexibleAdapter<IFlexible<*>>,
            viewHolder: SectionHeaderViewHolder,
            position: Int,
            paylaoads: MutableList<Any>
        ) {
            viewHolder.headerTextView.text = sectionTitle
        }
    }

    protected inner class SectionHeaderViewHolder(itemView: View, flexibleAdapter: FlexibleAdapter<*>) : FlexibleViewHolder(itemView, flexibleAdapter, true) {
        val headerTextView: TextView = itemView.findViewById(R.id.headerTextView)
    }

    /**
     * Holds its FolderItem only after bindViewHolder sets it. A click before binding, with
     * folderItem still null, reports nothing to the listener.
     */
    protected open inner class FolderItemViewHolder(itemView: View, flexibleAdapter: FlexibleAdapter<*>) : ExpandableViewHolder(itemView, flexibleAdapter) {
        var folderItem: FolderItem? = null
        var item: FolderItemListItem? = null
        var icon: ImageView = itemView.findViewById(R.id.folderitemview_icon)
        var folderTextView: TextView = itemView.findViewById(android.R.id.text1)
        var collectibleCountTextView: TextView = itemView.findViewById(android.R.id.text2)

        override fun onClick(view: View) {
            super.onClick(view)
            val folderItemValue = folderItem
            if (folderItemValue != null) {
                folderItemFragmentListener?.onFolderItemPicked(this@FolderItemFragment, folderItemValue)
            }
        }
    }

    /**
     * A common base for normal and none rows that carries the FolderItem, so
     * getFolderItemListItemFor can return any subclass.
     */
    protected abstract inner class FolderItemListItemBase<T: RecyclerView.ViewHolder>(val folderItem: FolderItem, item: SectionHeaderItem?) : AbstractSectionableItem<T, SectionHeaderItem>(item)

    protected inner class FolderItemListItem(folderItem: FolderItem, item: SectionHeaderItem?): FolderItemListItemBase<FolderItemViewHolder>(folderItem, item) {
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.folderitemgroupview
        }

        override fun getItemViewType(): Int {
            return ITEM_TYPE_TOP_LEVEL
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): FolderItemViewHolder {
            return FolderItemViewHolder(view, adapter)
        }

        /**
         * The sort title is shown only when three things hold: _showSortNames is true, this item
         * has a non-empty sortTitle, and the folder reports sort names. With _showSortNames true
         * but an empty sortTitle, the row falls back to displayName.
         */
        override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: FolderItemViewHolder, position: Int, payloads: List<Any?>) {
            holder.folderItem = folderItem
            holder.item = this
            val folderItemsHaveSortNames = folder?.folderItemsHaveSortNames() ?: false
            val target: TextView = holder.folderTextView
            if (_showSortNames && !folderItem.sortTitle.isNullOrEmpty() && folderItemsHaveSortNames) {
                target.text = folderItem.sortTitle
            } else {
                target.text = folderItem.displayName
            }
            holder.icon.setImageResource(R.drawable.ic_folder_open)
            holder.collectibleCountTextView.text = folderItem.numberOfCollectibles().toString()
            holder.icon.visibility = View.VISIBLE
        }
    }

    /**
     * The row for the data set's noneFolderItem. highlightFolderItem finds it by type, not by
     * matching its FolderItem.
     */
    protected open inner class NoneListItem(folderItem: FolderItem, item: SectionHeaderItem?) : FolderItemListItemBase<FolderItemViewHolder>(folderItem, item) {
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.folderitemgroupview
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): FolderItemViewHolder {
            return FolderItemViewHolder(view, adapter)
        }

        override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: FolderItemViewHolder, position: Int, payloads: List<Any?>) {
            holder.folderItem = folderItem
            holder.collectibleCountTextView.text = folderItem.numberOfCollectibles().toString()
            holder.folderTextView.text = folderItem.displayName
            holder.icon.setImageResource(R.drawable.ic_folder_open)
        }
    }

    /**
     * Together with highlight, mSelectShowAll and folderItemToScrollTo, this holds a highlight
     * request deferred until the view has a size. The layout listener in onViewCreated replays it.
     */
    private var selectScrollTo = false
    /**
     * This only records the flag. onViewCreated reads it to choose the adapter's selection mode,
     * so it must be called before the view is created to take effect.
     */
    override fun setShowHighlight(highlight: Boolean) {
        mShowSelection = highlight
    }

    private var recyclerView: RecyclerView? = null
    private lateinit var layoutManager: LinearLayoutManager
    private var folderTopBar: FolderTopBar? = null
    var folderItemFragmentListener: FolderItemFragmentListener? = null
    var folderTopBarListener: FolderTopBarListener? = null
    private var folderDataSet: Folder.FolderDataSet? = null
    private var folderItemToScrollTo: FolderItem? = null
    /**
     * Changing the folder also refreshes the search field hint, which is built from the folder's
     * item name.
     */
    protected var folder: Folder? = null
        set(value) {
            field = value
            updateFolderSearchTitle()
        }
    private var folderItemSearchEditText: EditText? = null
    /**
     * requireView throws if the fragment has no view at the time of the call.
     */
    override fun getResizableView(): View =
        requireView()

    override fun getMinimumSizeDp(): Size =
        Size(200, 200)

    override fun setFolderButtonText(folderButtonText: String) {
        folderText = folderButtonText
        refreshTopBar()
    }

    private var mSelectShowAll = false
    private var highlight = false
    /**
     * When the view is missing or has zero size, the request is stored for the layout listener to
     * replay. Otherwise the request runs now: the selection is cleared, the all row's global
     * position is looked up in the last built items, and that position is selected and/or scrolled
     * to the middle. The pending flags are reset either way.
     */
    override fun highlightShowAllItem(selectScrollTo: Boolean, highlight: Boolean) {
        val view = view
        // && binds tighter than ||, so this means view is null, or both width and height are zero.
        if (view == null || view.width == 0 && view.height == 0) {
            mSelectShowAll = true
            this.selectScrollTo = selectScrollTo
            this.highlight = highlight
        } else {
            // Null when the last rebuild had no all row or no list was built yet. In that case
            // nothing is selected, but the pending state is still cleared.
            val globalIndex: Int? = items.filterIsInstance<AllCollectiblesListItem>().firstOrNull()?.let { flexibleAdapter.getGlobalPositionOf(it) }
            if (globalIndex != null) {
                flexibleAdapter.clearSelection()
                if (highlight) {
                    flexibleAdapter.addSelection(globalIndex)
                    flexibleAdapter.notifyItemChanged(globalIndex)
                }
                if (selectScrollTo) {
                    scrollPositionToMiddleOfTheScreen(globalIndex)
                }
            }
            mSelectShowAll = false
            this.selectScrollTo = false
            this.highlight = false
        }
    }

    /**
     * Follows the same defer-or-apply pattern as highlightShowAllItem. The selection is cleared
     * before the row is looked up, so an item that cannot be found leaves nothing selected.
     */
    override fun highlightFolderItem(folderItem: FolderItem, selectScrollTo: Boolean, highlight: Boolean) {
        val view = view
        if (view == null || view.width == 0 && view.height == 0) {
            folderItemToScrollTo = folderItem
            this.selectScrollTo = selectScrollTo
            this.highlight = highlight
        } else {
            flexibleAdapter.clearSelection()
            // The none entry is matched against the data set's noneFolderItem, and its row is then
            // found by its type.
            if (folderItem == folderDataSet?.noneFolderItem) {
                val globalPosition: Int? = items.filterIsInstance<NoneListItem>().firstOrNull()?.let { flexibleAdapter.getGlobalPositionOf(it) }
                if (globalPosition != null) {
                    if (highlight) {
                        flexibleAdapter.addSelection(globalPosition)
                        flexibleAdapter.notifyItemChanged(globalPosition)
                    }
                    if (selectScrollTo) {
                        scrollPositionToMiddleOfTheScreen(globalPosition)
                    }
                }
            } else {
                // Normal rows are matched by FolderItem equality against the rows from the last
                // rebuild. Items hidden by the current filter are not found.
                val optionalItem = items.filterIsInstance<FolderItemListItem>().find { it.folderItem == folderItem }
                if (optionalItem != null) {
                    val folderItemListItem = optionalItem
                    val folderItemGlobalPosition = flexibleAdapter.getGlobalPositionOf(folderItemListItem)
                    if (highlight) {
                        flexibleAdapter.addSelection(folderItemGlobalPosition)
                        flexibleAdapter.notifyItemChanged(folderItemGlobalPosition)
                    }
                    if (selectScrollTo) {
                        scrollPositionToMiddleOfTheScreen(folderItemGlobalPosition)
                    }
                }
            }
            folderItemToScrollTo = null
            this.selectScrollTo = false
            this.highlight = false
        }
    }

    /**
     * _showAllTitle and _showSortNames are read only while rows are bound or rebuilt, so changing
     * them alone does not redraw anything.
     */
    private var _showAllTitle: String? = null
    protected var _showSortNames = false
    private var mNumberOfLoadedCollectibles = 0
    var folderText: String = ""
        set(value) {
            field = value
            refreshTopBar()
        }
    var folderCountText: String = ""
        set(value) {
            field = value
            refreshTopBar()
        }
    private var topBarFolderButtonVisible = false
    private var topBarFolderSortingButtonVisible = false
    /**
     * QUANTITY turns off section headers and re-sorts the flat list in updateWithFilter.
     */
    private var folderItemSortOption: FolderItemSortOption? = FolderItemSortOption.DEFAULT
    private var mShowSelection = false
    lateinit var prefs: Prefs
    /**
     * Created with an empty list when the fragment is constructed, so it exists before any view.
     * Every rebuild replaces its contents through updateDataSet.
     */
    private var flexibleAdapter: FlexibleAdapter<AbstractFlexibleItem<*>> = FlexibleAdapter(ArrayList())
    private var topBarChangeViewSegmentedControlVisisble = false
    private var topBarBackButtonVisible = false
    private var mBreadCrumbData = BreadCrumbData.getEmpty()
    private var totalsManagePickListsButton: ImageButton? = null
    private var totalsManagePickListsButtonVisible = false

    /**
     * Read each time window insets are applied to the list, not just once.
     */
    override var bottomSystemBarMarginEnabled = false

    companion object {
        private val LOG = FolderItemFragment::class.java.simpleName

        private const val ITEM_TYPE_SHOW_ALL = 1
        private const val ITEM_TYPE_TOP_LEVEL = 3
        private const val ITEMT_TYPE_CHILD_LEVEL = 4
        /**
         * Sections appear only when the unfiltered folder item count is at least this value and
         * the sort is not QUANTITY. For example, 24 items give a flat list and 25 give sections.
         */
        const val MINIMUM_FOLDERITEMS_FOR_SECTION_HEADERS = 25
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // prefs is assigned before super.onCreate, so it is ready for anything that runs during
        // the superclass's creation.
        prefs = CLZApplication.instance.prefs
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.folderitemfragment_content, container, false)
    }

    /**
     * At this point the UI components have been initialized.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        recyclerView = view.findViewById(R.id.recyclerview)
        layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(DividerItemDecoration(this.context, LinearLayoutManager.VERTICAL, 2))
        // This listener only returns true. Folder and all-row picks are reported from the view
        // holders' onClick overrides.
        flexibleAdapter.mItemClickListener = FlexibleAdapter.OnItemClickListener { _, _ ->
            true
        }
        val folderItemFragment = this
        // The fast scroller attaches to the list. The !! requires the layout to contain
        // R.id.recyclerview.
        RFastScroller(
            recyclerView!!,
            ContextCompat.getColor(view.context, R.color.textColorSecondary),
            ContextCompat.getColor(view.context, R.color.colorPrimary)
        )
        folderTopBar = view.findViewById(R.id.topBarFragment)
        folderTopBar?.folderTopBarListener = folderItemFragment
        // SINGLE mode allows the single selection that the highlight methods add. IDLE is used
        // when setShowHighlight(true) was not called before the view was created.
        if (mShowSelection) {
            flexibleAdapter.mode = SelectableAdapter.Mode.SINGLE
        } else {
            flexibleAdapter.mode = SelectableAdapter.Mode.IDLE
        }
        refreshTopBar()
        // Once the view has a non-zero size, a pending request is posted so it runs after the
        // current layout pass. A pending folder item wins over a pending all row and cancels it,
        // and a pending all row cancels any folder item. Both highlight methods reset the pending
        // state when they run.
        view.addOnLayoutChangeListener { view1: View, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int ->
            run {
                if (view1.width > 0 && view1.height > 0) {
                    folderItemToScrollTo?.let {
                        view1.post { highlightFolderItem(it, selectScrollTo, highlight) }
                        mSelectShowAll = false
                    }
                    if (mSelectShowAll) {
                        view1.post { highlightShowAllItem(selectScrollTo, highlight) }
                        folderItemToScrollTo = null
                    }
                }
            }
        }
        updateFolderSearchTitle()
        recyclerView?.adapter = flexibleAdapter
        recyclerView?.clipToPadding = false
        // The bottom padding is the view's own padding plus, when enabled, the system bar inset.
        // For example, 8px of padding plus a 48px inset gives 56px. Turning off clipToPadding lets
        // rows scroll under that padding.
        recyclerView?.doOnApplyWindowInsetsPadding { target, insets, padding ->
            val bottomPadding = padding.bottom + if (bottomSystemBarMarginEnabled) {
                insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            } else {
                0
            }
            target.updatePadding(bottom = bottomPadding)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshTopBar()
    }

    /**
     * Works only when both a folder and the search field exist. The folder's item name is
     * lowercased inside the hint.
     */
    private fun updateFolderSearchTitle() {
        folder?.let { folder ->
            folderItemSearchEditText?.let { target ->
                target.hint = "Search ${folder.folderItemName.lowercase()}..."
            }
        }
    }

    /**
     * The list scrolls at once, then again in a posted task, so it still ends at the top if a
     * layout pass was pending.
     */
    fun scrollToTop() {
        layoutManager.scrollToPosition(0)
        recyclerView?.post {
            recyclerView?.scrollToPosition(0)
        }
    }

    /**
     * Clicks whatever row is bound at adapter position 0. Nothing happens when no view holder
     * exists there yet.
     */
    fun selectFirst() {
        val view = recyclerView?.findViewHolderForAdapterPosition(0)?.itemView
        view?.performClick()
    }

    override fun clearSearch() {
        folderItemSearchEditText?.setText("")
    }

    /**
     * The offset places the row about 40dp above the list's vertical center. For example, with a
     * 1200px list and 40dp equal to 80px, the offset is 600 − 80 = 520px.
     */
    private fun scrollPositionToMiddleOfTheScreen(position: Int) {
        val offset = (recyclerView?.height ?: 0) / 2 - CLZUtils.convertDpToPixel(40)
        layoutManager.scrollToPositionWithOffset(position, offset)
    }

    /**
     * The selection is cleared only when the new folder differs from the current one. The count
     * text shows the number of folder items only when both folder and data set are present, and is
     * empty otherwise. With either one null, updateWithFilter leaves the old rows in place.
     */
    override fun setFolderItems(folder: Folder?, folderDataSet: Folder.FolderDataSet?) {
        if (this.folder != folder) {
            flexibleAdapter.clearSelection()
        }
        this.folder = folder
        this.folderDataSet = folderDataSet
        if (folder != null && folderDataSet != null) {
            folderCountText = "" + folderDataSet.folderItems.size
        } else if (folder != null) {
            folderCountText = ""
        } else {
            folderCountText = ""
        }
        refreshTopBar()
        updateWithFilter()
    }

    /**
     * The rows from the last rebuild. The highlight methods search it to find adapter positions.
     */
    private var items: MutableList<AbstractFlexibleItem<*>> = ArrayList()
    internal fun updateWithFilter() {
        val folderDataSet = folderDataSet
        val folder = folder
        if (folderDataSet != null && folder != null) {
            var numberOfFolderItems = 0
            // Records whether the search field had focus before the rebuild, so focus can be given
            // back after the data set is swapped.
            val filter = folderItemSearchEditText?.hasFocus() ?: false
            items = ArrayList()
            val searchItem = SearchItem()
            items.add(searchItem)
            val totalsHeaderItem = TotalsHeaderItem("")
            items.add(totalsHeaderItem)
            val hasSortNames = folder.folderItemsHaveSortNames() && _showSortNames
            val sectionItems = folderDataSet.folderItemSectionSet.sectionedFolderItems
            // The sectioned layout needs a precomputed section list, enough items and a sort other
            // than QUANTITY. Otherwise the flat sorted list is used below.
            if (sectionItems != null && folderDataSet.folderItems.size >= MINIMUM_FOLDERITEMS_FOR_SECTION_HEADERS && folderItemSortOption != FolderItemSortOption.QUANTITY) {
                items.add(getAllCollectiblesItem(null))
                if (folderDataSet.hasNoneFolder()) {
                    folderDataSet.noneFolderItem?.let { items.add(getNoneListItem(it, null)) }
                }
                for (to in sectionItems) {
                    // Each section is filtered on its own. A section with no matches gets no
                    // header at all.
                    val folderItems = FolderItem.filteredFolderItems(to.folderItems, folderFilterString, hasSortNames)
                    if (folderItems.isNotEmpty()) {
                        val sectionHeaderItem = SectionHeaderItem(sectionTitle = to.sectionTitle)
                        for (folderItem in folderItems) {
                            val item = getFolderItemListItemFor(folderItem, sectionHeaderItem)
                            items.add(item)
                            numberOfFolderItems++
                        }
                    }
                }
            } else {
                items.add(getAllCollectiblesItem(null))
                if (folderDataSet.hasNoneFolder()) {
                    folderDataSet.noneFolderItem?.let { items.add(getNoneListItem(it, null)) }
                }
                // The filter runs on the precomputed sorted list. When the sort is QUANTITY, the
                // filtered result is then re-sorted.
                var folderItems = FolderItem.filteredFolderItems(folderDataSet.folderItemSectionSet.sortedFolderItems, folderFilterString, hasSortNames)
                if (folderItemSortOption == FolderItemSortOption.QUANTITY) {
                    folderItems = FolderItemSorter.sortByQuantity(folderItems, false)
                }
                for (folderItem in folderItems) {
                    items.add(getFolderItemListItemFor(folderItem, null))
                    numberOfFolderItems++
                }
            }
            // Only matching folder items are counted, not the all or none rows. A count of 1 uses
            // the singular name and any other count the plural, both lowercased: "1 set" but "0
            // sets" or "3 sets".
            totalsHeaderItem.totalsString = numberOfFolderItems.toString() + " " + (if (numberOfFolderItems == 1) folder.folderItemName else folder.folderItemNamePlural).lowercase()
            // The scroll listener is detached while the data set is swapped, so scrolling caused
            // by the update does not close the keyboard. When focus is being restored, it is
            // reattached only after the posted focus request.
            recyclerView?.removeOnScrollListener(scrollListener)
            flexibleAdapter.updateDataSet(items)
            if (filter) {
                // Restore the search field focus once the new data set is laid out
                folderItemSearchEditText?.post {
                    folderItemSearchEditText?.requestFocus()
                    recyclerView?.addOnScrollListener(scrollListener)
                }
            } else {
                recyclerView?.addOnScrollListener(scrollListener)
            }
        }
    }

    /**
     * A tap on the all row reports onShowAllItemPicked, with no FolderItem.
     */
    protected open inner class AllCollectiblesViewHolder(itemView: View, flexibleAdapter: FlexibleAdapter<*>) : FlexibleViewHolder(itemView, flexibleAdapter) {
        var icon: ImageView? = itemView.findViewById(R.id.folderitemview_icon)
        var textView: TextView? = itemView.findViewById(android.R.id.text1)
        var collectibleCountTextView: TextView? = itemView.findViewById(android.R.id.text2)

        override fun onClick(view: View) {
            super.onClick(view)
            folderItemFragmentListener?.onShowAllItemPicked(this@FolderItemFragment)
        }
    }

    /**
     * getFolderItemListItemFor, getAllCollectiblesItem and getNoneListItem are the factories
     * updateWithFilter uses for each row kind. Subclasses override them to return their own row
     * types.
     */
    protected open fun getFolderItemListItemFor(folderItem: FolderItem, sectionHeaderItem: SectionHeaderItem?): FolderItemListItemBase<*> {
        return FolderItemListItem(folderItem, sectionHeaderItem)
    }

    /**
     * Any vertical movement while the search field has focus closes the keyboard and clears focus.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (abs(dy) > 0) {
                if (folderItemSearchEditText?.hasFocus() == true) {
                    folderItemSearchEditText?.dismissKeyboardAndReleaseFocus()
                }
            }
        }
    }

    protected open fun getAllCollectiblesItem(sectionHeaderItem: SectionHeaderItem?): AllCollectiblesListItem {
        return AllCollectiblesListItem(sectionHeaderItem)
    }

    protected open fun getNoneListItem(noneFolderItem: FolderItem, sectionHeaderItem: SectionHeaderItem?): NoneListItem {
        return NoneListItem(noneFolderItem, sectionHeaderItem)
    }

    /**
     * Pushes every cached top-bar value at once. Before the top bar is found this does nothing,
     * which is why onViewCreated and onResume call it again. The sort option is sent only when it
     * is not null.
     */
    private fun refreshTopBar() {
        folderTopBar?.setBreadCrumbData(mBreadCrumbData)
        folderTopBar?.setFolderText(folderText)
        folderTopBar?.setFolderCountText(folderCountText)
        folderItemSortOption?.let { folderTopBar?.setFolderItemSortOption(it) }
        folderTopBar?.setFolderButtonVisible(topBarFolderButtonVisible)
        folderTopBar?.setFolderItemSortSegmentedControlVisible(topBarFolderSortingButtonVisible)
        folderTopBar?.setBackButtonVisible(topBarBackButtonVisible)
        folderTopBar?.setBottomText(topBarBottomText)
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no space in the totals row. Nothing
     * changes until a totals row has been bound.
     */
    private fun refreshTotalsManagePickListsButtonVisible() {
        if (totalsManagePickListsButtonVisible) {
            totalsManagePickListsButton?.visibility = View.VISIBLE
        } else {
            totalsManagePickListsButton?.visibility = View.GONE
        }
    }

    /**
     * These five handlers only forward top-bar events to folderTopBarListener and do nothing when
     * it is null.
     */
    override fun onFolderTopBarFolderButtonPushed() {
        folderTopBarListener?.onFolderTopBarFolderButtonPushed()
    }

    override fun onFolderTopBarFolderSortDidChange(folderItemSortOption: FolderItemSortOption) {
        folderTopBarListener?.onFolderTopBarFolderSortDidChange(folderItemSortOption)
    }

    override fun onFolderTopBarFolderViewModeChanged(viewMode: CollectibleListFragment.ViewMode) {
        folderTopBarListener?.onFolderTopBarFolderViewModeChanged(viewMode)
    }

    override fun onFolderTopBarFolderFilterButtonPushed(filterButton: ImageButton) {
        folderTopBarListener?.onFolderTopBarFolderFilterButtonPushed(filterButton)
    }

    override fun onFolderTopBarBackButtonPushed() {
        folderTopBarListener?.onFolderTopBarBackButtonPushed()
    }

    fun setTopBarFolderButtonVisible(folderButtonVisible: Boolean) {
        topBarFolderButtonVisible = folderButtonVisible
        refreshTopBar()
    }

    fun setTopBarChangeViewSegmentedControlVisible(changeViewSegmentedControlVisible: Boolean) {
        topBarChangeViewSegmentedControlVisisble = changeViewSegmentedControlVisible
        refreshTopBar()
    }

    /**
     * Updates the sort shown in the top bar without rebuilding the list, unlike
     * setFolderItemSortOption.
     */
    fun setTopBarFolderItemSortOption(folderItemSortOption: FolderItemSortOption) {
        this.folderItemSortOption = folderItemSortOption
        refreshTopBar()
    }

    fun setTopBarFolderSortSegmentedControlVisible(folderSortSegmentedControlVisible: Boolean) {
        topBarFolderSortingButtonVisible = folderSortSegmentedControlVisible
        refreshTopBar()
    }

    fun setTopBarBackButtonVisible(topBarBackButtonVisible: Boolean) {
        this.topBarBackButtonVisible = topBarBackButtonVisible
        refreshTopBar()
    }

    private var topBarBottomText = ""
    override fun setTopBarBottomText(topBarBottomText: String) {
        this.topBarBottomText = topBarBottomText
        refreshTopBar()
    }

    override fun setEditLookUpItemButtonVisible(visible: Boolean) {
        totalsManagePickListsButtonVisible = visible
        refreshTotalsManagePickListsButtonVisible()
    }

    /**
     * Every assignment rebuilds the list, even when the value is unchanged.
     */
    var folderFilterString = ""
        set(value) {
            field = value
            updateWithFilter()
        }

    /**
     * Changes the sort, updates the top bar and rebuilds the list, so sections switch on or off at
     * once.
     */
    override fun setFolderItemSortOption(folderItemSortOption: FolderItemSortOption) {
        this.folderItemSortOption = folderItemSortOption
        refreshTopBar()
        updateWithFilter()
    }

    /**
     * Takes effect at the next rebuild or bind, since nothing is refreshed here.
     */
    override fun setShowSortNames(showSortName: Boolean) {
        _showSortNames = showSortName
    }

    override fun setShowAllTitle(showAllTitle: String) {
        _showAllTitle = showAllTitle
    }

    override fun setBreadCrumbData(breadCrumbData: BreadCrumbData) {
        mBreadCrumbData = breadCrumbData
        refreshTopBar()
    }

    /**
     * Exposes this instance as a Fragment to code that only holds the FolderItemController
     * interface.
     */
    override val fragment: Fragment
        get() = this
}
