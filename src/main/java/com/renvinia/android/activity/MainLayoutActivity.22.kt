package com.renvinia.android.activity

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZUtils
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.QuickSearchResult
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.OnScrollListener
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.util.setNavigationState
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.view.DraggableSplitView
import com.renvinia.android.view.DraggableSplitViewListener
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import java.util.LinkedList
import kotlinx.coroutines.launch
import org.apache.commons.collections4.ListUtils

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    /**
     * Implemented by fragments that support multi-select of collectibles, giving access to the
     * selection and the select-all/none controls.
     */
    interface SelectionModeFragment {
        fun getFragment(): Fragment

        fun setInSelectionMode(inSelectionMode: Boolean)
        fun getSelectedCollectibles(): TIntList
        val allCollectibles: TIntList
        fun areAllCollectiblesSelected(): Boolean
        var numSelected: Int
        fun setSelectButtonToSelectAll()
        fun setSelectButtonToSelectNone()
        fun toggleSelection()

        fun showSelectionBottomBar()
        fun hideSelectionBottomBar()
    }



    lateinit var prefs: Prefs
    lateinit var iapHelper: IapHelper
    lateinit var pickListInfoProvider: PickListInfoProvider

    private lateinit var mPhoneToolbar: Toolbar
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mQuickSearchRecyclerView: androidx.recyclerview.widget.RecyclerView


    /**
     * Adapter for the quick search dropdown: an optional "show all" row followed by one row per
     * result. Subclasses supply both view holders.
     */
    abstract inner class QuickSearchAdapter: androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        private var VIEWTYPE_RESULT = 0
        private val VIEWTYPE_SHOW_ALL = 1
        private var mQuickSearchResults: List<QuickSearchResult>? = null
        var mCurrentSearchQuery: String? = null

        /**
         * A full refresh is needed because the number of rows, including the header row, can
         * change with each call.
         */
        fun setQuickSearchResults(quickSearchResults: List<QuickSearchResult>?, currentSearchQuery: String?) {
            mQuickSearchResults = quickSearchResults
            mCurrentSearchQuery = currentSearchQuery

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            // Any view type other than a result gets the "show all" holder.
            return if (viewType == VIEWTYPE_RESULT) {
                getResultViewHolder(parent)
            } else {
                getShowAllViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == VIEWTYPE_RESULT) {
                // Position 0 is the "show all" row, results start at 1
                val res = mQuickSearchResults!![position - 1]
                (holder as QuickSearchResultViewHolder).bindWithResult(res, mCurrentSearchQuery)
                // Holders are recycled, so the click listener is set again on every bind to
                // capture the result now shown.
                holder.itemView.setOnClickListener { layoutManager.quickSearchItemSelected(res) }
            } else if (viewType == VIEWTYPE_SHOW_ALL) {
                (holder as QuickSearchShowAllViewHolder).bindWithShowAll()
                holder.itemView.setOnClickListener { layoutManager.quickSearchViewAllSelected() }
            }
        }

        /**
         * The row count is zero when there are no results, otherwise one per result plus the
         * leading "show all" row: 3 results give 4 rows, with positions 1 to 3 mapping to results
         * 0 to 2.
         */
        override fun getItemCount(): Int {
            return if (ListUtils.emptyIfNull(mQuickSearchResults).size == 0) {
                0
            } else ListUtils.emptyIfNull(mQuickSearchResults).size + 1
        }

        override fun getItemViewType(position: Int): Int {
            // Position 0 is the "show all" row only when there is at least one row, so an empty
            // list never yields that view type.
            return if (itemCount > 0 && position == 0) {
                VIEWTYPE_SHOW_ALL
            } else VIEWTYPE_RESULT
        }

        protected abstract fun getResultViewHolder(parent: ViewGroup): androidx.recyclerview.widget.RecyclerView.ViewHolder
        protected abstract fun getShowAllViewHolder(parent: ViewGroup): androidx.recyclerview.widget.RecyclerView.ViewHolder
    }


    abstract class QuickSearchResultViewHolder(itemView: View): androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        abstract fun bindWithResult(result: QuickSearchResult, searchQuery: String?)
    }
    open class QuickSearchShowAllViewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder {
        protected var mTextView: TextView
        constructor(itemView: View) : super(itemView) {
            // The item layout must contain a TextView with id android.R.id.text1, otherwise this
            // cast throws.
            mTextView = itemView.findViewById<View>(android.R.id.text1) as TextView
        }

        open fun bindWithShowAll() {

        }
    }


    /**
     * Folder list host used in the split view; it reports itself as the view to resize and cannot
     * shrink below 200x200dp.
     */
    private class FolderListHostFrameLayout : FrameLayout, ResizableController {
        constructor(context: Context) : super(context) {}

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

        override fun getResizableView(): FolderListHostFrameLayout {
            return this
        }

        override val minimumSizeDp: Size
            get() = Size(200, 200)
    }


    /**
     * Phone layout that pushes one folder level at a time and shows the collectible list after the
     * deepest level.
     */
    protected open inner class PhoneLayoutManager: LayoutManager() {

        private var folderItemControllers: List<FolderItemController> = ArrayList()

        override suspend fun refreshRoot() {
            refreshRootImpl(this)
        }

        override fun searchQueryCleared(searchView: CLZSearchView) {

        }

        override fun quickSearchItemSelected(quickSearchResult: QuickSearchResult) {
            super.quickSearchItemSelected(quickSearchResult)

            // Tied to lifecycleScope, so the lookup is cancelled along with the activity.
            lifecycleScope.launch { quickSearchItemSelectedJob(quickSearchResult,this@PhoneLayoutManager,this@MainLayoutActivity) }
        }

        override fun quickSearchViewAllSelected() {
            // The scroll flag is set before the refresh so the refreshed fragments can act on it.
            mShouldScrollToTop = true
            searchView!!.setQuery(quickSearchAdapter.mCurrentSearchQuery)
            prefs!!.savedSearchString = quickSearchAdapter.mCurrentSearchQuery
            clearLookUpItemFilters()
            refreshAllFragments()
            // The results are cleared before the visibility update, so that update sees an empty
            // adapter.
            quickSearchAdapter.setQuickSearchResults(null, null)
            updateQuickSearchVisibility()
            val service = getSystemService(Context.INPUT_METHOD_SERVICE)
            val imm = if (service is InputMethodManager) service else null
            // The keyboard is hidden only when the service resolves to an InputMethodManager; then
            // the focus is dropped so it does not come back.
            imm?.hideSoftInputFromWindow(searchView!!.windowToken, 0)
            searchView!!.clearFocus()
        }

        override fun updateEditFloatingActionButton() {

        }

        override fun updateQuickSearchVisibility() {
            super.updateQuickSearchVisibility()
            updateActionButtons()
        }

        open fun shouldResetNavigationStack(): Boolean {
            return true
        }

        override suspend fun getListHeaderText(navigationState: NavigationState): String? {
            return null
        }

        override suspend fun findCollectibleAndSetCurrentFolderItem(collectibleId: Int) {
            findCollectibleAndSetCurrentFolderItemImpl(this,collectibleId)
        }

        override fun shouldShowListViewLink(navigationState: NavigationState): Boolean {
            return false
        }

        protected open fun getListTopBarText(dbSummary: String): String {
            return dbSummary
        }

        override fun showSorting() {
            super.showSorting()
        }

        override fun positionQuickSearch() {
            // No layout is done until a search view exists.
            val sv = searchView ?: return
            val svTop = Companion.getRelativeTop(mCoordinatorLayout, searchView)
            val yOffset = svTop + sv.height
            val lp = mQuickSearchRecyclerView.layoutParams as CoordinatorLayout.LayoutParams
            // The list is placed at the bottom edge of the search view, measured within the
            // coordinator layout, and raised 16dp so it overlaps that edge.
            lp.topMargin = yOffset - CLZUtils.convertDpToPixel(16)
            // The list is 90% of the toolbar width and centred: a 1000px toolbar gives a width of
            // 900 and a left margin of 50.
            lp.width = (mPhoneToolbar.width * 0.9).toInt()
            lp.leftMargin = ((mPhoneToolbar.width - lp.width) / 2.0).toInt()

            mQuickSearchRecyclerView.layoutParams = lp
        }

        override fun onFolderItemPicked(folderItemFragment: FolderItemController, folderItem: FolderItem) {
            super.onFolderItemPicked(folderItemFragment, folderItem)
            val fragmentIndex = folderItemControllers.indexOf(folderItemFragment)
            val fragmentCount = fragmentIndex
            // The controller's index is used as the step count: the stored state is cut back to
            // the levels above this one before the picked item is appended. A pick at index 1
            // keeps one step and then adds a second.
            val navigationState = prefs!!.getNavigationState().stateWithMaxSteps(fragmentCount).stateWithAppendedChosenFolderItem(folderItem.stub)
            prefs!!.setNavigationState(navigationState)
            // Picking in the last controller ends the folder drill-down and shows the collectible
            // list instead of another folder level.
            val isLast = folderItemFragment == folderItemControllers.last()
            if (isLast) { // deepest folder level: show the collectible list
                pushFragmentIn(listFragment, "FRAGMENT_TAG_ROOT_LIST", true)
                listFragment.setTopBarBackButtonVisible(true)
                listFragment.setTopBarFolderButtonVisible(false)
                listFragment.scrollToTop()
                listFragment.clearList()
                increaseLoadCount()
                // Launched in lifecycleScope, so the job is cancelled if the activity is destroyed
                // before it finishes.
                lifecycleScope.launch { folderItemRootJob(this@PhoneLayoutManager,folderItem,navigationState,this@MainLayoutActivity) }
            } else {
                val folders = folders
                val sortType = prefs!!.currentFolderSortOption
                val nextFragmentNumber = folderItemControllers.indexOf(folderItemFragment) + 1
                val newFolderItemFragment = folderItemControllers[nextFragmentNumber]
                pushFragmentIn(newFolderItemFragment.fragment, "FRAGMENT_TAG_FOLDER_$nextFragmentNumber", true)
                configureFolderItemController(newFolderItemFragment, false)
                newFolderItemFragment.setFolderItems(folders[fragmentCount], null)
                newFolderItemFragment.setEditLookUpItemButtonVisible(pickListInfoProvider.managePickListInfoForFolder(folders[fragmentCount]) != null)
                newFolderItemFragment.setShowAllTitle(getAllFoldersOrCollectiblesTitleForNavigationState(navigationState))
                newFolderItemFragment.setBreadCrumbData(generateBreadCrumbLabelsForFragment(newFolderItemFragment.fragment,folders,0))
                newFolderItemFragment.setShowSortNames(prefs!!.displayShowSortNames)
                increaseLoadCount()
                lifecycleScope.launch { folderItemPickedJob(this@MainLayoutActivity,folders,navigationState,newFolderItemFragment,nextFragmentNumber,this@PhoneLayoutManager) }
            }
        }
    }



    /**
     * Holds collectible ids together with the filter they belong to.
     */
    class RootCollectibleIdSet(val collectibleIds: TIntList, val filter: DatabaseFilter)



    /**
     * Tablet layout built from two draggable split views, keeping its own stack of shown
     * fragments.
     */
    protected open inner class TabletLayoutManager : LayoutManager(), DraggableSplitViewListener {
        private val layoutResourceId: Int
        private var mActionButtonsConfigured = false
        private val mSplitView1 = DraggableSplitView(this@MainLayoutActivity)
        private val mSplitView2 = DraggableSplitView(this@MainLayoutActivity)
        private val folderListHostFrameLayout = FolderListHostFrameLayout(this@MainLayoutActivity)
        private val listViewOnScrollListener: OnScrollListener

        private var collectionsBarWrapper: View? = null
        private var folderItemControllers: List<FolderItemController> = ArrayList()
        private var navigationStack: LinkedList<Fragment> = LinkedList()

    }


}
