/*
 * Edits a movie's cast inside an edit screen, switching between a read-only list of the cast as it
 * was first recorded and an editable list that can be reordered. All state lives in an
 * activity-scoped view model, and the adapters and touch callbacks read and change that state
 * directly. The segmented control picks the mode, and its listener swaps adapters and visibility.
 * loadFromCollectible fills the working list, recordInitialValues takes copies that the read-only
 * list shows and modifiedFieldNames compares against, and saveToCollectible writes the list back
 * only in custom mode.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.android.ActorRole
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.add.PrefillData
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.ChangedTextWatcher
import com.renvinia.android.util.ExtraSpaceVerticalLinearLayoutManager
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.getSelectedIndex
import com.renvinia.android.util.setSelectedIndex
import com.renvinia.android.view.BoxedEditField
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.javamobile.android.movies.R
import info.hoang8f.android.segmented.SegmentedGroup
import java.util.Collections

/**
 * Builds its views once in onCreateView and keeps the root, which the phone and tablet hierarchy
 * getters return; the overridden hooks then read and write the view model.
 */
class EditCastFragment : EditBaseFragmentMaterial() {
    /**
     * initialActors holds copies taken by recordInitialValues, while actors is the working list
     * that editAdapter shows and changes in place. indexToEditRole is a one-shot marker cleared
     * once its row binds. collectibleIsLinked starts true until loadFromCollectible or
     * configureForAddManually sets it.
     */
    class MyViewModel : ViewModel() {
        var initialActors: List<ActorRole> = ArrayList()
        var indexToEditRole: Int? = null
        var actors: MutableList<ActorRole> = ArrayList()
        var initialHasCustomCast: Boolean = false
        var collectibleIsLinked: Boolean = true
    }

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var moviePrefs: MoviePrefs
    private lateinit var rootEditActorsView: View
    private lateinit var topBarFrameLayout: FrameLayout
    private lateinit var customCastSegmentedGroup: SegmentedGroup
    private lateinit var coreCastRadioButton: RadioButton
    private lateinit var customCastRadioButton: RadioButton
    private lateinit var willUpdateFromCoreTextView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var dividerItemDecoration: DividerItemDecoration
    private lateinit var itemTouchHelper: ItemTouchHelper
    private lateinit var viewModel: MyViewModel

    override val tabTitle: String = "Cast"

    /**
     * A null result or a result without a display name is ignored. Otherwise a new ActorRole with
     * no role name is appended to the working list.
     */
    private val getActorActivityResult: ActivityResultLauncher<Int> = registerForActivityResult(SearchActorActivity.Contract()) {
        val movie: PersonSearchResultMovie? = it
        if (movie != null) {
            val actorName: String? = movie.displayName
            if (actorName != null) {
                val actorRole = ActorRole(actorName, movie.sortName, null, movie.coreId, movie.imdbUrl, movie.imdbImageUrl, 0)
                viewModel.actors.add(actorRole)
                // The new actor was appended, so its position is the last index of the list.
                // indexToEditRole makes the next bind of that row
                // focus its role field and show the keyboard.
                val index = viewModel.actors.size - 1
                viewModel.indexToEditRole = index

                // Notifying an insert rather than a full refresh keeps the trailing add-actor row
                // in place and animates the new row in just above it.
                if (index >= 0) {
                    editAdapter.notifyItemInserted(index)
                    layoutManager.scrollToPosition(index)
                }
            }
        }
    }

