/*
 * Hosts an edit dialog for one box set: its display and sort names, barcode, release date, front
 * and back covers, and the order of the movies it holds. bindViews builds three tabbed panels,
 * adds the date and barcode editors to their containers, sets up a drag-to-reorder movie list and
 * then calls fillFields. fillFields loads the box set's movies from the database plus the current
 * collectible into the shared movies list, sorted by boxSetOrder. Drags swap entries in that list,
 * and a movie's index in it is its new boxSetOrder. didValuesChange compares the editors with the
 * stored box set, and setChanges writes them back, saving each movie that moved.
 */
package com.renvinia.android.edit

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZStringUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.BoxSet
import com.renvinia.android.entity.Movie
import com.renvinia.android.fragment.DatePickerFragment
import com.renvinia.android.fragment.ManagePickListDetailFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.BarcodeScanPopUpFragment
import com.renvinia.android.main.BarcodeScanPopUpFragmentMovies
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.javamobile.android.movies.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.util.HashSet
import java.util.Collections
import kotlin.collections.sortedBy

/**
 * Fills in the base dialog's hooks for layout, binding, filling, change detection and saving,
 * working on the base's lookUpItem, collectible and database.
 */
class ManagePickListBoxSetFragment : ManagePickListDetailFragment() {
    companion object {
        const val FRAGMENT_TAG_BARCODE_SCANNER = "FRAGMENT_TAG_BARCODE_SCANNER"
        /**
         * Request code for the camera permission request, matched again in
         * onRequestPermissionsResult before the scanner opens.
         */
        const val PERMISSION_REQUEST_CAMERA = 345
    }

    /**
     * Read only once, near the end of bindViews, so it must be set before the views are bound;
     * after that, changing it has no effect.
     */
    var startInMoviesTab = false

    private lateinit var filePathHelper: FilePathHelper

    private lateinit var displayNameEditText: TextInputEditText
    private lateinit var sortnameEditText: TextInputEditText
    private lateinit var releaseDateEdit: EditDateView
    private lateinit var barcodeEdit: EditBarcodeField

    /**
     * Stays null until fillFields runs. Index i in this list is the boxSetOrder that setChanges
     * gives that movie. The adapter, the drag callback, didValuesChange and setChanges all read
     * it.
     */
    private var movies: List<Movie>? = null
    private val adapter = MovieRecyclerViewAdapter()

    private lateinit var tabLayout: TabLayout
    private lateinit var editBoxSetCoversFragment: EditBoxSetCoversFragment

    private lateinit var detailTab: TabLayout.Tab
    private lateinit var moviesTab: TabLayout.Tab
    private lateinit var coverTab: TabLayout.Tab

    private lateinit var detailPanel: View
    private lateinit var moviesPanel: View
    private lateinit var coverPanel: LinearLayout

    private var recyclerView: RecyclerView? = null

    private lateinit var frameLayout: FrameLayout

    override fun getLayoutResourceID(): Int {
        return R.layout.fragment_manage_pick_list_boxset
    }

    override fun dismissOnTouchOutside(): Boolean {
        return false
    }

    override fun desiredDialogWidthDP(): Int {
        return 520
    }

