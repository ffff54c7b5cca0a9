package com.renvinia.android.activity

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.fragment.app.Fragment
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.PartialResult
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.FolderItemFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.roboguice.FolderProvider
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.util.setNavigationState
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.inject.Inject
import gnu.trove.list.TIntList
import java.util.LinkedList
import java.util.Locale

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {

    @Inject
    internal lateinit var prefs: Prefs

    @Inject
    private lateinit var folderProvider: FolderProvider

    @Inject
    private lateinit var appConstants: AppConstants

    /**
     * Keeps the IDs together with the filter they were loaded under.
     */
    class RootCollectibleIdSet(val collectibleIds: TIntList, val filter: DatabaseFilter)

    protected open inner class PhoneLayoutManager : LayoutManager() {

        private val folderItemControllers: MutableList<FolderItemController> = mutableListOf()
        private val navigationStack: LinkedList<Fragment> = LinkedList()

        /**
         * The first level shows the folder button and deeper levels show a back button.
         * Controllers that are not a FolderItemFragment are left unchanged.
         */
        open fun configureFolderItemController(folderItemController: FolderItemController, isFirst: Boolean) {
            val fragment = folderItemController as? FolderItemFragment
            if (fragment != null) {
                fragment.setTopBarFolderButtonVisible(isFirst)
                fragment.setTopBarBackButtonVisible(!isFirst)
                fragment.setTopBarFolderSortSegmentedControlVisible(true)
                fragment.setTopBarFolderItemSortOption(prefs.currentFolderSortOption)
                fragment.setShowSortNames(prefs.displayShowSortNames)
            }
        }

        override fun setupNavigationStack() {
            if (shouldResetNavigationStack()) {
                removeAllNavigationFragments()
            }
            val folders = folders
            if (folders.isNotEmpty()) {
                val navigationState = getNavigationState(prefs)
                // Shows one level for each step taken plus the starting level, capped at the
                // folder count. With 3 folders and 1 step, levels 0 and 1 are shown. Expects
                // folderItemControllers to hold a controller for every index reached.
                for (i in 0 until minOf(navigationState.navigationSteps.size + 1, folders.size)) {
                    val controller = folderItemControllers[i]
                    // Only the first level is added to the container. Deeper levels are pushed
                    // above it without animation.
                    if (i == 0) {
                        addFragmentForTag(controller.fragment, "FRAGMENT_TAG_FOLDER_" + i, R.id.main_layoutcontainer)
                        configureFolderItemController(controller, true)
                    } else {
                        pushFragmentIn(controller.fragment, "FRAGMENT_TAG_FOLDER_" + i, false)
                        configureFolderItemController(controller, false)
                    }
                }
                // A choice at every folder level means the collectible list is the top screen.
                if (navigationState.navigationSteps.size == folders.size) {
                    // collectible list

                    if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_ROOT_LIST") == null) {
                        pushFragmentIn(listFragment, "FRAGMENT_TAG_ROOT_LIST", false)
                    }
                    listFragment.setTopBarBackButtonVisible(true)
                    listFragment.setTopBarFolderButtonVisible(false)
                    // Detail is restored only for a positive stored ID.
                    if (prefs.selectedCollectibleIDForDetail > 0) {
                        if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL") == null) {
                            pushFragmentIn(detailFragment, "FRAGMENT_TAG_DETAIL", false)
                        }
                    }
                }
            } else {
                // root collectible list
                if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_ROOT_LIST") == null) {
                    addFragmentForTag(listFragment, "FRAGMENT_TAG_ROOT_LIST", R.id.main_layoutcontainer)
                }
                listFragment.setTopBarBackButtonVisible(false)
                listFragment.setTopBarFolderButtonVisible(true)
                if (prefs.selectedCollectibleIDForDetail > 0) {
                    if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL") == null) {
                        pushFragmentIn(detailFragment, "FRAGMENT_TAG_DETAIL", false)
                    }
                }
            }
            updateSelectionButtonVisibility()
            updateSelectionButtonVisibility()
        }

        override suspend fun findCollectibleAndSetCurrentFolderItem(collectibleID: Int): Boolean {
            val folders = folders
            var found = false
            // Without folders the only level is the root list, so a match just clears the
            // navigation state.
            if (folders.isEmpty()) {
                // no navigation fragment is displayed
                val rootIdSet = getRootCollectibleIdSet(currentDatabaseFilter)
                found = rootIdSet.collectibleIds.contains(collectibleID)
                if (found) {
                    setNavigationState(prefs, NavigationState.empty)
                    prefs.setFocusedCollectibleUniqueID(collectibleID)
                }
            } else {
                var state = getNavigationState(prefs)

                // try fastest path: step back from the current navigation state until a level contains the collectible
                if (state.navigationSteps.isNotEmpty()) {
                    // Each pass tests the level at the current state and then drops its last step.
                    // On a match the state therefore sits one step above that level, and the
                    // descent below picks that step again. With no match the state ends empty and
                    // the descent starts from the root.
                    do {
                        val cache = folderedCollectiblesCache
                        val rootIdSet = getRootCollectibleIdSet(currentDatabaseFilter)
                        val dataSet = cache.getFolderItemDataSetFor(rootIdSet.collectibleIds, folders, state.navigationSteps, prefs.sortingIgnoreLookUpItemSortNames)

                        state = state.stateWithLastStepDropped()
                        if (dataSet.collectibleIds.contains(collectibleID)) {
                            break
                        }

                        if (state.navigationSteps.isEmpty()) {
                            break
                        }
                    } while (true)
                }

                // descend until the collectible list level is reached
                if (state.navigationSteps.size != folders.size) {
                    // long search
                    do {
                        val cache = folderedCollectiblesCache
                        val rootIdSet = getRootCollectibleIdSet(currentDatabaseFilter)
                        val dataSet = cache.getFolderItemDataSetFor(rootIdSet.collectibleIds, folders, state.navigationSteps, prefs.sortingIgnoreLookUpItemSortNames)

                        if (dataSet.collectibleIds.contains(collectibleID)) {
                            val containingItem = dataSet.getFirstFolderItemContaining(collectibleID)
                            // The collectible is in this level's set but in no folder item, so the
                            // all-selected choice is taken to keep descending.
                            state = if (containingItem != null) state.stateWithAppendedChosenFolderItem(containingItem.stub) else state.stateWithAppendedAllSelected()
                        } else {
                            // The collectible cannot be reached from this level, so found stays
                            // false.
                            break
                        }

                        if (state.navigationSteps.size == folders.size) {
                            found = true
                            break
                        }
                    } while (true)
                } else {
                    found = true
                }

                // Prefs are written only on success. A failed search leaves the stored navigation
                // untouched.
                if (found) {
                    prefs.setFocusedCollectibleUniqueID(collectibleID)
                    setNavigationState(prefs, state)
                }
            }

            return found
        }

        override fun onRootCollectiblePicked(collectibleIDs: List<PartialResult>, index: Int) {
            // An out-of-range index or a non-positive ID keeps the stored selection, but the
            // detail screen is still pushed.
            if (index < collectibleIDs.size) {
                val id = collectibleIDs[index].id
                if (id > 0) {
                    prefs.setSelectedCollectibleIDForDetail(id)
                }
            }
            pushFragmentIn(detailFragment, "FRAGMENT_TAG_DETAIL", true)
            detailFragment.setCollectibles(collectibleIDs, index)
            updateToolbar()
        }

        internal fun generateBreadCrumbLabelsForFragment(fragment: Fragment, folders: List<Folder>, mode: Int): BreadCrumbData {
            val index = navigationStack.indexOf(fragment)
            // -1 means the fragment is not on the stack and 0 means the root level; neither gets a
            // breadcrumb.
            if (index <= 0) {
                return BreadCrumbData.empty
            }

            val label = if (index < folders.size) {
                val currentFolder = folders[index]
                when (mode) {
                    0 -> ""
                    1 -> currentFolder.folderItemName.lowercase(Locale.ROOT)
                    else -> currentFolder.folderItemNamePlural.lowercase(Locale.ROOT)
                }
            } else {
                val collectibleName = appConstants.collectibleNameForCount(mode)
                collectibleName.lowercase(Locale.ROOT)
            }

            // The fragment at stack index i is reached by i steps, so index 2 keeps the first two
            // steps.
            val state = getNavigationState(prefs).stateWithMaxSteps(index)
            val isShowingSortTitle = folderProvider.shouldShowFolderItemSortTitlesForFolders(folders, prefs.displayShowSortTitles, prefs.displayShowSortNames)
            return BreadCrumbData(state.navigationSteps, folders, isShowingSortTitle)
        }
    }
}