    /**
     * The view model comes from the activity, so the working cast and the snapshot outlive this
     * fragment's views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        moviePrefs = CLZApplicationMovies.getInstance().prefs
        super.onCreate(savedInstanceState)
        val requireActivity = requireActivity()
        viewModel = ViewModelProvider(requireActivity)[MyViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflated without attaching; the base class's onCreateView gets this root through
        // getViewHierarchyForPhone or getViewHierarchyForTablet.
        rootEditActorsView = inflater.inflate(R.layout.fragment_edit_actors, container, false)

        topBarFrameLayout = rootEditActorsView.findViewById(R.id.topBarFrameLayout)

        customCastSegmentedGroup = rootEditActorsView.findViewById(R.id.customCastSegmentedGroup)
        coreCastRadioButton = customCastSegmentedGroup.findViewById(R.id.coreCastRadioButton)
        customCastRadioButton = customCastSegmentedGroup.findViewById(R.id.customCastRadioButton)
        willUpdateFromCoreTextView = rootEditActorsView.findViewById(R.id.willUpdateFromCoreTextView)

        recyclerView = rootEditActorsView.findViewById(R.id.recyclerView)
        layoutManager = ExtraSpaceVerticalLinearLayoutManager(inflater.context)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(editAdapter)
        // Held in a field so setListsForCurrentCustomMode can remove the same instance before it
        // may add it again, which stops dividers from stacking.
        dividerItemDecoration = DividerItemDecoration(inflater.context, 1, 0)

        val itemTouchHelperCallback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Only actor rows in custom mode can be dragged, and only vertically. The
                // add-actor row and the whole read-only mode return 0, which blocks all movement.
                // No swipe flags are given, so onSwiped is never reached.
                if (segmentedGroupIsCustom() && viewHolder is EditActorViewHolder) {
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN or ItemTouchHelper.UP)
                } else {
                    return 0
                }
            }

            // Refusing any target that is not an actor row keeps actors from being dropped onto
            // the add row at the end. For example, dragging row 0 over row 1 swaps actors[0] and
            // actors[1] and moves item 0 to position 1.
            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (target !is EditActorViewHolder) {
                    return false
                } else {
                    Collections.swap(viewModel.actors, source.adapterPosition, target.adapterPosition)
                    recyclerView.adapter?.notifyItemMoved(source.adapterPosition, target.adapterPosition)
                    return true
                }
            }

            override fun onSwiped(viewholder: RecyclerView.ViewHolder, i: Int) {
                // nothing
            }

            // Lifts the dragged row by 8 dp, converted to pixels with the screen density; at
            // density 2.0 that is 16 px. The row drops back to 0 once it is no longer held.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                if (isCurrentlyActive) {
                    ViewCompat.setElevation(viewHolder.itemView, 8.0f * viewHolder.itemView.resources.displayMetrics.density)
                } else {
                    ViewCompat.setElevation(viewHolder.itemView, 0f)
                }
            }
        }

        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // The listener returns true for every event, so the button never checks itself through a
        // normal click, and custom mode is set only through setSelectedIndex. For a linked movie
        // that did not start with a custom cast, and when the update preference is on, the user
        // must confirm a cast update first. On success, recordInitialValues takes a new snapshot
        // of the refreshed cast before the mode switches, and on failure an error dialog is shown.
        customCastRadioButton.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val b: Boolean = moviePrefs.shouldUpdateCastAndCrew

                if (viewModel.collectibleIsLinked && b && !viewModel.initialHasCustomCast) {
                    val dialogFragment = ThreeButtonDialogFragment.newInstance(
                        "Update Cast",
                        "The cast list must be updated from Core before you can customize it. Continue?",
                        "Yes",
                        null,
                        "Cancel",
                        object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
                            override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
                                val activity = activity as? EditActivityMovies
                                activity?.let {
                                    it.updateCastAndCrew(true, false) { success ->
                                        if (success) {
                                            recordInitialValues()
                                            customCastSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CUSTOM_CAST)
                                        } else {
                                            val msgDialogFragment = ThreeButtonDialogFragment.newInstance("Error", "Error while updating cast from Core")
                                            msgDialogFragment.show(childFragmentManager)
                                        }
                                    }
                                }
                            }
                        }
                    )
                    dialogFragment.show(childFragmentManager)
                    true
                } else {
                    customCastSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CUSTOM_CAST)
                    true
                }
            } else {
                true
            }
        }

        // Runs whenever the checked segment changes, keeping the adapter and the list's visibility
        // in step with the mode.
        customCastSegmentedGroup.setOnCheckedChangeListener { _, _ ->
            setListsForCurrentCustomMode()
            checkAndSetUpdateFromCoreLayout()
        }

        // Applies the current mode once at creation, since the listener only reacts to later
        // changes.
        setListsForCurrentCustomMode()
        checkAndSetUpdateFromCoreLayout()

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.clipToPadding = false
        // Bottom padding is the padding passed in plus the system bar inset, for example 16 px
        // plus a 48 px bar gives 64 px. With clipToPadding off, rows can scroll into that space
        // instead of being cut off.
        recyclerView.doOnApplyWindowInsetsPadding { v, insets, padding ->
            val navBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(
                left = v.paddingLeft,
                top = v.paddingTop,
                right = v.paddingRight,
                bottom = padding.bottom + navBars.bottom
            )
        }
    }

    private fun segmentedGroupIsCustom(): Boolean {
        val selectedIndex: Int = customCastSegmentedGroup.getSelectedIndex()
        return selectedIndex == SEGMENT_INDEX_CUSTOM_CAST
    }

    /**
     * The decoration is always removed first. Custom mode shows the editable list without
     * dividers, and core mode shows the snapshot list with dividers.
     */
    private fun setListsForCurrentCustomMode() {
        recyclerView.removeItemDecoration(dividerItemDecoration)
        if (segmentedGroupIsCustom()) {
            recyclerView.setAdapter(editAdapter)
        } else {
            recyclerView.setAdapter(displayAdapter)
            recyclerView.addItemDecoration(dividerItemDecoration)
        }
    }

