package com.renvinia.android.activity

import android.content.res.Configuration
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.navigationState
import com.renvinia.android.view.DraggableSplitView
import com.renvinia.android.view.DraggableSplitViewListener
import com.renvinia.android.workfragment.DeleteWorkFragment
import kotlinx.coroutines.launch

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    protected lateinit var prefs: Prefs
    protected lateinit var pickListInfoProvider: PickListInfoProvider
    private lateinit var mCoordinatorLayout: CoordinatorLayout

    /**
     * Tablet layout that puts folder levels in side-by-side columns, one FolderItemController per
     * level, divided by two draggable split views.
     */
    protected open inner class TabletLayoutManager : LayoutManager(), DraggableSplitViewListener {
        private val mSplitView1 = DraggableSplitView(this@MainLayoutActivity)
        private val mSplitView2 = DraggableSplitView(this@MainLayoutActivity)
        private var folderItemControllers: MutableList<FolderItemController> = ArrayList()
        override fun emptyAllFolderItemControllers() {}

        override fun onPostRemove() {}

        override fun shouldShowListViewLink(navigationState: NavigationState): Boolean = false

        override fun updateEditFloatingActionButton() {}

        override suspend fun getListHeaderText(state: NavigationState): Any? = null

        override fun onFolderItemPicked(
            folderItemFragment: FolderItemController,
            folderItem: FolderItem
        ) {
            super.onFolderItemPicked(folderItemFragment, folderItem)
            // A controller's position in folderItemControllers is its folder depth, so the stored
            // state is cut to that many steps before this pick is appended.
            val depth = folderItemControllers!!.indexOf(folderItemFragment)
            val navigationState = prefs!!.navigationState.stateWithMaxSteps(depth)
                .stateWithAppendedChosenFolderItem(folderItem.stub)
            prefs!!.navigationState = navigationState
            folderItemFragment.highlightFolderItem(folderItem, false, true)
            val listDepth = folderItemControllers!!.indexOf(folderItemFragment)
            // Only the last column opens the item list. Any earlier column fills the column to its
            // right.
            if (folderItemFragment == folderItemControllers!!.last()) {
                // This item opens the list.
                increaseLoadCount()
                lifecycleScope.launch(block = OnFolderItemPicked2(this, folderItem, navigationState, this@MainLayoutActivity))
            } else {
                // This item opens a folder.
                val folders = folders
                val fi = folders!![listDepth]
                prefs!!.currentFolderSortOption
                // This controller is not the last one, so nextIndex is always a valid column.
                val nextIndex = folderItemControllers!!.indexOf(folderItemFragment) + 1
                val fic = folderItemControllers!![nextIndex]
                // The index in the tag gives each column's fragment its own tag.
                pushFragmentIn(fic.fragment, "FRAGMENT_TAG_FOLDER_$nextIndex", true)
                configureFolderItemController(fic, false)
                fic.showHighlight = true
                fic.setShowSortNames(prefs!!.displayShowSortNames)
                fic.breadCrumbData =
                    (generateBreadCrumbLabelForFolderList(fic.fragment, folders, 0))
                fic.setFolderItems(fi, null)
                val lookUp = pickListInfoProvider.managePickListInfoForFolder(fi) != null
                fic.setEditLookUpItemButtonVisible(lookUp)
                fic.showAllTitle = (getAllFoldersOrCollectiblesTitleForNavigationState(navigationState))
                // One load is counted for each coroutine launched here.
                increaseLoadCount()
                lifecycleScope.launch(block = OnFolderItemPicked3(
                    this@MainLayoutActivity,
                    folders,
                    navigationState,
                    fic,
                    nextIndex,
                    this
                ))
            }
        }

        override fun onShowAllItemPicked(folderItemFragment: FolderItemController) {
            val depth = folderItemControllers!!.indexOf(folderItemFragment)
            val state =
                prefs!!.navigationState.stateWithMaxSteps(depth).stateWithAppendedAllSelected()
            prefs!!.navigationState = state
            folderItemFragment.highlightShowAllItem(false, true)
            // The list opens once every folder level has a step. For example, with 2 folders and 2
            // steps the list opens, and with 1 step the next column is filled.
            if (state.getNavigationSteps().size == folders!!.size) {
                // This item opens the List.
                increaseLoadCount()
                lifecycleScope.launch(block = ShowAllItemPicked2(this@MainLayoutActivity, state, this))
            } else {
                // This item opens a folder
                val folders = folders
                prefs!!.currentFolderSortOption
                val nextIndex = folderItemControllers!!.indexOf(folderItemFragment) + 1
                val fic2: FolderItemController = folderItemControllers!![nextIndex]
                pushFragmentIn(fic2.fragment, "FRAGMENT_TAG_FOLDER_$nextIndex", true)
                configureFolderItemController(fic2, false)
                fic2.showHighlight = true
                fic2.setShowSortNames(prefs!!.displayShowSortNames)
                fic2.breadCrumbData =
                    (generateBreadCrumbLabelForFolderList(fic2.fragment, folders, 0))
                fic2.showAllTitle = (getAllFoldersOrCollectiblesTitleForNavigationState(state))
                increaseLoadCount()
                lifecycleScope.launch(block = ShowAllItemPicked1(
                    this@MainLayoutActivity,
                    folders,
                    state,
                    fic2,
                    nextIndex,
                    this
                ))
            }
        }

        override fun onDraggableSplitViewDidStartDragging(draggableSplitView: DraggableSplitView) {}
        override fun onDraggableSplitViewDidDrag(draggableSplitView: DraggableSplitView) {
            // Posted so the onboarding view is placed after the split view has laid out its new
            // position.
            mCoordinatorLayout.post(this@MainLayoutActivity::positionOnboardingView)
        }

        override fun onDraggableSplitViewDidEndDragging(draggableSplitView: DraggableSplitView) {
            // Portrait and landscape keep separate splitter positions, so rotating restores the
            // layout chosen for that orientation.
            val orientation = resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                prefs!!.portraitSplitter1Position = mSplitView1.splitPosition
                prefs!!.portraitSplitter2Position = mSplitView2.splitPosition
            } else {
                prefs!!.landscapeSplitter1Position = mSplitView1.splitPosition
                prefs!!.landscapeSplitter2Position = mSplitView2.splitPosition
            }
            // The list is told once the drag ends, after the final positions have been stored.
            listFragment.didStopResizing()
            mCoordinatorLayout.post(this@MainLayoutActivity::positionOnboardingView)
        }
    }
}
