package com.renvinia.android.activity

import android.content.res.Configuration
import androidx.appcompat.app.ActionBarDrawerToggle
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList

abstract class MainLayoutActivity : RoboORMSherlockActivity(),
  ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
  /**
   * Keeps the root collectible ids together with the filter that produced them.
   */
  class RootCollectibleIdSet(val collectibleIds: TIntList, val filter: DatabaseFilter)

  lateinit var prefs: Prefs
  lateinit var pickListInfoProvider: PickListInfoProvider

  lateinit var database: Database

  lateinit var iapHelper: IapHelper

  protected lateinit var listFragment: CollectibleListFragment

  val folderedCollectiblesCache = FolderedCollectiblesCache()

  /**
   * Phone layout: refreshRoot rebuilds either the flat list or every folder level from the saved
   * prefs and navigation state.
   */
  protected open inner class PhoneLayoutManager : LayoutManager() {
    private var folderItemControllers: MutableList<FolderItemController> = ArrayList()

    override suspend fun refreshRoot() {
        val filter = currentDatabaseFilter
        val folders = getFolders()
        var subCollection = database.getSubCollection(prefs.getCurrentCollectionHash())
        // With no sub-collection the type id falls back to 0, so sort prefs are read for type 0.
        val collectionTypeId = subCollection?.getCollectionTypeId() ?: 0
        val sortOptionConfigFor = prefs.getSavedSortOptionConfig(collectionTypeId)
        val sortOrderIsAscending = prefs.getSavedSortOrderIsAscending(collectionTypeId)
        val sortSettings =
          SortSettings(prefs.getSortingIgnoreCollectibleSortTitles(), prefs.getSortingIgnoreLookUpItemSortNames())
        val license = iapHelper.license

        val currentCollectibleId = prefs.getFocusedCollectibleUniqueID()
        val detailViewCollectibleId = prefs.getSelectedCollectibleIDForDetail()
        val showSortNames = prefs.getDisplayShowSortNames()

        val currentFolderSortOption = prefs.getCurrentFolderSortOption()
        // Computed once and shared by every folder level below.
        val rootCollectibleIdSet = this@MainLayoutActivity.getRootCollectibleIdSet(filter)

        if (folders.isEmpty()) {
          // Throws if no sort option config is saved for this collection type.
          val partialResults =
            this@MainLayoutActivity.getPartialResultsForCollectibleIds(rootCollectibleIdSet.collectibleIds, sortOptionConfigFor!!, license);

          val sortedPartialResults = this@MainLayoutActivity.sortPartialResults(partialResults, sortOptionConfigFor, sortOrderIsAscending, sortSettings)
          listFragment.setCollectibles(
            sortedPartialResults.partialResults,
            sortedPartialResults.sectionedPartialResults,
            sortedPartialResults.sectionTitles,
            getListHeaderText(NavigationState.Companion.getEmpty()),
            shouldShowListViewLink(NavigationState.Companion.getEmpty()),
            this@MainLayoutActivity.getTotalsText(sortedPartialResults.partialResults),
            folders.lastOrNull(),
            null
          )

          configureListFragmentTopBar(listFragment)

          // The thumbnail column count is kept separately for portrait and landscape.
          val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
          if (isPortrait) {
            listFragment.setNumberOfThumbs(prefs.getNumberOfThumbsInThumbnailViewPortrait())
          } else {
            listFragment.setNumberOfThumbs(prefs.getNumberOfThumbsInThumbnailViewLandscape())
          }

          // A focused item takes precedence over scroll-to-top, and mShouldScrollToTop stays set
          // until a scroll-to-top actually runs.
          if (currentCollectibleId > 0) {
            val index = sortedPartialResults.partialResults.indexOfFirst { it.id == currentCollectibleId }
            if (index != -1) {
              this@MainLayoutActivity.scroll(listFragment, index)
            }
            // Cleared after one attempt so later refreshes don't jump back to this item.
            prefs.setFocusedCollectibleUniqueID(0)
          } else if (mShouldScrollToTop) {
            this@MainLayoutActivity.scrollToTop(listFragment)
            mShouldScrollToTop = false
          }

          if (prefs.getShowBackdropOnList()) {
            val url = getBackdropUrlFor(null, null, sortedPartialResults.partialResults)
            this@MainLayoutActivity.updateListBackdrop(url)
          } else {
            this@MainLayoutActivity.updateListBackdrop(null)
          }
          // The detail view is updated only when its collectible is in the current sorted list.
          if (detailViewCollectibleId > 0) {
            val index = sortedPartialResults.partialResults.indexOfFirst { it.id == detailViewCollectibleId }
            if (index != -1) {
              getDetailFragment().setCollectibles(sortedPartialResults.partialResults, index)
            }
          }
        } else {
          val navigationState = prefs.getNavigationState()
          for (i in folders.indices) {
            val folder = folders[i]
            // Assumes one controller per folder level, in the same order as folders; fewer
            // controllers than folders throws IndexOutOfBoundsException.
            val folderController = folderItemControllers[i]
            // Only the first controller's button shows the full folder path, such as "Genre /
            // Year".
            if (i == 0) {
              // show entire collection button
              val s = folders.joinToString(" / ") {
                it.getFolderTitle()
              }
              folderController.setFolderButtonText(s)
            }

            // set FolderItemSortOption on folderController
            folderController.setFolderItemSortOption(currentFolderSortOption!!)

            // navigation state up to this folder level
            val shortenedState = if (i > 0) navigationState.stateWithMaxSteps(i) else NavigationState.Companion.getEmpty()

            // Each level's data set is built from only the steps above it. Level 0 uses the empty
            // state and so groups the whole root set; level 2 uses the first two steps.
            val folderItemDataSet = folderedCollectiblesCache.getFolderItemDataSetFor(
              rootCollectibleIdSet.collectibleIds, folders, shortenedState.navigationSteps, prefs.getSortingIgnoreLookUpItemSortNames()
            )

            folderController.setShowSortNames(showSortNames)
            folderController.setFolderItems(folder, folderItemDataSet)

            val hasEditButton = pickListInfoProvider.managePickListInfoForFolder(folder) != null
            folderController.setEditLookUpItemButtonVisible(hasEditButton)

            folderController.setShowAllTitle(this@MainLayoutActivity.getAllFoldersOrCollectiblesTitleForNavigationState(navigationState))
            // show count
            if (i == 0) {
              // The count is shown only on the top level, e.g. "1" with the singular name, or "3"
              // with the plural name.
              val size = folderItemDataSet.getFolderItems().size
              val singularOrPlural = if (size == 1) folder.getFolderItemName() else folder.getFolderItemNamePlural()
              folderController.setTopBarBottomText(size.toString() + " " + singularOrPlural)
            } else {
              folderController.setTopBarBottomText("")
            }
            // The top level has no breadcrumbs; deeper levels get labels built from their item
            // count.
            if (i > 0) {
              folderController.setBreadCrumbData(
                generateBreadCrumbLabelsForFragment(folderController.getFragment(), folders, folderItemDataSet.getFolderItems().size)
              )
            }

            // highlight current item
            if (i < navigationState.navigationSteps.size) {
              val navigationStep = navigationState.navigationSteps[i]
              val folderItemStub = navigationStep.folderItemStub
              if (folderItemStub != null) {
                val folderItem = folderItemDataSet.getFolderItemWithName(folderItemStub.identifyingName)
                if (folderItem != null) {
                  folderController.highlightFolderItem(folderItem, true, false)
                }
              } else if (navigationStep.allSelected) {
                folderController.highlightShowAllItem(true, false)
              }

            }

            // Only the last folder level fills the list. Earlier levels that have a step just
            // highlight their chosen item above.
            if (navigationState.navigationSteps.size > i) {
              // we reached the last folder and the user got into list view
              if (i == folders.size - 1) {
                val navigationStep = navigationState.navigationSteps[i]
                val allSelected = navigationStep.allSelected

                // find folderItem by name, or fall back to a dummy item with that name
                val nameForFirstStep = navigationStep.folderItemStub?.identifyingName ?: ""
                // A step without a stub falls back to a dummy item, so folderItem is never null
                // here. When allSelected is set, the ids come from the whole data set instead, and
                // the item only feeds the backdrop name and the breadcrumb count.
                val folderItem = folderItemDataSet.getFolderItemWithName(nameForFirstStep) ?: FolderItem.getDummyFolderItemWithName(nameForFirstStep)

                val folderItemCollectibleIds = if (allSelected) {
                  folderItemDataSet.getCollectibleIds()
                } else {
                  folderItem.getCollectibleIds()
                }

                val partialResults = this@MainLayoutActivity.getPartialResultsForCollectibleIds(folderItemCollectibleIds, sortOptionConfigFor!!, license)
                val sortedPartialResults = this@MainLayoutActivity.sortPartialResults(partialResults, sortOptionConfigFor, sortOrderIsAscending, sortSettings)

                listFragment.setCollectibles(
                  sortedPartialResults.partialResults, sortedPartialResults.sectionedPartialResults, sortedPartialResults.sectionTitles,
                  getListHeaderText(navigationState),
                  shouldShowListViewLink(navigationState),
                  this@MainLayoutActivity.getTotalsText(sortedPartialResults.partialResults),
                  folders.lastOrNull(),
                  navigationState.navigationSteps.lastOrNull()
                )

                configureListFragmentTopBar(listFragment)

                val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                if (isPortrait) {
                  listFragment.setNumberOfThumbs(prefs.getNumberOfThumbsInThumbnailViewPortrait())
                } else {
                  listFragment.setNumberOfThumbs(prefs.getNumberOfThumbsInThumbnailViewLandscape())
                }

                if (prefs.getShowBackdropOnList()) {
                  val url = this@MainLayoutActivity.getBackdropUrlFor(
                    folder, folderItem.getDisplayName(), sortedPartialResults.partialResults
                  )
                  this@MainLayoutActivity.updateListBackdrop(url)
                }
                listFragment.setBreadCrumbData(
                  generateBreadCrumbLabelsForFragment(listFragment, folders, folderItem.numberOfCollectibles())
                )

                if (currentCollectibleId > 0) {
                  val index = sortedPartialResults.partialResults.indexOfFirst { it.id == currentCollectibleId }
                  if (index != -1) {
                    this@MainLayoutActivity.scroll(listFragment, index)
                  }
                } else if (mShouldScrollToTop) {
                  this@MainLayoutActivity.scrollToTop(listFragment)
                  mShouldScrollToTop = false
                }

                // Cleared whenever the list is filled, even if the focused id was not found, so
                // the scroll to it is tried only once.
                prefs.setFocusedCollectibleUniqueID(0)
                if (detailViewCollectibleId > 0) {
                  val index = sortedPartialResults.partialResults.indexOfFirst { it.id == detailViewCollectibleId }
                  if (index != -1) {
                    getDetailFragment().setCollectibles(sortedPartialResults.partialResults, index)
                  }
                }
              }
            } else { // no navigation step for this folder, so show overview
              // show a random backdrop from the collectibles of this folder's data set
              if (prefs.getShowBackdropOnList()) {
                // Runs for every level that has no step, so the last such level's backdrop is the
                // one left showing.
                val url: String? = this@MainLayoutActivity.getRandomBackdropForCollectibleIds(folderItemDataSet.getCollectibleIds())
                this@MainLayoutActivity.updateListBackdrop(url)
              } else {
                val url: String? = null
                this@MainLayoutActivity.updateListBackdrop(url)
              }
            }
          }
        }
      }

    }
}
