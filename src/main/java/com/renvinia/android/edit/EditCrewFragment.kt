/*
 * Edits a movie's crew list and switches between the crew from Core and a custom crew, using a
 * segmented control. In core mode the list shows a read-only snapshot taken by
 * recordInitialValues. In custom mode it shows an editable, drag-sortable copy held in an
 * activity-scoped view model. Crew members are added or replaced through a crew-type picker and
 * the SearchCrewActivity result contract. They are then regrouped by rearrange so that each crew
 * type stays contiguous. The surrounding edit flow calls loadFromCollectible, then
 * recordInitialValues, then reads modifiedFieldNames and calls saveToCollectible; all of these go
 * through the same view model.
 */
package com.renvinia.android.edit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CrewMember
import com.renvinia.android.CrewType
import com.renvinia.android.MoviePrefs
import com.renvinia.android.add.PrefillData
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie
import com.renvinia.android.fragment.PopUpDialogFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.ExtraSpaceVerticalLinearLayoutManager
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.getSelectedIndex
import com.renvinia.android.util.setSelectedIndex
import com.renvinia.android.view.BoxedClickableField
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.javamobile.android.movies.R
import info.hoang8f.android.segmented.SegmentedGroup
import java.util.Collections

class EditCrewFragment : EditBaseFragmentMaterial() {

    override val tabTitle = "Crew"
    private lateinit var viewModel: MyViewModel

    private lateinit var topBarFrameLayout: FrameLayout
    private lateinit var rootEditActorsView: View
    /**
     * The selected segment decides which adapter is shown, whether dragging is allowed, and
     * whether saveToCollectible writes the crew list.
     */
    lateinit var customCrewSegmentedGroup: SegmentedGroup

    private var coreCrewRadioButton: RadioButton? = null
    private lateinit var customCrewRadioButton: RadioButton
    private lateinit var willUpdateFromCoreTextView: TextView

    private lateinit var moviePrefs: MoviePrefs

    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var dividerItemDecoration: DividerItemDecoration
    private lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * Editing state kept outside the fragment's views. initialCrew and initialHasCustomCrew are
     * the baseline used for change detection and for the read-only list. crewMembers is the
     * working list the edit adapter shows. crewMemberToEdit and crewTypeToAdd carry context across
     * a launch of the search activity, until its result comes back.
     */
    class MyViewModel : ViewModel() {
        var crewMemberToEdit: CrewMember? = null
        var initialHasCustomCrew = false
        var initialCrew: List<CrewMember> = ArrayList()
        var collectibleIsLinked = true

        var crewMembers: MutableList<CrewMember> = ArrayList()
        var crewTypeToAdd: CrewType = CrewType.DIRECTOR
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        moviePrefs = CLZApplicationMovies.getInstance().prefs
        super.onCreate(savedInstanceState)
        // Scoped to the activity rather than the fragment, so the state survives fragment view
        // recreation and is shared with anything else in the activity that asks for MyViewModel.
        viewModel = ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
    }

    // Orders the crew by type: directors, writers, producers, musicians, cinematographers
    private fun rearrange() {
        val directors = ArrayList<CrewMember>()
        for (member in viewModel.crewMembers) {
            if (member.crewType == CrewType.DIRECTOR) {
                directors.add(member)
            }
        }

        val writers = ArrayList<CrewMember>()
        for (member in viewModel.crewMembers) {
            if (member.crewType == CrewType.WRITER) {
                writers.add(member)
            }
        }

        val producers = ArrayList<CrewMember>()
        for (member in viewModel.crewMembers) {
            if (member.crewType == CrewType.PRODUCER) {
                producers.add(member)
            }
        }

        val musicians = ArrayList<CrewMember>()
        for (member in viewModel.crewMembers) {
            if (member.crewType == CrewType.MUSICIAN) {
                musicians.add(member)
            }
        }

        val cinematographers = ArrayList<CrewMember>()
        for (member in viewModel.crewMembers) {
            if (member.crewType == CrewType.CINEMATOGRAPHER) {
                cinematographers.add(member)
            }
        }

        val newCrew: MutableList<CrewMember> = ArrayList()

        newCrew.addAll(directors)
        newCrew.addAll(writers)
        newCrew.addAll(producers)
        newCrew.addAll(musicians)
        newCrew.addAll(cinematographers)

        // The assignment swaps in a new list object, so a list passed into the view model earlier,
        // such as a movie's own list, is no longer the one being edited.
        viewModel.crewMembers = newCrew
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_crew, container, false)
        // The inflated hierarchy is kept here and handed out unchanged by both
        // getViewHierarchyForPhone and getViewHierarchyForTablet.
        rootEditActorsView = view

