package com.renvinia.android.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.PartialResult
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.findcover.FindCoverActivity
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.CollectibleDetailFragment
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.FolderItemFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.BarcodeScanPopUpFragment
import com.renvinia.android.main.ChooseAddTabDialogFragment
import com.renvinia.android.main.DrawerMenuTitleView
import com.renvinia.android.main.DrawerMenuView
import com.renvinia.android.main.DuplicateWorkFragment
import com.renvinia.android.main.MoveToAnotherCollectionFragment
import com.renvinia.android.main.SelectionMenuDialogFragment
import com.renvinia.android.main.SubmitToCoreWorkFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.maintenance.MaintenanceActivity
import com.renvinia.android.managecollections.ManageCollectionsActivity
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.ConnectivityTester
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.setNavigationState
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import kotlinx.coroutines.launch

abstract class MainLayoutActivity : RoboORMSherlockActivity(),
    ActionBarDrawerToggle.DelegateProvider,
    ThreeButtonDialogFragment.OnButtonClickListener,
    IndeterminateProgressFragment.OnCancelListener,
    UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
    DeleteWorkFragment.DeleteWorkFragmentListener {

    /**
     * Implemented by list-style fragments that support multi-select. getSelectedCollectibles and
     * getAllCollectibles return collectible ids as a Trove int list.
     */
    interface SelectionModeFragment {
        fun getFragment(): Fragment
        fun areAllCollectiblesSelected(): Boolean
        fun setSelectButtonToSelectAll()
        fun setSelectButtonToSelectNone()
        fun hideSelectionBottomBar()
        fun showSelectionBottomBar()
        fun toggleSelection()
        fun getNumSelected(): Int
        fun setNumSelected(numSelected: Int)
        fun setInSelectionMode(inSelectionMode: Boolean)
        fun getSelectedCollectibles(): TIntList
        fun getAllCollectibles(): TIntList
    }

    lateinit var database: Database

    lateinit var prefs: Prefs

    lateinit var iapHelper: IapHelper

    protected val mOpenSubscriptionScreenListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener
    private val mCameraPermissionDialogListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener

    private var didTrySyncState: Boolean = false
    private var blockAutoSync: Boolean = false
    private lateinit var connectivityTester: ConnectivityTester
    private var searchView: CLZSearchView? = null
    /**
     * Starts empty. Its size sets both the progress maximum and the count in the update message.
     */
    private var collectiblesToUpdate: TIntList = TIntArrayList(0)
    private var subCollections: List<SubCollectionBase> = emptyList()
    private lateinit var collectionsBarRecyclerViewLayoutManager: LinearLayoutManager
    private var updateFromCoreFragment: UpdateFromCoreFragment? = null
    private var updateConfirmDialogFragment: ThreeButtonDialogFragment? = null
    private var updateProgressFragment: DeterminateProgressDialogFragment? = null
    private val mDeterminateProgressDialogFragmentOnCancelListener: DeterminateProgressDialogFragment.OnCancelListener

    protected var shouldShowCollectionsBar: Boolean = false
    protected var shouldShowFloatingActionButtons: Boolean = false

    abstract val cloudSyncServiceClass: Class<out CloudSyncService>
    protected abstract val cloudSyncActivityClass: Class<out CloudSyncActivity>
    abstract val manageCollectionsActivityClass: Class<out ManageCollectionsActivity>
    protected abstract val findCoverActivityClass: Class<out FindCoverActivity>
    protected abstract val maintenanceActivityClass: Class<out MaintenanceActivity>
    abstract val preferenceActivityClass: Class<out CLZPreferenceActivity>
    protected abstract fun getBackdropUrlFor(folder: Folder?, name: String?, partialResults: List<PartialResult>?): String?
    protected abstract val newUpdateFromCoreFragment: UpdateFromCoreFragment
    abstract val clubClzUrl: String
    private lateinit var appConstants: AppConstants
    private val subCollectionRecyclerViewAdapter: RecyclerView.Adapter<*>

    protected fun addSettingsOptionToDrawerMenu() {
        // Every drawer entry closes the drawer before acting, so the drawer is not left open over
        // the next screen.
        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_settings, "Settings", null) {
            mDrawerLayout.closeDrawers()
            showSettings()
        })
    }

    protected fun addHelpSectionToDrawerMenu() {
        mDrawerContentContainer.addView(DrawerMenuTitleView(this, "Need Help?"))

        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_help, "Read Manual", null) {
            mDrawerLayout.closeDrawers()
            showManual()
        })

        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_club_clz24, "Club CLZ forum", null) {
            mDrawerLayout.closeDrawers()
            endSelectionMode()
            // Selection mode ends before the browser opens, so the list is not left mid-selection
            // when the user returns.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(clubClzUrl))
            startActivity(browserIntent)
        })

        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_mail, "Contact Support", null) {
            mDrawerLayout.closeDrawers()
            showContactUs()
        })

        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_review24, "Review " + appConstants.appPrettyName, null) {
            mDrawerLayout.closeDrawers()
            // The store review link is built from this app's package name, so each app variant
            // opens its own listing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + application.packageName + "&reviewId=0")))
        })
    }

    /**
     * The count is the number of partial results. For 3 results the text is "3 " followed by the
     * lowercased name collectibleNameForCount(3) returns.
     */
    protected open fun getTotalsText(partialResults: List<PartialResult>): CharSequence {
        val numItems = partialResults.size
        val collectibleName = appConstants.collectibleNameForCount(numItems).lowercase()
        return "$numItems $collectibleName"
    }

    abstract val currentDatabaseFilter: DatabaseFilter

    /**
     * Every option acts on the selectedCollectibles captured when the menu opened, then dismisses
     * the menu. The button is only the anchor and may be null.
     */
    protected fun showListSelectionMenuFrom(selectionModeFragment: SelectionModeFragment, button: Button?, selectedCollectibles: TIntList) {
        val selectionMenuDialogFragment = getNewSelectionMenuDialogFragment(selectionModeFragment.getFragment(), selectedCollectibles, object : SelectionMenuDialogFragment.Listener {

            override fun submitToCoreOptionClicked(dialogFragment: SelectionMenuDialogFragment) {
                submitSelectedCollectibleToCore(selectedCollectibles)
                dialogFragment.dismiss()
            }

            override fun editMultipleOptionClicked(window: SelectionMenuDialogFragment) {
                editSelectedCollectibles(selectedCollectibles)
                window.dismiss()
            }

            override fun updateFromCoreOptionClicked(window: SelectionMenuDialogFragment) {
                updateSelectedCollectibles(selectedCollectibles)
                window.dismiss()
            }

            override fun moveToCollectionOptionClicked(window: SelectionMenuDialogFragment) {
                moveSelectedCollectiblesToAnotherCollection(selectedCollectibles, iapHelper.license)
                window.dismiss()
            }

            override fun duplicateOptionClicked(window: SelectionMenuDialogFragment) {
                duplicateSelectedCollectibles(selectedCollectibles)
                window.dismiss()
            }

            override fun removeOptionClicked(window: SelectionMenuDialogFragment) {
                removeSelectedCollectibles(selectedCollectibles)
                window.dismiss()
            }
        })
        selectionMenuDialogFragment.source = button
        selectionMenuDialogFragment.show(supportFragmentManager, "FRAGMENT_TAG_SELECTION_MENU_DIALOG_FRAGMENT")
    }

    /**
     * Returns true only if the camera permission is already granted. Otherwise it shows a
     * rationale dialog or the system request and returns false, so the caller must not open the
     * scanner yet.
     */
    private fun checkCameraPermissions(): Boolean {
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            val popUpTitle = "Permissions needed"
            val popUpMessage = appConstants.appPrettyName + " needs the camera permission for barcode scanning"
            val threeButtonDialogFragment = ThreeButtonDialogFragment.newInstance(popUpTitle, popUpMessage, mCameraPermissionDialogListener)
            threeButtonDialogFragment.show(supportFragmentManager)
        } else {
            val permissions = arrayOf<String>(Manifest.permission.CAMERA)
            // Request code 241 must match the case in onRequestPermissionsResult, which reopens
            // the barcode pop-up once the system dialog closes.
            ActivityCompat.requestPermissions(this, permissions, 241)
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Reached after the request made in checkCameraPermissions. The pop-up is shown only
            // if the layout manager still has a search view to anchor it to.
            241 -> {
                val searchView = layoutManager.getSearchView()
                if (searchView != null) {
                    showBarcodeScanPopUpFragment(searchView)
                }
            }
        }
    }

    protected abstract fun getNewSelectionMenuDialogFragment(fragment: Fragment, selectedCollectibles: TIntList, listener: SelectionMenuDialogFragment.Listener): SelectionMenuDialogFragment

    /**
     * Steps run in this order: attach the worker fragment, keep the screen on, show the progress
     * dialog, then sort the ids. The worker starts only from didSortCollectibles, so it always
     * gets the sorted list. With no connection, only a snackbar is shown and no state changes.
     */
    fun reallyUpdateCollectiblesFromCore() {
        if (connectivityTester.isConnected) {
            updateConfirmDialogFragment = null
            // An existing worker fragment is reused rather than replaced.
            if (updateFromCoreFragment == null) {
                updateFromCoreFragment = newUpdateFromCoreFragment
            }
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction()
                .add(updateFromCoreFragment!!, "FRAGMENT_TAG_UPDATE_WORKER")
                .commit()
            val window = window
            // Keeps the display awake while the update runs, since it can take a while for many
            // items.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The progress maximum is collectiblesToUpdate.size(). With 12 ids the dialog counts
            // up to 12, and the message uses the collection name for a count of 12.
            updateProgressFragment = DeterminateProgressDialogFragment.newInstance(
                "Update from Core",
                "Updating " + appConstants.collNameLowerCaseForCount(collectiblesToUpdate.size()) + " with new data from Core",
                "Preparing...",
                collectiblesToUpdate.size(),
                true,
                mDeterminateProgressDialogFragmentOnCancelListener
            )
            updateProgressFragment!!.show(fragmentManager, "FRAGMENT_TAG_UPDATE_PROGRESS")
            // The update runs in the order given by sortOptionForUpdateFromCore rather than in the
            // order the ids were selected.
            database.sortCollectibleIds(collectiblesToUpdate, sortOptionForUpdateFromCore, true, SortSettings(false, false), iapHelper.license, object : Database.OnCollectibleIdSortListener {
                override fun willSortCollectibles() {
                    updateProgressFragment!!.setMessage("Preparing...")
                }

                override fun didSortCollectibles(sortedCollectibles: List<PartialResult>) {
                    // This activity is passed as both listeners for progress and completion.
                    updateFromCoreFragment!!.start(PartialResult.getIdListFromPartialResults(sortedCollectibles), this@MainLayoutActivity, this@MainLayoutActivity)
                }
            })
        } else {
            CLZSnackBar.showSnackBar(this, "No internet connection found.", 0)
        }
    }

    /**
     * Empty by default. Subclasses that filter by a look-up item override this.
     */
    open val displayNameForFilteredLookUpItem: String
        get() = ""

    abstract fun clearLookUpItemFilters()

    /**
     * The new collection hash is stored first. Search, look-up filters and navigation are cleared
     * before the stack is rebuilt, so the new collection opens at an empty root and keeps nothing
     * from the previous one.
     */
    internal fun didSelectSubCollection(base: SubCollectionBase) {
        prefs.setCurrentCollectionHash(base.hash)
        prefs.setSavedSearchString(null)
        clearLookUpItemFilters()
        setNavigationState(prefs, NavigationState.getEmpty())
        layoutManager.setupNavigationStack()
        layoutManager.clearSearchesOnFolderItemControllers()
        refreshRoot()
        // All items are rebound because the selected-collection marker can move to any position.
        subCollectionRecyclerViewAdapter.notifyItemRangeChanged(0, subCollectionRecyclerViewAdapter.getItemCount())
        refreshDrawerMenu(iapHelper.license)
    }

    fun reloadSubcollections() {
        // Runs through View.post on the UI thread, after work already queued there. That way the
        // list swap, the adapter notify and the scroll happen together.
        mDrawerLayout.post({
            subCollections = subCollectionList
            layoutManager.updateFloatingActionButtons()
            subCollectionRecyclerViewAdapter.notifyDataSetChanged()

            // calculate the scroll position
            var scrollPosition = -1
            // Finds the index of the stored current collection. If no hash matches, scrollPosition
            // stays -1 and the bar is not scrolled.
            for (i in subCollections.indices) {
                val subCollectionBase = subCollections[i]
                if (subCollectionBase.hash == prefs.getCurrentCollectionHash()) {
                    scrollPosition = i
                    break
                }
            }
            if (scrollPosition >= 0) {
                collectionsBarRecyclerViewLayoutManager.scrollToPosition(scrollPosition)
            }

            layoutManager.updateCollectionsBarVisibility()
        })
    }

    /**
     * The result is ignored. Collections are always reloaded and both caches cleared, since
     * collections may have been added, removed or renamed.
     */
    private fun manageCollectionsActivityResultCallBack(activity: MainLayoutActivity, result: Boolean) {
        activity.reloadSubcollections()
        activity.clearCaches(true, true)
    }

    /**
     * True opens the add-tab chooser with 0 as its count. False clears the sync flags before
     * trySyncState(true), so the call runs as if no sync had been tried or blocked.
     */
    private fun freeModeActivityResultCallback(activity: MainLayoutActivity, result: Boolean) {
        if (result) {
            activity.showChooseAddTabDialogFragment(0)
        } else {
            activity.refreshDrawerHeaderView()
            activity.didTrySyncState = false
            activity.blockAutoSync = false
            activity.trySyncState(true)
            activity.lifecycleScope.launch {
                reloadSubcollections()
            }
            activity.layoutManager.updateFloatingActionButtons()
        }
    }

    private fun refreshDrawerHeaderView() {
    }

    abstract fun getBackdropUrlForCollectible(collectible: Collectible): String?
    abstract suspend fun doQuickSearch(filter: DatabaseFilter, searchString: String)

    abstract val onboardingEmptyDatabaseText: String
    abstract val onboardingEmptyDatabaseTextTopMarginDp: Int
    abstract fun canMoveCollectiblesToOtherCollectionErrorMessage(partialResults: List<PartialResult?>?): String?
    abstract val newCollectibleListFragment: CollectibleListFragment
    abstract val newCollectibleDetailFragment: CollectibleDetailFragment
    abstract val newFolderItemFragment: FolderItemFragment
    abstract val newBarcodeScanPopUpFragment: BarcodeScanPopUpFragment
    abstract fun getNewSubmitToCoreWorkFragment(listener: SubmitToCoreWorkFragment.Listener?): SubmitToCoreWorkFragment?
    abstract fun getNewDuplicateWorkFragment(listener: DuplicateWorkFragment.Listener?): DuplicateWorkFragment?
    abstract fun getNewMoveToAnotherCollectionFragment(partialResults: List<PartialResult?>?): MoveToAnotherCollectionFragment?
    abstract fun getNewChooseAddTabDialogFragment(maxToAdd: Int): ChooseAddTabDialogFragment?
}
