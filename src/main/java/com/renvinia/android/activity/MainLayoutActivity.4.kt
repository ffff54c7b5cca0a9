package com.renvinia.android.activity

import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.ActionMode
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.renvinia.R
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.PartialResult
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.CollectibleDetailFragment
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.FolderItemFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.License
import com.renvinia.android.main.BackdropCrossFadeLayout
import com.renvinia.android.main.DrawerMenuView
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.roboguice.FolderProvider
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.sorting.SortOptionProvider
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.util.Prefs
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {

    protected var actionMode: ActionMode? = null
    protected lateinit var backdropCrossFadeLayout: BackdropCrossFadeLayout

    protected var currentSelectionModeFragment: SelectionModeFragment? = null
    protected var mRootListOnCollectiblePickListener: CollectibleListFragment.OnCollectiblePickListener? = null
        private set
    internal lateinit var database: Database
    protected lateinit var detailFragment: CollectibleDetailFragment

    private lateinit var folderProvider: FolderProvider


    protected lateinit var layoutManager: LayoutManager
    protected lateinit var listFragment: CollectibleListFragment

    protected lateinit var mDrawerContentContainer: LinearLayout
    protected lateinit var mDrawerLayout: DrawerLayout
    protected lateinit var mTabletSearchView: CLZSearchView
    protected lateinit var phoneSelectionButton: ImageButton
    internal lateinit var prefs: Prefs


    private var rootCollectibleIdCache: RootCollectibleIdSet? = null
    private var shouldClearCollectibleIdCache = false

    var searchView: CLZSearchView? = null
        private set

    protected lateinit var sortOptionProvider: SortOptionProvider
    protected var syncStateData: CloudSyncService.SyncStateData? = null
    @JvmField
    var subCollections : List<SubCollectionBase> = emptyList()
    private val folderedCollectiblesCache = FolderedCollectiblesCache()


    private var partialResultsCache: PartialResultsCache? = null

    /**
     * Pairs the fetched ids with the filter they were stored under, so a later call can check
     * whether they can be reused.
     */
    class RootCollectibleIdSet(val collectibleIds: TIntList, val filter: DatabaseFilter)

    /**
     * Contract for a fragment that supports multi-select, letting the activity drive the
     * select-all or none button, the bottom bar and the selection count.
     */
    interface SelectionModeFragment {
        val fragment: Fragment
        val selectedCollectibles: TIntList
        val allCollectibles: TIntList
        fun getNumSelected() : Int
        fun setNumSelected(numSelected: Int)
        fun areAllCollectiblesSelected(): Boolean
        fun toggleSelection()
        fun setSelectButtonToSelectAll()
        fun setSelectButtonToSelectNone()
        fun setInSelectionMode(selectionMode: Boolean)
        fun showSelectionBottomBar()
        fun hideSelectionBottomBar()
    }

    
    
    protected fun addManageCollectionsToDrawerMenu() {
        var imagePath : String? = null

        val currentCollection = subCollections.firstOrNull { it.hash == prefs.currentCollectionHash }

        // The "Current:" label is added only when the stored hash matches a sub-collection and
        // more than one exists. With a single collection there is nothing to switch between.
        if (currentCollection != null && subCollections.size > 1) {
            imagePath = "Current: " + currentCollection.displayName
        }

        // The drawer is closed before the activity opens, so it is not left open behind the new
        // screen.
        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_manage_collections, "Manage Collections", imagePath) {
            mDrawerLayout.closeDrawers()
            showManageCollectionsActivity()
        })
    }

    fun getFolders(): List<Folder> {
        return prefs.getSelectedFolders(folderProvider)
    }

    open fun getSearchViewHintText(): String {
        return "Search..."
    }

    /**
     * Runs on the IO dispatcher, so the cache fields are read and written from a background thread
     * while the caller suspends.
     */
    suspend fun getRootCollectibleIdSet(filter: DatabaseFilter): RootCollectibleIdSet {
        return withContext(Dispatchers.IO) {
            val cache = rootCollectibleIdCache

            // Reuse the cached ids while the filter is unchanged and no reset was requested
            if (!shouldClearCollectibleIdCache && cache != null && filter == cache.filter) {
                return@withContext cache
            }

            // The reset request is consumed before reloading, so one request causes exactly one
            // fresh database query.
            shouldClearCollectibleIdCache = false

            val collectibleIds = database.getCollectibleIdsForFilter(currentDatabaseFilter)
            val newCache = RootCollectibleIdSet(collectibleIds, currentDatabaseFilter)
            rootCollectibleIdCache = newCache

            newCache
        }
    }

    suspend fun getPartialResultsForCollectibleIds(
        collectibleIds: TIntList,
        sortOption: SortOption<*>,
        license: License
    ): List<PartialResult> {
        return withContext(Dispatchers.IO) {
            val cache = partialResultsCache

            // The cache is rebuilt when the sort option changes or when the license's CovrPrice
            // access differs. Licenses are compared only by that capability, so a different
            // license with the same access keeps the cache.
            if (cache == null ||
                cache.sortOption != sortOption ||
                cache.license.canAccessCovrPriceFunctionality() != license.canAccessCovrPriceFunctionality()) {

                val newCache = PartialResultsCache(sortOption, license)
                partialResultsCache = newCache
                // A fresh cache is queried right away, so the first call after a change always
                // goes to the database through the new cache.
                return@withContext newCache.getPartialResultsFor(collectibleIds, database)
            }

            cache.getPartialResultsFor(collectibleIds, database)
        }
    }

    suspend fun sortPartialResults(
        partialResults: List<PartialResult>,
        sortOption: SortOption<*>,
        sortAsc: Boolean,
        sortSettings: SortSettings
    ): List<PartialResult> {
        // Sorting runs on the IO dispatcher; the caller suspends until the sorted list is
        // returned.
        return withContext(Dispatchers.IO) {
            database.sortCollectiblesSync(partialResults, sortOption, sortAsc, sortSettings)
        }
    }
    

    protected fun getFolderedCollectiblesCache(): FolderedCollectiblesCache {
        return folderedCollectiblesCache
    }

    fun getMEmptyLocalCloudItemsListener(): ThreeButtonDialogFragment.OnButtonClickListener {
        return mEmptyLocalCloudItemsListener
    }

    fun setMEmptyLocalCloudItemsListener(listener: ThreeButtonDialogFragment.OnButtonClickListener) {
        mEmptyLocalCloudItemsListener = listener
    }

    protected fun getMFolderItemFragmentListener(): FolderItemFragment.FolderItemFragmentListener {
        return mFolderItemFragmentListener
    }

    /**
     * Lookup filters are cleared first, then an empty query is run, so the list reloads without
     * either restriction.
     */
    open fun shouldClearSearch() {
        clearLookUpItemFilters()
        searchOnQuery("")
    }

    private fun showBarcodeScanPopUpFragment(searchView: CLZSearchView) {
        val focusedView = searchView.findFocus()

        // The soft keyboard is hidden only when a view inside the search view has focus, so it
        // does not stay over the scanner popup.
        focusedView?.let {
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }

        val popUpFragment = getNewBarcodeScanPopUpFragment()
        popUpFragment.setExtensionSupport(hasExtensionSupportForBarcodeSearch())
        val myListener = ShowBarcodeScanPopUpListener(searchView, this)

        popUpFragment.setListener(myListener)

        // This tag identifies the popup in the support fragment manager.
        popUpFragment.show(supportFragmentManager, "FRAGMENT_TAG_BARCODE_SEARCH_SCANNER")
    }

}