    override fun bindViews() {
        super.bindViews()

        // The covers editor is looked up in the child manager first and then in the parent. The
        // second lookup uses a plain cast, so one of the two managers must hold it.
        editBoxSetCoversFragment = childFragmentManager.findFragmentById(R.id.editCoversFragment) as? EditBoxSetCoversFragment
                ?: parentFragmentManager.findFragmentById(R.id.editCoversFragment) as EditBoxSetCoversFragment

        tabLayout = getViewForID(R.id.tabLayout) as TabLayout
        frameLayout = getViewForID(R.id.framelayout) as FrameLayout
        detailPanel = getViewForID(R.id.panel1) as View
        moviesPanel = getViewForID(R.id.panel2) as View
        coverPanel = getViewForID(R.id.panel3) as LinearLayout

        displayNameEditText = getViewForID(R.id.mpl_displayname) as TextInputEditText
        sortnameEditText = getViewForID(R.id.mpl_sortname) as TextInputEditText

        // This container is optional. Without it, the date editor is still created and read when
        // saving, but it is never shown.
        val editDateContainer = getViewForID(R.id.editDateContainer) as? FrameLayout

        val context = requireContext()

        // The picker opens on the editor's current year, month and day, and the date the user
        // picks is written back into the editor's fields.
        releaseDateEdit = EditDateView(context, "Release Date", object : EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                val year = releaseDateEdit.dateYear
                val month = releaseDateEdit.dateMonth
                val day = releaseDateEdit.dateDay

                DatePickerFragment.newInstance(year, month, day) { _, newYear, newMonth, newDay ->
                    releaseDateEdit.dateYear = newYear
                    releaseDateEdit.dateMonth = newMonth
                    releaseDateEdit.dateDay = newDay
                }
                    .show(childFragmentManager, "fragment_tag_edit_date")
            }
        })

        if (editDateContainer != null) {
            releaseDateEdit.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f).apply {
                setMarginsDp(4, 2)
            }

            editDateContainer.addView(releaseDateEdit)
        }

        val barcodeContainer = getViewForID(R.id.editBarcodeContainer) as? FrameLayout

        barcodeEdit = EditBarcodeField(context, "ISBN")
        // With the camera permission already granted, the scanner opens at once. Otherwise the
        // flow goes on in the rationale dialog or in onRequestPermissionsResult.
        barcodeEdit.listener = object : EditBarcodeField.Listener {
            override fun barcodeButtonClicked() {
                if (checkCameraPermissions()) {
                    showBarcodeScanPopUpFragment()
                }
            }
        }

        if (barcodeContainer != null) {
            barcodeEdit.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f).apply {
                setMarginsDp(4, 2)
            }

            barcodeContainer.addView(barcodeEdit)
        }

        recyclerView = getViewForID(R.id.recyclerView) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.addItemDecoration(DividerItemDecoration(context, 1, 2))
        recyclerView?.adapter = adapter
        // Lets the user drag rows to reorder them, using the callback defined further down.
        ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView)

        // Registered before any tab is added. Each selection hides all three panels and then shows
        // the one that matches.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                detailPanel.visibility = View.GONE
                moviesPanel.visibility = View.GONE
                coverPanel.visibility = View.GONE

                if (tab == detailTab) {
                    detailPanel.visibility = View.VISIBLE
                } else if (tab == moviesTab) {
                    moviesPanel.visibility = View.VISIBLE

                    // The keyboard is closed through the frame layout's window token, so it does
                    // not stay open over the Movies panel.
                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    inputMethodManager?.hideSoftInputFromWindow(frameLayout.windowToken, 0)
                } else if (tab == coverTab) {
                    coverPanel.visibility = View.VISIBLE

                    val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    inputMethodManager?.hideSoftInputFromWindow(frameLayout.windowToken, 0)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Adding the first tab can select it and fire the listener above, which compares against
        // all three tab fields. For that reason, all three tabs are created before any of them is
        // added.
        detailTab = tabLayout.newTab().setText("Details")
        moviesTab = tabLayout.newTab().setText("Movies")
        coverTab = tabLayout.newTab().setText("Covers")
        tabLayout.addTab(detailTab)
        tabLayout.addTab(moviesTab)
        tabLayout.addTab(coverTab)

        if (startInMoviesTab) {
            moviesTab.select()
        } else {
            detailTab.select()
        }

        // The search query fills the name first. fillFields then overwrites it when lookUpItem is
        // a BoxSet, so the query stays only when no box set is being edited.
        displayNameEditText.setText(mQueryString)
        fillFields()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Taken in onCreate so that it is ready before setChanges uses it to store or clear cover
        // files.
        filePathHelper = CLZApplicationMovies.instance.filePathHelper
    }

    /**
     * Removes the covers editor from whichever manager holds it. commitAllowingStateLoss lets the
     * removal go through even after the state has been saved.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if (childFragmentManager.findFragmentById(R.id.editCoversFragment) != null) {
            childFragmentManager
                .beginTransaction()
                .remove(editBoxSetCoversFragment)
                .commitAllowingStateLoss()
        }
        if (parentFragmentManager.findFragmentById(R.id.editCoversFragment) != null) {
            parentFragmentManager
                .beginTransaction()
                .remove(editBoxSetCoversFragment)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Left empty because didValuesChange compares the editors directly with lookUpItem instead of
     * with a snapshot.
     */
    override fun recordInitialValues() {}

    /**
     * Checks for an existing item of the same lookup class under the trimmed display name.
     */
    override fun lookupItemExists(): Boolean {
        val database = database
        return database.lookUpItemExists(trimmedString(displayNameEditText), mManagePickListInfo.lookupItemClass)
    }

    /**
     * Only the display name counts as identifying. Sort name, barcode, date and covers do not.
     */
    override fun didChangeIdentifyingFields(): Boolean {
        return !CLZStringUtils.equals(trimmedString(displayNameEditText), lookUpItem.displayName)
    }

    /**
     * Writes the edited values onto the box set. For each cover, a pending clear takes priority;
     * otherwise a pending path is applied only if that file exists; otherwise the cover is left as
     * it was.
     */
    override fun setChanges() {
        val boxSet = lookUpItem as? BoxSet
        if (boxSet != null) {
            boxSet.setHasCustomCover(editBoxSetCoversFragment.hasCustomFrontCover)
            val frontCoverPath = editBoxSetCoversFragment.frontCoverPathToSave
            if (editBoxSetCoversFragment.shouldClearFrontCover()) {
                boxSet.clearFrontCover(filePathHelper)
            } else if (frontCoverPath != null && File(frontCoverPath).exists()) {
                boxSet.setFrontCoverFile(File(frontCoverPath), true, filePathHelper)
            }

            boxSet.setHasCustomBackCover(editBoxSetCoversFragment.hasCustomBackCover)
            val backCoverPath = editBoxSetCoversFragment.backCoverPathToSave
            if (editBoxSetCoversFragment.shouldClearBackCover()) {
                boxSet.clearBackCover(filePathHelper)
            } else if (backCoverPath != null && File(backCoverPath).exists()) {
                boxSet.setBackCoverFile(File(backCoverPath), true, filePathHelper)
            }

            boxSet.setDisplayNameAndSortName(trimmedString(displayNameEditText), trimmedString(sortnameEditText))
            // A null barcode is stored as an empty string, the same default that didValuesChange
            // uses when comparing.
            boxSet.setBarcode(barcodeEdit.value ?: "")

            boxSet.releaseYear = releaseDateEdit.dateYear
            boxSet.releaseMonth = releaseDateEdit.dateMonth
            boxSet.releaseDay = releaseDateEdit.dateDay
        }

        // Renumbers the movies by list index and saves at once only those whose order changed. For
        // example, dragging C to the top of [A(0), B(1), C(2)] gives [C, A, B], and all three are
        // saved with 0, 1 and 2. This loop runs even when lookUpItem is not a BoxSet.
        val moviesCount = movies?.count() ?: 0
        for (i in 0 until moviesCount) {
            val movie = movies?.get(i)
            if (movie != null && movie.boxSetOrder != i) {
                movie.boxSetOrder = i
                movie.isDirty = true

                database.saveCollectibleChanges(movie)
            }
        }
    }

    /**
     * Returns true as soon as any field differs from the stored box set. After that, it checks for
     * moved movies and for pending cover actions. When lookUpItem is not a BoxSet, it returns
     * false even if the movies were reordered.
     */
    override fun didValuesChange(): Boolean {
        val boxSet = lookUpItem as? BoxSet
        if (boxSet != null) {
            val oldReleaseYear = boxSet.releaseYear
            val currentReleaseYear = releaseDateEdit.dateYear
            val currentReleaseMonth = releaseDateEdit.dateMonth
            val currentReleaseDay = releaseDateEdit.dateDay

            val barcode = barcodeEdit.value ?: ""

            if (!CLZStringUtils.equals(trimmedString(displayNameEditText), boxSet.displayName)
                || !CLZStringUtils.equals(trimmedString(sortnameEditText), boxSet.rawSortName)
                || !CLZStringUtils.equals(barcode, boxSet.barcode)
                || oldReleaseYear != currentReleaseYear
                || boxSet.releaseMonth != currentReleaseMonth
                || boxSet.releaseDay != currentReleaseDay
                || boxSet.hasCustomCover != editBoxSetCoversFragment.hasCustomFrontCover
                || boxSet.hasCustomBackCover() != editBoxSetCoversFragment.hasCustomBackCover
            ) {
                return true
            }

            // A single movie whose index differs from its boxSetOrder marks the order as changed.
            // For example, [B(1), A(0)] after a drag counts as a change.
            var didChangeSortOrder = false
            val moviesCount = movies?.count() ?: 0
            for (i in 0 until moviesCount) {
                val movie = movies?.get(i)
                if (movie != null && movie.boxSetOrder != i) {
                    didChangeSortOrder = true
                }
            }

            // Any pending clear or new cover path counts as a change, even if the chosen file
            // turns out not to exist when setChanges runs.
            val didSelectCustomCover = editBoxSetCoversFragment.shouldClearFrontCover()
                    || editBoxSetCoversFragment.shouldClearBackCover()
                    || editBoxSetCoversFragment.frontCoverPathToSave != null
                    || editBoxSetCoversFragment.backCoverPathToSave != null

            return didSelectCustomCover || didChangeSortOrder
        }
        return false
    }

    override fun getEnteredDisplayName(): String {
        return trimmedString(displayNameEditText)
    }

    /**
     * The name is trimmed before this check, so a name of only spaces counts as empty.
     */
    override fun hasEmptyField(): Boolean {
        return TextUtils.isEmpty(trimmedString(displayNameEditText))
    }

    override fun getFirstEditText(): EditText {
        return displayNameEditText
    }

    /**
     * Can be called before bindViews has bound the editors. In that case it returns, and bindViews
     * calls it again at its end.
     */
    override fun fillFields() {
        if (!this::displayNameEditText.isInitialized) return

        // Filled with the box set's movies first. The loop below then adds the current collectible
        // only if no movie already in the set has the same id, so the movie being edited always
        // appears exactly once.
        val movieSet = HashSet<Movie>()

        val boxSet = lookUpItem as? BoxSet
        if (boxSet != null) {
            editBoxSetCoversFragment.boxSet = boxSet
            displayNameEditText.setText(boxSet.displayName)
            sortnameEditText.setText(boxSet.rawSortName)
            barcodeEdit.value = boxSet.barcode

            releaseDateEdit.setDate(boxSet.releaseYear, boxSet.releaseMonth, boxSet.releaseDay)

            val database = database
            if (database is MovieDatabase) {
                movieSet.addAll(database.getMoviesForBoxSet(boxSet))
            }
        }

        val movie = collectible as? Movie
        if (movie != null) {
            var containsMovie = false
            for (m in movieSet) {
                if (movie.id == m.id) {
                    containsMovie = true
                }
            }

            if (!containsMovie) {
                movieSet.add(movie)
            }
        }

        // Sorted by each movie's stored boxSetOrder. A newly added movie lands wherever its
        // current order value places it.
        movies = movieSet.sortedBy { it.boxSetOrder }
        // The covers editor loads after its boxSet has been assigned above, and it loads even when
        // there is no box set.
        editBoxSetCoversFragment.loadData()
        adapter.notifyDataSetChanged()
    }

    /**
     * Reads the shared movies list at bind time, so a swap in that list shows up as soon as the
     * moved rows are notified.
     */
    inner class MovieRecyclerViewAdapter : RecyclerView.Adapter<MovieViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.mpl_boxset_edit_movie_viewholder, parent, false)

            return MovieViewHolder(view)
        }

        override fun getItemCount(): Int {
            return movies?.size ?: 0
        }

        override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
            val movie = movies?.get(position) ?: return

            // Positions are shown starting from 1: adapter position 0 is labelled "1".
            holder.numberTextView?.text = (position + 1).toString()
            holder.titleTextView?.text = movie.title
        }
    }

    class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both views are nullable, so binding skips a label the row layout does not provide.
         */
        val numberTextView: TextView? = itemView.findViewById(android.R.id.text1)
        val titleTextView: TextView? = itemView.findViewById(android.R.id.text2)
    }

    /**
     * Allows vertical dragging only. No swipe flags are set, so onSwiped is never used.
     */
    private val itemTouchCallback: ItemTouchHelper.Callback = object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN or ItemTouchHelper.UP)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Swaps the two entries in the shared list, then moves the rows. Moving a row does not
            // rebind it, so the position labels are refreshed afterwards.
            Collections.swap(movies, (viewHolder.adapterPosition), target.adapterPosition)
            adapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
            updatePositionLabels()

            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}
    }

    /**
     * Relabels only the holders currently attached for each adapter position. Rows off screen get
     * their number in onBindViewHolder when they are bound again.
     */
    fun updatePositionLabels() {
        for (i in 0 until adapter.itemCount) {
            (recyclerView?.findViewHolderForAdapterPosition(i) as? MovieViewHolder)?.numberTextView?.text = (i + 1).toString()
        }
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it shows a
     * rationale dialog or asks directly, and returns false, so the scanner then opens from
     * onRequestPermissionsResult. Without an activity, it returns false and does nothing.
     */
    private fun checkCameraPermissions(): Boolean {
        val activity = activity ?: return false

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                ThreeButtonDialogFragment
                    .newInstance(
                        "Permissions needed",
                        "CLZ Comics needs the camera permission for barcode scanning",
                        mCameraPermissionDialogListener
                    )
                    .show(childFragmentManager)
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 345)
            }
            return false
        }
        return true
    }

    /**
     * Asks again for the camera permission once the user accepts the rationale dialog.
     */
    private val mCameraPermissionDialogListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(aDialogFragment: ThreeButtonDialogFragment) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Opens the scanner only for this request code, and only when the first result is a grant.
        // An empty result array, as when the request is interrupted, is ignored.
        if (requestCode == PERMISSION_REQUEST_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showBarcodeScanPopUpFragment()
        }
    }

    /**
     * Extension support is turned off for this scan. A scanned code closes the pop-up and replaces
     * the barcode field's value, which counts as a change in didValuesChange.
     */
    private fun showBarcodeScanPopUpFragment() {
        val barcodeScanPopUpFragment = BarcodeScanPopUpFragmentMovies()
        barcodeScanPopUpFragment.extensionSupport = false
        barcodeScanPopUpFragment.listener = object : BarcodeScanPopUpFragment.Listener {
            override fun didScanBarcode(popUpFragment: BarcodeScanPopUpFragment, barcode: String) {
                popUpFragment.dismiss()
                barcodeEdit.value = barcode
            }
        }
        barcodeScanPopUpFragment.show(childFragmentManager, FRAGMENT_TAG_BARCODE_SCANNER)
    }
}
