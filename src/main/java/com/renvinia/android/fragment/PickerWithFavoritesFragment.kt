/*
 * Shows a searchable list of pick items, with fixed static favorites and the user's favorite items
 * above the rest, and tracks which entries are selected and which are favorites. onCreate copies
 * the pre-selected entries and stored favorites into mutable state. Once the view exists, the
 * search text drives getFilteredItems, and filterFieldsAndReloadList turns its result into header
 * and cell items for the FlexibleAdapter. Cells read selectedFields, selectedStaticFavorites and
 * favoritesSet each time they are bound. Tapping a heart toggles favoritesSet, saves it through
 * saveFavorites, and moves only that cell instead of rebuilding the list.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.util.ChangedTextWatcher
import com.renvinia.android.view.ClearableEditText
import com.renvinia.android.view.DividerItemDecoration

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder

abstract class PickerWithFavoritesFragment<PickItem : IPickItem>() : RoboORMSherlockFragment() {

    abstract val isMultiSelect: Boolean
    abstract val allPickItems: List<PickItem>
    /**
     * Plain titles shown right after the first header; the search filter is never applied to them.
     */
    abstract val staticFavorites: List<String>
    /**
     * Read once in onCreate into favoritesSet, so later changes to this list are not seen.
     */
    abstract val favorites: List<PickItem>
    /**
     * Null hides the left icon on pick and static cells; a resource id shows it on both.
     */
    abstract val overrideLeftIconImageResource: Int?

    protected lateinit var recyclerView: RecyclerView
    private lateinit var searchBar: ClearableEditText

    /**
     * Created with the fragment rather than the view, so it keeps its items when the view is
     * recreated.
     */
    private val flexibleAdapter = FlexibleAdapter<AbstractFlexibleItem<*>>(mutableListOf())
    /**
     * Ensures the list is built only once per fragment instance; later rebuilds come from search
     * text changes.
     */
    private var didLoadInitially = false

    /**
     * Membership relies on the equals and hashCode of PickItem.
     */
    private val favoritesSet: MutableSet<PickItem> = mutableSetOf()

    abstract val preSelectedFields: List<PickItem>
    abstract val preSelectedStaticFavorites: List<String>

    val selectedFields: MutableList<PickItem> = ArrayList<PickItem>()
    /**
     * Besides the pre-selected values, nothing here changes this list; the default
     * didSelectStaticFavorite does nothing, so static checkmarks only change if a subclass updates
     * it.
     */
    val selectedStaticFavorites: MutableList<String> = ArrayList<String>()

    /**
     * Toggles membership: remove returns false when the item was absent, and then it is added. A
     * null item is ignored.
     */
    open fun didSelectItem(pickItem: PickItem?) {
        if (pickItem == null) { return }
        if (selectedFields.remove(pickItem) == false) {
            selectedFields.add(pickItem)
        }
    }

    open fun didSelectStaticFavorite(title: String?) {}

    abstract fun saveFavorites(favorites: Set<PickItem>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Filled before any view exists, so the first bind already shows the pre-selected state.
        selectedFields.addAll(preSelectedFields)
        selectedStaticFavorites.addAll(preSelectedStaticFavorites)
        setHasOptionsMenu(true)

        favoritesSet.addAll(favorites)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_multiple_pick_fields, container, false)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        // searchBar must be assigned here, before onResume attaches the watcher to it.
        searchBar = root.findViewById(R.id.searchBar)
        searchBar.setSingleLine()

        recyclerView = root.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(context, 1, 2))
        recyclerView.adapter = flexibleAdapter

        // After an optional adapter selection toggle, updateItem has the clicked cell rebound so
        // its activation and icons are redrawn from the current selection lists.
        flexibleAdapter.mItemClickListener = FlexibleAdapter.OnItemClickListener { v, position ->
            // Toggle the selection unless the adapter is in idle mode (0)
            if (flexibleAdapter.mode != 0) {
                flexibleAdapter.toggleSelection(position)
            }
            flexibleAdapter.getItem(position)?.let {
                flexibleAdapter.updateItem(it)
            }
            true
        }


        if (didLoadInitially == false) {
            didLoadInitially = true

            filterFieldsAndReloadList()
        }

    }

    override fun onResume() {
        super.onResume()
        // Paired with removal in onPause, so the watcher is attached at most once per resume
        // cycle.
        searchBar.addTextChangedListener(changedTextWatcher)
    }

    override fun onPause() {
        super.onPause()
        searchBar.removeTextChangedListener(changedTextWatcher)
    }

    private val changedTextWatcher = object : ChangedTextWatcher() {
        // Every text change rebuilds the whole list.
        override fun textDidChange(text: String) {
             filterFieldsAndReloadList()
        }
    }

    private inner class FilteredItems(val filter: String, val favorites: List<PickItem>, val items: List<PickItem>)

    /**
     * Keeps items whose normalized title contains the normalized search text, sorts them by
     * normalized title, then splits them into favorites and the rest in that sorted order.
     * Example: matches sorted as A, B, C with only B a favorite give favorites [B] and items [A,
     * C].
     */
    private fun getFilteredItems(): FilteredItems {
        val filter = CLZStringUtils.normalizeForSearchingAndSortingNotNull(searchBar.text.toString())
        val allPickItems = allPickItems
        val filteredPickFields = mutableListOf<PickItem>()
        for (pickItem in allPickItems) {
            if (CLZStringUtils.normalizeForSearchingAndSortingNotNull(pickItem.title).contains(filter)) {
                filteredPickFields.add(pickItem)
            }
        }
        filteredPickFields.sortBy { CLZStringUtils.normalizeForSearchingAndSortingNotNull(it.title) }

        val favoritesUnsorted = filteredPickFields.filter { favoritesSet.contains(it) }
        val favorites = favoritesUnsorted.toList()

        /**
         * Uses equals against the favorites list, so an item appears in exactly one of the two
         * lists.
         */
        val items = filteredPickFields.filter { favorites.contains(it) == false }.toList()

        return FilteredItems(
            filter = filter,
            favorites = favorites,
            items = items,
        )
    }

    /**
     * Adapter positions follow a fixed layout: with s static favorites and f favorites, the first
     * header is at 0, statics at 1..s, favorites from s+1, the second header at s+1+f, and the
     * others after it. The heart click's move math depends on this order.
     */
    private fun filterFieldsAndReloadList() {
        val filteredItems = getFilteredItems()
        val items = mutableListOf<AbstractFlexibleItem<*>>()

        items.add(HeaderItem("Favorites"))
        for (staticFavorite in this.staticFavorites) {
            items.add(StaticFavoriteItem(staticFavorite))
        }
        for (pickItem in filteredItems.favorites) {
            items.add(PickItemFlexibleItem(pickItem))
        }
        items.add(HeaderItem("Other Fields"))
        for (pickItem in filteredItems.items) {
            items.add(PickItemFlexibleItem(pickItem))
        }

        // Replaces the adapter contents with the new list in one call.
        flexibleAdapter.updateDataSet(items, true)
    }

    /**
     * Equality is identity, so an item matches only the same instance, and a rebuilt list shares
     * none with the old one.
     */
    private inner class PickItemFlexibleItem(val pickItem: PickItem) : AbstractFlexibleItem<PickItemViewHolder>() {
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.select_edit_field_cell
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): PickItemViewHolder {
            return PickItemViewHolder(view, adapter)
        }

        /**
         * Differs from the static cell's value although both use the same layout, so each kind
         * gets its own holder class.
         */
        override fun getItemViewType(): Int {
            return 7
        }

        override fun bindViewHolder(
            adapter: FlexibleAdapter<IFlexible<*>>,
            holder: PickItemViewHolder,
            position: Int,
            payloads: MutableList<Any?>?,
        ) {
            // The holder's setter fills the title and installs the heart listener for this item.
            holder.pickItemFlexibleItem = this

            val isSelected = selectedFields.contains(pickItem)
            holder.itemView.isActivated = isSelected
            if (isMultiSelect) {
                if (isSelected) {
                    holder.selectionIcon.setImageResource(R.drawable.ic_check_circle_24px)
                }
                else {
                    holder.selectionIcon.setImageResource(R.drawable.ic_radio_button_unchecked_24px)
                }
                holder.selectionIcon.visibility = View.VISIBLE
            }
            else {
                holder.selectionIcon.visibility = View.GONE
            }

            // The value is read again with !! because Kotlin cannot smart-cast an abstract
            // property.
            if (overrideLeftIconImageResource != null) {
                holder.cellIcon.setImageResource(overrideLeftIconImageResource!!)
                holder.cellIcon.visibility = View.VISIBLE
            }
            else {
                holder.cellIcon.visibility = View.GONE
            }
        }
    }

    private inner class PickItemViewHolder(itemView: View, adapter: FlexibleAdapter<*>) : ExpandableViewHolder(itemView, adapter) {
        val selectionIcon: ImageView = itemView.findViewById(android.R.id.icon) as ImageView
        val cellIcon: ImageView = itemView.findViewById(android.R.id.icon1)
        val titleEditText: TextView = itemView.findViewById(android.R.id.text1) as TextView
        val favIcon: ImageButton = itemView.findViewById(android.R.id.button1)

        /**
         * Assigning rebinds the holder to a new item; the heart listener is replaced, so it always
         * acts on the current item.
         */
        var pickItemFlexibleItem: PickItemFlexibleItem? = null
            set(value) {
                field = value

                if (value != null) {
                    titleEditText.text = value.pickItem.title

                    favIcon.setOnClickListener {
                        toggleFavorite(value.pickItem)
                        updateFavoriteIcon()

                        // Recomputed after the toggle, so the indexes reflect the item's new
                        // section and sorted place.
                        val filteredItems = this@PickerWithFavoritesFragment.getFilteredItems()

                        // Move the cell to its sorted place in the favorites or in the other fields section
                        if (favoritesSet.contains(value.pickItem)) {
                            // Lands after the header and statics; for example, with 2 statics,
                            // index 0 goes to position 3. A negative index means the item is not
                            // in the filtered result, and then nothing moves.
                            val indexOf = filteredItems.favorites.indexOf(value.pickItem)
                            if (indexOf >= 0) {
                                this@PickerWithFavoritesFragment.flexibleAdapter.moveItem(
                                    flexibleAdapter.getGlobalPositionOf(this.pickItemFlexibleItem),
                                    staticFavorites.size + 1 + indexOf
                                )
                            }
                        }
                        else {
                            // The target counts both headers and the remaining favorites. With 2
                            // statics and 3 favorites left, other-index 1 goes to 2+1+3+1+1 = 8.
                            // Once the cell is taken out of the favorites block, that is its
                            // sorted place.
                            val indexOf = filteredItems.items.indexOf(value.pickItem)
                            if (indexOf >= 0) {
                                this@PickerWithFavoritesFragment.flexibleAdapter.moveItem(
                                    flexibleAdapter.getGlobalPositionOf(this.pickItemFlexibleItem),
                                    staticFavorites.size + 1 + filteredItems.favorites.size + 1 + indexOf
                                )
                            }
                        }
                    }
                }

                // Runs even for null, which shows the empty heart because a null item is never in
                // favoritesSet.
                updateFavoriteIcon()
            }

        fun updateFavoriteIcon() {
            if (favoritesSet.contains(this.pickItemFlexibleItem?.pickItem)) {
                favIcon.setImageResource(R.drawable.ic_favorite_24px)
            }
            else {
                favIcon.setImageResource(R.drawable.ic_favorite_border_24px)
            }
        }

        /**
         * super.onClick lets the adapter run its click handling first; then the bound item is
         * passed to didSelectItem, which ignores null.
         */
        override fun onClick(v: View?) {
            super.onClick(v)
            didSelectItem(this.pickItemFlexibleItem?.pickItem)
        }
    }

    private inner class HeaderItem(val title: String) : AbstractFlexibleItem<HeaderViewHolder>() {
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.view_edit_multiple_field_picker_header
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): HeaderViewHolder {
            return HeaderViewHolder(view, adapter)
        }

        override fun bindViewHolder(
            adapter: FlexibleAdapter<IFlexible<*>>,
            holder: HeaderViewHolder?,
            position: Int,
            payloads: MutableList<Any?>?,
        ) {
            holder?.textView?.text = title
        }
    }

    private inner class HeaderViewHolder(itemView: View, flexibleAdapter: FlexibleAdapter<*>) : ExpandableViewHolder(itemView, flexibleAdapter) {
        /**
         * The header layout's root view must itself be a TextView, or this cast throws.
         */
        val textView: TextView = itemView as TextView
    }

    private inner class StaticFavoriteItem(val name: String) : AbstractFlexibleItem<StaticFavoriteViewHolder>() {
        override fun equals(other: Any?): Boolean {
            return this === other
        }

        override fun getLayoutRes(): Int {
            return R.layout.select_edit_field_cell
        }

        override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): StaticFavoriteViewHolder {
            return StaticFavoriteViewHolder(view, adapter)
        }

        override fun getItemViewType(): Int {
            return 4
        }

        override fun bindViewHolder(
            adapter: FlexibleAdapter<IFlexible<*>>,
            holder: StaticFavoriteViewHolder,
            position: Int,
            payloads: MutableList<Any?>?,
        ) {
            // The title setter also hides the heart, so static favorites cannot be unfavorited.
            holder.title = name

            // Selection is matched by the title string, so equal titles share one selection state.
            val isSelected = selectedStaticFavorites.contains(name)
            holder.itemView.isActivated = isSelected
            if (isMultiSelect) {
                if (isSelected) {
                    holder.selectionIcon.setImageResource(R.drawable.ic_check_circle_24px)
                }
                else {
                    holder.selectionIcon.setImageResource(R.drawable.ic_radio_button_unchecked_24px)
                }
                holder.selectionIcon.visibility = View.VISIBLE
            }
            else {
                holder.selectionIcon.visibility = View.GONE
            }

            if (overrideLeftIconImageResource != null) {
                holder.cellIcon.setImageResource(overrideLeftIconImageResource!!)
                holder.cellIcon.visibility = View.VISIBLE
            }
            else {
                holder.cellIcon.visibility = View.GONE
            }
        }
    }

    private inner class StaticFavoriteViewHolder(itemView: View, flexibleAdapter: FlexibleAdapter<*>) : ExpandableViewHolder(itemView, flexibleAdapter) {
        val selectionIcon: ImageView = itemView.findViewById(android.R.id.icon) as ImageView
        val cellIcon: ImageView = itemView.findViewById(android.R.id.icon1)
        val titleEditText: TextView = itemView.findViewById(android.R.id.text1) as TextView
        val favIcon: ImageButton = itemView.findViewById(android.R.id.button1)
        var title: String? = null
            set(value) {
                field = value

                titleEditText.text = value

                favIcon.visibility = View.GONE
            }

        override fun onClick(v: View?) {
            super.onClick(v)
            // Passes the title, which may still be null if the holder was never bound.
            didSelectStaticFavorite(title)
        }
    }

    /**
     * Same toggle pattern as didSelectItem. Every tap passes the whole live set to saveFavorites.
     */
    private fun toggleFavorite(pickItem: PickItem) {
        if (favoritesSet.remove(pickItem) == false) {
            favoritesSet.add(pickItem)
        }
        saveFavorites(favoritesSet)
    }

}
