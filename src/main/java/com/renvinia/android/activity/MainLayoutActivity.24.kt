package com.renvinia.android.activity

import android.content.res.Configuration
import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItemSortOption
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.OnScrollListener
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.roboguice.FolderProvider
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.view.DraggableSplitView
import com.renvinia.android.view.DraggableSplitViewListener
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import java.util.LinkedList
import java.util.Locale

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    internal lateinit var database: Database
    internal lateinit var prefs: Prefs
    internal lateinit var iapHelper: IapHelper
    private lateinit var appConstants: AppConstants

    private lateinit var folderProvider: FolderProvider

    private lateinit var mTabletSpinner: Spinner

    private lateinit var mCurrentSpinner: Spinner

    protected open inner class TabletLayoutManager : LayoutManager(), DraggableSplitViewListener {

        private var collectionsBarWrapper: View? = null

        private val mSplitView1 = DraggableSplitView(this@MainLayoutActivity)
        private val mSplitView2 = DraggableSplitView(this@MainLayoutActivity)
        private val folderListHostFrameLayout = FolderListHostFrameLayout(this@MainLayoutActivity)

        var folderItemControllers = mutableListOf<FolderItemController>()

        var navigationStack = LinkedList<Fragment>()

        private val listViewOnScrollListener: OnScrollListener = object : OnScrollListener {
            override fun onScroll(dy: Int) {
            }
        }

        override val layoutResourceId: Int = R.layout.activity_main_tablet

        init {
            // Distinct tags let the shared listener tell the two split views apart.
            mSplitView1.tag = "split1"
            mSplitView2.tag = "split2"

            mSplitView1.listener = this
            mSplitView2.listener = this

            setDragViews(mSplitView1)
            setDragViews(mSplitView2)

            folderListHostFrameLayout.id = R.id.folderListHostFrameLayoutId
        }

        protected suspend fun loadAllCollectiblesInList(ids: TIntList, state: NavigationState) {
            val folders = this@MainLayoutActivity.folders

            val database = this@MainLayoutActivity.database
            val mPrefs = this@MainLayoutActivity.prefs
            val subCollection = database.getSubCollection(mPrefs.currentCollectionHash)
            // Falls back to type 0 when no sub-collection matches the current hash, so the saved
            // sort settings are read for that type.
            val collectionTypeID = subCollection?.collectionTypeId ?: 0

            val collectibleSort = mPrefs.getSavedSortOptionConfig(collectionTypeID)
            val license = this@MainLayoutActivity.iapHelper.license

            val partialResults = getPartialResultsForCollectibleIds(ids, collectibleSort, license)
            val ascending = mPrefs.getSavedSortOrderIsAscending(collectionTypeID)
            val sortingOptions = SortSettings(
                mPrefs.sortingIgnoreCollectibleSortTitles,
                mPrefs.sortingIgnoreLookUpItemSortNames)
            val result = sortPartialResults(partialResults, mPrefs.getSavedSortOptionConfig(collectionTypeID), ascending, sortingOptions)

            listFragment.setCollectibles(
                result.partialResults,
                result.sectionedPartialResults,
                result.sectionTitles,
                getListHeaderText(state),
                shouldShowListViewLink(state),
                null,
                folders.lastOrNull(),
                state.navigationSteps.lastOrNull()
            )

            configureListFragmentTopBar(listFragment)

            listFragment.topBarTextViewText = getTotalsText(result.partialResults)

            // Any orientation other than portrait, including undefined, uses the landscape
            // thumbnail count.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                listFragment.numberOfThumbs = mPrefs.numberOfThumbsInThumbnailViewPortrait
            } else {
                listFragment.numberOfThumbs = mPrefs.numberOfThumbsInThumbnailViewLandscape
            }

            // A focused item takes priority over scrolling to top. If it is not in the results,
            // nothing scrolls and mShouldScrollToTop stays set.
            if (mPrefs.focusedCollectibleUniqueID > 0) {
                val index = result.partialResults.indexOfFirst { it.id == mPrefs.focusedCollectibleUniqueID }
                if (index != -1) {
                    scroll(listFragment, index)
                }
            } else if (mShouldScrollToTop) {
                scrollToTop(listFragment)
                mShouldScrollToTop = false
            }

            // Always reset so the focus request applies to a single load only.
            mPrefs.focusedCollectibleUniqueID = 0
        }

        fun clearFolderControllers() {
            // Copied first because the live list is cleared before the removals run.
            val controllers = folderItemControllers.toList()
            folderItemControllers.clear()

            // Fragments are removed synchronously from a copy, so the controller list is already
            // empty and the fragments are gone before any new controllers are added.
            controllers.forEach { supportFragmentManager.beginTransaction().remove(it.fragment).commitNow() }
        }

        override fun clearSearchesOnFolderItemControllers() {
            folderItemControllers.forEach { it.clearSearch() }
        }

        /**
         * Existing controllers are removed first, then one highlighted controller is created per
         * folder, in folder order.
         */
        fun initFolderControllersForFolders(folders: List<Folder>) {
            clearFolderControllers()

            for (folder in folders) {
                val controller = getFolderItemFragmentForFolder(folder)
                controller.showHighlight = true
                folderItemControllers.add(controller)
            }
        }

        override fun onFolderTopBarFolderSortDidChange(folderItemSortOption: FolderItemSortOption) {
            super.onFolderTopBarFolderSortDidChange(folderItemSortOption)

            // tablet, must change all controllers
            folderItemControllers.forEach {
                it.folderItemSortOption = folderItemSortOption
            }
        }

        override fun init() {
            super.init()

            // cache
            collectionsBarWrapper = findViewById(R.id.collectionsBarWrapper)

            listFragment.topBarBackButtonVisible = false
            detailFragment.inSinglePanelMode = true
            // mTabletSpinner is lateinit, so it must be assigned before init() runs or this
            // throws.
            mCurrentSpinner = mTabletSpinner

            initFolderControllersForFolders(folders)

            // After recreation the fragment manager may already hold these fragments, so adding
            // again only when the tag is missing avoids duplicates.
            if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_ROOT_LIST") == null) {
                supportFragmentManager.beginTransaction()
                    .add(listFragment, "FRAGMENT_TAG_ROOT_LIST")
                    .commit()
            }

            if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL") == null) {
                supportFragmentManager.beginTransaction()
                    .add(detailFragment, "FRAGMENT_TAG_DETAIL")
                    .commit()
            }

            // Runs the add transactions now so both fragments are attached before the remaining
            // setup uses them.
            supportFragmentManager.executePendingTransactions()

            // True when the collections bar is hidden or there is at most one sub-collection.
            // Otherwise the bar wrapper below takes the bottom system-bar inset instead.
            detailFragment.bottomSystemBarMarginEnabled = !prefs.showCollectionsBar || database.subCollections.size <= 1

            findViewById<View>(R.id.collectionsBarWrapper)!!.doOnApplyWindowInsetsPadding { v, insets, padding ->
                val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Adds the system-bar inset to the view's own bottom padding, e.g. padding 8 plus
                // inset 48 gives 56.
                v.setPadding(padding.left, padding.top, padding.right, padding.bottom + systemBarInsets.bottom)
            }
        }

        override fun toolBarSelectionButtonPushed() {
            startSelectionMode(listFragment)
        }

        internal fun generateBreadCrumbLabelForFolderList(folderFragment: Fragment, folders: List<Folder>, mode: Int): BreadCrumbData {
            val index = navigationStack.indexOf(folderFragment)

            // -1 means the fragment is not in the stack and 0 means it is the root. Neither gets a
            // breadcrumb.
            if (index <= 0) {
                return BreadCrumbData.getEmpty()
            }

            when {
                index < folders.size -> {
                    val selectedFolder = folders[index]

                    when (mode) {
                        0 -> {}

                        1 -> selectedFolder.folderItemName.lowercase(Locale.ROOT)

                        else -> selectedFolder.folderItemNamePlural.lowercase(Locale.ROOT)
                    }
                }
                else -> {
                    appConstants.collectibleNameForCount(mode).lowercase(Locale.ROOT)
                }
            }

            val navigationState = getNavigationState(prefs).stateWithMaxSteps(index)

            val folderProvider = folderProvider
            val shouldShowFolderItemSortTitlesForFolders = folderProvider.shouldShowFolderItemSortTitlesForFolders(folders, prefs.displayShowSortTitles,  prefs.displayShowSortNames)

            return BreadCrumbData(navigationState.navigationSteps, folders, shouldShowFolderItemSortTitlesForFolders)
        }

        open fun getFolderItemFragmentForFolder(folder: Folder): FolderItemController {
            val controller = newFolderItemFragment
            controller.setFolderItemFragmentListener(mFolderItemFragmentListener)
            controller.folderTopBarListener = this

            // Uses the same margin rule as the detail fragment, so folder lists and details line
            // up above the system bar.
            controller.setBottomSystemBarMarginEnabled(!prefs.showCollectionsBar || database.subCollections.size <= 1)

            return controller
        }

        override fun onFolderTopBarBackButtonPushed() {
            super.onFolderTopBarBackButtonPushed()
            // Selection mode is ended before navigating back, so it does not carry over to the
            // previous screen.
            endSelectionMode()
            onBackPressed()
        }
    }

}
