package com.renvinia.android.activity

import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.fragment.app.Fragment
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.PartialResult
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.fragment.FolderItemFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.OnScrollListener
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.view.DraggableSplitView
import com.renvinia.android.view.DraggableSplitViewListener
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gnu.trove.list.TIntList
import java.io.File
import java.util.LinkedList
import java.util.Random

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    private lateinit var appConstants: AppConstants
    private lateinit var mFloatingActionButtonAdd: FloatingActionButton
    private lateinit var mFloatingActionButtonSync: FloatingActionButton
    lateinit var prefs: Prefs

    /*package */var subCollections: List<SubCollectionBase> = emptyList()
    private lateinit var tabletSelectionButton: ImageButton


    // Tablet layout manager: handles backdrops, the collections bar, the floating
    // action buttons, drag views and the folder navigation stack.
    protected inner class TabletLayoutManager(private val listViewOnScrollListener: OnScrollListener) : LayoutManager(), DraggableSplitViewListener {
        private lateinit var collectionsBarWrapper: View
        private var folderItemControllers: MutableList<FolderItemController> = ArrayList()

        private var navigationStack: LinkedList<Fragment> = LinkedList()

        override fun didMoveCollectiblesToOtherCollection(movedCollectibles: TIntList) {
            // A detail view showing a collectible that was just moved is emptied.
            if (detailFragment?.currentCollectible != null && movedCollectibles.contains(detailFragment.currentCollectible!!.id)) {
                detailFragment.setCollectibles(emptyList(), 0)
            }
        }

        override fun updateSelectionButtonVisibility() {
            // On tablets the selection button is always visible.
            tabletSelectionButton.visibility = View.VISIBLE
        }

        override fun userDidShakeDevice() {
            val collectibles = listFragment.collectibles ?: return

            // The copy is taken so removing the current item leaves the fragment's list intact.
            // The random pick is then located in the original list to get its real position.
            val mutableCollectibles = ArrayList(collectibles)

            if (detailFragment.currentCollectible != null)
                mutableCollectibles.remove(detailFragment.currentCollectible)
            // When the only collectible is the one already shown, there is nothing to shuffle to.
            if (mutableCollectibles.size <= 0)
                return

            doShortVibration()
            val collectible = mutableCollectibles[Random().nextInt(mutableCollectibles.size)]

            showShuffleOverlay()
            // The shuffle overlay is hidden again after 1000 ms.
            Handler().postDelayed({ hideShuffleOverlay() }, 1000)

            scrollAndSelect(listFragment, collectibles.indexOf(collectible), collectibles)
        }

        override fun updateBackdrop(path: String?) {
            // A path to a file that does not exist is treated like no path and clears the
            // backdrop.
            if (!TextUtils.isEmpty(path) && File(path).exists())
                tabletUpdateBackdrop(path)
            else
                backdropCrossFadeLayout.setImageUri(null)
        }

        override fun updateDetailBackdrop(imagePath: String?) {
            tabletUpdateBackdrop(imagePath)
            if (detailFragment != null) {
                if (prefs.showBackdropBehindDetails) {
                    detailFragment.updateBackDrop(imagePath)
                } else {
                    detailFragment.updateBackDrop(null)
                }
            }
        }

        override fun updateCollectionsBarVisibility() {
            // With a single subcollection there is nothing to switch between, so the bar stays
            // hidden.
            if (prefs.showCollectionsBar && subCollections.size > 1) {
                collectionsBarWrapper.visibility = View.VISIBLE
            } else {
                collectionsBarWrapper.visibility = View.GONE
            }
        }

        override fun updateFloatingActionButtons() {
            val shouldShowFloatingActionButtons = shouldShowFloatingActionButtons
            if (shouldShowFloatingActionButtons) {
                mFloatingActionButtonAdd.show()
                if (shouldShowSyncButton()) {
                    mFloatingActionButtonSync.show()
                } else {
                    mFloatingActionButtonSync.hide()
                }
            } else {
                mFloatingActionButtonAdd.hide()
                mFloatingActionButtonSync.hide()
            }
        }

        override fun getListViewOnScrollListener(): OnScrollListener {
            return listViewOnScrollListener
        }

        override fun searchQueryCleared(searchView: CLZSearchView) {
            searchView.clearFocus()
            shouldClearSearch()
        }

        private fun tabletUpdateBackdrop(path: String?) {
            // The list backdrop takes priority. When it is on, the detail backdrop is cleared and
            // disabled. Otherwise the list backdrop is cleared and the detail pane shows the image
            // only if showBackdropBehindDetails is set.
            if (prefs.showBackdropOnList) {
                if (!TextUtils.isEmpty(path) && File(path).exists()) {
                    backdropCrossFadeLayout.setImageUri(Uri.fromFile(File(path)))
                } else {
                    backdropCrossFadeLayout.setImageUri(null)
                }

                detailFragment.updateBackDrop(null)
                detailFragment.backdropEnabled = false
            } else {
                if (prefs.showBackdropBehindDetails) {
                    detailFragment.updateBackDrop(path)
                    detailFragment.backdropEnabled = true
                    backdropCrossFadeLayout.setImageUri(null)
                } else {
                    backdropCrossFadeLayout.setImageUri(null)
                    detailFragment.updateBackDrop(null)
                    detailFragment.backdropEnabled = true
                }
            }
        }

        private fun setDragViews(draggableSplitView: DraggableSplitView) {
            // The content view supplies layout params, but attachToRoot is false so the split view
            // can attach the drag views itself.
            draggableSplitView.setHorizontalDragView(LayoutInflater.from(this@MainLayoutActivity).inflate(R.layout.view_drag_horizontal, findViewById<View>(android.R.id.content) as ViewGroup, false))
            draggableSplitView.setVerticalDragView(LayoutInflater.from(this@MainLayoutActivity).inflate(R.layout.view_drag_vertical, findViewById<View>(android.R.id.content) as ViewGroup, false))
        }

        fun getListViewTopBarText(collectibles: List<PartialResult>): String {
            val count = collectibles.size

            // The non-breaking space keeps the count and its noun on one line, e.g. 3 becomes "3"
            // + NBSP + the plural name.
            return count.toString() + "\u00A0" + appConstants.collNameLowerCaseForCount(count)
        }

        override fun setupNavigationStack() {
            removeAllNavigationFragments()

            val folders = folders

            if (!folders.isEmpty()) {
                // If the navigationState persisted is greater than number of existing folders, clamp it
                val countToShow = Math.min(getNavigationState(prefs).stateWithMaxSteps(folders.size).navigationSteps.size + 1, folders.size)

                for (i in 0 until countToShow) {
                    val folderItemController = folderItemControllers[i]

                    // The root level goes straight into the host frame with no back stack entry
                    // and shows the folder button. Deeper levels are pushed onto the back stack
                    // without animation and show a back button instead.
                    if (i == 0) {
                        addFragmentForTag(folderItemController.fragment, "FRAGMENT_TAG_FOLDER_" + i, R.id.folderListHostFrameLayoutId)
                        configureFolderItemController(folderItemController, true)
                    } else {
                        pushFragmentIn(folderItemController.fragment, "FRAGMENT_TAG_FOLDER_" + i, false)
                        configureFolderItemController(folderItemController, false)
                    }
                }
            }

            updateSelectionButtonVisibility()
        }

        override fun removeAllNavigationFragments() {
            super.removeAllNavigationFragments()

            navigationStack = LinkedList()
        }

        fun configureFolderItemController(folderItemController: FolderItemController, folderButtonVisible: Boolean) {
            // Only FolderItemFragment has a top bar to configure. Other controllers are left as
            // they are.
            if (folderItemController !is FolderItemFragment) return

            folderItemController.setTopBarFolderButtonVisible(folderButtonVisible)
            folderItemController.setTopBarBackButtonVisible(!folderButtonVisible)
            folderItemController.setTopBarFolderSortSegmentedControlVisible(true)
            folderItemController.setTopBarFolderItemSortOption(this@MainLayoutActivity.prefs.currentFolderSortOption)
        }

        override fun addFragmentForTag(fragment: Fragment, fragmentTag: String, containerId: Int) {
            // Every fragment added here is also recorded in navigationStack, which
            // removeAllNavigationFragments resets.
            navigationStack.add(fragment)
            super.addFragmentForTag(fragment, fragmentTag, containerId)
        }

        fun pushFragmentIn(fragment: Fragment, name: String, animate: Boolean) {
            // Committing after the state is saved throws IllegalStateException, so the push is
            // skipped. navigationStack is left untouched too, so it only lists fragments that were
            // actually added.
            if (!supportFragmentManager.isStateSaved) {
                navigationStack.add(fragment)

                val ft = supportFragmentManager.beginTransaction()
                ft.addToBackStack(name)
                // Enter and exit animations are used only when animate is true. Popping always
                // slides back to the right.
                ft.setCustomAnimations(if (animate) R.anim.push_left_in_decelerate else 0, if (animate) R.anim.push_left_out_decelerate else 0, R.anim.push_right_in_decelerate, R.anim.push_right_out_decelerate)
                ft.replace(R.id.folderListHostFrameLayoutId, fragment, name) // IMPORTANT use the transaction so that we can add to back stack!
                ft.commit()

                // This runs the replace now rather than later, so the fragment is in place before
                // the caller goes on to configure it.
                supportFragmentManager.executePendingTransactions()
            }

            updateSelectionButtonVisibility()
        }
    }
}