    /**
     * The list is hidden only when the movie started with a custom cast, the user has switched to
     * core, and the screen is not adding a movie manually. Even then, the notice about updating
     * from Core shows only for a linked movie. In every other case the list is shown and the
     * notice is hidden.
     */
    private fun checkAndSetUpdateFromCoreLayout() {
        if (viewModel.initialHasCustomCast && !segmentedGroupIsCustom() && !inAddManuallyMode) {
            recyclerView.visibility = View.GONE
            if (viewModel.collectibleIsLinked) {
                willUpdateFromCoreTextView.visibility = View.VISIBLE
            } else {
                willUpdateFromCoreTextView.visibility = View.GONE
            }
        } else {
            recyclerView.visibility = View.VISIBLE
            willUpdateFromCoreTextView.visibility = View.GONE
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

    override fun applyPrefill(inPrefillData: PrefillData) {}

    /**
     * Input that is not a Movie is ignored. The working list is a new list, but its ActorRole
     * objects are the same ones the movie holds. The list is then forced visible and the notice
     * hidden whatever the mode, and the adapter is chosen last, after the link flag is stored.
     */
    override fun loadFromCollectible(collectible: Collectible) {
        val movie = collectible as? Movie ?: return

        viewModel.actors = movie.actors.toMutableList()

        if (movie.hasCustomCast()) {
            customCastSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CUSTOM_CAST)
        } else {
            customCastSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CORE_CAST)
        }

        if (movie.isLinked) {
            topBarFrameLayout.visibility = View.VISIBLE
        } else {
            topBarFrameLayout.visibility = View.GONE
        }

        editAdapter.notifyDataSetChanged()
        displayAdapter.notifyDataSetChanged()
        recyclerView.visibility = View.VISIBLE
        willUpdateFromCoreTextView.visibility = View.GONE
        viewModel.collectibleIsLinked = movie.isLinked

        setListsForCurrentCustomMode()
    }