        topBarFrameLayout = rootEditActorsView.findViewById(R.id.topBarFrameLayout)

        customCrewSegmentedGroup = rootEditActorsView.findViewById(R.id.customCrewSegmentedGroup)
        coreCrewRadioButton = customCrewSegmentedGroup.findViewById(R.id.coreCrewRadioButton)
        customCrewRadioButton = customCrewSegmentedGroup.findViewById(R.id.customCrewRadioButton)

        willUpdateFromCoreTextView = rootEditActorsView.findViewById(R.id.willUpdateFromCoreTextView)

        recyclerView = rootEditActorsView.findViewById(R.id.recyclerView)

        val context = inflater.context

        layoutManager = ExtraSpaceVerticalLinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        // Starts on the edit adapter; setListsForCurrentCustomMode below picks the right adapter
        // for the selected segment.
        recyclerView.adapter = editAdapter

        // Divider is only attached while the read-only core list is shown.
        dividerItemDecoration = DividerItemDecoration(context, RecyclerView.VERTICAL, 0)

        val itemTouchHelperCallback = object: ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Drag is allowed only in custom mode, and only vertically on crew rows, so the
                // trailing add-button row can never be dragged.
                if (segmentedGroupIsCustom() == false) {
                    return 0
                }

                return when (viewHolder) {
                    is EditCrewViewHolder -> ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN or ItemTouchHelper.UP)
                    else -> 0
                }
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Dropping onto the add-button row is refused.
                if (target !is EditCrewViewHolder) {
                    return false
                }

                val draggedCastMember = viewModel.crewMembers[viewHolder.adapterPosition];
                val targetCastMember = viewModel.crewMembers[target.adapterPosition];

                // A move is refused across crew types, so dragging can reorder within a type but
                // can never break the grouping that rearrange sets up.
                if (draggedCastMember.crewType !== targetCastMember.crewType) {
                    return false
                }

                // Swap rather than remove/insert, because ItemTouchHelper calls onMove once for
                // each neighbouring row passed.
                Collections.swap(viewModel.crewMembers, viewHolder.adapterPosition, target.adapterPosition);
                recyclerView.adapter?.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition);
                return true;
            }

            // No swipe direction is set in getMovementFlags, so this is never reached.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                if (isCurrentlyActive) {
                    // Lifts the dragged row by 8 dp, converted to pixels with the screen density,
                    // and drops it back to 0 once released.
                    ViewCompat.setElevation(viewHolder.itemView, 8f * viewHolder.itemView.resources.displayMetrics.density)
                } else {
                    ViewCompat.setElevation(viewHolder.itemView, 0f)
                }
            }
        }
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Consumes every touch, so the button never toggles itself; the segment only changes
        // through setSelectedIndex on ACTION_UP. This lets the switch to custom be held back
        // behind a dialog.
        @SuppressLint("ClickableViewAccessibility")
        customCrewRadioButton.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val shouldUpdate = moviePrefs.shouldUpdateCastAndCrew
                if (viewModel.collectibleIsLinked && shouldUpdate) {
                    // When the movie is linked, the preference to update cast and crew is on, and
                    // the edit began in core mode, the crew is first refreshed from Core. Custom
                    // mode is selected only if that refresh succeeds; on failure an error dialog
                    // is shown and the segment stays on core.
                    if (viewModel.initialHasCustomCrew == false) {
                        ThreeButtonDialogFragment.newInstance("Update Crew", "The crew list must be updated from Core before you can customize it. Continue?", "Yes", null, "Cancel", object: ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
                            override fun onPositiveButtonClicked(threeButtonDialogFragment: ThreeButtonDialogFragment) {
                                val activity = activity as? EditActivityMovies
                                activity?.updateCastAndCrew(false, true) { updateSuccess: Boolean ->
                                    if (updateSuccess) {
                                        customCrewSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CUSTOM_CREW)
                                    } else {
                                        ThreeButtonDialogFragment.newInstance("Error", "Error while updating crew from Core").show(childFragmentManager)
                                    }
                                }
                            }
                        }).show(childFragmentManager)
                        return@setOnTouchListener true
                    }
                }
                customCrewSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CUSTOM_CREW)
            }
            true
        }

        // Each segment change swaps the adapter and rechecks whether the list or the
        // update-from-Core note should be visible.
        customCrewSegmentedGroup.setOnCheckedChangeListener { _, _ ->
            setListsForCurrentCustomMode()
            checkAndSetUpdateFromCoreLayout()
        }

        setListsForCurrentCustomMode()

        checkAndSetUpdateFromCoreLayout()

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lets rows scroll into the bottom padding instead of being clipped by it.
        recyclerView.clipToPadding = false

        recyclerView.doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Bottom padding is the view's own initial bottom padding plus the system-bar inset,
            // so the last row and the add button stay above the navigation bar.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, padding.bottom + systemBarInsets.bottom)
        }
    }

    private fun segmentedGroupIsCustom() = customCrewSegmentedGroup.getSelectedIndex() == SEGMENT_INDEX_CUSTOM_CREW

    private fun setListsForCurrentCustomMode() {
        // Always removed first, so calling this repeatedly never stacks duplicate dividers.
        recyclerView.removeItemDecoration(dividerItemDecoration)

        if (segmentedGroupIsCustom()) {
            recyclerView.adapter = editAdapter
        } else {
            recyclerView.adapter = displayAdapter
            recyclerView.addItemDecoration(dividerItemDecoration)
        }
    }

    private fun checkAndSetUpdateFromCoreLayout() {
        // The list is hidden only when the edit started in custom mode, the user has switched to
        // core, and the screen is not in add-manually mode. That is the same case
        // needsUpdateFromCore reports for linked movies. The note is shown only for linked movies.
        if (viewModel.initialHasCustomCrew == false || segmentedGroupIsCustom() || inAddManuallyMode) {
            recyclerView.visibility = View.VISIBLE
            willUpdateFromCoreTextView.visibility = View.GONE
        } else {
            recyclerView.visibility = View.GONE
            if (viewModel.collectibleIsLinked) {
                willUpdateFromCoreTextView.visibility = View.VISIBLE
            } else {
                willUpdateFromCoreTextView.visibility = View.GONE
            }
        }
    }

    /**
     * Appends the picked person using the crew type chosen in the picker, not one carried in the
     * result. A null result or a missing display name adds nothing.
     */
    private val addNewCrewMemberActivityResult = registerForActivityResult(SearchCrewActivity.Contract()) {
        if (it == null) {
            return@registerForActivityResult
        }

        val name = it.displayName ?: return@registerForActivityResult
        val sortName = it.sortName
        val crewType = viewModel.crewTypeToAdd
        val coreID = it.coreId
        val imdbURL = it.imdbUrl
        val imdbImageURL = it.imdbImageUrl

        val newCrewMember = CrewMember(name, sortName, crewType, coreID, imdbURL, imdbImageURL)

        viewModel.crewMembers.add(newCrewMember)

        rearrange()

        // After rearrange the new member sits at the end of its type group. Example: [D1, W1] plus
        // a new director D2 becomes [D1, D2, W1], so lastIndexOf gives 1 and row 1 is inserted.
        // lastIndexOf relies on CrewMember equality, so an equal earlier entry is skipped in
        // favour of the new one.
        val position = viewModel.crewMembers.lastIndexOf(newCrewMember)

        if (position >= 0) {
            editAdapter.notifyItemInserted(position)
            layoutManager.scrollToPosition(position)
        }
    }

    /**
     * Replaces crewMemberToEdit in place with the searched person while keeping its crew type. A
     * missing display name becomes an empty string. crewMemberToEdit is cleared afterwards so a
     * later result cannot reuse it.
     */
    private val editCrewMemberActivityResult = registerForActivityResult(SearchCrewActivity.Contract()) {
        if (it == null) {
            return@registerForActivityResult
        }

        val currentCastMember = viewModel.crewMemberToEdit
        if (currentCastMember == null) {
            return@registerForActivityResult
        }

        rearrange()

        // Looked up by equality after rearrange, so the position matches the current order. If the
        // member is no longer in the list, nothing is replaced.
        val position = viewModel.crewMembers.indexOf(currentCastMember)

        if (position >= 0) {
            viewModel.crewMembers.removeAt(position)

            val name = it.displayName ?: ""
            val sortName = it.sortName
            val crewType = currentCastMember.crewType
            val coreID = it.coreId
            val imdbURL = it.imdbUrl
            val imdbImageURL = it.imdbImageUrl
            val newCrewMember = CrewMember(name, sortName, crewType, coreID, imdbURL, imdbImageURL)

            viewModel.crewMembers.add(position, newCrewMember)

            editAdapter.notifyItemChanged(position)
            layoutManager.scrollToPosition(position)
        }

        viewModel.crewMemberToEdit = null
    }

    private fun addCrewMemberButtonPushed(view: View) {
        val pickCrewTypePopUpDialogFragment = PickCrewTypePopUpDialogFragment()
        pickCrewTypePopUpDialogFragment.listener = object: PickCrewTypePopUpDialogFragment.Listener {
            override fun pickCrewTypePopUpDialogFragmentDidPick(fragment: PickCrewTypePopUpDialogFragment, crewType: CrewType) {
                fragment.dismiss()

                viewModel.crewTypeToAdd = crewType
                // crewTypeToAdd is stored before launch because the result callback receives only
                // the search result, not the type.
                addNewCrewMemberActivityResult.launch(crewType)
            }
        }
        // The popup is anchored to the add button's top-right.
        pickCrewTypePopUpDialogFragment.source = view
        pickCrewTypePopUpDialogFragment.position = PopUpDialogFragment.Position.TOP_RIGHT
        pickCrewTypePopUpDialogFragment.show(childFragmentManager, FRAGMENT_TAG_CREWTYPE_PICKER)
    }

    /**
     * Called from a crew row tap; the member is remembered in the view model until
     * editCrewMemberActivityResult consumes it.
     */
    internal fun editCrewMember(castMember: CrewMember) {
        viewModel.crewMemberToEdit = castMember
        editCrewMemberActivityResult.launch(castMember.crewType)
    }

    private inner class DisplayCrewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        val crewTypeTextView: TextView = itemView.findViewById(R.id.crewTypeTextView)
    }

    /**
     * Read-only list for core mode; it shows initialCrew, the recorded baseline, not the working
     * crewMembers.
     */
    private val displayAdapter: RecyclerView.Adapter<*> = object: RecyclerView.Adapter<DisplayCrewViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisplayCrewViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_display_crew_cell, parent, false)
            return DisplayCrewViewHolder(view)
        }

        override fun getItemCount(): Int {
            return viewModel.initialCrew.size
        }

        override fun onBindViewHolder(holder: DisplayCrewViewHolder, position: Int) {
            val crewMember = viewModel.initialCrew[position]

            holder.nameTextView.text = crewMember.displayName

            // A null crew type shows an empty role label.
            val crewType =  crewMember.crewType
            if (crewType != null) {
                holder.crewTypeTextView.text = crewType.roleName
            } else {
                holder.crewTypeTextView.text = ""
            }
        }
    }

    private val editAdapter: RecyclerView.Adapter<*> = EditAdapter()

    private inner class EditCrewViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val dragHandleImageView: ImageView = itemView.findViewById(R.id.dragHandleImageView)
        val boxedClickableField: BoxedClickableField = itemView.findViewById(R.id.boxedClickableField)
        val deleteImageButton: ImageButton = itemView.findViewById(R.id.deleteImageButton)
    }

    private inner class AddCrewMemberViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val addCrewMemberButton: Button = itemView.findViewById(R.id.addCrewMemberButton)

        init {
            addCrewMemberButton.setOnClickListener { view ->
                addCrewMemberButtonPushed(addCrewMemberButton)
            }
        }
    }

    /**
     * Shows one editable row per crew member plus one trailing add-button row. Example: 3 members
     * give 4 rows, and position 3 is the add row.
     */
    inner class EditAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEWTYPE_EDIT_CREWMEMBER) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_edit_crew_cell, parent, false)
                return EditCrewViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_edit_add_crewmember_cell, parent, false)
                return AddCrewMemberViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            return viewModel.crewMembers.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (position < viewModel.crewMembers.size) {
                VIEWTYPE_EDIT_CREWMEMBER
            } else {
                VIEWTYPE_ADD_CREWMEMBER
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is EditCrewViewHolder -> {
                    val crewMember = viewModel.crewMembers[position];

                    val boxedClickableField = holder.boxedClickableField

                    val crewType = crewMember.crewType
                    boxedClickableField.setTitle(crewType?.roleName ?: "")
                    boxedClickableField.setContent(crewMember.displayName)

                    val dragHandleImageView = holder.dragHandleImageView
                    @SuppressLint("ClickableViewAccessibility")
                    dragHandleImageView.setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            // Dragging starts on touch-down of the handle only; getMovementFlags
                            // still blocks it outside custom mode.
                            itemTouchHelper.startDrag(holder)
                        }
                        true
                    }

                    boxedClickableField.listener = object: BoxedClickableField.Listener {
                        override fun boxedClickableFieldDidClick(boxedClickableField: BoxedClickableField) {
                            // The captured crewMember is the object bound here; editCrewMember
                            // later finds its current position by equality.
                            editCrewMember(crewMember)
                        }
                    }

                    val deleteImageButton = holder.deleteImageButton
                    deleteImageButton.setOnClickListener {
                        // The index is looked up at click time instead of using the bound
                        // position, because drags and deletes shift rows after binding.
                        val position = viewModel.crewMembers.indexOf(crewMember)
                        if (position >= 0) {
                            viewModel.crewMembers.removeAt(position)

                            notifyItemRemoved(position)
                        }
                    }
                }
            }
        }
    }

    override fun removeEditViewsFromParent() {
        rootEditActorsView.removeFromParent()
    }

    override fun getViewHierarchyForPhone(context: Context): View {
        return rootEditActorsView
    }

    override fun getViewHierarchyForTablet(context: Context): View {
        return rootEditActorsView
    }

    /**
     * Anything other than a Movie is ignored. After rearrange the view model holds a new list, so
     * edits do not touch the movie's list until saveToCollectible assigns it back.
     */
    override fun loadFromCollectible(collectible: Collectible) {
        val movie = (collectible as? Movie) ?: return
        viewModel.collectibleIsLinked = movie.isLinked
        viewModel.crewMembers = movie.crewMembers

        rearrange()

        if (movie.hasCustomCrew()) {
            customCrewSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CUSTOM_CREW)
        } else {
            customCrewSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CORE_CREW)
        }

        // The core/custom switch bar is hidden for unlinked movies, where there is no Core crew to
        // follow.
        if (movie.isLinked == false) {
            topBarFrameLayout.visibility = View.GONE
        } else {
            topBarFrameLayout.visibility = View.VISIBLE
        }

        editAdapter.notifyDataSetChanged()
        displayAdapter.notifyDataSetChanged()

        // Forces the list visible and the note hidden; checkAndSetUpdateFromCoreLayout applies the
        // switched-back case only after a later segment change.
        recyclerView.visibility = View.VISIBLE
        willUpdateFromCoreTextView.visibility = View.GONE
        setListsForCurrentCustomMode()
    }

    override fun clearViews() {
        // Resets to core mode with an empty working list; the baseline in initialCrew is left as
        // is.
        customCrewSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CORE_CREW)

        viewModel.crewMembers = ArrayList()

        editAdapter.notifyDataSetChanged()
        displayAdapter.notifyDataSetChanged()
    }

    /**
     * Reports "custom crew" when the mode differs from the recorded one. It reports "crew" when
     * the working list differs from the baseline in size or by element equality, so a pure reorder
     * also counts as a change.
     */
    override val modifiedFieldNames: List<String> get() {
        val modifiedFields = ArrayList<String>()

        if (viewModel.initialHasCustomCrew != segmentedGroupIsCustom()) {
            modifiedFields.add("custom crew")
        }
        if (viewModel.initialCrew.size != viewModel.crewMembers.size || viewModel.initialCrew != viewModel.crewMembers) {
            modifiedFields.add("crew")
        }

        return modifiedFields
    }

    /**
     * The crew list is written only in custom mode; in core mode only the flag is saved, and the
     * movie keeps its own crew.
     */
    override fun saveToCollectible(collectible: Collectible) {
        val movie = collectible as? Movie
        if (movie != null) {
            val hasCustomCrew = segmentedGroupIsCustom()
            movie.setHasCustomCrew(hasCustomCrew)
            if (hasCustomCrew) {
                movie.crewMembers = viewModel.crewMembers
            }
        }
    }

    override val cantSaveMessages: List<String>
        get() = emptyList()

    /**
     * Manual entries have no Core record, so they start in custom mode with the switch bar hidden
     * and are treated as unlinked.
     */
    override fun configureForAddManually() {
        customCrewSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CUSTOM_CREW)
        topBarFrameLayout.visibility = View.GONE
        viewModel.collectibleIsLinked = false
        setListsForCurrentCustomMode()
    }

    /**
     * Takes the baseline used by modifiedFieldNames, needsUpdateFromCore,
     * checkAndSetUpdateFromCoreLayout and the core-mode list. It is built as a separate list from
     * each member's copy(), so later changes to crewMembers do not change it.
     */
    override fun recordInitialValues() {
        viewModel.initialHasCustomCrew = segmentedGroupIsCustom()
        val initial = ArrayList<CrewMember>()
        for (original in viewModel.crewMembers) {
            initial.add(original.copy())
        }
        viewModel.initialCrew = initial
    }

    /**
     * True when the edit began in custom mode, the user has switched back to core, and the movie
     * is linked, meaning the crew has to be fetched from Core again.
     */
    fun needsUpdateFromCore(): Boolean {
        return viewModel.initialHasCustomCrew == true && segmentedGroupIsCustom() == false && viewModel.collectibleIsLinked
    }

    /**
     * Prefill data carries nothing this screen applies.
     */
    override fun applyPrefill(inPrefillData: PrefillData) {

    }

    override fun validateInputs() {
        // no-op
    }

    override fun loadValuesFromViewModel() {
        // no-op
    }

    override fun saveCurrentValuesToViewModel() {
        // no-op
    }

    /**
     * Diff rules for crew lists. Rows count as the same item when the display names match.
     * Contents count as unchanged when the members are equal and their crew types are the same
     * object.
     */
    class CrewMemberDiffUtilCallback(private val oldList: List<CrewMember>, private val newList: List<CrewMember>) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldCrewMember = oldList[oldItemPosition]
            val newCrewMember = newList[newItemPosition]

            return oldCrewMember.displayName == newCrewMember.displayName
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldCrewMember = oldList[oldItemPosition]
            val newCrewMember = newList[newItemPosition]

            return oldCrewMember == newCrewMember && oldCrewMember.crewType === newCrewMember.crewType
        }
    }

    companion object {
        /**
         * Tag used to show the crew-type picker in the child fragment manager.
         */
        private const val FRAGMENT_TAG_CREWTYPE_PICKER = "FRAGMENT_TAG_CREWTYPE_PICKER"

        /**
         * Segment indices passed to setSelectedIndex and compared with getSelectedIndex.
         */
        const val SEGMENT_INDEX_CORE_CREW = 0
        const val SEGMENT_INDEX_CUSTOM_CREW = 1

        /**
         * View types returned by EditAdapter.getItemViewType; any type other than
         * VIEWTYPE_EDIT_CREWMEMBER inflates the add-button row.
         */
        const val VIEWTYPE_EDIT_CREWMEMBER = 0
        const val VIEWTYPE_ADD_CREWMEMBER = 1
    }

}
