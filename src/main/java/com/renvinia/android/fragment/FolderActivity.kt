/*
 * Builds a list that mixes section headers and pickable folder sets from the prefs' multi-level
 * sets and the folder provider, and returns the tapped set to the caller. onCreate reads prefs and
 * the provider, buildRows fills the row list once, and the adapter draws each row from that list.
 * A folder row is ticked when its folders equal the selection saved in prefs. Tapping a row sends
 * the folder identifiers back in the result intent, and Contract turns them into Folders again
 * through the provider.
 */
package com.renvinia.android.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.RoboORMSherlockActivity
import com.renvinia.android.folder.Folder
import com.renvinia.android.roboguice.FolderProvider
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getMultiLevelFolderSets

/**
 * Lets the user pick how the main list is grouped: no folders, one of the multi-level folder sets,
 * or a single folder field. The pick is handed back as a FolderSet; the caller stores it.
 */
class FolderActivity : RoboORMSherlockActivity() {

    /**
     * Opens the picker; it needs nothing from the caller, the current choice is read from prefs.
     */
    class FolderActivityInput

    /**
     * Folders in navigation order; empty means no folders.
     */
    data class FolderSet(val folders: List<Folder>) {
        /**
         * The folder identifiers joined with commas in navigation order; for example, folders with
         * identifiers "a" and "b" give "a,b".
         */
        val identifiersString: String
            get() = folders.joinToString(",") { it.folderIdentifier }
    }

    class FolderActivityOutput(val folderSet: FolderSet)

    /**
     * Null when the user left without picking.
     */
    class Contract : ActivityResultContract<FolderActivityInput, FolderActivityOutput?>() {
        /**
         * The input carries nothing, so it is ignored; only the activity class is needed.
         */
        override fun createIntent(context: Context, input: FolderActivityInput): Intent {
            return Intent(context, FolderActivity::class.java)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): FolderActivityOutput? {
            // A result of null covers a cancel, a missing intent and a missing identifier list.
            if (resultCode != Activity.RESULT_OK || intent == null) {
                return null
            }
            // Identifiers the provider no longer knows are dropped. If none of them resolve, the
            // output holds an empty FolderSet, which is the same as picking "No Folders".
            val identifiers = intent.getStringArrayListExtra(RESULT_FOLDER_IDENTIFIERS) ?: return null
            val folderProvider = CLZApplication.getInstance().folderProvider
            return FolderActivityOutput(FolderSet(identifiers.mapNotNull { folderProvider.getFolderWithIdentifier(it) }))
        }
    }

    /**
     * One row of the list: a section title, or a set of folders to pick.
     */
    private class Row(val title: String, val folderSet: FolderSet?)

    /**
     * Both are assigned at the very start of onCreate, before super.onCreate and buildRows, which
     * read them.
     */
    private lateinit var prefs: Prefs
    private lateinit var folderProvider: FolderProvider
    /**
     * Filled once in onCreate, in display order. A row whose folderSet is null is a section
     * header, and the adapter indexes into this list directly.
     */
    private val rows = ArrayList<Row>()

    override fun isDialogActivity(): Boolean {
        return true
    }

    /**
     * prefs and folderProvider are fetched before super.onCreate, so they are already set when
     * buildRows and the adapter run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = CLZApplication.getInstance().prefs
        folderProvider = CLZApplication.getInstance().folderProvider
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_folders)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Select Folder Field"

        buildRows()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * "No Folders" first, then the multi-level sets, the most popular folders and all folders by
     * title. Sets naming a folder the provider no longer knows are left out.
     */
    private fun buildRows() {
        rows.add(Row("No Folders", FolderSet(emptyList())))

        // Each saved set is a list of identifiers and is kept only if every one resolves. For
        // example, a set of 3 identifiers with one unknown resolves to 2 folders, 2 differs from
        // 3, and the set is dropped. An empty set is dropped as well.
        val multiLevelSets = prefs.getMultiLevelFolderSets()
            .map { set -> set.mapNotNull { folderProvider.getFolderWithIdentifier(it) } to set.size }
            .filter { (folders, size) -> folders.isNotEmpty() && folders.size == size }
            .map { it.first }
        // The "Multi-level folders" header appears only when at least one set survives the filter.
        if (multiLevelSets.isNotEmpty()) {
            rows.add(Row("Multi-level folders", null))
            multiLevelSets.forEach { folders ->
                rows.add(Row(folders.joinToString(" / ") { it.folderTitle }, FolderSet(folders)))
            }
        }

        // This header is added even when there are no popular folders.
        rows.add(Row("Most popular", null))
        folderProvider.mostPopularFolders.forEach { rows.add(Row(it.folderTitle, FolderSet(listOf(it)))) }

        rows.add(Row("All folders", null))
        // The sort uses lowercased titles so case does not matter: "artist" comes before "Label",
        // although a plain sort would put the uppercase "Label" first.
        folderProvider.allFolders.sortedBy { it.folderTitle.lowercase() }
            .forEach { rows.add(Row(it.folderTitle, FolderSet(listOf(it)))) }
    }

    /**
     * Returns the identifiers in navigation order as a string list, which Contract.parseResult
     * reads back, and closes the picker.
     */
    private fun didPick(folderSet: FolderSet) {
        val intent = Intent()
        intent.putStringArrayListExtra(RESULT_FOLDER_IDENTIFIERS, ArrayList(folderSet.folders.map { it.folderIdentifier }))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Leaving through the Up button sets no result, so Contract reports null.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * One holder type serves both cell layouts.
     */
    private class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        /**
         * This view may be null. Section rows never touch it.
         */
        val checkedImageView: ImageView? = view.findViewById(R.id.checkedImageView)
    }

    private val adapter = object : RecyclerView.Adapter<RowViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // A null folderSet picks the section cell layout. Every other row uses the folder cell
            // layout.
            return if (rows[position].folderSet == null) VIEW_TYPE_SECTION else VIEW_TYPE_FOLDER
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val layout = if (viewType == VIEW_TYPE_SECTION) R.layout.folder_fragment_section_cell else R.layout.folder_fragment_folder_cell
            return RowViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val row = rows[position]
            holder.titleTextView.text = row.title
            // Section rows get only their title and no click listener.
            val folderSet = row.folderSet ?: return

            // The current choice is the one whose folders equal the saved selection.
            val isCurrent = prefs.getSelectedFolders(folderProvider) == folderSet.folders
            // INVISIBLE rather than GONE keeps the tick's space, so titles line up whether or not
            // the row is ticked.
            holder.checkedImageView?.visibility = if (isCurrent) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener { didPick(folderSet) }
        }
    }

    /**
     * The two view types match the two cell layouts used in onCreateViewHolder.
     */
    companion object {
        private const val RESULT_FOLDER_IDENTIFIERS = "RESULT_FOLDER_IDENTIFIERS"
        private const val VIEW_TYPE_SECTION = 0
        private const val VIEW_TYPE_FOLDER = 1
    }
}
