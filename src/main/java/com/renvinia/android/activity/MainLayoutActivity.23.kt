package com.renvinia.android.activity

import android.content.res.Configuration
import androidx.appcompat.app.ActionBarDrawerToggle
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.PartialResult
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.fragment.CollectibleDetailFragment
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.navigationState
import com.renvinia.android.view.DraggableSplitViewListener
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import java.util.ArrayList

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
  lateinit var database: Database
  protected lateinit var detailFragment: CollectibleDetailFragment
  lateinit var iapHelper: IapHelper
  protected lateinit var listFragment: CollectibleListFragment
  lateinit var pickListInfoProvider: PickListInfoProvider
  lateinit var prefs: Prefs
  val folderedCollectiblesCache = FolderedCollectiblesCache()

  /**
   * Pairs the root collectible IDs with the filter that produced them, so later steps can tell
   * which filter the IDs came from.
   */
  class RootCollectibleIdSet(
    val collectibleIds: TIntList,
    val filter: DatabaseFilter
  )

  /**
   * Keeps one folder column controller per folder and refreshes all the columns plus the
   * collectible list in a single pass.
   */
  protected open inner class TabletLayoutManager : LayoutManager(), DraggableSplitViewListener {
    private var folderItemControllers: MutableList<FolderItemController> = ArrayList()

    override suspend fun refreshRoot() {
      val collectionHash = prefs.currentCollectionHash
      val subCollection = database.getSubCollection(collectionHash)
      // A collection hash with no matching sub-collection falls back to type 0 for the saved sort
      // settings.
      val collectionTypeId = subCollection?.collectionTypeId ?: 0
      val databaseFilter = currentDatabaseFilter

      val folders = this@MainLayoutActivity.folders
      val sortOptionConfig = prefs.getSavedSortOptionConfig(collectionTypeId)
      val sortOrderIsAscending = prefs.getSavedSortOrderIsAscending(collectionTypeId)
      val ignoreCollectibleSortTitles = prefs.sortingIgnoreCollectibleSortTitles
      val ignoreLookUpItemSortNames = prefs.sortingIgnoreLookUpItemSortNames
      val sortSettings = SortSettings(ignoreCollectibleSortTitles, ignoreLookUpItemSortNames)

      val license = iapHelper.license
      val focusedCollectibleUniqueId = prefs.focusedCollectibleUniqueID
      val selectedDetailCollectibleId = prefs.selectedCollectibleIDForDetail

      val showSortNames = prefs.displayShowSortNames
      val foldersSortOptionT = prefs.currentFolderSortOption

      // Computed once and shared by every folder column, so all columns start from the same
      // filtered IDs.
      val rootCollectibleIdSet = getRootCollectibleIdSet(databaseFilter)

      if (folders.isNotEmpty()) {
        val navigationState = prefs.navigationState

        val shouldIgnoreLookUpItemSortNames = prefs.sortingIgnoreLookUpItemSortNames

        for (folderIndex in folders.indices) {
          val folder = folders[folderIndex]
          // Assumes there is at least one controller per folder; fewer controllers throws
          // IndexOutOfBoundsException.
          val folderItemController = folderItemControllers[folderIndex]

          // Throws if no folder sort option is saved while folders exist.
          folderItemController.setFolderItemSortOption(foldersSortOptionT!!)
          if (folderIndex == 0) {
            val folderNames = folders.map { it.folderTitle }.joinToString(" / ")
            folderItemController.setFolderButtonText(folderNames)
          }

          // Column N only sees the first N navigation steps. With steps [A, B], column 0 shows
          // every root item, column 1 is narrowed by A, and column 2 by A and B.
          val stateForFolderIndex = if (folderIndex > 0) {
            navigationState.stateWithMaxSteps(folderIndex)
          } else {
            NavigationState.empty
          }
          val dataSet = folderedCollectiblesCache.getFolderItemDataSetFor(rootCollectibleIdSet.collectibleIds, folders, stateForFolderIndex.navigationSteps, shouldIgnoreLookUpItemSortNames)

          folderItemController.setShowSortNames(showSortNames)
          folderItemController.setFolderItems(folder, dataSet)

          val pickListInfo = pickListInfoProvider.managePickListInfoForFolder(folder)

          folderItemController.setEditLookUpItemButtonVisible(pickListInfo != null)
          folderItemController.setShowAllTitle(getAllFoldersOrCollectiblesTitleForNavigationState(stateForFolderIndex))

          // The first column shows the joined folder names instead of a breadcrumb.
          if (folderIndex > 0) {
            folderItemController.setBreadCrumbData(generateBreadCrumbLabelForFolderList(
              folderItemController.fragment,
              folders,
              dataSet.folderItems.size))
          }

          val collectibleIds = dataSet.collectibleIds

          // Columns past the navigated depth get no highlight.
          if (folderIndex < navigationState.navigationSteps.size) {
            val navigationStep = navigationState.navigationSteps[folderIndex]
            val folderItemStub = navigationStep.folderItemStub

            if (folderItemStub != null) {
              val navigationFolderItem = dataSet.getFolderItemWithName(folderItemStub.identifyingName)
              if (navigationFolderItem != null) {
                folderItemController.highlightFolderItem(navigationFolderItem, true, true)
              }
            } else if (navigationStep.allSelected) {
              folderItemController.highlightShowAllItem(true, true)
            }
          }

          // Without navigation the list is refreshed at every folder; otherwise only at the last navigated folder
          val listCollectibleIds: TIntList? = if (navigationState.navigationSteps.isEmpty()) {
            // With no navigation, every column highlights its show-all item.
            folderItemController.highlightShowAllItem(true, true)
            collectibleIds
          } else if (folderIndex == navigationState.navigationSteps.size - 1) {
            val navigationStep = navigationState.navigationSteps[folderIndex]
            val allSelected = navigationStep.allSelected
            // A step without a stub uses an empty name. A name missing from the data set falls
            // back to a dummy item rather than null, so the list is still refreshed.
            val identifyingName = navigationStep.folderItemStub?.identifyingName ?: ""
            val folderItem = dataSet.getFolderItemWithName(identifyingName)
              ?: FolderItem.getDummyFolderItemWithName(identifyingName)
            if (allSelected) collectibleIds else folderItem.collectibleIds
          } else {
            null
          }

          if (listCollectibleIds != null) {
            // Throws if no sort option config is saved for this collection type.
            val partialResults = getPartialResultsForCollectibleIds(listCollectibleIds, sortOptionConfig!!, license)
            val sortedPartialResults = sortPartialResults(partialResults, sortOptionConfig, sortOrderIsAscending, sortSettings)

            val listFragment = this@MainLayoutActivity.listFragment
            val header = getListHeaderText(navigationState)

            listFragment.setCollectibles(sortedPartialResults.partialResults, sortedPartialResults.sectionedPartialResults, sortedPartialResults.sectionTitles, header, shouldShowListViewLink(navigationState), null, folders.lastOrNull(), navigationState.navigationSteps.lastOrNull())
            configureListFragmentTopBar(this@MainLayoutActivity.listFragment)
            this@MainLayoutActivity.listFragment.setTopBarTextViewText(getTotalsText(sortedPartialResults.partialResults))

            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
              this@MainLayoutActivity.listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewPortrait)
            } else {
              this@MainLayoutActivity.listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewLandscape)
            }

            // The local copy read before the loop is still used by later refreshes in this call.
            // Clearing the pref below only stops the focus from applying to the next refreshRoot.
            if (focusedCollectibleUniqueId > 0) {
              val focusedIndex = sortedPartialResults.partialResults.indexOfFirst { it.id == focusedCollectibleUniqueId }
              if (focusedIndex != -1) {
                scroll(this@MainLayoutActivity.listFragment, focusedIndex)
              }
            } else if (mShouldScrollToTop) {
              scrollToTop(this@MainLayoutActivity.listFragment)
              mShouldScrollToTop = false
            }
            prefs.focusedCollectibleUniqueID = 0

            // Read once before the loop, so the cleared pref below does not affect later columns
            // in this call.
            val selectedIndex = if (selectedDetailCollectibleId > 0) {
              sortedPartialResults.partialResults.indexOfFirst { it.id == selectedDetailCollectibleId }
            } else {
              -1
            }
            val collectibleToShow: PartialResult?
            if (selectedIndex != -1) {
              collectibleToShow = sortedPartialResults.partialResults[selectedIndex]
              detailFragment.setCollectibles(sortedPartialResults.partialResults, selectedIndex)
              scrollAndSelect(this@MainLayoutActivity.listFragment, selectedIndex, sortedPartialResults.partialResults)
            } else {
              // If the selected collectible is not in the list, the first item is selected and its
              // backdrop is shown. On an empty list, no backdrop is updated.
              scrollAndSelect(this@MainLayoutActivity.listFragment, 0, sortedPartialResults.partialResults)
              collectibleToShow = sortedPartialResults.partialResults.firstOrNull()
            }

            if (collectibleToShow != null) {
              when {
                // The list backdrop takes precedence. The details backdrop is only used when the
                // list backdrop is off.
                !prefs.showBackdropOnList && prefs.showBackdropBehindDetails -> {
                  updateBackdrop(getBackdropUrlFor(null, null, listOf<PartialResult>(collectibleToShow)))
                }
                prefs.showBackdropOnList -> {
                  val url = getBackdropUrlFor(null, null, listOf<PartialResult>(collectibleToShow))
                  updateListBackdrop(url)
                }
                else -> {
                  updateListBackdrop(null)
                }
              }
            }
            prefs.selectedCollectibleIDForDetail = 0
          }
        }
        // Stops here so the folderless refresh below does not also run.
        return
      }

      // Without folders, the root IDs go straight to the list with no navigation.
      val navigationState = NavigationState.empty

      val partialResults = getPartialResultsForCollectibleIds(rootCollectibleIdSet.collectibleIds, sortOptionConfig!!, license)
      val sortedPartialResults = sortPartialResults(partialResults, sortOptionConfig, sortOrderIsAscending, sortSettings)

      val listFragment = this@MainLayoutActivity.listFragment
      val header = getListHeaderText(navigationState)
      val showListViewLink = shouldShowListViewLink(navigationState)
      val currentFolder = folders.lastOrNull()

      listFragment.setCollectibles(sortedPartialResults.partialResults, sortedPartialResults.sectionedPartialResults, sortedPartialResults.sectionTitles, header, showListViewLink, null, currentFolder, null)
      configureListFragmentTopBar(this@MainLayoutActivity.listFragment)
      this@MainLayoutActivity.listFragment.setTopBarTextViewText(getTotalsText(sortedPartialResults.partialResults))

      if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        this@MainLayoutActivity.listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewPortrait)
      } else {
        this@MainLayoutActivity.listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewLandscape)
      }

      var positionToScroll: Int
      var collectibleToScrollTo: PartialResult? = null

      // A focused ID missing from the list falls back to position 0 and clears the detail view.
      if (focusedCollectibleUniqueId > 0) {
        positionToScroll = sortedPartialResults.partialResults.indexOfFirst { it.id == focusedCollectibleUniqueId }
        if (positionToScroll >= 0) {
          collectibleToScrollTo = sortedPartialResults.partialResults[positionToScroll]
        } else {
          positionToScroll = 0
          detailFragment?.setCollectibles(null, 0)
        }
      } else {
        if (mShouldScrollToTop) {
          scrollToTop(this@MainLayoutActivity.listFragment)
          mShouldScrollToTop = false
          if (sortedPartialResults.partialResults.isNotEmpty()) {
            collectibleToScrollTo = sortedPartialResults.partialResults[0]
          }
        }
        positionToScroll = 0
      }
      // A focused ID of -333 skips selecting a list item
      if (prefs.focusedCollectibleUniqueID != -333) {
        scrollAndSelect(this@MainLayoutActivity.listFragment, positionToScroll, sortedPartialResults.partialResults)
        // Guards against an empty list, where position 0 has no item. When selecting, the item at
        // the scrolled position replaces the scroll-to-top choice.
        if (positionToScroll < sortedPartialResults.partialResults.size) {
          collectibleToScrollTo = sortedPartialResults.partialResults[positionToScroll]
        }
      }

      when {
        // Mirrors the folder branch: list backdrop first, then details backdrop. With no
        // collectible, the list backdrop is cleared.
        collectibleToScrollTo != null && prefs.showBackdropOnList == false && prefs.showBackdropBehindDetails -> {
          updateBackdrop(getBackdropUrlFor(null, null, listOf<PartialResult>(collectibleToScrollTo)))
        }
        collectibleToScrollTo != null && prefs.showBackdropOnList -> {
          val url = getBackdropUrlFor(null, null, listOf<PartialResult>(collectibleToScrollTo))
          updateListBackdrop(url)
        }
        else -> {
          updateListBackdrop(null)
        }
      }
    }
  }
}
