/*
 * Shows a searchable list of pick items split into a favorites section and an "Other Fields"
 * section, where the user can mark favorites and drag them into a new order. Subclasses supply
 * every item, the stored favorites and how to save them. favoritesList holds the ordered
 * favorites, updateDatasource derives a filtered order from it, and reloadFlexibleAdapter turns
 * that order into adapter rows under two headers. Adapter position 0 is the Favorites header and
 * positions 1 through favoritesList.size are favorite rows, a layout that the drag callback and
 * the toggle code both rely on. Toggles and drags pass the whole list to saveFavorites.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.R
import com.renvinia.android.view.ClearableEditText
import com.renvinia.android.view.DividerItemDecoration
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible
import eu.davidea.viewholders.ExpandableViewHolder
import java.util.Collections

abstract class DraggableFavoritesFragment<PickItem : IPickItem> : RoboORMSherlockFragment()
{
  /**
   * When true, tapping a row toggles its favorite state instead of calling didSelectItem.
   */
  open val selectionAddsToFavorites: Boolean = false
  private lateinit var searchBar: ClearableEditText
  private lateinit var recyclerView: RecyclerView
  /**
   * Ordered favorites; this order is the display order of the favorites section and is what
   * saveFavorites receives.
   */
  private val favoritesList: MutableList<PickItem> = mutableListOf()
  /**
   * Starts empty and is filled only by reloadFlexibleAdapter.
   */
  private val flexibleAdapter: FlexibleAdapter<AbstractFlexibleItem<*>> = FlexibleAdapter(mutableListOf())
  /**
   * Favorites that match the search come first in favoritesList order, followed by the other
   * matching items sorted by normalized title.
   */
  private var datasource: List<PickItem> = mutableListOf() // the current order for all the available pick items

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)
    this.getFavorites()
    // Seeds the favorites before any view exists, so the first updateDatasource in onViewCreated
    // already splits the sections.
    favoritesList.addAll(this.getFavorites())
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
  {
    return inflater.inflate(R.layout.fragment_edit_multiple_pick_fields, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?)
  {
    super.onViewCreated(view, savedInstanceState)

    this.searchBar = view.findViewById(R.id.searchBar)
    // Every edit to the search text refilters and rebuilds the whole adapter.
    this.searchBar.addTextChangedListener(object : TextWatcher
    {
      override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int)
      {
      }

      override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int)
      {
      }

      override fun afterTextChanged(editable: Editable?)
      {
        updateDatasource()
        this@DraggableFavoritesFragment.reloadFlexibleAdapter()
      }
    })

    this.searchBar.setSingleLine()

    (view.findViewById<View>(R.id.recyclerView) as RecyclerView).also { recyclerView = it }.apply {
      layoutManager = LinearLayoutManager(this@DraggableFavoritesFragment.context)
      addItemDecoration(DividerItemDecoration(this@DraggableFavoritesFragment.context, 1, 2))
      adapter = flexibleAdapter
      // Rows are toggled only when the adapter is in a non-zero selection mode. The item is then
      // rebound either way. Returning true reports the click as handled.
      this@DraggableFavoritesFragment.flexibleAdapter.mItemClickListener = FlexibleAdapter.OnItemClickListener { _, position ->
        if (this@DraggableFavoritesFragment.flexibleAdapter.mode != 0) {
          this@DraggableFavoritesFragment.flexibleAdapter.toggleSelection(position)
        }
        val item = this@DraggableFavoritesFragment.flexibleAdapter.getItem(position)
        if (item != null) {
          this@DraggableFavoritesFragment.flexibleAdapter.updateItem(item)
        }
        true
      }
    }

    // The adapter must be attached before this first fill.
    updateDatasource()
    this.reloadFlexibleAdapter()

    // Created last. Row holders reach it through the nullable property, so a drag started before
    // this line does nothing.
    itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
    itemTouchHelper?.attachToRecyclerView(recyclerView)
  }

  /**
   * Appends as given, with no duplicate check. It neither saves nor refreshes the adapter.
   */
  fun addFavorites(favorites: List<PickItem>){
    this.favoritesList.addAll(favorites)
  }

  private fun getCurrentNormalizedSortString(): String = CLZStringUtils.normalizeForSearchingAndSortingNotNull(this.searchBar.text.toString())


  private fun updateDatasource(){
    val newDatasource = mutableListOf<PickItem>()

    val searchString = getCurrentNormalizedSortString()
    // A search string that is empty after normalization matches every title. Titles are compared
    // in normalized form.
    val filteredByTitle = this.allPickItems.filter { CLZStringUtils.normalizeForSearchingAndSortingNotNull(it.title).contains(searchString) }.sortedBy { CLZStringUtils.normalizeForSearchingAndSortingNotNull(it.title) }.toMutableList()
    // Walking favoritesList instead of the filtered list keeps the user's drag order. Removing
    // each match leaves only non-favorites for the tail. For example, with items B, A, C,
    // favorites [C, A] and an empty search, the result is [C, A, B].
    this.favoritesList.forEach {
      if (filteredByTitle.contains(it)){
        newDatasource.add(it)
        filteredByTitle.remove(it)
      }
    }

    filteredByTitle.forEach {
      newDatasource.add(it)
    }

    this.datasource = newDatasource
  }

  private fun reloadFlexibleAdapter(){
    val newDataSet = mutableListOf<AbstractFlexibleItem<*>>()

    // The header takes position 0, so favorite rows start at position 1.
    newDataSet.add(HeaderItem("Favorites"))
    this.datasource.forEach {
      if (this.favoritesList.contains(it)){
        newDataSet.add(PickItemFlexibleItem(it))
      }
    }

    newDataSet.add(HeaderItem("Other Fields"))
    this.datasource.forEach {
      if (!this.favoritesList.contains(it)){
        newDataSet.add(PickItemFlexibleItem(it))
      }
    }

    // Replaces every row at once. Because the items compare by identity, none of the new rows
    // equals a row from an earlier reload.
    this.flexibleAdapter.updateDataSet(newDataSet, true)
  }

  private fun toggleFavorite(item: PickItem)
  {
    // remove returns true only when the item was present. An item that was not a favorite is
    // appended at the end of the favorites section.
    val itemIsFavorite = this.favoritesList.remove(item)
    if (!itemIsFavorite) {
      this.favoritesList.add(item)
    }

    this.saveFavorites(favoritesList)
  }

  private val itemTouchHelperCallback = object : ItemTouchHelper.Callback()
  {
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int
    {
      // Only rows at positions 1..favoritesList.size can be dragged up or down. Headers and other
      // rows get no drag directions.
      return when (viewHolder.adapterPosition) {
        in 1..this@DraggableFavoritesFragment.favoritesList.size ->  {
          makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN or ItemTouchHelper.UP)
        } 
        else -> {
          makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, 0)
        }
      }
    }

    override fun onMove(recyclerView: RecyclerView, sourceViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder): Boolean
    {
      val fromPosition = sourceViewHolder.adapterPosition
      val toPosition = targetViewHolder.adapterPosition
      // Swaps only while the search is empty, so the favorites section shows the full list, and
      // only when both ends fall inside it. The helper calls onMove for each step of a drag, so
      // repeated swaps of neighbours carry the row along. Position minus 1 skips the header. For
      // example, moving from position 2 to 1 swaps favorites 1 and 0.
      if (this@DraggableFavoritesFragment.getCurrentNormalizedSortString().isEmpty() && fromPosition in 1..this@DraggableFavoritesFragment.favoritesList.size && toPosition in 1..this@DraggableFavoritesFragment.favoritesList.size)
      {
        Collections.swap(this@DraggableFavoritesFragment.favoritesList, fromPosition - 1, toPosition - 1)
        updateDatasource()
        // Moves the existing row instead of reloading, so the row being dragged keeps its holder.
        flexibleAdapter.moveItem(fromPosition, toPosition)
        this@DraggableFavoritesFragment.saveFavorites(this@DraggableFavoritesFragment.favoritesList)
        return true
      }
      return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int)
    {
    }
  }

  var itemTouchHelper: ItemTouchHelper? = null

  /**
   * Drag-handle drawable shown in each row's cell icon.
   */
  val overrideLeftIconImageResource: Int = R.drawable.ic_drag_indicator_24
  open fun didSelectItem(pickItem: PickItem?) {}
  open fun didSelectStaticFavorite(title: String?) {}
  /**
   * Called after every toggle and every drag step with the full ordered list.
   */
  abstract fun saveFavorites(favorites: List<PickItem>)
  /**
   * Read again on each updateDatasource, so changes to it appear on the next search edit.
   */
  abstract val allPickItems: MutableList<PickItem>
  abstract fun getFavorites(): MutableList<PickItem>

  private inner class HeaderItem(val title: String) : AbstractFlexibleItem<HeaderViewHolder>()
  {
    override fun equals(other: Any?): Boolean
    {
      // Identity equality, so two headers with the same title are still different items.
      return this === other
    }

    override fun getLayoutRes(): Int
    {
      return R.layout.view_edit_multiple_field_picker_header
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): HeaderViewHolder
    {
      return HeaderViewHolder(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: HeaderViewHolder?, position: Int, payloads: List<Any>?)
    {
      holder?.textView?.text = this.title
    }
  }

  private inner class HeaderViewHolder(view: View, adapter: FlexibleAdapter<*>) : ExpandableViewHolder(view, adapter)
  {
    val textView: TextView = view as TextView

  }

  private inner class PickItemFlexibleItem(val pickItem: PickItem) : AbstractFlexibleItem<PickItemViewHolder>()
  {
    override fun equals(other: Any?): Boolean
    {
      return this === other
    }

    override fun getLayoutRes(): Int
    {
      return R.layout.select_edit_field_cell
    }

    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<*>>): PickItemViewHolder
    {
      return PickItemViewHolder(view, adapter)
    }

    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<*>>, holder: PickItemViewHolder, position: Int, payloads: List<Any>?)
    {
      // Setting this property fills in the title, wires the favorite button and the drag handle,
      // and refreshes the heart icon.
      holder.pickItemFlexibleItem = this
      holder.itemView.isActivated = false
      holder.selectionIcon.setImageResource(R.drawable.ic_radio_button_unchecked_24px)
      holder.selectionIcon.visibility = View.VISIBLE
      holder.selectionIcon.visibility = View.GONE



      this@DraggableFavoritesFragment.overrideLeftIconImageResource.also {
        holder.cellIcon.setImageResource(it)
        holder.cellIcon.visibility = View.VISIBLE
      }

      // The handle shows only for favorites while no search is active, the same condition onMove
      // requires. INVISIBLE keeps its space so titles stay aligned.
      if (this@DraggableFavoritesFragment.favoritesList.contains(this.pickItem) && this@DraggableFavoritesFragment.getCurrentNormalizedSortString().isEmpty()) {
        holder.cellIcon.visibility = View.VISIBLE
      } else {
        holder.cellIcon.visibility = View.INVISIBLE
      }
    }

    override fun getItemViewType(): Int
    {
      // Every pick row reports this one fixed view type.
      return 7
    }


  }

  private inner class PickItemViewHolder(view: View, adapter: FlexibleAdapter<*>) : ExpandableViewHolder(view, adapter)
  {
    val selectionIcon: ImageView = view.findViewById(android.R.id.icon)
    val cellIcon: ImageView = view.findViewById(android.R.id.icon1)
    val titleEditText: TextView = view.findViewById(android.R.id.text1)
    val favIcon: ImageButton = view.findViewById(android.R.id.button1)
    /**
     * Rebound on each bind. The click and touch listeners capture the item that was current when
     * the setter ran.
     */
    var pickItemFlexibleItem: PickItemFlexibleItem? = null
      set(value)
      {
        field = value
        if (value != null)
        {
          this.titleEditText.text = value.pickItem.title
          this.favIcon.setOnClickListener {
            this.doTheToggleStuff(value.pickItem)
          }
        }
        cellIcon.setOnTouchListener(object : View.OnTouchListener
        {
          override fun onTouch(touchedView: View?, event: MotionEvent?): Boolean
          {
            // Touching the drag handle starts dragging this row
            if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
              // Returning false lets the touch event continue to the view as usual.
              this@DraggableFavoritesFragment.itemTouchHelper?.startDrag(this@PickItemViewHolder)
            }
            return false
          }
        })
        updateFavoriteIcon()
      }

    private fun doTheToggleStuff(item: PickItem)
    {
      this@DraggableFavoritesFragment.also {
        it.toggleFavorite(item)
        this.updateFavoriteIcon()

        // Whichever way the toggle went, the datasource is rebuilt first, so indexOf reflects the
        // new section split.
        if (it.favoritesList.contains(item)){
          // Refresh data source, get index and move view in fav section
          it.updateDatasource()
          val indexOf: Int = it.datasource.indexOf(item)
          // A favorite at datasource index i sits at adapter position i + 1, just after the
          // Favorites header.
          it.flexibleAdapter.moveItem(it.flexibleAdapter.getGlobalPositionOf(this.pickItemFlexibleItem), indexOf + 1)
        }else{
          // Refresh data source, get index AND fave number (+2 because of 2 headers) and move view in "Other Fields" section
          it.updateDatasource()
          // The favorites-size terms cancel, leaving datasource index + 2 for the two headers. For
          // example, with 3 favorites, the first non-favorite has index 3 and lands at position 5,
          // after the header at 0, the favorites at 1–3 and the header at 4.
          val indexOf: Int = it.datasource.indexOf(item) - it.favoritesList.size + 2 + it.favoritesList.size
          it.flexibleAdapter.moveItem(it.flexibleAdapter.getGlobalPositionOf(this.pickItemFlexibleItem), indexOf)
        }
      }
    }

    fun updateFavoriteIcon()
    {
      // Shows the filled heart when the bound item is in favoritesList, otherwise the outline
      // heart.
      if (this@DraggableFavoritesFragment.favoritesList.contains(this.pickItemFlexibleItem?.pickItem))
      {
        this.favIcon.setImageResource(R.drawable.ic_favorite_24px)
      } else
      {
        this.favIcon.setImageResource(R.drawable.ic_favorite_border_24px)
      }
    }

    override fun onClick(view: View?)
    {
      // The base class handles its own click work before this holder chooses between toggling and
      // selecting.
      super.onClick(view)

      if (this@DraggableFavoritesFragment.selectionAddsToFavorites) {
        // Do and toggle and reload if selection mode is active
        pickItemFlexibleItem?.let { doTheToggleStuff(it.pickItem) }
      } else {
        // Select the item if not in selection mode
        this@DraggableFavoritesFragment.didSelectItem(pickItemFlexibleItem?.pickItem)
      }

    }
  }
}
