package com.renvinia.android.activity

import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.CollectionsBarScrollBehavior
import com.renvinia.android.main.FabScrollBehavior
import com.renvinia.android.main.OnScrollListener
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.util.Prefs
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gnu.trove.list.TIntList
import java.io.File
import java.util.LinkedList
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Suppress("LocalVariableName")
abstract class MainLayoutActivity : RoboORMSherlockActivity(),
    ActionBarDrawerToggle.DelegateProvider,
    ThreeButtonDialogFragment.OnButtonClickListener,
    IndeterminateProgressFragment.OnCancelListener,
    UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
    DeleteWorkFragment.DeleteWorkFragmentListener {

    /**
     * Implemented by fragments that can enter multi-select. The activity uses it to drive the
     * select-all or select-none button and the bottom bar.
     */
    interface SelectionModeFragment {
        fun getFragment(): Fragment
        fun areAllCollectiblesSelected(): Boolean
        fun getNumSelected(): Int
        fun setNumSelected(aNumSelected: Int)
        fun toggleSelection()
        fun getSelectedCollectibles(): TIntList
        fun getAllCollectibles(): TIntList
        fun setInSelectionMode(inSelectionMode: Boolean)
        fun setSelectButtonToSelectNone()
        fun setSelectButtonToSelectAll()
        fun showSelectionBottomBar()
        fun hideSelectionBottomBar()
    }

    internal var subCollections: List<SubCollectionBase> = emptyList()

    private lateinit var mMainLayoutContainer: FrameLayout
    private lateinit var collectionsBar: ViewGroup
    private lateinit var onboardingEmptyDatabase: TextView
    lateinit var prefs: Prefs
    private lateinit var addFabAnchor: View
    private lateinit var syncFabAnchor: View
    private var currentSystemBarsInsets: Insets? = null
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private var mCurrentSpinner: Spinner? = null
    private lateinit var mFloatingActionButtonAdd: FloatingActionButton
    private lateinit var mFloatingActionButtonSync: FloatingActionButton
    private lateinit var mPhoneSpinner: Spinner

    @Suppress("UNUSED_PARAMETER")
    protected inner class PhoneLayoutManager : LayoutManager() {
        private var mSearchMenuItem: MenuItem? = null
        private val layoutResourceId: Int = R.layout.activity_main
        private var navigationStack = LinkedList<Fragment>()
        private val listViewOnScrollListener: OnScrollListener = object : OnScrollListener {}
        lateinit var addFloatingActionButtonScrollBehavior: FabScrollBehavior<View>
        lateinit var syncFloatingActionButtonScrollBehavior: FabScrollBehavior<View>

        override fun toolBarSelectionButtonPushed() {
            // Does nothing when the top fragment does not support selection mode.
            val topSelectionModeFragment: SelectionModeFragment? = getTopSelectionModeFragment()
            if (topSelectionModeFragment != null) {
                startSelectionMode(topSelectionModeFragment)
            }
        }

        override fun init() {
            super.init()
            listFragment.setTopBarBackButtonVisible(false)
            listFragment.setBottomSystemBarMarginEnabled(true)
            initFolderControllersForFolders(getFolders())
            detailFragment.setInSinglePanelMode(false)
            detailFragment.bottomSystemBarMarginEnabled = true
            mCurrentSpinner = mPhoneSpinner
            configureActionButtons()
            val topLayoutBehavior =
                (collectionsBar.layoutParams as CoordinatorLayout.LayoutParams).behavior
            // These casts throw if the inflated layout gives these views a different behavior
            // type.
            setCollectionsBarScrollBehavior(topLayoutBehavior as CollectionsBarScrollBehavior<View>)
            addFloatingActionButtonScrollBehavior =
                (mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams).behavior as FabScrollBehavior<View>
            syncFloatingActionButtonScrollBehavior =
                (mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams).behavior as FabScrollBehavior<View>
            // addView throws if the view already has a parent, so this check lets init run again
            // without re-adding the onboarding text.
            if (onboardingEmptyDatabase.parent == null) {
                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL
                layoutParams.topMargin =
                    CLZUtils.convertDpToPixel(getOnboardingEmptyDatabaseTextTopMarginDp())
                onboardingEmptyDatabase.layoutParams = layoutParams
                mMainLayoutContainer.addView(onboardingEmptyDatabase)
            }
        }

        override fun getListViewOnScrollListener(): OnScrollListener {
            return listViewOnScrollListener
        }

        override fun getLayoutResourceId(): Int {
            return layoutResourceId
        }

        override fun didMoveCollectiblesToOtherCollection(movedCollectibles: TIntList) {
            // Only acts while the detail fragment is shown. Going back pops it first, then the
            // follow-up runs asynchronously on the activity's lifecycle scope.
            if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL") != null) {
                onBackPressed()
                lifecycleScope.async {
                    moveCollectiblesFollowUp(this@MainLayoutActivity)
                }
            }
        }

        override fun updateFloatingActionButtons() {
            // Before any insets have been received, the bottom inset counts as 0.
            val bottomSystemBars: Int? = if (currentSystemBarsInsets != null) {
                currentSystemBarsInsets?.bottom
            } else {
                0
            }
            // Bottom margins for the FAB anchors. The bases are 44dp for add and 114dp for sync,
            // plus 40dp each when the collections bar shows more than one sub-collection: 84dp and
            // 154dp. The system bar inset is already in pixels, so it is added after the
            // conversion.
            var extraAddPadding: Int = CLZUtils.convertDpToPixel(44)
            var extraSyncPadding: Int = CLZUtils.convertDpToPixel(114)
            if (prefs.getShowCollectionsBar() && subCollections.size > 1) {
                extraAddPadding += CLZUtils.convertDpToPixel(40)
                extraSyncPadding += CLZUtils.convertDpToPixel(40)
            }
            extraAddPadding += bottomSystemBars ?: 0
            extraSyncPadding += bottomSystemBars ?: 0

            val addLayoutParams = (addFabAnchor.layoutParams as? CoordinatorLayout.LayoutParams)
            if (addLayoutParams != null) {
                addLayoutParams.bottomMargin = extraAddPadding
                addFabAnchor.layoutParams = addLayoutParams
            }
            val syncLayoutParams = (syncFabAnchor.layoutParams as? CoordinatorLayout.LayoutParams)
            if (syncLayoutParams != null) {
                syncLayoutParams.bottomMargin = extraSyncPadding
                syncFabAnchor.layoutParams = syncLayoutParams
            }

            // Behaviors stay attached only while the FABs are meant to show. With a null behavior,
            // the CoordinatorLayout no longer passes scroll events to it, so scrolling cannot
            // bring a hidden button back.
            if (getShouldShowFloatingActionButtons()) {
                (mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams).behavior =
                    addFloatingActionButtonScrollBehavior
                addFloatingActionButtonScrollBehavior.show(true, mFloatingActionButtonAdd)

                if (shouldShowSyncButton()) {
                    (mFloatingActionButtonSync.layoutParams as CoordinatorLayout.LayoutParams).behavior =
                        syncFloatingActionButtonScrollBehavior
                    syncFloatingActionButtonScrollBehavior.show(true, mFloatingActionButtonSync)
                } else {
                    // The behavior receives the largest possible scroll delta right before it is
                    // detached. After that, no further scroll reaches the sync button.
                    syncFloatingActionButtonScrollBehavior.onNestedPreScroll(
                        mCoordinatorLayout,
                        mFloatingActionButtonSync,
                        collectionsBar, 0, Int.MAX_VALUE, IntArray(2), 0
                    )
                    (mFloatingActionButtonSync.layoutParams as CoordinatorLayout.LayoutParams).behavior =
                        null
                }
            } else {
                addFloatingActionButtonScrollBehavior.hide(true, mFloatingActionButtonAdd)
                syncFloatingActionButtonScrollBehavior.hide(true, mFloatingActionButtonSync)
                (mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams).behavior =
                    null
                (mFloatingActionButtonSync.layoutParams as CoordinatorLayout.LayoutParams).behavior =
                    null
            }
        }

        fun getFolderItemFragmentForFolder(folder: Folder): FolderItemController {
            val folderItemFragment = getNewFolderItemFragment()
            folderItemFragment.setFolderItemFragmentListener(getMFolderItemFragmentListener())
            folderItemFragment.setFolderTopBarListener(this)
            folderItemFragment.setBottomSystemBarMarginEnabled(true)
            return folderItemFragment
        }

        override fun updateSelectionButtonVisibility() {
            // The phone selection button shows only when the list fragment is on top.
            if (getTopFragment() == listFragment) {
                getPhoneSelectionButton().visibility = View.VISIBLE
            } else {
                getPhoneSelectionButton().visibility = View.GONE
            }
        }

        override fun updateBackdrop(universalId: String?) {
            // universalId is used as a file path. A null or empty value, or a missing file, clears
            // the backdrop. The isEmpty check short-circuits before File is built from a null.
            if (!TextUtils.isEmpty(universalId) && File(universalId).exists()) {
                getBackdropCrossFadeLayout().setImageUri(Uri.fromFile(File(universalId)))
            } else {
                getBackdropCrossFadeLayout().setImageUri(null)
            }
        }

        override fun updateDetailBackdrop(universalId: String?) {
            if (!TextUtils.isEmpty(universalId) && File(universalId).exists() && detailFragment != null) {
                getBackdropCrossFadeLayout().setImageUri(Uri.fromFile(File(universalId)))
            } else {
                getBackdropCrossFadeLayout().setImageUri(null)
            }
        }

        override fun findAndShowId(collectibleId: Int) {
            // The selected id is stored before super runs, so the preference already holds it when
            // the detail is shown.
            prefs.setSelectedCollectibleIDForDetail(collectibleId)
            super.findAndShowId(collectibleId)
        }

        fun pushFragmentIn(
            fragment: Fragment,
            name: String,
            animate: Boolean,
        ) {
            // Committing after the activity has saved its state would throw, so in that case the
            // fragment is neither shown nor recorded on the navigation stack. The selection button
            // visibility is still refreshed below either way.
            if (!supportFragmentManager.isStateSaved) {
                // The navigation stack mirrors what has been pushed; getTopFragment reads its last
                // entry.
                navigationStack.add(fragment)
                val ft = supportFragmentManager.beginTransaction()
                ft.addToBackStack(name)
                // When animate is false, enter and exit use 0, which means no animation. The pop
                // animations are always set, so going back still slides.
                val enterAnimation = if (animate) R.anim.push_left_in_decelerate else 0
                val exitAnimation = if (animate) R.anim.push_left_out_decelerate else 0
                ft.setCustomAnimations(
                    enterAnimation, exitAnimation, R.anim.push_right_in_decelerate,
                    R.anim.push_right_out_decelerate
                )
                ft.replace(R.id.main_layoutcontainer, fragment, name)
                ft.commit()
                // This runs the transaction right away so the new fragment is attached before the
                // selection button visibility is recomputed.
                supportFragmentManager.executePendingTransactions()
            }
            // Update top selection button
            updateSelectionButtonVisibility()
        }

        fun getMSearchMenuItem(): MenuItem? {
            return mSearchMenuItem
        }

        fun setMSearchMenuItem(value: MenuItem?) {
            mSearchMenuItem = value
        }

        override fun removeAllNavigationFragments() {
            // The stack is replaced before super runs, so nothing that runs afterwards sees the
            // old fragments.
            navigationStack = LinkedList<Fragment>()
            super.removeAllNavigationFragments()
            removeFragmentForTag("FRAGMENT_TAG_DETAIL")
            removeFragmentForTag("FRAGMENT_TAG_ROOT_LIST")
        }

        override fun addFragmentForTag(fragment: Fragment, fragmentTag: String, index: Int) {
            navigationStack.add(fragment)
            super.addFragmentForTag(fragment, fragmentTag, index)
        }

        override fun onFolderPicked(folders: List<Folder>) {
            super.onFolderPicked(folders)
            // The stack is emptied before the folder controllers and navigation stack are rebuilt
            // for the new folders.
            navigationStack.clear()
            // Update listfragment mBreadCrumbs
            listFragment.breadCrumbData = generateBreadCrumbLabelsForFragment(listFragment, getFolders(),0)
            initFolderControllersForFolders(folders)
            setupNavigationStack()
            // Update selection for the current available type
            updateSelectionButtonVisibility()
            // The follow-up is tied to lifecycleScope and is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch {
                folderPickedFollowUp(this@MainLayoutActivity, this@PhoneLayoutManager)
            }
        }

        protected fun getTopFragment(): Fragment? {
            // With an empty stack this returns null, which updateSelectionButtonVisibility treats
            // as not the list, so the button is hidden.
            return if (!navigationStack.isEmpty()) {
                navigationStack.last
            } else {
                null
            }
        }
    }
}
