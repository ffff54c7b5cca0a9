package com.renvinia.android.activity

import android.animation.LayoutTransition
import android.content.Context
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.database.Database
import com.renvinia.android.database.PartialResult
import com.renvinia.android.database.QuickSearchResult
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.folder.FolderItemSortOption
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.License
import com.renvinia.android.main.CollectionsBarScrollBehavior
import com.renvinia.android.main.FabScrollBehavior
import com.renvinia.android.main.FolderTopBarListener
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.main.MenuDialogFragment
import com.renvinia.android.main.OnScrollListener
import com.renvinia.android.main.PickViewModeMenuDialogFragment
import com.renvinia.android.main.SelectionMenuDialogFragment
import com.renvinia.android.main.SortOptionsActivity
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.setNavigationState
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import java.util.LinkedList

abstract class MainLayoutActivity
protected constructor() : RoboORMSherlockActivity(),
    ActionBarDrawerToggle.DelegateProvider,
    ThreeButtonDialogFragment.OnButtonClickListener,
    IndeterminateProgressFragment.OnCancelListener,
    UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
    DeleteWorkFragment.DeleteWorkFragmentListener {
    
    lateinit var prefs: Prefs

    
    lateinit var database: Database

    private lateinit var mQuickSearchRecyclerView: RecyclerView
    private lateinit var mCoordinatorLayout: CoordinatorLayout

    private var searchView: CLZSearchView? = null

    private lateinit var sortingActivityLauncher: ActivityResultLauncher<SortOptionsActivity.SortOptionsActivityInput>

    // Caches partial results by collectible id. Each instance is tied to one sort option and
    // license, so build a new cache when either changes. Entries are never evicted.
    class PartialResultsCache(val sortOption: SortOption<*>, val license: License) {
        private val cache: MutableMap<Int, PartialResult> = LinkedHashMap()
        
        // The returned list is not in the order of collectibleIds: cached hits come first, then
        // fetched results in database order. For ids [3, 7, 9] with only 7 cached, the result is
        // [7, then 3 and 9 as returned]. Empty input returns an empty list without querying the
        // database.
        fun getPartialResultsFor(collectibleIds: TIntList, database: Database): List<PartialResult> {
            val result: MutableList<PartialResult> = ArrayList()
            var idsToFetch: TIntArrayList = TIntArrayList()
            
            val iterator = collectibleIds.iterator()
            while (iterator.hasNext()) {
                val id = iterator.next()
                val partialResult = cache.get(id)
                if (partialResult != null) {
                    result.add(partialResult)
                } else {
                    // An id that is listed twice and not cached is queued twice here.
                    idsToFetch.add(id)
                }
            }
            
            // Only ids missing from the cache go to the database, and only in one call.
            if (idsToFetch.size() > 0) {
                val fetchedPartialResults = database.getPartialResultsForCollectibleIds(idsToFetch, sortOption, license)
                for (partialResult in fetchedPartialResults) {
                    // Fetched results are keyed by their own id, so an id the database does not
                    // return is queried again on the next call.
                    cache.put(partialResult.id, partialResult)
                    result.add(partialResult)
                }
            }
            
            return result
        }
    }
    
    // Inner class, so it reads and changes the activity's fields, prefs and fragments directly.
    protected abstract inner class LayoutManager
    internal constructor() : FolderTopBarListener, ListTopBarListener {

        private var mShouldScrollToTop = false

        var searchView: CLZSearchView? = null

        private val mQuickSearchLayoutTransition = LayoutTransition()

        abstract fun updateActionButtons()

        abstract fun positionQuickSearch()

        fun setMShouldScrollToTop(mShouldScrollToTop: Boolean) {
            this.mShouldScrollToTop = mShouldScrollToTop
        }

        // Quick search is positioned at once. The selection menu and onboarding view are
        // positioned in a posted message, after the current layout pass has run. This must be
        // called on a thread with a Looper, because Handler() binds to the caller's looper.
        fun didChangeLayout() {
            this.positionQuickSearch()
            val handler = Handler()
            val mainLayoutActivity = this@MainLayoutActivity
            handler.post {
                this@LayoutManager.positionSelectionMenu()
                mainLayoutActivity.positionOnboardingView()
            }
        }

        abstract val layoutResourceId: Int

        abstract val listViewOnScrollListener: OnScrollListener

        abstract suspend fun getListHeaderText(navigationState: NavigationState): String

        abstract fun shouldShowListViewLink(navigationState: NavigationState): Boolean

        abstract fun onRootCollectiblePicked(partialResults: List<PartialResult>, selectedIndex: Int)
        abstract fun onShowAllItemPicked(listWithHeaderFragment: FolderItemController)

        abstract suspend fun findCollectibleAndSetCurrentFolderItem(collectibleId: Int)

        abstract fun userDidShakeDevice()

        // Does nothing unless the selection menu dialog is showing and the list fragment has a
        // select menu button to anchor it to.
        fun positionSelectionMenu() {
            val selectionMenuDialogFragment = this@MainLayoutActivity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_SELECTION_MENU_DIALOG_FRAGMENT")

            if (selectionMenuDialogFragment != null) {
                if (this@MainLayoutActivity.listFragment != null) {
                    if (this@MainLayoutActivity.listFragment.getSelectMenuButton() != null) {
                        (selectionMenuDialogFragment as SelectionMenuDialogFragment).setSource(this@MainLayoutActivity.listFragment.getSelectMenuButton()!!)
                    }
                }
            }
        }

        open fun onFolderItemPicked(folderItemFragment: FolderItemController, folderItem: FolderItem) {
            this@MainLayoutActivity.endSelectionMode()
            this@MainLayoutActivity.updateFolderViewInDrawer()

            // hide the keyboard if a view still has focus
            val currentFocus = this@MainLayoutActivity.getCurrentFocus()
            if (currentFocus != null) {
                val imm = this@MainLayoutActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0)
            }

            this@MainLayoutActivity.setShouldShowFloatingActionButtons(true)
            this@MainLayoutActivity.setShouldShowCollectionsBar(true)
            updateActionButtons()
        }

        open fun configureListFragmentTopBar(list: CollectibleListFragment) {
            list.setTopBarJumpToButtonVisible(false)
        }

        open fun init() {
            this@MainLayoutActivity.listFragment.setTopBarSortButtonVisible(true)
            this@MainLayoutActivity.listFragment.setTopBarChangeViewButtonVisible(false)
            this@MainLayoutActivity.listFragment.setScrollListener(this.listViewOnScrollListener)
        }

        abstract fun updateToolbar()

        abstract fun updateCollectionsBarVisibility()
        abstract fun configureActionButtons()
        abstract fun toolBarSelectionButtonPushed()
        abstract fun updateSelectionButtonVisibility()

        open fun menuHomeButtonPushed() {
        }

        open fun layoutChildViews() {}

        open fun quickSearchItemSelected(quickSearchResult: QuickSearchResult) {
            this@MainLayoutActivity.dismissKeyboardAndClearFocus()

            // The saved search and lookup filters are cleared so the picked result is not hidden
            // by an older query.
            prefs.setSavedSearchString(null)
            this@MainLayoutActivity.clearLookUpItemFilters()
        }

        open fun findAndShowId(uniqueId: Int) {
            // Stored before refreshRoot so the refresh sees the new focused id.
            prefs.setFocusedCollectibleUniqueID(uniqueId)
            this@MainLayoutActivity.refreshRoot()
        }

        abstract fun updateEditFloatingActionButton()

        abstract fun updateFloatingActionButtons()

        abstract fun updateBackdrop(backdrop: String)

        abstract fun updateDetailBackdrop(detailBackdrop: String)

        // With the transition set, adding or removing the quick search list is animated. Detaching
        // clears it so later changes apply without animation.
        fun attachQuickSearch() {
            mCoordinatorLayout.setLayoutTransition(mQuickSearchLayoutTransition)
            updateQuickSearchVisibility()
        }

        fun detachQuickSearch() {
            mCoordinatorLayout.setLayoutTransition(null)
            updateQuickSearchVisibility()
        }

        // The list is attached only while the adapter has items. The parent check keeps it from
        // being added twice, which would throw.
        open fun updateQuickSearchVisibility() {
            val searchViewAdded = mQuickSearchRecyclerView.getParent() != null
            val shouldShowQuickSearch = this@MainLayoutActivity.quickSearchAdapter.getItemCount() > 0

            if (shouldShowQuickSearch && !searchViewAdded) {
                mCoordinatorLayout.addView(mQuickSearchRecyclerView)
                // Keeps the results above the other coordinator children.
                mCoordinatorLayout.bringChildToFront(mQuickSearchRecyclerView)
            } else if (!shouldShowQuickSearch && searchViewAdded) {
                mCoordinatorLayout.removeView(mQuickSearchRecyclerView)
            }
        }

        open fun showSorting() {
            // Stays 0 when the current collection hash has no sub collection.
            var collectionTypeId = 0
            val subCollection = this@MainLayoutActivity.database.getSubCollection(prefs.getCurrentCollectionHash())

            if (subCollection != null) {
                collectionTypeId = subCollection.getCollectionTypeId()
            }

            // With a single sort option there is nothing to pick, so the button flips ascending
            // and descending instead of opening the picker.
            if (this@MainLayoutActivity.sortOptionProvider.sortOptions.size == 1) {
                prefs.setSavedSortOrderIsAscending(!prefs.getSavedSortOrderIsAscending(collectionTypeId), collectionTypeId)
                this@MainLayoutActivity.refreshAllFragments()
            } else {
                sortingActivityLauncher.launch(SortOptionsActivity.SortOptionsActivityInput(collectionTypeId))
            }

            // Selection mode ends whether the order was toggled or the picker was launched.
            this@MainLayoutActivity.endSelectionMode()
        }

        open fun onSortOptionPicked() {}

        open fun onBackStackChanged() {
            val youtubeFragment = this@MainLayoutActivity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_YOUTUBE")

            // if we are going into youtube fullscreen we need to do the following
            if (youtubeFragment != null) {
                val attrs = this@MainLayoutActivity.getWindow().getAttributes()
                // The fullscreen bit is set and cleared with bitwise or/and-not, so the other
                // window flags are kept.
                attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                this@MainLayoutActivity.getWindow().setAttributes(attrs)

                // Throws if the activity has no support action bar.
                this@MainLayoutActivity.getSupportActionBar()!!.hide()
            } else {
                this@MainLayoutActivity.getSupportActionBar()!!.show()
                val attrs = this@MainLayoutActivity.getWindow().getAttributes()
                attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                this@MainLayoutActivity.getWindow().setAttributes(attrs)
            }
        }

        abstract fun clearSearchesOnFolderItemControllers()

        abstract fun setupNavigationStack()

        abstract fun emptyAllFolderItemControllers()

        abstract fun inflateMenu(menu: Menu)

        abstract fun onBackPressed(): Boolean

        open fun onFolderPicked(folders: List<Folder>) {
            this@MainLayoutActivity.endSelectionMode()
            prefs.setSavedSearchString(null)
            this@MainLayoutActivity.clearLookUpItemFilters()
            searchView?.setQuery(null)

            // Both the toolbar search view and mTabletSearchView are cleared, so no query stays in
            // either layout.
            this@MainLayoutActivity.mTabletSearchView.setQuery(null)

            // A new folder starts from an empty navigation state.
            prefs.setNavigationState(NavigationState.empty)

            this@MainLayoutActivity.updateFolderViewInDrawer()
        }

        abstract fun didMoveCollectiblesToOtherCollection(collectibleIds: TIntList)

        abstract fun searchQueryCleared(searchView: CLZSearchView)

        // commitAllowingStateLoss lets this run after the state has been saved.
        // executePendingTransactions makes the removal finish before this returns.
        protected open fun removeFragmentForTag(tag: String?) {
            val fragment = this@MainLayoutActivity.getSupportFragmentManager().findFragmentByTag(tag)
            if (fragment != null) {
                val transaction = this@MainLayoutActivity.getSupportFragmentManager().beginTransaction()
                transaction.remove(fragment)
                transaction.setCustomAnimations(0, 0, 0, 0)
                transaction.commitAllowingStateLoss()
                this@MainLayoutActivity.getSupportFragmentManager().executePendingTransactions()
            }
        }

        protected open fun addFragmentForTag(fragment: Fragment, fragmentTag: String, layoutId: Int) {
            val transaction = this@MainLayoutActivity.getSupportFragmentManager().beginTransaction()
            // replace drops any fragment already in layoutId before adding this one.
            transaction.replace(layoutId, fragment, fragmentTag)
            transaction.setCustomAnimations(0, 0, 0, 0)
            transaction.commitAllowingStateLoss()
            this@MainLayoutActivity.getSupportFragmentManager().executePendingTransactions()
        }

        open fun removeAllNavigationFragments() {
            // once the state has been saved, leave the back stack alone
            if (!this@MainLayoutActivity.getSupportFragmentManager().isStateSaved()) {
                while (this@MainLayoutActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    this@MainLayoutActivity.getSupportFragmentManager().popBackStack()
                    // popBackStack is asynchronous. Without running pending transactions, the
                    // count would not drop and the loop would never end.
                    this@MainLayoutActivity.getSupportFragmentManager().executePendingTransactions()
                }
            }
        }

        abstract fun onPostRemove()

        abstract suspend fun refreshRoot()

        abstract fun quickSearchViewAllSelected()

        override fun onFolderTopBarBackButtonPushed() {

        }

        override fun onFolderTopBarFolderButtonPushed() {
            // always make sure we end selection mode when switching folder
            this@MainLayoutActivity.endSelectionMode()
            this@MainLayoutActivity.showFolders()
        }

        override fun onFolderTopBarFolderSortDidChange(folderItemSortOption: FolderItemSortOption) {
            // save the prefs
            this@MainLayoutActivity.endSelectionMode()
            prefs.setCurrentFolderSortOption(folderItemSortOption)
        }

        override fun onFolderTopBarFolderViewModeChanged(viewMode: CollectibleListFragment.ViewMode) {
            this@MainLayoutActivity.endSelectionMode()
        }

        override fun onFolderTopBarFolderFilterButtonPushed(filterButton: ImageButton) {
            this@MainLayoutActivity.onFolderTopBarFolderFilterButtonPushed(filterButton)
        }

        override fun onListTopBarBackButtonPushed() {
            // cool we have nothing to do here
        }

        override fun onListTopBarFolderButtonPushed() {
            this@MainLayoutActivity.showFolders()
        }

        override fun onListTopBarViewModeChanged(viewMode: CollectibleListFragment.ViewMode) {
            // Saved before the list is updated, so the mode survives a restart.
            prefs.setSavedViewMode(viewMode)
            this@MainLayoutActivity.listFragment.setViewMode(viewMode, true)
            this@MainLayoutActivity.supportInvalidateOptionsMenu()
            this@MainLayoutActivity.layoutManager.updateSelectionButtonVisibility()
            this@MainLayoutActivity.endSelectionMode()
        }

        override fun onListTopBarSortButtonPushed() {
            this.showSorting()
        }

        override fun onListTopBarJumpToButtonPushed() {

        }

        override fun onListTopBarChangeViewButtonPushed(source: View) {
            this@MainLayoutActivity.endSelectionMode()
            val pvmmdf = PickViewModeMenuDialogFragment(this@MainLayoutActivity)
            pvmmdf.setSource(source)
            pvmmdf.setAnchor(MenuDialogFragment.Anchor.TOP_RIGHT)
            pvmmdf.setListener(object : PickViewModeMenuDialogFragment.PickViewModeMenuDialogFragmentListener {
                override fun onViewModePicked(viewMode: CollectibleListFragment.ViewMode) {
                    // Routed through the top bar handler so a picked mode is saved and applied the
                    // same way as a direct change.
                    this@LayoutManager.onListTopBarViewModeChanged(viewMode)
                }
            })
            pvmmdf.show(this@MainLayoutActivity.getSupportFragmentManager(), "dingen")
        }
    }

    protected open inner class PhoneLayoutManager : LayoutManager() {
        lateinit var collectionsBarScrollBehavior: CollectionsBarScrollBehavior<View>
        lateinit var addFloatingActionButtonScrollBehavior: FabScrollBehavior<View>
        lateinit var syncFloatingActionButtonScrollBehavior: FabScrollBehavior<View>

        private var mSearchMenuItem: MenuItem? = null

        private var navigationStack: LinkedList<Fragment> = LinkedList()

        private var folderItemControllers: MutableList<FolderItemController> = ArrayList()

        override val layoutResourceId: Int = R.layout.activity_main

        override val listViewOnScrollListener: OnScrollListener = object : OnScrollListener {

            override fun onScrollStateChanged(scrollState: Int) {
                this@PhoneLayoutManager.addFloatingActionButtonScrollBehavior.setState(scrollState)
                this@PhoneLayoutManager.syncFloatingActionButtonScrollBehavior.setState(scrollState)
            }

            override fun onScroll(view: View?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Throws if view is null. All three behaviours get the same values so the
                // collections bar and both buttons move together.
                this@PhoneLayoutManager.addFloatingActionButtonScrollBehavior.onNestedScroll(null, view as View, null, 0, firstVisibleItem, -1, 0)
                this@PhoneLayoutManager.collectionsBarScrollBehavior.onNestedScroll(null, view, null, 0, firstVisibleItem, -1, 0)
                this@PhoneLayoutManager.syncFloatingActionButtonScrollBehavior.onNestedScroll(null, view, null, 0, firstVisibleItem, -1, 0)
            }
        }


    }
    
    
    public class LayoutVars(val layout: Layout, val viewMode: CollectibleListFragment.ViewMode)
}