    /**
     * Returns to core mode with an empty working list; initialActors is left as it is.
     */
    override fun clearViews() {
        customCastSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CORE_CAST)
        viewModel.actors = ArrayList()
        editAdapter.notifyDataSetChanged()
        displayAdapter.notifyDataSetChanged()
    }

    /**
     * Nothing is copied here, because the actor list and flags are written straight into the view
     * model as they change.
     */
    override fun saveCurrentValuesToViewModel() {

    }

    override fun loadValuesFromViewModel() {

    }

    /**
     * A field name is reported when the mode differs from the starting one, and when the actor
     * list differs by size or by List.equals, which compares elements in order with their equals.
     * Because initialActors holds copies, renaming a single role or moving one actor reports
     * "actors".
     */
    override val modifiedFieldNames: List<String> get() {
        val modifiedFieldNames: MutableList<String> = ArrayList<String>()

        if (viewModel.initialHasCustomCast != segmentedGroupIsCustom()) {
            modifiedFieldNames.add("custom cast")
        }

        if ((viewModel.initialActors.size != viewModel.actors.size) || !viewModel.initialActors.equals(viewModel.actors)) {
            modifiedFieldNames.add("actors")
        }

        return modifiedFieldNames
    }

    override fun validateInputs() {
        // no validation
    }

    /**
     * The custom-cast flag is always written, but the actor list is written only in custom mode,
     * so core mode leaves the movie's list untouched. The working list object itself is assigned,
     * not a copy.
     */
    override fun saveToCollectible(collectible: Collectible) {
        val movie = collectible as? Movie ?: return

        val segmentedGroupIsCustom = segmentedGroupIsCustom()
        movie.setHasCustomCast(segmentedGroupIsCustom)
        if (segmentedGroupIsCustom) {
            movie.actors = viewModel.actors
        }
    }

    override val cantSaveMessages: List<String> get() {
        return Collections.emptyList()
    }

    /**
     * Adding manually starts in custom mode as an unlinked movie, so the Core update prompt and
     * notice never appear and the top bar stays hidden.
     */
    override fun configureForAddManually() {
        customCastSegmentedGroup.setSelectedIndex(SEGMENT_INDEX_CUSTOM_CAST)
        topBarFrameLayout.visibility = View.GONE
        viewModel.collectibleIsLinked = false
        setListsForCurrentCustomMode()
    }

    /**
     * Each actor is stored as copy(), so later role edits on the working list do not change the
     * snapshot that modifiedFieldNames and displayAdapter use.
     */
    override fun recordInitialValues() {
        viewModel.initialHasCustomCast = segmentedGroupIsCustom()

        val actors = ArrayList<ActorRole>()
        for (actorRole in viewModel.actors) {
            actors.add(actorRole.copy())
        }
        viewModel.initialActors = actors
    }

    /**
     * True only for a linked movie that started with a custom cast and is now set back to core.
     */
    fun needsUpdateFromCore(): Boolean {
        return viewModel.initialHasCustomCast && !segmentedGroupIsCustom() && viewModel.collectibleIsLinked
    }

    /**
     * Shows the snapshot in initialActors, not the working list, so core mode displays the cast as
     * last recorded. Photos are always hidden.
     */
    private val displayAdapter = object : RecyclerView.Adapter<DisplayActorViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.initialActors.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisplayActorViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_display_actors_cell, parent, false)
            return DisplayActorViewHolder(v)
        }

        override fun onBindViewHolder(holder: DisplayActorViewHolder, position: Int) {
            val actorRole = viewModel.initialActors[position]

            holder.actorImageView.visibility = View.GONE

            holder.actorNameTextView.text = actorRole.actorDisplayName
            holder.roleTextView.text = actorRole.actorRoleName
        }
    }

    /**
     * Has one more item than there are actors: the last one is the add-actor row. With 3 actors
     * there are 4 items, positions 0 to 2 are actor rows and position 3 is the add row.
     */
    private val editAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return viewModel.actors.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            if (position < viewModel.actors.size) {
                return VIEWTYPE_EDIT_ACTOR
            } else {
                return VIEWTYPE_ADD_ACTOR
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEWTYPE_EDIT_ACTOR) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_edit_actors_cell, parent, false)
                return EditActorViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.fragment_edit_add_actor_cell, parent, false)
                return AddActorViewHolder(v)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is EditActorViewHolder) {
                // Clearing the listener before setting the text stops a reused holder from writing
                // this actor's role into the actor it showed before.
                holder.textChangeListener = null

                val actorRole = viewModel.actors[position]

                holder.boxedEditField.setTitle(actorRole.actorDisplayName)
                holder.boxedEditField.text = actorRole.actorRoleName ?: ""

                // The position is looked up when the button is clicked rather than taken at bind
                // time, because drags may have moved the row since then.
                holder.deleteImageButton.setOnClickListener {
                    val index = viewModel.actors.indexOf(actorRole)
                    if (index >= 0) {
                        viewModel.actors.removeAt(index)
                        notifyItemRemoved(index)
                    }
                }

                holder.actorImageView.visibility = View.GONE

                // Touching the handle starts a drag at once, without waiting for a long press.
                holder.dragHandleImageView.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(holder)
                    }
                    true
                }

                holder.textChangeListener = object : ChangedTextWatcher() {
                    override fun textDidChange(text: String) {
                        actorRole.actorRoleName = text
                    }
                }

                // The marker is cleared on first use so later rebinds do not grab focus again. The
                // keyboard is requested after a 300 ms delay.
                val indexToEditRole = viewModel.indexToEditRole
                if (indexToEditRole != null && position == indexToEditRole) {
                    viewModel.indexToEditRole = null

                    holder.boxedEditField.editText.requestFocus()
                    val handler = Handler()
                    handler.postDelayed({
                        val inputMethodManager = getContext()?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        inputMethodManager?.showSoftInput(holder.boxedEditField.editText, 0)
                    }, 300)
                }
            }
        }
    }

    /**
     * Holds the views of a row in the read-only list.
     */
    private inner class DisplayActorViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val actorImageView: ImageView = itemView.findViewById(R.id.actorImageView)
        val actorNameTextView: TextView = itemView.findViewById(R.id.actorNameTextView)
        val roleTextView: TextView = itemView.findViewById(R.id.roleTextView)
    }

    /**
     * A single watcher, added once in init, forwards text changes to whichever textChangeListener
     * the current bind set. Rebinding therefore swaps that listener instead of stacking more
     * watchers on the field.
     */
    inner class EditActorViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textChangeListener: ChangedTextWatcher? = null
        val actorImageView: ImageView = itemView.findViewById(R.id.actorImageView)
        val dragHandleImageView: ImageView = itemView.findViewById(R.id.dragHandleImageView)
        val boxedEditField: BoxedEditField = itemView.findViewById(R.id.boxedEditField)
        val deleteImageButton: ImageButton = itemView.findViewById(R.id.deleteImageButton)

        init {
            boxedEditField.editText.addTextChangedListener(object : ChangedTextWatcher() {
                override fun textDidChange(text: String) {
                    textChangeListener?.textDidChange(text)
                }
            })
        }
    }

    /**
     * The button of the trailing row opens the actor search, and its result comes back to
     * getActorActivityResult.
     */
    private inner class AddActorViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val addActorButton: Button = itemView.findViewById(R.id.addActorButton)

        init {
            addActorButton.setOnClickListener {
                getActorActivityResult.launch(1)
            }
        }
    }

    /**
     * The view types match getItemViewType. The segment indices are the positions of the core and
     * custom buttons in the segmented group.
     */
    companion object {
        const val VIEWTYPE_EDIT_ACTOR: Int = 0
        const val VIEWTYPE_ADD_ACTOR: Int = 1

        const val SEGMENT_INDEX_CORE_CAST: Int = 0
        const val SEGMENT_INDEX_CUSTOM_CAST: Int = 1
    }
}
