package com.renvinia.android.activity

import android.content.Context
import android.os.Handler
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvinia.R
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.util.setNavigationState
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gnu.trove.list.TIntList
import jarjar.org.apache.commons.lang3.StringUtils
import java.util.LinkedList
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class MainLayoutActivity : RoboORMSherlockActivity(),
    ActionBarDrawerToggle.DelegateProvider,
    ThreeButtonDialogFragment.OnButtonClickListener,
    IndeterminateProgressFragment.OnCancelListener,
    UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
    DeleteWorkFragment.DeleteWorkFragmentListener {

    private var mCurrentToolbar: Toolbar? = null

    private lateinit var mFloatingActionButtonAdd: FloatingActionButton
    private lateinit var mFloatingActionButtonSync: FloatingActionButton

    private lateinit var mPhoneDetailToolbar: Toolbar
    private lateinit var mPhoneToolbar: Toolbar

    protected lateinit var mTabletSearchView: CLZSearchView

    lateinit var pickListInfoProvider: PickListInfoProvider

    lateinit var prefs: Prefs
    var searchView: CLZSearchView? = null

    private val mOnSearchListener: CLZSearchView.CLZSearchViewListener = object : CLZSearchView.CLZSearchViewListener {
        override fun onSearch(query: String) {
            listFragment.setShowFolders(false)
            // Read before setQuickSearchText and loadList run, so the adapter gets the filter as
            // it was before this search.
            val lookUpItemFilter = listFragment.getLookUpItemFilter()
            // Trimmed of every char at or below a space, as Java's String.trim does; the adapter
            // and the saved search still get the untrimmed query.
            listFragment.setQuickSearchText(query.trim({ it <= ' ' }))
            listFragment.loadList()
            val adapter = quickSearchAdapter
            adapter?.applyCLZSearchViewText(query, lookUpItemFilter)
            updateQuickSearchVisibility()
            prefs.setSavedSearchString(query)
        }

        override fun onCancel() {
            listFragment.setQuickSearchText(null)
            listFragment.loadList()
            quickSearchAdapter?.setQuickSearchResults(null, null)
            updateQuickSearchVisibility()
            // An empty saved string keeps inflateMenu from re-expanding the search item.
            prefs.setSavedSearchString("")
        }
    }

    interface SelectionModeFragment {
        fun areAllCollectiblesSelected(): Boolean

        val allCollectibles: TIntList

        val fragment: Fragment

        var numSelected: Int

        val selectedCollectibles: TIntList

        fun hideSelectionBottomBar()

        fun setInSelectionMode(inSelectionMode: Boolean)

        fun setSelectButtonToSelectAll()

        fun setSelectButtonToSelectNone()

        fun showSelectionBottomBar()

        fun toggleSelection()
    }

    /**
     * Manages the toolbar configuration, specifically when detail fragment is in view, versus when its not
     */
    protected inner class PhoneLayoutManager : LayoutManager() {
        private var mSearchMenuItem: MenuItem? = null

        private var folderItemControllers: MutableList<FolderItemController> = ArrayList()
        private var navigationStack: LinkedList<Fragment> = LinkedList()

        override fun onShowAllItemPicked(folderItemFragment: FolderItemController) {
            // The navigation state is cut to levelIndex steps and then one "all" step is appended,
            // so it ends with levelIndex + 1 steps.
            val levelIndex = folderItemControllers.indexOf(folderItemFragment)

            var navigationState = prefs.getNavigationState()
            navigationState = navigationState.stateWithMaxSteps(levelIndex)
            navigationState = navigationState.stateWithAppendedAllSelected()
            prefs.setNavigationState(navigationState)

            // All folder levels are filled, so the list is shown. With 3 folders, a pick at level
            // 2 gives 3 steps and shows the list; a pick at level 0 gives 1 step and opens folder
            // level 1.
            if (navigationState.navigationSteps.size == folders.size) {
                // Pushed only when absent, so repeated picks never stack a second root list.
                if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_ROOT_LIST") == null) {
                    val rootFragment: Fragment = listFragment
                    pushFragmentIn(rootFragment, "FRAGMENT_TAG_ROOT_LIST", true)
                }
                listFragment.setTopBarBackButtonVisible(true)
                listFragment.setTopBarFolderButtonVisible(false)

                listFragment.scrollToTop()
                listFragment.clearList()
                val folders = folders
                increaseLoadCount()
                lifecycleScope.launch(block = showAllItemPicked(folders, navigationState))
            } else {
                val folders = folders
                val nextFolderLevel = levelIndex + 1
                val nextFolderItemController = folderItemControllers[nextFolderLevel]
                pushFragmentIn(nextFolderItemController.fragment, "FRAGMENT_TAG_FOLDER_$nextFolderLevel", true)
                configureFolderItemController(nextFolderItemController, false)

                // The next level lists the items of the folder at the picked level.
                nextFolderItemController.setFolderItems(folders[levelIndex], null)
                nextFolderItemController.setEditLookUpItemButtonVisible(pickListInfoProvider.managePickListInfoForFolder(folders[levelIndex]) != null)
                nextFolderItemController.setShowAllTitle(getAllFoldersOrCollectiblesTitleForNavigationState(navigationState))
                nextFolderItemController.setBreadCrumbData(generateBreadCrumbLabelsForFragment(nextFolderItemController.fragment, folders, 0))

                increaseLoadCount()
                lifecycleScope.launch(block = showAllItemPicked(folders, navigationState, nextFolderItemController, nextFolderLevel))
            }
        }

        override fun updateToolbar() {
            val currentVisibleFragment: Fragment? = topFragment
            val toolbar = if (currentVisibleFragment == detailFragment) mPhoneDetailToolbar else mPhoneToolbar

            // Toolbars are swapped only on a real change. The old one is hidden so only one shows,
            // and the menu is rebuilt because inflateMenu picks the menu from mCurrentToolbar.
            if (toolbar != mCurrentToolbar) {
                if (mCurrentToolbar != null) mCurrentToolbar!!.visibility = View.GONE

                toolbar.visibility = View.VISIBLE

                mCurrentToolbar = toolbar

                this@MainLayoutActivity.setSupportActionBar(mCurrentToolbar)

                supportActionBar?.title = ""

                invalidateOptionsMenu()
            }

            // The detail toolbar shows an up arrow; every other toolbar gets the drawer toggle.
            if (mCurrentToolbar === mPhoneDetailToolbar) {
                supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO or ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
            } else {
                val mDrawerToggle = ActionBarDrawerToggle(this@MainLayoutActivity, mDrawerLayout, mCurrentToolbar, R.string.drawer_open, R.string.drawer_close)
                mDrawerToggle.isDrawerIndicatorEnabled = true
                mDrawerLayout.addDrawerListener(mDrawerToggle)
                mDrawerToggle.syncState()
            }
        }

        override fun inflateMenu(menu: Menu) {
            val activity = this@MainLayoutActivity
            // Only the phone list toolbar gets the search item; the detail toolbar gets its own
            // menu.
            if (mCurrentToolbar === mPhoneToolbar) {
                activity.menuInflater.inflate(R.menu.main, menu)

                mSearchMenuItem = menu.findItem(R.id.action_search)

                mSearchMenuItem?.setOnMenuItemClickListener {
                    mSearchMenuItem?.expandActionView()

                    searchView!!.requestFocus()

                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard is requested 100 ms later, after the action view has expanded
                    // and taken focus.
                    Handler().postDelayed({ this.showSoftKeyboard(imm, this) }, 100)
                    return@setOnMenuItemClickListener true
                }

                searchView = mSearchMenuItem!!.actionView as CLZSearchView
                searchView?.setHintText(searchViewHintText)
                // The search view takes focus only when the menu item is clicked.
                searchView!!.isFocusable = false
                searchView!!.isFocusableInTouchMode = false
                searchView!!.setOnSearchListener(mOnSearchListener)

                val manager = this
                searchView!!.setOnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        // On focus loss the tablet view shows the saved search and the quick
                        // results are cleared.
                        activity.mTabletSearchView.setQuery(prefs.getSavedSearchString())

                        activity.quickSearchAdapter.setQuickSearchResults(null, null)
                        manager.updateQuickSearchVisibility()
                    }
                }

                searchView!!.setOnTextChangeListener(inflateMenuTextChangeListener(this@MainLayoutActivity))

                if (hasLookUpItemFilterActive()) {
                    mSearchMenuItem?.expandActionView()
                    searchView?.setQuery(activity.displayNameForFilteredLookUpItem)
                }

                // Checked after the look-up filter, so a saved search overrides the filter's name
                // when both are set.
                if (StringUtils.isNotEmpty(prefs.getSavedSearchString())) {
                    mSearchMenuItem?.expandActionView()
                    searchView?.setQuery(prefs.getSavedSearchString())
                }

                mSearchMenuItem?.setOnActionExpandListener(inflateMenuActionExpandListener(this, this@MainLayoutActivity))
            } else  // this is the detail fragments menu
            {
                activity.menuInflater.inflate(R.menu.main_details, menu)
            }
        }

        private fun showSoftKeyboard(imm: InputMethodManager, manager: PhoneLayoutManager) {
            imm.toggleSoftInputFromWindow(searchView!!.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
            imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT)
        }

        override fun onPostRemove() {
            val detailsFrag = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL")
            if (detailsFrag != null) {
                // The detail fragment is popped first, then postRemoveDetail runs.
                this@MainLayoutActivity.onBackPressed()
                lifecycleScope.async(block = postRemoveDetail())
            }
        }

        override fun onBackPressed(): Boolean {
            val backStackCount = supportFragmentManager.backStackEntryCount
            // Keeps one step fewer than the back stack holds, matching the state after the top
            // entry pops. With 2 entries, 1 step is kept; with none, the state is emptied.
            val navigationState: NavigationState = if (backStackCount > 0) {
                prefs.getNavigationState().stateWithMaxSteps(backStackCount - 1)
            } else {
                NavigationState.getEmpty()
            }
            prefs.setNavigationState(navigationState)

            if (backStackCount > 0) {
                val backStackEntry = supportFragmentManager.getBackStackEntryAt(backStackCount - 1)
                val tag = backStackEntry.name ?: ""
                // Leaving the detail view clears the selected collectible. The backdrop is cleared
                // only when the list does not show one.
                if (tag.startsWith("FRAGMENT_TAG_DETAIL")) {
                    prefs.setSelectedCollectibleIDForDetail(0)
                    if (!prefs.showBackdropOnList) updateBackdrop(null)
                } else if (tag.startsWith("FRAGMENT_TAG_FOLDER_")) {
                } else if ("FRAGMENT_TAG_ROOT_LIST" == tag) {
                }
                updateSelectionButtonVisibility()
                // Always false, so the caller carries on with its default back handling.
                return false
            } else {
                updateSelectionButtonVisibility()
                return false
            }
        }

        fun getTopSelectionModeFragment(): SelectionModeFragment? {
            val listFragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_ROOT_LIST")
            // A selection-mode fragment is offered only while the root list is in the fragment
            // manager.
            if (listFragment != null) return this@MainLayoutActivity.listFragment
            return null
        }

        override fun configureActionButtons() {
            val fabAdd = mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams
            fabAdd.setAnchorId(R.id.phone_add_edit_anchor)
            fabAdd.anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
            // Layout params are set again so the new anchor takes effect.
            mFloatingActionButtonAdd.layoutParams = fabAdd

            // Safe cast: the sync button is re-anchored only when its parent is a
            // CoordinatorLayout.
            val fabSync = mFloatingActionButtonSync.layoutParams as? CoordinatorLayout.LayoutParams
            if (fabSync != null) {
                fabSync.setAnchorId(R.id.phone_sync_anchor)
                fabSync.anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
                mFloatingActionButtonSync.layoutParams = fabSync
            }
        }

        override fun onListTopBarBackButtonPushed() {
            super.onListTopBarBackButtonPushed()
            // Selection mode ends before navigating back.
            endSelectionMode()
            this@MainLayoutActivity.onBackPressed()
        }

        override fun onFolderTopBarBackButtonPushed() {
            super.onFolderTopBarBackButtonPushed()
            endSelectionMode()
            this@MainLayoutActivity.onBackPressed()
        }

        override fun menuHomeButtonPushed() {
            super.menuHomeButtonPushed()

            // Back is pressed only when there is an entry to pop.
            if (supportFragmentManager.backStackEntryCount > 0) this@MainLayoutActivity.onBackPressed()
        }

        override fun onBackStackChanged() {
            super.onBackStackChanged()

            val backStackCount = supportFragmentManager.backStackEntryCount

            // The stack holds the root plus one fragment per back stack entry. With 1 entry, at
            // most 2 remain.
            while (navigationStack.size > backStackCount + 1) navigationStack.removeLast()

            updateToolbar()
            updateActionButtons()
            updateSelectionButtonVisibility()
        }

        override fun updateActionButtons() {
            // Posted so it runs after the current back stack or layout change has settled.
            mDrawerLayout.post {
                if (topFragment != detailFragment && actionMode == null) {
                    shouldShowFloatingActionButtons = true
                    updateFloatingActionButtons()

                    shouldShowCollectionsBar = true
                    updateCollectionsBarVisibility()
                } else {
                    // Hiding runs only when the buttons or bar are shown, which skips redundant
                    // updates.
                    if (shouldShowFloatingActionButtons) {
                        shouldShowFloatingActionButtons = false
                        updateFloatingActionButtons()
                    }
                    if (shouldShowCollectionsBar) {
                        shouldShowCollectionsBar = false
                        updateCollectionsBarVisibility()
                    }
                }
            }
        }
    }
}
