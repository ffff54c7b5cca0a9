package com.renvinia.android.activity

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvinia.R
import com.renvinia.android.edit.removeFromParent
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.util.setNavigationState
import com.renvinia.android.view.DraggableSplitView
import com.renvinia.android.view.DraggableSplitViewListener
import com.renvinia.android.view.DraggableSplitViewOrientation
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.LinkedList
import kotlinx.coroutines.launch

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    internal lateinit var prefs: Prefs

    private lateinit var onboardingEmptyDatabase: TextView

    private lateinit var mMainLayoutContainer: FrameLayout

    private lateinit var mFloatingActionButtonAdd: FloatingActionButton

    private lateinit var mFloatingActionButtonSync: FloatingActionButton

    protected inner class TabletLayoutManager : LayoutManager(), DraggableSplitViewListener {
        private lateinit var collectionsBarWrapper: View
        private val mSplitView1: DraggableSplitView = DraggableSplitView(this@MainLayoutActivity)
        private val mSplitView2: DraggableSplitView = DraggableSplitView(this@MainLayoutActivity)
        private val folderListHostFrameLayout: FolderListHostFrameLayout = FolderListHostFrameLayout(this@MainLayoutActivity)
        private var mActionButtonsConfigured: Boolean = false
        private var navigationStack: LinkedList<Fragment> = LinkedList()

        override fun configureActionButtons() {
            val addLayoutParams = mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams
            addLayoutParams.anchorId = R.id.tablet_add_anchor
            addLayoutParams.anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
            mFloatingActionButtonAdd.layoutParams = addLayoutParams

            // The sync button is skipped when its params are not CoordinatorLayout params, while
            // the add button's cast throws in that case.
            val syncLayoutParams = mFloatingActionButtonSync.layoutParams as? CoordinatorLayout.LayoutParams ?: return
            syncLayoutParams.anchorId = R.id.tablet_sync_anchor
            syncLayoutParams.anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
            mFloatingActionButtonSync.layoutParams = syncLayoutParams
        }

        override fun layoutChildViews() {
            super.layoutChildViews()

            // save this state while it's still present
            val focusedView: View? = mMainLayoutContainer.focusedChild

            val databaseIsEmpty = folders.isEmpty()

            // A view can have only one parent, so the onboarding view is detached before the
            // container is rebuilt and re-added below.
            onboardingEmptyDatabase.removeFromParent()

            mMainLayoutContainer.removeAllViews()

            mMainLayoutContainer.addView(backdropCrossFadeLayout)

            // Controllers are reset so that each layout assigns only what it uses, and nothing is
            // left over from the previous pass.
            mSplitView1.firstController = null
            mSplitView1.secondController = null
            mSplitView2.firstController = null
            mSplitView2.secondController = null

            val containerWidth = mMainLayoutContainer.width
            val containerHeight = mMainLayoutContainer.height

            // An unmeasured container reports 0, which would make every derived split position 0,
            // so layout stops here with only the backdrop attached and all controllers cleared. It
            // runs again once sizes are known.
            if (containerWidth == 0 || containerHeight == 0) {
                return
            }

            // The list adds a bottom system-bar margin only in landscape when the collections bar
            // is gone.
            if (containerWidth > containerHeight) {
                if (collectionsBarWrapper.visibility == View.GONE) {
                    listFragment.setBottomSystemBarMarginEnabled(true)
                } else {
                    listFragment.setBottomSystemBarMarginEnabled(false)
                }
            } else {
                listFragment.setBottomSystemBarMarginEnabled(false)
            }

            // An empty database has no folder pane, so the top-bar folder button is shown instead.
            if (!databaseIsEmpty) {
                listFragment.setTopBarFolderButtonVisible(false)
            } else {
                listFragment.setTopBarFolderButtonVisible(true)
            }

            mMainLayoutContainer.addView(mSplitView1)

            if (layoutVars.layout === Layout.XLARGE_LAND) {
                if (!databaseIsEmpty) {
                    mSplitView1.firstController = folderListHostFrameLayout
                    mSplitView1.secondController = mSplitView2

                    mSplitView2.firstController = listFragment
                    mSplitView2.secondController = detailFragment
                } else {
                    mSplitView1.firstController = listFragment
                    mSplitView1.secondController = detailFragment
                }

                mSplitView1.orientation = DraggableSplitViewOrientation.VERTICAL
                mSplitView2.orientation = DraggableSplitViewOrientation.VERTICAL
            } else if (layoutVars.layout === Layout.XLARGE_PORT) {
                if (!databaseIsEmpty) {
                    mSplitView1.firstController = folderListHostFrameLayout
                    mSplitView1.secondController = mSplitView2

                    mSplitView2.firstController = listFragment
                    mSplitView2.secondController = detailFragment

                    run {
                        mSplitView1.orientation = DraggableSplitViewOrientation.VERTICAL
                    }
                } else {
                    mSplitView1.firstController = listFragment
                    mSplitView1.secondController = detailFragment
                    mSplitView1.orientation = DraggableSplitViewOrientation.HORIZONTAL
                }

                mSplitView2.orientation = DraggableSplitViewOrientation.HORIZONTAL
            } else if (layoutVars.layout === Layout.LARGE_LAND) {
                mSplitView1.firstController = listFragment
                mSplitView2.secondController = detailFragment
            }

            val portraitSplitter1Position = prefs.portraitSplitter1Position
            val portraitSplitter2Position = prefs.portraitSplitter2Position
            val landscapeSplitter1Position = prefs.landscapeSplitter1Position
            val landscapeSplitter2Position = prefs.landscapeSplitter2Position

            // A saved position of 0 means nothing is saved (clearSavedSplitterPositions writes 0),
            // so only positive values are restored. Only splitter 1 is checked, and splitter 2 is
            // restored alongside it.
            if (layoutVars.layout.isPortrait() && portraitSplitter1Position > 0) {
                mSplitView1.splitPosition = portraitSplitter1Position
                mSplitView2.splitPosition = portraitSplitter2Position
            } else if (!layoutVars.layout.isPortrait() && landscapeSplitter1Position > 0) {
                mSplitView1.splitPosition = landscapeSplitter1Position
                mSplitView2.splitPosition = landscapeSplitter2Position
            } else {
                if (!databaseIsEmpty) {
                    if (layoutVars.layout.isPortrait()) {
                        // Portrait defaults, for example a 1200×1600 container: splitter 1 at 396
                        // (33% of width), splitter 2 at 800 (half the height). They are saved so
                        // later layouts reuse them.
                        mSplitView1.splitPosition = (containerWidth.toDouble() * 0.33).toInt()
                        mSplitView2.splitPosition = (containerHeight.toDouble() * 0.5).toInt()

                        prefs.portraitSplitter1Position = mSplitView1.splitPosition
                        prefs.portraitSplitter2Position = mSplitView2.splitPosition
                    } else {
                        // Landscape defaults both come from the width, for example 2000 wide:
                        // splitter 1 at 460, splitter 2 at 660.
                        mSplitView1.splitPosition = (containerWidth.toDouble() * 0.23).toInt()
                        mSplitView2.splitPosition = (containerWidth.toDouble() * 0.33).toInt()

                        prefs.landscapeSplitter1Position = mSplitView1.splitPosition
                        prefs.landscapeSplitter2Position = mSplitView2.splitPosition
                    }
                } else {
                    // With no folders there is one split at half width. It is not saved, so the
                    // folder layout still gets its own defaults once folders exist.
                    mSplitView1.splitPosition = (containerWidth.toDouble() * 0.5).toInt()
                }
            }

            // Anchoring the action buttons only needs to happen on the first successful layout.
            if (!mActionButtonsConfigured) {
                mActionButtonsConfigured = true
                configureActionButtons()
            }

            if (focusedView != null) {
                focusedView.requestFocus()
            }

            // position the onboarding view once the new layout has settled
            mMainLayoutContainer.postDelayed({ positionOnboardingView() }, 60)

            // the onboarding view goes into the first controller's view, after the controllers have been set
            val resizableView = mSplitView1.firstController?.resizableView
            if (resizableView is ViewGroup) {
                val onboardingLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                onboardingLayoutParams.gravity = Gravity.CENTER

                onboardingEmptyDatabase.layoutParams = onboardingLayoutParams
                if (onboardingEmptyDatabase.parent == null) {
                    resizableView.addView(onboardingEmptyDatabase)
                }
            }
        }

        override fun onFolderPicked(folders: List<Folder>) {
            super.onFolderPicked(folders)

            // Order matters here. The stack is cleared and the controllers are rebuilt for the new
            // folders before relayout, and the navigation fragments are replaced afterwards.
            navigationStack.clear()

            initFolderControllersForFolders(folders)
            layoutChildViews()

            removeAllNavigationFragments()
            setupNavigationStack()

            lifecycleScope.launch {
                refreshRoot()
                updateSelectionButtonVisibility()
            }
        }

        /**
         * Zeroed positions make the next layout fall back to the computed defaults.
         */
        private fun clearSavedSplitterPositions() {
            prefs.portraitSplitter1Position = 0
            prefs.portraitSplitter2Position = 0
            prefs.landscapeSplitter1Position = 0
            prefs.landscapeSplitter2Position = 0
        }

        override fun quickSearchViewAllSelected() {
            mShouldScrollToTop = true

            mTabletSearchView.clearFocus()
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Clearing focus alone leaves the keyboard up, so it is hidden explicitly.
            inputManager.hideSoftInputFromWindow(mTabletSearchView.windowToken, 0)

            prefs.setSavedSearchString(quickSearchAdapter.mCurrentSearchQuery)
            clearLookUpItemFilters()
            mTabletSearchView.setQuery(quickSearchAdapter.mCurrentSearchQuery)

            refreshRoot()

            quickSearchAdapter.setQuickSearchResults(null, null)

            updateQuickSearchVisibility()
        }

        override fun onBackStackChanged() {
            super.onBackStackChanged()

            val backStackCount = supportFragmentManager.backStackEntryCount

            // Keeps navigationStack at most one entry longer than the back stack (the root plus
            // one per entry). For example, a back stack of 2 allows at most 3.
            while (navigationStack.size > backStackCount + 1) {
                navigationStack.removeLast()
            }
        }

        override fun onBackPressed(): Boolean {
            val backStackCount = supportFragmentManager.backStackEntryCount

            val savedState = getNavigationState(prefs)

            // Data is reloaded only when there are saved navigation steps to go back through.
            if (savedState.navigationSteps.size > 0) {
                increaseLoadCount()

                lifecycleScope.launch {
                    refreshRoot()
                    updateSelectionButtonVisibility()
                }
            }

            // Trims the saved navigation state to one step fewer than the back stack, matching the
            // entry being popped. With no entries it is reset to empty.
            val backPressedNavigationState = if (backStackCount > 0) (getNavigationState(prefs).stateWithMaxSteps(backStackCount - 1)) else NavigationState.empty
            setNavigationState(prefs, backPressedNavigationState)

            if (backStackCount > 0) {
                val backStackEntry = supportFragmentManager.getBackStackEntryAt(backStackCount - 1)
                val backStackTag = if (backStackEntry.name != null) (backStackEntry.name) else ""

                if ("FRAGMENT_TAG_DETAIL" == backStackEntry.name) {
                    val currentCollectibleID = detailFragment.collectibleIndex

                    // Leaving the detail entry clears the collectible selected for detail.
                    prefs.setSelectedCollectibleIDForDetail(0)
                } else if (backStackTag.startsWith("FRAGMENT_TAG_FOLDER_") || "FRAGMENT_TAG_ROOT_LIST" == backStackTag) {
                    if ("FRAGMENT_TAG_ROOT_LIST" == backStackTag) {
                    }
                }

                updateSelectionButtonVisibility()
                // Returning false leaves the actual pop to the default back handling.
                return false
            }

            updateSelectionButtonVisibility()
            return false
        }
    }
}
