package com.renvinia.android.activity

import android.os.Handler
import android.view.Menu
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.database.PartialResult
import com.renvinia.android.database.QuickSearchResult
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.navigationState
import com.renvinia.android.view.DraggableSplitViewListener
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import java.util.ArrayList
import kotlinx.coroutines.launch

abstract class MainLayoutActivity : RoboORMSherlockActivity(),
        ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener,
        IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
        DeleteWorkFragment.DeleteWorkFragmentListener {

    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mTabletToolbar: Toolbar
    private lateinit var mQuickSearchRecyclerView: RecyclerView

    lateinit var prefs: Prefs

    private var mCurrentToolbar: Toolbar? = null

    /**
     * Keeps the root collectible ids together with the filter that produced them.
     */
    class RootCollectibleIdSet(val collectibleIds: TIntList, val filter: DatabaseFilter)

    protected open inner class TabletLayoutManager : LayoutManager(), DraggableSplitViewListener {

        open suspend fun findCollectibleAndSetCurrentFolderItem(aCollectibleID: Int): Boolean {
            val folders = folders

            // Get the current navigation state if we have any folders.
            // If there are no folders, look for it in the root collectibles.
            val navigationState: NavigationState = if (folders.isNotEmpty()) {
                prefs.navigationState
            } else {
                val rootIds = getRootCollectibleIdSet(currentDatabaseFilter)
                if (rootIds.collectibleIds.contains(aCollectibleID)) {
                    prefs.navigationState = NavigationState.empty
                    prefs.focusedCollectibleUniqueID = aCollectibleID
                    return true
                }
                return false
            }

            // We have folders, traverse navigation state to find parent that contains collectible.
            var newNavigationState = navigationState
            // Walks up the navigation path. Each pass looks up the data set for the current steps
            // and then drops the last step. So when a level's set contains the collectible, the
            // state ends one level above it. If no level contains it, the state ends empty and the
            // descent below starts from the root.
            if (newNavigationState.navigationSteps.isNotEmpty()) {
                do {
                    val cache = folderedCollectiblesCache
                    val rootIds = getRootCollectibleIdSet(currentDatabaseFilter)
                    val folderItemDataSet = cache.getFolderItemDataSetFor(
                        rootIds.collectibleIds,
                        folders,
                        newNavigationState.navigationSteps,
                        prefs.sortingIgnoreLookUpItemSortNames
                    )

                    newNavigationState = newNavigationState.stateWithLastStepDropped()
                } while (!folderItemDataSet.collectibleIds.contains(aCollectibleID) && newNavigationState.navigationSteps.isNotEmpty())
            }

            // Traverse navigation state to select collectible.
            if (newNavigationState.navigationSteps.size != folders.size) {
                do {
                    val cache = folderedCollectiblesCache
                    val rootIds = getRootCollectibleIdSet(currentDatabaseFilter)
                    val folderItemDataSet = cache.getFolderItemDataSetFor(
                        rootIds.collectibleIds,
                        folders,
                        newNavigationState.navigationSteps,
                        prefs.sortingIgnoreLookUpItemSortNames
                    )

                    if (folderItemDataSet.collectibleIds.contains(aCollectibleID)) {
                        val folderItem = folderItemDataSet.getFirstFolderItemContaining(aCollectibleID)

                        newNavigationState = if (folderItem != null) {
                            newNavigationState.stateWithAppendedChosenFolderItem(folderItem.stub)
                        } else {
                            newNavigationState.stateWithAppendedAllSelected()
                        }
                    } else {
                        // Returns without touching prefs, so the stored navigation state and focus
                        // stay as they were when the collectible is not under the path.
                        return false
                    }
                } while (newNavigationState.navigationSteps.size != folders.size)
            }

            // Prefs are written only once a full path down to the last folder has been found.
            prefs.focusedCollectibleUniqueID = aCollectibleID
            prefs.navigationState = newNavigationState

            return true
        }

        override fun onRootCollectiblePicked(collectibleIDs: List<PartialResult>, aIndex: Int) {

            // An out-of-range index focuses 0 and skips the backdrop update below.
            val focusedID = if (aIndex < collectibleIDs.size) collectibleIDs[aIndex].id else 0

            prefs.focusedCollectibleUniqueID = focusedID

            detailFragment?.setCollectibles(collectibleIDs, aIndex)

            if (aIndex < collectibleIDs.size) {
                val partialResults = ArrayList<PartialResult>()
                partialResults.add(collectibleIDs[aIndex])
                updateDetailBackdrop(getBackdropUrlFor(null, null, listOf(collectibleIDs[aIndex])))
            }

            layoutManager.updateEditFloatingActionButton()
        }

        /**
         * The same pref applies to every folder, so aFolder is ignored.
         */
        override fun getSortingIgnoreLookUpItemSortNamesForFolder(aFolder: Folder?): Boolean {
            return prefs.sortingIgnoreLookUpItemSortNames
        }

        override fun getDisplayShowLookUpItemSortNamesForFolder(aFolder: Folder?): Boolean {
            return prefs.displayShowSortNames
        }

        protected fun scrollAndSelect(aFragment: CollectibleListFragment?, aIndex: Int, collectibles: List<PartialResult>) {
            // Out-of-range indexes clear the detail pane. Valid ones are posted so highlighting
            // and scrolling run after the current main-thread message.
            if (aIndex in 0 until collectibles.size) {
                val handler = Handler()

                handler.post {
                    aFragment!!.setHighlightedResult(collectibles[aIndex])
                    aFragment.scrollToIndex(aIndex)

                    detailFragment.setCollectibles(collectibles, aIndex)
                }
            } else {
                detailFragment.setCollectibles(null, 0)
            }
        }

        public override fun updateToolbar() {
            // Runs only once, so later calls don't install the toolbar again or add a second
            // drawer toggle.
            if (mCurrentToolbar == null) {
                mCurrentToolbar = mTabletToolbar
                mCurrentToolbar!!.visibility = View.VISIBLE
                setSupportActionBar(mCurrentToolbar)

                val actionBar = supportActionBar
                actionBar?.title = ""

                val drawerToggle = ActionBarDrawerToggle(this@MainLayoutActivity, mDrawerLayout, mCurrentToolbar, R.string.drawer_open, R.string.drawer_close)
                drawerToggle.isDrawerIndicatorEnabled = true
                mDrawerLayout.addDrawerListener(drawerToggle)
                drawerToggle.syncState()
            }
        }

        public override fun inflateMenu(menu: Menu) {
            menuInflater.inflate(R.menu.main_tablet, menu)
        }

        public override fun updateActionButtons() {
            shouldShowFloatingActionButtons = true
            shouldShowCollectionsBar = true

            updateFloatingActionButtons()
            updateCollectionsBarVisibility()
        }

        public override fun positionQuickSearch() {
            if (mCoordinatorLayout == null || mTabletSearchView == null) {
                return
            }

            // Places the list just under the search view, overlapping it by 16dp. For example, a
            // 1000px toolbar gives 900px, capped at 400dp (800px at density 2). The left margin is
            // then 200px, so the list's right edge lines up with the toolbar's.
            val topPosition = getRelativeTop(mCoordinatorLayout, mTabletSearchView) + mTabletSearchView.height

            val layoutParams = mQuickSearchRecyclerView.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.topMargin = topPosition - CLZUtils.convertDpToPixel(16)

            val toolbarWidth = mTabletToolbar.measuredWidth
            var maxQuickSearchWidth = (toolbarWidth * 0.9).toInt()
            if (maxQuickSearchWidth > CLZUtils.convertDpToPixel(400)) {
                maxQuickSearchWidth = CLZUtils.convertDpToPixel(400)
            }

            layoutParams.width = maxQuickSearchWidth
            layoutParams.leftMargin = toolbarWidth - maxQuickSearchWidth

            mQuickSearchRecyclerView.layoutParams = layoutParams
        }

        override fun quickSearchItemSelected(quickSearchResult: QuickSearchResult) {
            super.quickSearchItemSelected(quickSearchResult)

            mTabletSearchView.clearFocus()

            // The search runs on the activity's lifecycle scope, so it is cancelled if the
            // activity is destroyed first.
            this@MainLayoutActivity.lifecycleScope.launch { quickSearchItemSelectedCoroutine(quickSearchResult, this@TabletLayoutManager, this@MainLayoutActivity) }
        }
    }
}
