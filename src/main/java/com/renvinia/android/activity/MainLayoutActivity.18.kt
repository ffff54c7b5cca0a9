package com.renvinia.android.activity

import android.content.res.Configuration
import android.os.Handler
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvinia.android.database.Database
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItemSortOption
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.CollectionsBarScrollBehavior
import com.renvinia.android.main.FabScrollBehavior
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.inject.Inject
import gnu.trove.list.TIntList
import java.util.ArrayList
import java.util.LinkedList
import java.util.Random
import kotlinx.coroutines.launch

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    @Inject lateinit var database: Database

    @Inject lateinit var prefs: Prefs

    @Inject lateinit var iapHelper: IapHelper

    protected lateinit var listFragment: CollectibleListFragment

    // Layout manager for phones: loads and sorts the list, handles shake-to-shuffle and keeps the folder item controllers.
    protected inner class PhoneLayoutManager : LayoutManager() {
        var folderItemControllers: MutableList<FolderItemController> = ArrayList()
        var navigationStack = LinkedList<Fragment>()
        lateinit var syncFloatingActionButtonScrollBehavior: FabScrollBehavior<View>
        lateinit var addFloatingActionButtonScrollBehavior: FabScrollBehavior<View>
        lateinit var collectionsBarScrollBehavior: CollectionsBarScrollBehavior<View>

        /**
         * Loads, sorts and shows the collectibles for the given ids, then updates the list layout,
         * scroll position, backdrop and breadcrumbs from the current prefs.
         */
        protected suspend fun loadAllCollectiblesInList(list: TIntList, state: NavigationState) {
            val activity = this@MainLayoutActivity

            val folders = getFolders()

            val collectionHash = prefs.currentCollectionHash
            val subCollection = database.getSubCollection(collectionHash)
            // Without a sub-collection, sort preferences are read for type id 0.
            val collectionTypeId = if ((subCollection != null)) subCollection.collectionTypeId else 0
            val sortOption = prefs.getSavedSortOptionConfig(collectionTypeId)

            val license = iapHelper.license
            val partialResults = activity.getPartialResultsForCollectibleIds(list, sortOption, license)

            val sorted = activity.sortPartialResults(
                partialResults,
                prefs.getSavedSortOptionConfig(collectionTypeId),
                prefs.getSavedSortOrderIsAscending(collectionTypeId),
                SortSettings(
                    prefs.sortingIgnoreCollectibleSortTitles,
                    prefs.sortingIgnoreLookUpItemSortNames
                )
            )

            var backdropUrl: String? = null

            listFragment.setCollectibles(
                sorted.partialResults,
                sorted.sectionedPartialResults,
                sorted.sectionTitles,
                getListHeaderText(state),
                shouldShowListViewLink(state),
                activity.getTotalsText(sorted.partialResults),
                folders.lastOrNull(),
                state.navigationSteps.lastOrNull()
            )

            configureListFragmentTopBar(listFragment)

            // update list layout
            when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewPortrait)
                }

                else -> {
                    listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewLandscape)
                }
            }

            // A focused collectible wins over scroll-to-top. In that case mShouldScrollToTop stays
            // set for a later load.
            if (prefs.focusedCollectibleUniqueID > 0) {
                val collectibleIndex =
                    sorted.partialResults.indexOfFirst { it.id == prefs.focusedCollectibleUniqueID }
                if (collectibleIndex != -1) {
                    activity.scroll(listFragment, collectibleIndex)
                }
            } else if (mShouldScrollToTop) {
                activity.scrollToTop(listFragment)
                mShouldScrollToTop = false
            }

            if (prefs.showBackdropOnList) {
                backdropUrl = getBackdropUrlFor(
                    null,
                    null,
                    sorted.partialResults
                )
            }

            // This is also called when backdrops are off, passing null.
            updateListBackdrop(backdropUrl)

            // The focus is reset after each load, so it is applied only once.
            prefs.focusedCollectibleUniqueID = 0

            // update breadcrumbs
            listFragment.setBreadCrumbData(
                generateBreadCrumbLabelsForFragment(listFragment, getFolders(), list.size())
            )
        }

        override fun emptyAllFolderItemControllers() {
            for (controller in folderItemControllers) {
                // Null folder items empty each controller, and its edit button is hidden too.
                controller.setFolderItems(null, null)
                controller.setEditLookUpItemButtonVisible(false)
            }
        }

        override fun clearSearchesOnFolderItemControllers() {
            for (controller in folderItemControllers) {
                controller.clearSearch()
            }
        }

        fun initFolderControllersForFolders(folders: List<Folder>) {
            // Old controllers are removed first, so after this call there is exactly one
            // controller per folder, in folder order.
            clearFolderControllers()
            for (folder in folders) {
                val controller = getFolderItemFragmentForFolder(folder)
                folderItemControllers.add(controller)
            }
        }

        fun clearFolderControllers() {
            // Copy the controllers and empty the list first, so the loop works on a fixed snapshot
            // and the list is already empty while the fragments are being removed. commitNow
            // removes each fragment at once, so new controllers can be added right after without
            // clashing.
            val controllers = folderItemControllers.toList()
            folderItemControllers.clear()
            for (controller in controllers) {
                supportFragmentManager.beginTransaction()
                    .remove(controller.fragment).commitNow()
            }
        }

        override fun onFolderTopBarFolderSortDidChange(folderItemSortOption: FolderItemSortOption) {
            // The base handling runs before the new sort is passed to each controller.
            super.onFolderTopBarFolderSortDidChange(folderItemSortOption)
            for (controller in folderItemControllers) {
                controller.setFolderItemSortOption(folderItemSortOption)
            }
        }

        override fun userDidShakeDevice() {
            // With no fragment on the navigation stack there is nothing to shuffle from.
            if (navigationStack.isEmpty()) {
                return
            }

            if (navigationStack.last() == getDetailFragment()) {
                getDetailFragment().let { detailFragment ->
                    detailFragment.collectibles?.let { collectibles ->

                        val allPartialResults = ArrayList(collectibles)

                        // Leave the current collectible out so the shuffle always lands on a
                        // different one. With a single collectible the copy is empty and shaking
                        // does nothing.
                        if (detailFragment.currentCollectible != null) {
                            allPartialResults.remove(detailFragment.currentCollectible)
                        }

                        if (allPartialResults.size > 0) {
                            doShortVibration()

                            val genenerator = Random()
                            // Returns an index from 0 to size - 1, so the list must be non-empty,
                            // as checked above.
                            val randomPartialResult =
                                genenerator.nextInt(allPartialResults.size)

                            showShuffleOverlay()

                            // The overlay is hidden after one second. Handler() posts to the
                            // looper of the current thread.
                            Handler().postDelayed({ hideShuffleOverlay() }, 1000)

                            val nextPartialResult = allPartialResults[randomPartialResult]

                            // The random pick comes from the filtered copy, but the detail
                            // fragment gets the full list, so the pick's index is looked up again
                            // in that list.
                            detailFragment.setCollectibles(
                                collectibles, collectibles.indexOf(nextPartialResult)
                            )

                            if (nextPartialResult != null) {
                                prefs.selectedCollectibleIDForDetail =
                                    nextPartialResult.id
                            }
                        }
                    }
                }
            } else if (navigationStack.last() == listFragment) {
                listFragment.collectibles?.let { collectibles ->
                    if (collectibles.size > 0) {
                        // The detail fragment is pushed before it receives its collectibles and
                        // its random index.
                        pushFragmentIn(getDetailFragment(), "FRAGMENT_TAG_DETAIL", true)

                        doShortVibration()

                        val genenerator = Random()
                        val randomPartialResult = genenerator.nextInt(collectibles.size)

                        showShuffleOverlay()

                        Handler().postDelayed({ hideShuffleOverlay() }, 1000)

                        getDetailFragment().setCollectibles(collectibles, randomPartialResult)

                        val nextPartialResult = collectibles[randomPartialResult]
                        prefs.selectedCollectibleIDForDetail =
                            nextPartialResult.id
                    }
                }
            } else {
                // Shaking on a folder screen only shuffles when the top fragment belongs to one of
                // the folder controllers.
                if (folderItemControllers.map { it.fragment }.contains(topFragment) &&
                    folderItemControllers.map { it.fragment }.indexOf(topFragment) != -1
                ) {
                    var folderState = getNavigationState(prefs)

                    // append allSelected steps until the state is as deep as the folder list
                    while (folderState.navigationSteps.size < getFolders().size) {
                        folderState = folderState.stateWithAppendedAllSelected()
                    }

                    // Collectibles load in a coroutine, so the detail push and the shuffle happen
                    // later, once loading has finished.
                    lifecycleScope.launch {
                        (folderState.goToLastFolder(database) { FolderContext(state = folderState) })
                            .loadCollectiblesForCurrentList(database)?.let { collectibles ->
                                if (collectibles.size > 0) {
                                    pushFragmentIn(getDetailFragment(), "FRAGMENT_TAG_DETAIL", true)

                                    doShortVibration()

                                    val genenerator = Random()
                                    val randomPartialResult = genenerator.nextInt(collectibles.size)

                                    showShuffleOverlay()

                                    Handler().postDelayed({ hideShuffleOverlay() }, 1000)

                                    getDetailFragment().setCollectibles(collectibles, randomPartialResult)

                                    prefs.selectedCollectibleIDForDetail =
                                        collectibles[randomPartialResult].id
                                }
                            }
                    }
                }
            }
        }
    }
}
