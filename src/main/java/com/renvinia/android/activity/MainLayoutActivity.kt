package com.renvinia.android.activity

import android.Manifest
import android.animation.AnimatorSet
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Vibrator
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.ImageViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.renvinia.CLZStringUtils
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.add.PrefillActivityOptions
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.database.PartialResult
import com.renvinia.android.database.QuickSearchResult
import com.renvinia.android.edit.EditActivity
import com.renvinia.android.edit.removeFromParent
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.findcover.FindCoverActivity
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.folder.FolderItemSortOption
import com.renvinia.android.fragment.AccountDialogFragment
import com.renvinia.android.fragment.CollectibleDetailFragment
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.DeleteDatabaseWorkFragment
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.FolderActivity
import com.renvinia.android.fragment.FolderItemFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.fragment.YouTubeFragment
import com.renvinia.android.freemode.WelcomeActivity
import com.renvinia.android.freemode.WelcomeActivityInput
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.interf.OnDrawerClosedListener
import com.renvinia.android.main.BackdropCrossFadeLayout
import com.renvinia.android.main.BarcodeScanPopUpFragment
import com.renvinia.android.main.ChooseAddTabDialogFragment
import com.renvinia.android.main.CollectionsBarScrollBehavior
import com.renvinia.android.main.CollectionsMenuDialogFragment
import com.renvinia.android.main.CustomContentDialogFragment
import com.renvinia.android.main.DrawerHeaderView
import com.renvinia.android.main.DrawerHeaderViewListener
import com.renvinia.android.main.DrawerMenuSeparatorView
import com.renvinia.android.main.DrawerMenuTitleView
import com.renvinia.android.main.DrawerMenuView
import com.renvinia.android.main.DuplicateWorkFragment
import com.renvinia.android.main.FabScrollBehavior
import com.renvinia.android.main.FolderTopBarListener
import com.renvinia.android.main.HorizontalSpacingItemDecoration
import com.renvinia.android.main.ListTopBarListener
import com.renvinia.android.main.MenuDialogFragment
import com.renvinia.android.main.MoveToAnotherCollectionFragment
import com.renvinia.android.main.OnScrollListener
import com.renvinia.android.main.PickViewModeMenuDialogFragment
import com.renvinia.android.main.SelectionMenuDialogFragment
import com.renvinia.android.main.SortOptionsActivity
import com.renvinia.android.main.SubmitToCoreWorkFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.maintenance.MaintenanceActivity
import com.renvinia.android.managecollections.ManageCollectionsActivity
import com.renvinia.android.managecollections.ManageCollectionsActivityInput
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.roboguice.FolderProvider
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.showSafely
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.sorting.SortOptionProvider
import com.renvinia.android.sorting.SortSettings
import com.renvinia.android.sync.SyncParametersProvider
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.ConnectivityTester
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.IntentUtils
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.getShouldShowAddAutoOnboardingPopUp
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.ResourceHelper
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.util.getAccessToken
import com.renvinia.android.util.getNavigationState
import com.renvinia.android.util.setNavigationState
import com.renvinia.android.util.setShouldShowAddAutoOnboardingPopUp
import com.renvinia.android.view.AccountSuggestionBar
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.view.DetailWebView
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.DraggableSplitView
import com.renvinia.android.view.DraggableSplitViewListener
import com.renvinia.android.view.DraggableSplitViewOrientation
import com.renvinia.android.view.ExpiredBar
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.squareup.seismic.ShakeDetector
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import jarjar.org.apache.commons.lang3.StringUtils
import java.io.File
import java.util.ArrayList
import java.util.LinkedList
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.collections4.ListUtils

abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider,
        ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener,
        UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {

    /**
     * Set by searchOnQuery so that quick-search results arriving late from doQuickSearchWithQuery
     * are dropped after a full search has been submitted; any text change in a search view clears
     * it again, so typing re-enables the popup.
     */
    internal var blockQuickSearch: Boolean = false
    /**
     * Guards trySyncState so the network sync-state request runs at most once until something
     * resets it: onStop, a finished sync, the login dialog closing, opening cloud sync, or the
     * welcome flow ending.
     */
    private var didTrySyncState: Boolean = false
    /**
     * Keeps onResume from showing the trial screen more than once for this activity instance, even
     * though onResume runs on every return to the screen.
     */
    private var didShowTrialScreenOnStartUp: Boolean = false
    /**
     * Becomes true once the invalid-password situation has been handled (dialog shown, or the
     * sync-state answer checked), so onResume, the license listener and trySyncState don't show
     * that dialog repeatedly.
     */
    private var didCheckForInvalidPassword: Boolean = false
    /**
     * Resumed state tracked by hand: set in onResume, cleared in onPause; tryAutoSync refuses to
     * start a sync unless it is true, and checks it again after the network call.
     */
    private var isResumed: Boolean = false
    protected lateinit var mDrawerLayout: DrawerLayout
    protected lateinit var mDrawerContentContainer: LinearLayout
    /**
     * Toolbar installed as the support action bar. The phone manager swaps between the list
     * toolbar and the detail toolbar and compares against this to avoid redoing the swap; the
     * tablet manager sets it once.
     */
    private var mCurrentToolbar: Toolbar? = null
    private lateinit var mMainLayoutContainer: FrameLayout
    private lateinit var mLoadingFrameLayout: FrameLayout
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private lateinit var mPhoneToolbar: Toolbar
    /**
     * These views only exist in some layouts, so they stay nullable: the phone layout has the
     * detail toolbar and phone spinner, the tablet layout the second toolbar and tablet spinner.
     */
    private var mTabletToolbar: Toolbar? = null
    private var mPhoneDetailToolbar: Toolbar? = null
    private var mPhoneSpinner: Spinner? = null
    private var mTabletSpinner: Spinner? = null
    protected lateinit var mTabletSearchView: CLZSearchView
    protected lateinit var backdropCrossFadeLayout: BackdropCrossFadeLayout
    /**
     * Picked by the LayoutManager's init from the phone or tablet spinner; it is null before init
     * runs, which is why onCreate sets its adapter only after layoutManager.init().
     */
    private var mCurrentSpinner: Spinner? = null
    private lateinit var mDrawerHeaderContainer: FrameLayout
    private lateinit var drawerHeaderView: DrawerHeaderView
    /**
     * Created by addFolderOptionToDrawerMenu when a subclass puts that entry in the drawer; null
     * otherwise, so updateFolderViewInDrawer updates it through a safe call.
     */
    private var folderDrawerMenuView: DrawerMenuView? = null
    /**
     * Created by addCloudSyncSectionToDrawerMenu; updateSyncAlertIcon changes its icon and detail
     * text and does nothing while it is null.
     */
    private var syncDrawerMenuView: DrawerMenuView? = null
    private lateinit var mQuickSearchRecyclerView: RecyclerView
    private var searchView: CLZSearchView? = null

    /**
     * App-wide objects fetched from the application object at the very start of onCreate, before
     * super.onCreate; every other member of this class assumes they are already set.
     */
    internal lateinit var prefs: Prefs
    internal lateinit var iapHelper: IapHelper
    internal lateinit var database: Database
    internal lateinit var pickListInfoProvider: PickListInfoProvider
    private lateinit var appConstants: AppConstants
    private lateinit var filePathHelper: FilePathHelper
    private lateinit var folderProvider: FolderProvider

  /**
   * Registered late in onCreate; showTrialScreen launches through it, so it may only be called
   * once onCreate has run that far or the lateinit access throws.
   */
  private lateinit var welcomeActivityLauncher: ActivityResultLauncher<WelcomeActivityInput>
    private lateinit var sortingActivityLauncher: ActivityResultLauncher<SortOptionsActivity.SortOptionsActivityInput>
    /**
     * Wraps the private method of the same name as a callback object that
     * registerForActivityResult can take; the Boolean result tells whether the welcome flow should
     * continue into adding items.
     */
    private val freeModeActivityResultCallback = ActivityResultCallback<Boolean>() { licenseChanged ->
        freeModeActivityResultCallback(this, licenseChanged)
    }
  private lateinit var manageCollectionsActivityLauncher:
      ActivityResultLauncher<ManageCollectionsActivityInput>
    /**
     * Same wrapping for the manage-collections screen; its handler reloads the sub-collections and
     * clears all caches and views whatever Boolean comes back.
     */
    private val manageCollectionsActivityResultCallBack = ActivityResultCallback<Boolean>() { collectionsChanged ->
        manageCollectionsActivityResultCallBack(this, collectionsChanged)
    }
  private lateinit var folderActivityLauncher: ActivityResultLauncher<FolderActivity.FolderActivityInput>

    /**
     * Cache of PartialResults built for one sort option and license.
     * getPartialResultsForCollectibleIds replaces it when either no longer matches, and
     * invalidateDataSets drops it; access is serialized through cacheLock.
     */
    private var partialResultsCache: PartialResultsCache? = null
    /**
     * Lock shared by getRootCollectibleIdSet and getPartialResultsForCollectibleIds. Both run on
     * Dispatchers.IO and can overlap when several refreshes are launched, so each cache
     * read-and-replace happens under this lock.
     */
    private val cacheLock = Any()
    /**
     * Chosen in onCreate from currentLayout before setContentView, because the manager supplies
     * the layout resource id; nearly every UI update in this class goes through it.
     */
    internal lateinit var layoutManager: LayoutManager
    protected lateinit var sortOptionProvider: SortOptionProvider

    internal lateinit var listFragment: CollectibleListFragment
    internal lateinit var detailFragment: CollectibleDetailFragment

    /**
     * Progress dialogs for delete and update. The shared cancel listener compares a dialog by
     * identity with these fields to decide whether to cancel the delete worker or the update
     * worker.
     */
    private var removeProgressFragment: DeterminateProgressDialogFragment? = null
    private var updateProgressFragment: DeterminateProgressDialogFragment? = null
    /**
     * Headless worker fragments for update-from-core and delete. After recreation onCreate finds
     * them by tag and rebinds listeners; the done callbacks remove them and null these fields.
     */
    private var updateFromCoreFragment: UpdateFromCoreFragment? = null
    private var deleteWorkFragment: DeleteWorkFragment? = null
    private var deleteDatabaseWorkFragment: DeleteDatabaseWorkFragment? = null

    /**
     * Non-null for about one second after a handled shake; while it is set, shakeListener ignores
     * further shakes, and shakeTimeOut clears it.
     */
    internal var mShakeTimeOutTime: Timer? = null
    /**
     * Counts loads in progress: the loading overlay appears when it goes above zero and hides when
     * it falls back to exactly zero, so overlapping loads keep it up until the last one ends.
     */
    private var loadingCount = 0

    /**
     * Ids matching the filter of the last load. getRootCollectibleIdSet reuses them while the
     * filter is equal and shouldClearCollectibleIdCache is false.
     */
    private var rootCollectibleIdCache: RootCollectibleIdSet? = null
    /**
     * Set by invalidateDataSets so the next getRootCollectibleIdSet reloads ids even when the
     * filter hasn't changed, for example after a delete or an import.
     */
    private var shouldClearCollectibleIdCache: Boolean = false

    private lateinit var pickRandomCollectibleImageButton: ImageButton
    private lateinit var shuffleOverlay: FrameLayout
    private lateinit var shuffleOverlayTextView: TextView

	private lateinit var collectionsBar: ViewGroup
    private lateinit var collectionsBarMenuButton: ImageButton
    private lateinit var collectionsBarRecyclerView: RecyclerView
    internal lateinit var collectionsBarRecyclerViewLayoutManager: LinearLayoutManager

    private lateinit var onboardingEmptyDatabase: TextView
  private lateinit var onboardingViewAdd: ViewGroup
    private lateinit var onboardingViewAddTextView: TextView

    protected lateinit var phoneSelectionButton: ImageButton
    private lateinit var tabletSelectionButton: ImageButton

    private lateinit var freeModeView: View
    private lateinit var freeModeStarFreeModeView: View
    private lateinit var freeModeDismissButton: ImageButton
    private lateinit var freeModeCollectiblesLeftTextView: TextView
    private lateinit var freeModeNeedMoreTextView: TextView

    /**
     * Flags read by the LayoutManager update methods. Selection mode clears both, and the
     * managers' updateActionButtons sets them back depending on which fragment is on top.
     */
    internal var shouldShowCollectionsBar: Boolean = false
    internal var shouldShowFloatingActionButtons: Boolean = false

    private lateinit var mFloatingActionButtonAdd: FloatingActionButton
    private lateinit var mFloatingActionButtonSync: FloatingActionButton

    /**
     * Phone-only anchor views; updateFloatingActionButtons changes their bottom margins to lift
     * the add and sync buttons above the collections bar and the navigation bar.
     */
    private var addFabAnchor: View? = null
    private var syncFabAnchor: View? = null

    /**
     * Ids held between showing a confirmation dialog and the user's answer; each list is replaced
     * by an empty one once the action it belongs to has consumed it.
     */
    private var collectiblesToRemove: TIntList = TIntArrayList(0)
    private var collectiblesToUpdate: TIntList = TIntArrayList(0)
    private var collectiblesToDuplicate: TIntList = TIntArrayList(0)

    /**
     * Confirmation dialogs that the three button callbacks compare by identity to tell a delete
     * answer from an update answer; each is nulled once it has been answered.
     */
    private var updateConfirmDialogFragment: ThreeButtonDialogFragment? = null
    private var deleteConfirmDialogFragment: ThreeButtonDialogFragment? = null

    /**
     * Makes onResume post the first full refresh only once; later resumes rely on the targeted
     * refreshes done by results and listeners.
     */
    private var didInitialLoad: Boolean = false

    /**
     * Makes the first layout change that gives the coordinator real bounds set up the navigation
     * stack exactly once, after views have sizes.
     */
    private var didSetupNavigationStackInitially: Boolean = false

    private var shakeDetector: ShakeDetector? = null

    private lateinit var connectivityTester: ConnectivityTester

    private var cloudV2SyncService: CloudSyncService? = null

    /**
     * Hard block on auto sync, set after a sync error and while the login dialog is open; it is
     * cleared in onPause, after login, and when the welcome flow ends without adding.
     */
    private var blockAutoSync = false
    /**
     * Timer that polls tryAutoSync every minute, starting one second after onResume; onPause
     * cancels it and sets it back to null so the next resume can start a new one.
     */
    private var autoSyncTimer: Timer? = null
    /**
     * Count of reasons to hold auto sync. onCreateActionMode increments it; onDestroyActionMode
     * and endSelectionMode decrement it, never below zero; tryAutoSync only runs while it is zero.
     */
    private var autoSyncTemporaryBlock: Int = 0
    /**
     * True from the moment tryAutoSync commits to a check until the sync stops (syncStopped) or
     * the check finds nothing to do; it stops a second check from overlapping the first.
     */
    private var isAutoSyncing = false
    /**
     * Last sync state fetched by trySyncState. shouldShowSyncButton and updateSyncAlertIcon read
     * its remote change count; showCloudSync resets it to null.
     */
    private var syncStateData: CloudSyncService.SyncStateData? = null

    /**
     * System bar insets last applied by applySystemBarsInsets; null before the first insets pass,
     * and the code that uses its bottom value treats null as zero.
     */
    private var currentSystemBarsInsets: Insets? = null

    /**
     * Fragment whose long press started the current action mode; the action mode callbacks send
     * select-all and bottom bar changes to it.
     */
    private var currentSelectionModeFragment: SelectionModeFragment? = null
    internal var actionMode: ActionMode? = null

    private lateinit var expiredBar: ExpiredBar
    private lateinit var accountSuggestionBar: AccountSuggestionBar

    /**
     * Ids found for a filter, kept together with that filter so getRootCollectibleIdSet can tell
     * whether a cached set still applies.
     */
    class RootCollectibleIdSet(val collectibleIds: TIntList, val filter: DatabaseFilter)

    /**
     * Per-level folder data sets for the current navigation path, built lazily by the refresh code
     * and emptied by invalidateDataSets.
     */
    internal val folderedCollectiblesCache = FolderedCollectiblesCache()
    /**
     * Sub-collections shown in the collections bar; reloadSubcollections fills it from the
     * subclass, and the bar is only shown when there is more than one.
     */
    var subCollections: List<SubCollectionBase> = listOf()

    /**
     * Sends fragment back stack changes to the active LayoutManager, which trims its own
     * navigation stack and redoes the toolbar and buttons.
     */
    private val mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener { layoutManager.onBackStackChanged() }
    /**
     * Shared by the tablet search view and the phone menu search view. The camera button opens the
     * barcode scanner only when camera permission is already held; otherwise the permission flow
     * reopens it later.
     */
    private val mOnSearchListener = object : CLZSearchView.CLZSearchViewListener {
        override fun cameraButtonClicked(searchView: CLZSearchView) {
            if (checkCameraPermissions()) {
                showBarcodeScanPopUpFragment(searchView)
            }
        }

        // Submitting a query runs the full search, then drops focus and hides the keyboard so the
        // results list is visible.
        override fun didSearch(searchView: CLZSearchView, query: String) {
            searchOnQuery(query)
            searchView.clearFocus()
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(searchView.windowToken, 0)
        }

        override fun onQueryCleared(searchView: CLZSearchView) {
            layoutManager.searchQueryCleared(searchView)
        }
    }
    /**
     * Drives selection mode. Creating the mode holds auto sync, cancels a running sync, hides the
     * floating buttons and collections bar and disables the detail bottom bar; destroying it
     * undoes each of these.
     */
    private val mActionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: androidx.appcompat.view.ActionMode, menu: Menu): Boolean {
            // This increment pairs with the decrement in onDestroyActionMode; endSelectionMode
            // decrements as well, and the clamp in decrementAutoSyncBlock keeps the extra
            // decrement from going below zero.
            incrementAutoSyncBlock()
            tryCancelAutoSync(true, false, null)

            currentSelectionModeFragment?.setInSelectionMode(true)
            currentSelectionModeFragment?.showSelectionBottomBar()

            shouldShowFloatingActionButtons = false
            shouldShowCollectionsBar = false
            layoutManager.updateFloatingActionButtons()
            layoutManager.updateCollectionsBarVisibility()

            // The inflated custom view replaces the action mode's default title area; it is
            // inflated against the drawer layout without being attached.
            val customView = LayoutInflater.from(this@MainLayoutActivity).inflate(R.layout.select_mode_view, mDrawerLayout, false)
            mode.customView = customView

            val detailFragment = detailFragment
            detailFragment?.setBottomBarButtonsEnabled(false)

            return true
        }

        override fun onPrepareActionMode(mode: androidx.appcompat.view.ActionMode, menu: Menu): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: androidx.appcompat.view.ActionMode, item: MenuItem): Boolean {
            // Select-all toggles between selecting everything and nothing; the labels are
            // recomputed and the mode invalidated so its menu is drawn again.
            if (item.itemId == R.id.main_select_select_all) {
                val fragment = currentSelectionModeFragment
                if (fragment != null) {
                    fragment.toggleSelection()
                    updateSelectionLabels(fragment)
                }

                actionMode?.invalidate()

                return true
            }

            return false
        }

        override fun onDestroyActionMode(mode: androidx.appcompat.view.ActionMode) {
            // Selection flags and the bottom bar on the fragment are reset before actionMode is
            // nulled, and actionMode is nulled before enableShakeToShuffle, which only starts the
            // detector when actionMode is null.
            currentSelectionModeFragment?.setInSelectionMode(false)
            currentSelectionModeFragment?.hideSelectionBottomBar()

            actionMode = null

            shouldShowFloatingActionButtons = true
            shouldShowCollectionsBar = true
            layoutManager.updateFloatingActionButtons()
            layoutManager.updateCollectionsBarVisibility()

            // The block is released only after the bars are restored, then the held-back auto sync
            // runs in the background.
            decrementAutoSyncBlock()

            // tryAutoSync is a suspend function, so it is launched in the lifecycle scope; it
            // still returns early if any other block is held or the activity isn't resumed.
            lifecycleScope.launch {
                tryAutoSync()
            }

            enableShakeToShuffle()

            detailFragment?.setBottomBarButtonsEnabled(true)
        }
    }
    /**
     * Listener for the root list. A tap hands the item to the layout manager, a long press starts
     * selection mode, a tap in selection mode updates the labels, and the thumbnail count is
     * stored per orientation.
     */
    private var mRootListOnCollectiblePickListener: CollectibleListFragment.OnCollectiblePickListener = object : CollectibleListFragment.OnCollectiblePickListener {
        override fun onPick(collectibleListFragment: CollectibleListFragment, partialResults: List<PartialResult>, index: Int) {
            layoutManager.onRootCollectiblePicked(partialResults, index)
        }

        override fun onLongPick(collectibleListFragment: CollectibleListFragment, partialResults: List<PartialResult>, index: Int) {
            startSelectionMode(collectibleListFragment)
            updateSelectionLabels(collectibleListFragment)
        }

        override fun onSelectionPick(collectibleListFragment: CollectibleListFragment, partialResults: List<PartialResult>, itemId: Int) {
            updateSelectionLabels(collectibleListFragment)
            this@MainLayoutActivity.actionMode?.invalidate()
        }

        // Portrait and landscape keep separate thumbnail counts; every orientation other than
        // portrait, including undefined, reads and writes the landscape value.
        override fun didSetNumberOfHorizontalThumbs(value: Int) {
            val currentOrientation = resources.configuration.orientation
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                prefs.setNumberOfThumbsInThumbnailViewPortrait(value)
            } else {
                prefs.setNumberOfThumbsInThumbnailViewLandscape(value)
            }
        }

        override fun getNumberOfHorizontalThumbs(): Int
            {
                val currentOrientation = resources.configuration.orientation
                return if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    prefs.getNumberOfThumbsInThumbnailViewPortrait()
                } else {
                    prefs.getNumberOfThumbsInThumbnailViewLandscape()
                }
            }
    }
    /**
     * Full-screen video is shown by adding a fragment over android.R.id.content with a back stack
     * entry, so back or onYoutubeClose pops it; LayoutManager.onBackStackChanged then switches the
     * window's fullscreen flag and the action bar.
     */
    private val mYoutubeFullscreenListener = object : DetailWebView.OnYoutubeFullscreenListener {
        override fun onYoutubeFullscreen(youtubeView: View, callback: WebChromeClient.CustomViewCallback) {
            val youTubeFragment = YouTubeFragment()
            youTubeFragment.setYoutubeView(youtubeView)
            youTubeFragment.setYoutubeCallback(callback)

            supportFragmentManager
               .beginTransaction()
               .add(android.R.id.content, youTubeFragment, "FRAGMENT_TAG_YOUTUBE")
               .addToBackStack("youtubebackstack")
               .commit()
        }

        override fun onYoutubeClose() {
            Log.d(LOG, "close")
            if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_YOUTUBE") != null) {
                supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Maps a spinner position to a set of statuses, in the same order as the spinner adapter: 0
     * means every status, 1 to 6 one status each, anything else every status.
     */
    private val mOnFilterItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val statuses = LinkedHashSet<CollectionStatus>()

            when (position) {
                0 -> statuses.addAll(CollectionStatus.allStatuses())
                1 -> statuses.add(CollectionStatus.IN_COLLECTION)
                2 -> statuses.add(CollectionStatus.FOR_SALE)
                3 -> statuses.add(CollectionStatus.ON_WISH_LIST)
                4 -> statuses.add(CollectionStatus.ON_ORDER)
                5 -> statuses.add(CollectionStatus.SOLD)
                6 -> statuses.add(CollectionStatus.NOT_IN_COLLECTION)

                else -> statuses.addAll(CollectionStatus.allStatuses())
            }

            // An empty saved set is compared as if it were every status, so picking position 0
            // when nothing has been saved yet counts as no change.
            val oldStatuses = prefs.getSavedCollectionStatuses()
            val compare = if (oldStatuses.isEmpty()) CollectionStatus.allStatuses() else oldStatuses
            // Work only happens on a real change. Programmatic setSelection calls from
            // refreshCollectionStatusSpinner also fire this listener, but then the sets match and
            // nothing is reloaded.
            if (statuses != compare) {
                prefs.setSavedCollectionStatuses(statuses)
                supportInvalidateOptionsMenu()
                refreshAllFragments()
                layoutManager.updateActionButtons()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    /**
     * Hand-written SpinnerAdapter with a fixed item list: getCount is the number of statuses plus
     * one, position 0 is the all-statuses row and positions 1 to 6 map to single statuses through
     * statusForPosition.
     */
    private val mCollectionStatusSpinnerAdapter = object : SpinnerAdapter {
        // Observers are ignored because the rows never change; the check marks are recomputed from
        // the saved statuses on every drop-down bind.
        override fun registerDataSetObserver(observer: DataSetObserver) {}

        override fun unregisterDataSetObserver(observer: DataSetObserver) {}

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val statuses = prefs.getSavedCollectionStatuses()

            // convertView is reused when given, so every bind sets all icon, text, background and
            // check values instead of relying on the inflated defaults.
            val view = convertView ?: layoutInflater.inflate(R.layout.main_toolbar_spinner_dropdown_item, parent, false)
            val imageView = view.findViewById<ImageView>(android.R.id.icon)
            val textView = view.findViewById<TextView>(android.R.id.text1)

            val statusView = view.findViewById<View>(R.id.collectionStatusView)
            val checkedImageView = view.findViewById<ImageView>(R.id.checkedImageView)

            // Position 0 gets the check mark when more than one status is saved; a row from 1 to 6
            // is checked only when its status is the single saved one. Example: saved {SOLD}
            // checks row 5 only.
            if (position == 0) {
                textView.text = "All " + appConstants.collectibleNamePlural
                imageView.setImageResource(R.drawable.ic_baseline_filter_list_24)
                imageView.setBackgroundResource(0)

                // Resolves the theme's primary text colour so the filter icon is tinted to match
                // light or dark themes.
                val output = TypedValue()
                theme.resolveAttribute(android.R.attr.textColorPrimary, output, true)
                ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(output.data))

                if (statuses.size > 1) {
                    checkedImageView.visibility = View.VISIBLE
                } else {
                    checkedImageView.visibility = View.INVISIBLE
                }

            } else {
                val status = statusForPosition(position)

                textView.text = status.prettyName
                imageView.setImageResource(status.resIDForListIcon)
                // statusView is used through a safe call because the drop-down layout may not
                // contain it.
                statusView?.setBackgroundResource(status.listBarColorId)

                ViewCompat.setBackground(imageView, ContextCompat.getDrawable(this@MainLayoutActivity, status.buttonBackgroundResourceId))
                ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.WHITE))

                if (statuses.size == 1 && statuses.contains(status)) {
                    checkedImageView.visibility = View.VISIBLE
                } else {
                    checkedImageView.visibility = View.INVISIBLE
                }
            }

            return view
        }

        // Positions outside 1 to 6, including 0, fall back to IN_COLLECTION; the callers in this
        // adapter only call it for positions above 0.
        private fun statusForPosition(position: Int): CollectionStatus {
            return when (position) {
                1 -> CollectionStatus.IN_COLLECTION
                2 -> CollectionStatus.FOR_SALE
                3 -> CollectionStatus.ON_WISH_LIST
                4 -> CollectionStatus.ON_ORDER
                5 -> CollectionStatus.SOLD
                6 -> CollectionStatus.NOT_IN_COLLECTION
                else -> CollectionStatus.IN_COLLECTION
            }
        }

        // Same mapping as statusForPosition, so position 0 also reports IN_COLLECTION here even
        // though that row stands for every status.
        override fun getItem(position: Int): Any {
            return when (position) {
                1 -> CollectionStatus.IN_COLLECTION
                2 -> CollectionStatus.FOR_SALE
                3 -> CollectionStatus.ON_WISH_LIST
                4 -> CollectionStatus.ON_ORDER
                5 -> CollectionStatus.SOLD
                6 -> CollectionStatus.NOT_IN_COLLECTION
                else -> CollectionStatus.IN_COLLECTION
            }
        }

        // Rows have no stable ids: every item reports 0 and hasStableIds returns false.
        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return CollectionStatus.allStatuses().size + 1
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun isEmpty(): Boolean {
            return false
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        // The closed spinner shows only an icon: the filter icon on no background for every
        // status, or the status icon on that status's spinner background.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View = convertView ?: layoutInflater.inflate(R.layout.main_toolbar_spinner_list_item, parent, false)

            val imageView = view.findViewById<View>(android.R.id.icon) as ImageView

            if (position == 0) {
                imageView.setImageResource(R.drawable.ic_baseline_filter_list_24)
                view.setBackgroundResource(0)
            } else {
                val status = statusForPosition(position)
                imageView.setImageResource(status.resIDForListIcon)

                ViewCompat.setBackground(view, ContextCompat.getDrawable(this@MainLayoutActivity, status.mainListSpinnerBackgroundResourceId))
            }

            return view
        }
    }

    /**
     * Gives AccountLicenseUtil the fragment manager it needs for its dialogs, including the
     * invalid-password dialog used by many checks in this class.
     */
    val accountLicenseUtil: AccountLicenseUtil = object : AccountLicenseUtil() {

        override val fragmentManager: FragmentManager
            get() = supportFragmentManager
    }

    /**
     * Reacts to sync service events: the ongoing notification appears when a sync starts, and
     * finishing, cancelling or failing all run syncStopped, which clears caches and refreshes only
     * when local changes were processed.
     */
    private val mSimpleSyncServiceListener = object : CloudSyncService.SimpleSyncServiceListener() {
        override fun syncServiceWillSync(syncService: CloudSyncService?) {
            Log.d(LOG, "syncServiceWillSync")
            // The notification is skipped while the activity is finishing, so a sync starting
            // during teardown doesn't leave an ongoing notification behind.
            if (isFinishing.not()) {
                showAutoSyncProgressIcon()
            }
        }

        override fun syncServiceDidSync(syncService: CloudSyncService?) {
            Log.d(LOG, "syncServiceDidSync")
            // After a completed sync the guard is reset and the sync state fetched again, so the
            // sync button and drawer icon reflect the new remote counts.
            syncStopped(if (syncService!!.localChangesProcessed > 0) true else false)
            didTrySyncState = false
            trySyncState(true)
            layoutManager.updateFloatingActionButtons()
        }

        override fun syncServiceDidCancel(syncService: CloudSyncService?) {
            Log.d(LOG, "syncServiceDidCancel")
            syncStopped(syncService!!.localChangesProcessed > 0)
        }

        override fun syncServiceDidStopWithError(syncService: CloudSyncService?, response: CLZResponse?) {
            // An error sets the hard block so the one-minute timer doesn't retry straight away;
            // onPause and a finished login clear it again.
            blockAutoSync = true
            syncStopped(syncService!!.localChangesProcessed > 0)
        }

        override fun syncServiceDidUpdateProgress(syncService: CloudSyncService?, description: String?, current: Int, max: Int) {}
    }
    /**
     * Binding gives direct access to the sync service. On connect the listener is attached and
     * sync state fetched; on disconnect both are undone and the reference nulled, which makes
     * tryAutoSync and trySyncState return early.
     */
    private val mSyncServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            cloudV2SyncService = (iBinder as CloudSyncService.ServiceBinder).getService()
            cloudV2SyncService?.addSyncServiceListener(mSimpleSyncServiceListener)
            trySyncState(false)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            cloudV2SyncService?.removeSyncServiceListener(mSimpleSyncServiceListener)
            cloudV2SyncService = null
        }
    }
    /**
     * A shake is handled only when no timeout is pending and the barcode scanner isn't open; a
     * one-second timer then lifts the lock so the next shake shuffles again.
     */
    private val shakeListener = ShakeDetector.Listener {
        if ((mShakeTimeOutTime == null) && (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_BARCODE_SEARCH_SCANNER") == null)) { // ignore shake if we're trying to scan barcode
            layoutManager.userDidShakeDevice()

            mShakeTimeOutTime = Timer()
            // The TimerTask runs on the timer's own thread; it only cancels and nulls the timer,
            // touching no views.
            mShakeTimeOutTime!!.schedule(object : TimerTask() {
                override fun run() {
                    shakeTimeOut()
                }
            }, 1000)
        } else {
            Log.d("Shake", "Ignored")
        }
    }

    /**
     * Ends the shake lock about a second after a shake, so the next shake shuffles again.
     */
    private fun shakeTimeOut() {
        mShakeTimeOutTime?.cancel()
        mShakeTimeOutTime = null
    }
    /**
     * Runs only when the coordinator's bounds actually change: child views are laid out again,
     * floating pieces repositioned and, on the first real layout, the navigation stack built,
     * since building it needs measured sizes.
     */
    private val mOnLayoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, leftWas, topWas, rightWas, bottomWas ->
        if (left != leftWas || top != topWas || right != rightWas || bottom != bottomWas) {
            layoutManager.layoutChildViews()
            layoutManager.didChangeLayout()

            if (didSetupNavigationStackInitially == false) {
                didSetupNavigationStackInitially = true
                layoutManager.setupNavigationStack()
            }
        }
    }

    /**
     * Cancelling a progress dialog cancels the worker it belongs to, matched by identity; the
     * worker fields are expected to be set whenever their dialogs are showing.
     */
    private val mDeterminateProgressDialogFragmentOnCancelListener = object : DeterminateProgressDialogFragment.OnCancelListener {
        override fun onProgressFragmentCancel(fragment: DeterminateProgressDialogFragment) {
            if (fragment === updateProgressFragment) {
                updateFromCoreFragment!!.cancel()
            } else if (fragment === removeProgressFragment) {
                deleteWorkFragment!!.cancel()
            }
        }
    }

    /**
     * Shows a blocking spinner while duplicating; afterwards the worker is removed, caches cleared
     * with a refresh, and the bottom bars updated because the item count changed, which the
     * free-mode bar depends on.
     */
    private val duplicateWorkFragmentListener = object : DuplicateWorkFragment.Listener {
        override fun workFragmentWillDuplicate(workFragment: DuplicateWorkFragment) {
            showIndeterminateLoadingDialog()
        }

        override fun workFragmentDidDuplicate(workFragment: DuplicateWorkFragment) {
            hideIndeterminateLoadingDialog()

            val fragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DUPLICATE")
            if (fragment != null) {
                // commitAllowingStateLoss lets the worker be removed even if the callback arrives
                // after the activity saved its state.
                supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }

            clearCaches(true, false)

            updateBottomBars(iapHelper.license)
        }
    }

    /**
     * Submitting shows a blocking dialog. On success the worker is removed and a non-empty URL
     * returned by the worker opens in a browser; an empty URL only closes the dialog.
     */
    private val mSubmitToCoreWorkFragmentListener = object : SubmitToCoreWorkFragment.Listener {
        override fun willSubmitToCore(workFragment: SubmitToCoreWorkFragment, collectible: Collectible) {
            showLoadingDialog(
               "Submit to Core",
               "Submitting " + collectible.syncLogTitle + " to core...")
        }

        override fun didSubmitToCore(workFragment: SubmitToCoreWorkFragment, submitUrl: String) {
            hideLoadingDialog()
            val fragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_SUBMIT_TO_CORE_WORKFRAGMENT")
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
            if (TextUtils.isEmpty(submitUrl).not()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(submitUrl))
                startActivity(intent)
            }
        }

        // On error the worker is removed with a plain commit and the response message, or "Unknown
        // error" when it is null, is shown in a dialog.
        override fun didEncounterErrorWhileSubmitting(workFragment: SubmitToCoreWorkFragment, response: CLZResponse) {
            hideLoadingDialog()
            val fragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_SUBMIT_TO_CORE_WORKFRAGMENT")
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
            }
            ThreeButtonDialogFragment
               .newInstance("Error", response.responseMessage ?: "Unknown error")
               .show(supportFragmentManager)
        }
    }

    /**
     * Drawer header actions. The account button opens login; the subscription button shows the
     * trial screen only for a trial-eligible license that is not in free mode, subscribed or
     * grandfathered, and the purchase screen otherwise.
     */
    private val drawerHeaderViewListener = object : DrawerHeaderViewListener {
        override fun clzAccountButtonPushed(drawerHeaderView: DrawerHeaderView) {
            mDrawerLayout.closeDrawers()
            showLoginSignUp(false, false)
        }

        override fun subscriptionButtonPushed(drawerHeaderView: DrawerHeaderView) {
            mDrawerLayout.closeDrawers()

            val license = iapHelper.license
            if (license.isEligibleForPlayStoreTrial() && license.isInFreeMode().not() && license.isSubscribed().not() && license.isGrandfathered().not()) {
                showTrialScreen()
            } else {
                showIAPScreen()
            }
        }
    }
    /**
     * Selection-mode controls on the list fragment: select-all toggles and refreshes labels, and
     * the menu button opens the selection menu anchored to that button.
     */
    private val mSelectionModeListener = object : CollectibleListFragment.SelectionModeListener {

        override fun selectAllButtonPushed(collectibleListFragment: CollectibleListFragment) {
            collectibleListFragment.toggleSelection()

            updateSelectionLabels(collectibleListFragment)
        }

        override fun menuButtonPushed(collectibleListFragment: CollectibleListFragment, menuButton: Button) {
            showListSelectionMenuFrom(collectibleListFragment, menuButton, collectibleListFragment.getSelectedCollectibles())
        }
    }
    private val mOpenSubscriptionScreenListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            showIAPScreen()
        }
    }
    /**
     * Answer to the duplicate confirmation. It ends selection mode, rechecks the password, then
     * the license: expired and not grandfathered opens purchase, trial-eligible opens the trial,
     * free mode over the limit opens purchase, otherwise a worker duplicates the ids.
     */
    private val mDuplicateCollectiblesListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            endSelectionMode()

            // A stored user name with an empty access token is treated the same as a password
            // already known to be invalid.
            if (QueryExecutor.getDidEncounterInvalidPassword() || (!prefs.getClzUserName().isNullOrEmpty() && prefs.getAccessToken().isEmpty())) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }

            val license = iapHelper.license
            val numberToCopy = collectiblesToDuplicate.size()
            if (license.isExpired() && !license.isGrandfathered()) {
                showIAPScreen()
            } else if (license.isEligibleForPlayStoreTrial() && license.isInFreeMode().not() && license.isSubscribed().not() && license.isGrandfathered().not()) {
                showTrialScreen()
            } else if (license.isInFreeMode() && database.getTotalNumberOfCollectibles() + numberToCopy > appConstants.freeModeMaxCollectibles) {
                showIAPScreen()
            } else if (numberToCopy > 0) {
                val workFragment = getNewDuplicateWorkFragment(duplicateWorkFragmentListener)
                supportFragmentManager.beginTransaction().add(workFragment, "FRAGMENT_TAG_DUPLICATE").commit()

                workFragment.duplicate(collectiblesToDuplicate)
            }
            // The pending ids are cleared on every path except the invalid-password return above,
            // which leaves them in place.
            collectiblesToDuplicate = TIntArrayList(0)
        }
    }
    /**
     * Shown after the user was told why the camera is needed; the request code 241 equals
     * PERMISSION_REQUEST_CODE_CAMERA and comes back in onRequestPermissionsResult.
     */
    private val mCameraPermissionDialogListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            val cameraPermission = Manifest.permission.CAMERA
            ActivityCompat.requestPermissions(this@MainLayoutActivity, arrayOf(cameraPermission), 241)
        }
    }


    /**
     * Contract for fragments that support multi-select. The activity uses it to count and toggle
     * selections, flip the select-all button text and show or hide the selection bottom bar.
     */
    interface SelectionModeFragment {

        fun getNumSelected(): Int
        fun setNumSelected(num: Int)
        /**
         * The object as a Fragment, so the activity can handle it with fragment APIs.
         */
        val fragment: Fragment

        fun setInSelectionMode(inSelectionMode: Boolean)

        fun getSelectedCollectibles(): TIntList
        fun getAllCollectibles(): TIntList
        fun areAllCollectiblesSelected(): Boolean
        fun toggleSelection()

        fun showSelectionBottomBar()
        fun hideSelectionBottomBar()

        fun setSelectButtonToSelectAll()
        fun setSelectButtonToSelectNone()
    }

    companion object {

        /**
         * Several tag strings declared below also appear as literal strings throughout this class,
         * so renaming a tag means changing both the constant and those literals.
         */
        const val QUICKSEARCH_MAX_RESULTS = 5
        const val SHUFFLE_DURATION_MS = 1000

        const val FRAGMENT_TAG_ROOT_LIST = "FRAGMENT_TAG_ROOT_LIST"
        const val FRAGMENT_TAG_FOLDER_PREFIX = "FRAGMENT_TAG_FOLDER_"

        const val FRAGMENT_TAG_DETAIL = "FRAGMENT_TAG_DETAIL"

        private val FRAGMENT_TAG_INDETERMINATE = "FRAGMENT_TAG_INDETERMINATE"
        private val FRAGMENT_TAG_UPDATE_PROGRESS = "FRAGMENT_TAG_UPDATE_PROGRESS"
        private val FRAGMENT_TAG_UPDATE_CONFIRM = "FRAGMENT_TAG_UPDATE_CONFIRM"
        private val FRAGMENT_TAG_DELETE_CONFIRM = "FRAGMENT_TAG_DELETE_CONFIRM"
        private val FRAGMENT_TAG_DUPLICATE = "FRAGMENT_TAG_DUPLICATE"
        private val FRAGMENT_TAG_SUBMIT_TO_CORE_WORKFRAGMENT = "FRAGMENT_TAG_SUBMIT_TO_CORE_WORKFRAGMENT"
        private val FRAGMENT_TAG_SYNC_SUGGESTION = "FRAGMENT_TAG_SYNC_SUGGESTION"

        private val FRAGMENT_TAG_UPDATE_WORKER = "FRAGMENT_TAG_UPDATE_WORKER"
        private val FRAGMENT_TAG_DELETE_WORKER = "FRAGMENT_TAG_DELETE_WORKER"
        private val FRAGMENT_TAG_DUPLICATE_CONFIRM = "FRAGMENT_TAG_DUPLICATE_CONFIRM"
        private val FRAGMENT_TAG_YOUTUBE = "FRAGMENT_TAG_YOUTUBE"
        private val FRAGMENT_TAG_TABLET_FOLDERITEMS = "FRAGMENT_TAG_TABLET_FOLDERITEMS"
        private val FRAGMENT_TAG_MOVE_TO_ANOTHER_COLLECTION = "FRAGMENT_TAG_MOVE_TO_ANOTHER_COLLECTION"
        private val FRAGMENT_TAG_SELECTION_MENU_DIALOG_FRAGMENT = "FRAGMENT_TAG_SELECTION_MENU_DIALOG_FRAGMENT"
        private val FRAGMENT_TAG_BARCODE_SEARCH_SCANNER = "FRAGMENT_TAG_BARCODE_SEARCH_SCANNER"
        private val FRAGMENT_TAG_EMPTYLOCAL_ITEMSINCLOUD = "FRAGMENT_TAG_EMPTYLOCAL_ITEMSINCLOUD"
        private val FRAGMENT_TAG_EDIT_LOOKUP_ITEM = "FRAGMENT_TAG_EDIT_LOOKUP_ITEM"


        private val LOG = MainLayoutActivity::class.java.simpleName
        /**
         * Written to focusedCollectibleUniqueID after a deleted item comes back from the editor;
         * the tablet refreshRoot then skips selecting a list item.
         */
        const val DONT_SCROLL = -333

        /**
         * Pixel threshold converted from 32 dp once, when the companion object is first loaded.
         */
        val HIDE_FAB_BUTTON_SCROLL_THRESHOLD = CLZUtils.convertDpToPixel(32)
        private val PERMISSION_REQUEST_CODE_CAMERA = 241

        private val REVIEW_POPUP_SUCCESSFUL_ADD_THRESHOLD = 5
        private val REVIEW_POPUP_SUCCESSFUL_SYNC_THRESHOLD = 5

        // autosync
        private val NOTIFICATION_AUTOSYNC_ID = 3478
        private val NOTIFICATION_CHANNEL_ID = "CLZ_SYNC_NOTIFICATION_CHANNEL"

        private val AUTOSYNC_DEBUG = false

        /**
         * Auto-sync polling delays in milliseconds; startAutoSyncTimer passes the same one-second
         * start and one-minute period as literals.
         */
        private val AUTOSYNC_POLL_INTERVAL_INITIAL = 1000
        private val AUTOSYNC_POLL_INTERVAL_CONTINUED = 1000 * 60

        /**
         * Enables AppCompat's vector drawables from resources before any instance of this activity
         * inflates views.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        internal val RESULT_CODE_COLLECTIBLES_UPDATED = 361
        internal val RESULTCODE_SETTINGS = 231
        internal val RESULTCODE_MANAGE_PICK_LISTS = 578
        internal val RESULTCODE_MAINTENANCE = 134

        internal val EXTRA_EDIT_MULTIPLE_IDS = "EXTRA_EDIT_MULTIPLE_IDS"
        internal val INTENT_EXTRA_SETTINGS_MODE = "INTENT_EXTRA_SETTINGS_MODE"
        internal val INTENT_EXTRA_OPTIONS = "INTENT_EXTRA_OPTIONS"
        internal val INTENT_EXTRA_TABLET_LAYOUT = "INTENT_EXTRA_TABLET_LAYOUT"

        private const val NOTIFICATION_CHANNEL = "CLZ_SYNC_NOTIFICATION_CHANNEL"
        private const val NOTIFICATION_ID_SYNC_INFO = 3478

        /**
         * Classifies a Layout by panel count. Single panel means neither three- nor two-panel, so
         * LARGE_PORT counts as single panel here.
         */
        protected fun layoutIsThreePanelTablet(layout: Layout): Boolean {
            return layout == Layout.XLARGE_LAND || layout == Layout.XLARGE_PORT
        }

        protected fun layoutIsTwoPanelTablet(layout: Layout): Boolean {
            return layout == Layout.LARGE_LAND
        }

        protected fun layoutIsSinglePanel(layout: Layout): Boolean {
            return !layoutIsThreePanelTablet(layout) && !layoutIsTwoPanelTablet(layout)
        }

        /**
         * Creates the quick-search "show all" row holder from the shared layout; subclasses can
         * use it as their getShowAllViewHolder.
         */
        fun getNewShowAllViewHolder(parent: ViewGroup): QuickSearchShowAllViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.quicksearch_showall, parent, false)
            return QuickSearchShowAllViewHolder(view!!)
        }

        /**
         * @param root The ancestor view to measure from.
         * @param view The view whose offset from the top you are trying to determine.
         * @return The offset of [view] from the top of [root], or 0 if either is missing.
         */
        private fun getRelativeTop(root: View?, view: View?): Int {
            // Sums each view's top up the parent chain until the direct parent is root. Example: a
            // view at top 10 inside a child placed at top 50 of root gives 60; a missing link
            // returns 0 for that step.
            return if (root != null && view != null && view.parent != null) {
                if (view.parent === root) {
                    view.top
                } else {
                    view.top + getRelativeTop(root, view.parent as View)
                }
            } else {
                0
            }
        }

        /**
         * Same climb as getRelativeTop for the left edge, summing each level's left offset until
         * the direct parent is root.
         */
        private fun getRelativeLeft(root: View?, view: View?): Int {
            return if (root != null && view != null) {
                if (view.parent === root) {
                    view.left
                } else {
                    view.left + getRelativeLeft(root, view.parent as View)
                }
            } else {
                0
            }
        }

        /**
         * Recurses like getRelativeLeft but combines each level by the absolute difference between
         * the view's right and the parent's computed value rather than a sum.
         */
        private fun getRelativeRight(root: View?, view: View?): Int {
            return if (root != null && view != null) {
                if (view.parent === root) {
                    view.right
                } else {
                    Math.abs(view.right - getRelativeRight(root, view.parent as View))
                }
            } else {
                0
            }
        }

        /**
         * Bottom counterpart of getRelativeRight, using the absolute difference at each level of
         * the parent chain.
         */
        private fun getRelativeBottom(root: View?, view: View?): Int {
            return if (root != null && view != null) {
                if (view.parent === root) {
                    view.bottom
                } else {
                    Math.abs(view.bottom - getRelativeBottom(root, view.parent as View))
                }
            } else {
                0
            }
        }

    // Adds the system bar top inset to the view's top padding and refreshes the bars when the insets changed
    private fun applySystemBarsInsets(
      activity: MainLayoutActivity,
      view: View,
      insets: WindowInsetsCompat,
      initialPadding: InitialPadding
    ) {
      val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      val current = activity.currentSystemBarsInsets
      // Nothing happens when only the left or right insets change; the top inset drives this
      // padding and the bottom inset drives the bars and buttons.
      val changed = current == null || (systemBars.top != current.top) || (systemBars.bottom != current.bottom)
      if (!changed) return

      activity.currentSystemBarsInsets = systemBars

      // Starts from the padding recorded on the first inset pass, so repeated inset callbacks
      // don't add the inset twice. Example: initial top padding 8 and a 24 px status bar give 32.
      val topPadding = (initialPadding.top + systemBars.top)

      view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom())

      // The collections bar, bottom bars and floating buttons read currentSystemBarsInsets for
      // their bottom spacing, so they are refreshed right after it changes.
      activity.layoutManager.updateCollectionsBarVisibility()
      activity.updateBottomBars(activity.iapHelper.license)
      activity.layoutManager.updateFloatingActionButtons()
    }

    // Adds the system bar bottom inset to the view's bottom padding
    private fun applyBottomInset(view: View, insets: WindowInsetsCompat, initialPadding: InitialPadding) {
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      // Example: initial bottom padding 0 and a 48 px navigation bar give 48, letting the drawer's
      // scroll content end above the navigation bar.
      val bottomPadding = (initialPadding.bottom + bars.bottom)

      view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding)
    }
    }

    /**
     * Answer to a delete confirmation. Yes handles each pending id on the calling thread, first
     * addToDeleted and then deleteCollectible, then clears the pending ids, invalidates caches,
     * refreshes and lets the layout manager react.
     */
    private val mOnDeleteCollectiblesListener = object : ThreeButtonDialogFragment.OnYesNoClickListener() {

        override fun onYesClicked(dialogFragment: ThreeButtonDialogFragment) {
            val iterator = collectiblesToRemove.iterator()
            while (iterator.hasNext()) {
                val collectibleId = iterator.next()

                // add to deleted
                database.addToDeleted(collectibleId)

                // Then remove from db
                database.deleteCollectible(collectibleId)
            }

            collectiblesToRemove = TIntArrayList(0)
            invalidateDataSets()
            refreshRoot()

            layoutManager.onPostRemove()
        }

        override fun onNoClicked(dialogFragment: ThreeButtonDialogFragment) {
        }
    }

    /**
     * Answer to the "items found online" dialog from trySyncState; the positive button opens cloud
     * sync with its sync already queued.
     */
    private var mEmptyLocalCloudItemsListener: ThreeButtonDialogFragment.OnButtonClickListener = object : ThreeButtonDialogFragment.OnButtonClickListener {
        override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
            showCloudSync(true)
        }

        override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        }

        override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        }
    }

    /**
     * Folder-level events go to the layout manager. The manage-pick-list button rechecks password
     * and license, then opens the pick-list editor for that folder's info with request code 578.
     */
    private val mFolderItemFragmentListener = object : FolderItemFragment.FolderItemFragmentListener {

        override fun onShowAllItemPicked(folderItemFragment: FolderItemFragment) {
            layoutManager.onShowAllItemPicked(folderItemFragment)
        }

        override fun onFolderItemPicked(folderItemFragment: FolderItemFragment, folderItem: FolderItem) {
            layoutManager.onFolderItemPicked(folderItemFragment, folderItem)
        }

        override fun onManagePickListButtonPushed(folderItemFragment: FolderItemFragment, folder: Folder?) {
            val license = iapHelper.license

            if (QueryExecutor.didEncounterInvalidPassword) {
                accountLicenseUtil.showInvalidPasswordDialog()
            } else {
                val clzUserName = prefs.clzUserName
                // A user name with no access token means the password needs re-entering, so the
                // dialog shows instead of the editor.
                if (clzUserName != null && clzUserName.length != 0) {
                    val token = prefs.getAccessToken()
                    if (token.length == 0) {
                        accountLicenseUtil.showInvalidPasswordDialog()
                        return
                    }
                }

                if (!license.canDoBasicAppStuff()) {
                    showTrialOrIapScreen(license)
                } else {
                    if (folder != null) {
                        val managePickListInfo = pickListInfoProvider.managePickListInfoForFolder(folder)
                        if (managePickListInfo != null) {
                            val intent = Intent(this@MainLayoutActivity, appConstants.managePickListsActivityClass)
                            intent.putExtra("INTENT_EXTRA_SINGLE_INFO_IDENTIFIER", managePickListInfo.identifier)
                            startActivityForResult(intent, 578)
                        }
                    }
                }
            }
        }
    }

  /**
   * Full search. It trims, strips accents, saves the query, clears look-up filters, asks for a
   * scroll to the top, lets subclasses react and refreshes; blockQuickSearch keeps a pending quick
   * search from reopening the popup.
   */
  fun searchOnQuery(query: String) {
    blockQuickSearch = true

    var s = query
    // Strip leading and trailing characters up to and including the space character
    run {
      // Trims characters with codes up to the space character from both ends. Example: "  abc "
      // gives first 2 and last 4, so "abc"; an all-space string ends with first past last and
      // yields an empty string.
      var first = 0
      var last = s.length - 1
      var started = false
      while (first <= last) {
        val c = s[if (!started) first else last]
        val isWhitespace = c.code <= ' '.code
        if (!started) {
          if (!isWhitespace) {
            started = true
          } else {
            first++
          }
        } else {
          if (isWhitespace) {
            last--
          } else {
            break
          }
        }
      }
      s = s.subSequence(first, last + 1).toString()
    }
    s = StringUtils.stripAccents(s)

    // Resubmitting the string already saved only clears the quick results early; the save and
    // refresh below still run.
    if (CLZStringUtils.equals(prefs.getSavedSearchString(), s)) {
      quickSearchAdapter.setQuickSearchResults(null, null)
      layoutManager.updateQuickSearchVisibility()
    }

    prefs.savedSearchString = s

    clearLookUpItemFilters()
    layoutManager.mShouldScrollToTop = true

    willSearchOnQuery(s)

    refreshAllFragments()

    quickSearchAdapter.setQuickSearchResults(null, null)
    layoutManager.updateQuickSearchVisibility()
  }

    private val chooseAddTabDialogFragmentListener = object : ChooseAddTabDialogFragment.Listener {
        // Set by showChooseAddTabDialogFragment before the dialog shows, because the dialog only
        // reports which tab was picked.
        var addIndex = 0

        override fun onboardingDialogShouldCloseWithTabIndex(chooseAddTabDialogFragment: ChooseAddTabDialogFragment, tabIndex: Int, neverShowAgain: Boolean) {
            if (neverShowAgain) {
                prefs.setShouldShowAddAutoOnboardingPopUp(false)
            }

            val intent = Intent(this@MainLayoutActivity, appConstants.addAutoClass)
            intent.putExtra("INTENT_EXTRA_INT_ADDINDEX", addIndex)
            intent.putExtra("INTENT_EXTRA_FORCE_OPEN_TAB_INDEX", tabIndex)
            setAdditionalAddAutoIntentExtras(intent)
            // Request code 424 is handled in onActivityResult together with 45: data sets are
            // invalidated and the add result processed.
            startActivityForResult(intent, 424)

            chooseAddTabDialogFragment.dismiss()
        }
    }

    /**
     * On every license change the bottom bars, drawer and sync state are refreshed. Then, until
     * the check has run once, the invalid-password dialog is shown when QueryExecutor flagged it
     * or a user name has no token.
     */
    private val licenseUpdateListener = object : IapHelper.LicenseUpdateListener {
        override fun licenseDidUpdate(license: License) {
            updateBottomBars(license)
            refreshDrawerMenu(license)
            trySyncState(false)

            if (!didCheckForInvalidPassword) {
                // a signed-in user without an access token has an invalid password
                if (!QueryExecutor.getDidEncounterInvalidPassword()) {
                    if (prefs.getClzUserName().isNullOrEmpty()) {
                        return
                    }
                    if (prefs.getAccessToken().isNotEmpty()) {
                        return
                    }
                }
                accountLicenseUtil.showInvalidPasswordDialog()
                didCheckForInvalidPassword = true
            }
        }

        override fun productsDidUpdate() {}
    }

    private inner class CollectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val collectionIconImageView: ImageView = view.findViewById(R.id.collectionIconImageView)
        val collectionNameTextView: TextView = view.findViewById(R.id.collectionNameTextView)
    }

    /**
     * Binds subCollections into the horizontal collections bar. The item whose hash matches the
     * saved current hash gets the selected background, bold text and a matching icon tint; a
     * non-positive icon id hides the icon.
     */
    private val subCollectionRecyclerViewAdapter = object : RecyclerView.Adapter<CollectionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.main_collection_cell, parent, false)
            return CollectionViewHolder(view)
        }

        override fun getItemCount(): Int {
            return subCollections.size
        }

        override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
            val context = holder.itemView.context

            val subCollection = subCollections.get(position)
            val imageResourceId = subCollection.collectionPickerIconResId

            if (imageResourceId > 0) {
                holder.collectionIconImageView.visibility = View.VISIBLE
                holder.collectionIconImageView.setImageResource(imageResourceId)
            } else {
                holder.collectionIconImageView.visibility = View.GONE
            }

            holder.collectionNameTextView.text = subCollection.displayName

            if (subCollection.hash == prefs.getCurrentCollectionHash()) {
                holder.itemView.setBackgroundResource(R.drawable.background_collections_tab_selected)
                val textColor = ResourceHelper.getColorForAttr(context, R.attr.themedCollectionsTabTextColorSelected)
                holder.collectionNameTextView.setTextColor(textColor)
                holder.collectionNameTextView.typeface = Typeface.DEFAULT_BOLD

                ImageViewCompat.setImageTintList(holder.collectionIconImageView, ColorStateList.valueOf(textColor))
            } else {
                holder.itemView.setBackgroundResource(R.drawable.background_collections_tab)
                val textColor = ResourceHelper.getColorForAttr(context, R.attr.themedCollectionsTabTextColor)
                holder.collectionNameTextView.setTextColor(textColor)
                holder.collectionNameTextView.typeface = Typeface.DEFAULT

                ImageViewCompat.setImageTintList(holder.collectionIconImageView, ColorStateList.valueOf(textColor))
            }

            // A tap switches collections through didSelectSubCollection, which resets search,
            // navigation and redraws every cell.
            holder.itemView.setOnClickListener { didSelectSubCollection(subCollection) }
        }
    }

    /**
     * The variable named imagePath holds the drawer entry's detail text, "Current: <name>", set
     * only when there is more than one sub-collection.
     */
    protected fun addManageCollectionsToDrawerMenu() {
        var imagePath : String? = null

        val currentCollection = subCollections.firstOrNull { it.hash == prefs.currentCollectionHash }

        if (currentCollection != null && subCollections.size > 1) {
            imagePath = "Current: " + currentCollection.displayName
        }

        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_manage_collections, "Manage Collections", imagePath) {
            mDrawerLayout.closeDrawers()
            showManageCollectionsActivity()
        })
    }

    /**
     * Read from prefs on every access, so methods that need it more than once copy it into a local
     * first.
     */
    val folders: List<Folder>
        get() = prefs.getSelectedFolders(folderProvider)

    open fun getSearchViewHintText(): String {
        return "Search..."
    }

    /**
     * Runs on Dispatchers.IO under cacheLock. The cached set is returned while no reset is pending
     * and its filter equals the argument; otherwise ids are loaded for currentDatabaseFilter and
     * cached with that filter.
     */
    suspend fun getRootCollectibleIdSet(filter: DatabaseFilter): RootCollectibleIdSet {
        return withContext(Dispatchers.IO) {
            synchronized(cacheLock) {
            val cache = rootCollectibleIdCache

            // Reuse the cached ids while the filter is unchanged and no reset was requested
            if (!shouldClearCollectibleIdCache && cache != null && filter == cache.filter) {
                return@withContext cache
            }

            // The reset flag is cleared before loading, so one invalidateDataSets forces exactly
            // one reload.
            shouldClearCollectibleIdCache = false

            val collectibleIds = database.getCollectibleIdsForFilter(currentDatabaseFilter)
            val newCache = RootCollectibleIdSet(collectibleIds, currentDatabaseFilter)
            rootCollectibleIdCache = newCache

            newCache
            }
        }
    }

    /**
     * Runs on Dispatchers.IO under cacheLock. A new PartialResultsCache replaces the old one when
     * the sort option differs or the license's price-feature access differs; otherwise missing ids
     * are fetched into the existing cache.
     */
    suspend fun getPartialResultsForCollectibleIds(
        collectibleIds: TIntList,
        sortOption: SortOption<*>,
        license: License
    ): List<PartialResult> {
        return withContext(Dispatchers.IO) {
            synchronized(cacheLock) {
            val cache = partialResultsCache

            if (cache == null ||
                cache.sortOption != sortOption ||
                cache.license.canAccessCovrPriceFunctionality() != license.canAccessCovrPriceFunctionality()) {

                val newCache = PartialResultsCache(sortOption, license)
                partialResultsCache = newCache
                return@withContext newCache.getPartialResultsFor(collectibleIds, database)
            }

            cache.getPartialResultsFor(collectibleIds, database)
            }
        }
    }

    /**
     * Sorting runs on Dispatchers.IO without cacheLock; it only reads the results it is given.
     */
    suspend fun sortPartialResults(
        partialResults: List<PartialResult>,
        sortOption: SortOption<*>,
        sortAsc: Boolean,
        sortSettings: SortSettings
    ): Database.SortedPartialResults {
        return withContext(Dispatchers.IO) {
            database.sortCollectiblesSync(partialResults, sortOption, sortAsc, sortSettings)
        }
    }

    /**
     * Clearing search removes look-up filters and runs an empty full search, which saves an empty
     * string and refreshes.
     */
    open fun shouldClearSearch() {
        clearLookUpItemFilters()
        searchOnQuery("")
    }

    /**
     * Hides the keyboard from whichever view inside the search view has focus, then shows the
     * scanner with a listener bound to that search view. shakeListener checks this tag to ignore
     * shakes while scanning.
     */
    private fun showBarcodeScanPopUpFragment(searchView: CLZSearchView) {
        val focusedView = searchView.findFocus()

        focusedView?.let {
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }

        val popUpFragment = getNewBarcodeScanPopUpFragment()
        popUpFragment.extensionSupport = hasExtensionSupportForBarcodeSearch()
        val myListener = ShowBarcodeScanPopUpListener(searchView, this)

        popUpFragment.listener = myListener

        popUpFragment.show(supportFragmentManager, "FRAGMENT_TAG_BARCODE_SEARCH_SCANNER")
    }

    /**
     * Phones and LARGE tablets in both orientations get the phone manager with a fragment back
     * stack; only XLARGE screens get the split-pane tablet manager. Subclasses may override.
     */
    protected open fun getLayoutManagerForLayout(layout: Layout): LayoutManager {
        if (Layout.isPhoneOrSmallTablet(layout)) {
            return PhoneLayoutManager()
        }
        return TabletLayoutManager()
    }

    /**
     * A 50 ms vibration used as feedback for a shake shuffle; nothing happens when the vibrator
     * service is unavailable.
     */
    internal fun doShortVibration() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
        if (vibrator != null) {
            vibrator.vibrate(50)
        }
    }

    /**
     * An open drawer is closed first. Otherwise the layout manager updates the saved navigation
     * state; both managers return false, so the default handling then pops the fragment back stack
     * or finishes the activity.
     */
    override fun onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START)
        } else if (!layoutManager.onBackPressed()) {
            super.onBackPressed()
        }
    }

    //  Setup/Destroy
    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here: app objects are read before super.onCreate, the layout manager is
        // picked before setContentView, fragments exist before layoutManager.init, and init picks
        // mCurrentSpinner before its adapter is set.
        iapHelper = CLZApplication.getInstance().iapHelper
        appConstants = CLZApplication.getInstance().appConstants
        prefs = CLZApplication.getInstance().prefs
        database = CLZApplication.getInstance().database
        sortOptionProvider = CLZApplication.getInstance().sortOptionProvider
        connectivityTester = ConnectivityTester(this)
        filePathHelper = CLZApplication.getInstance().filePathHelper
        folderProvider = CLZApplication.getInstance().folderProvider
        pickListInfoProvider = CLZApplication.getInstance().pickListInfoProvider

        // we extend this class so we call super after getting the settings above
        super.onCreate(savedInstanceState)
        // Activity result launchers must be registered before the activity reaches STARTED; these
        // two are registered right after super.onCreate.
        sortingActivityLauncher =
            registerForActivityResult(SortOptionsActivity.Contract()) { output ->
                handleSortOptionsOutput(this, output)
            }
        folderActivityLauncher = registerForActivityResult(
            FolderActivity.Contract()
        ) { output ->
            if (output != null) handleFolderActivityOutput(this, output)
        }
        // The current collection is made valid before anything reads collection-dependent
        // preferences.
        database.ensureValidCollection()
        val layout = currentLayout
        layoutManager = getLayoutManagerForLayout(layout)
        onPreCreate()
        val intent = Intent(this, getCloudSyncServiceClass())
        // The sync service is started only on a fresh create so recreation doesn't start it again;
        // binding with flags 0 does not create the service, so the connection arrives once it is
        // running.
        if (savedInstanceState == null) {
            startService(intent)
        }
        bindService(intent, mSyncServiceConnection, 0)
        if (prefs.isFirstLaunch()) {
            onFirstLaunch()
        }
        // The manager supplies the layout resource, so the views looked up below come from either
        // the phone or the tablet layout; lookups for views a layout lacks return null.
        setContentView(layoutManager.layoutResourceId)
        mTabletSearchView = findViewById<CLZSearchView>(R.id.tablet_searchview)
        mDrawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        mPhoneToolbar = findViewById<Toolbar>(R.id.toolbar)
        mPhoneDetailToolbar = findViewById<Toolbar>(R.id.detailtoolbar)
        mTabletToolbar = findViewById<Toolbar>(R.id.toolbar2)
        mPhoneSpinner = findViewById<Spinner>(R.id.phone_toolbar_spinner)
        mTabletSpinner = findViewById<Spinner>(R.id.tablet_toolbar_spinner)
        mCoordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
        mMainLayoutContainer = findViewById<FrameLayout>(R.id.main_layoutcontainer)
        mLoadingFrameLayout = findViewById<FrameLayout>(R.id.main_loading)
        mQuickSearchRecyclerView = findViewById(R.id.instantSearchRecyclerView)
        backdropCrossFadeLayout = findViewById<BackdropCrossFadeLayout>(R.id.backdropImageView)
        mFloatingActionButtonAdd = findViewById<FloatingActionButton>(R.id.fab)
        mDrawerHeaderContainer = findViewById<FrameLayout>(R.id.drawerHeaderContainer)
        mDrawerContentContainer = findViewById<LinearLayout>(R.id.drawerContentContainer)
        mFloatingActionButtonSync =
            findViewById<FloatingActionButton>(R.id.floatingActionButtonSync)
        phoneSelectionButton = findViewById<ImageButton>(R.id.phone_toolbar_selection_button)
        phoneSelectionButton
            .setOnClickListener(View.OnClickListener { layoutManager.toolBarSelectionButtonPushed() })
        tabletSelectionButton =
            findViewById<ImageButton>(R.id.tablet_toolbar_selection_button)
        tabletSelectionButton.setOnClickListener(View.OnClickListener { layoutManager.toolBarSelectionButtonPushed() })
        shuffleOverlay = findViewById<FrameLayout>(R.id.main_shuffleoverlay)
        shuffleOverlayTextView = findViewById<TextView>(R.id.main_shuffleoverlay_textview)
        pickRandomCollectibleImageButton =
            findViewById<ImageButton>(R.id.pickRandomCollectibleImageButton)
        pickRandomCollectibleImageButton.setOnClickListener(
            View.OnClickListener { layoutManager.userDidShakeDevice() })
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        }

        drawerHeaderView = DrawerHeaderView(this)
        drawerHeaderView.listener = this.drawerHeaderViewListener
        mDrawerHeaderContainer.addView(drawerHeaderView)
        // The tablet search field shows the active look-up filter's name in preference to the
        // saved search text; the focus listener below restores the same choice whenever the field
        // loses focus.
        if (hasLookUpItemFilterActive()) {
            mTabletSearchView.setQuery(displayNameForFilteredLookUpItem)
        } else {
            mTabletSearchView.setQuery(prefs.getSavedSearchString())
        }
        mTabletSearchView.setOnSearchListener(mOnSearchListener)
        mTabletSearchView.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            public override fun onFocusChange(
                view: View,
                hasFocus: Boolean
            ) {
                if (!hasFocus) {
                    if (hasLookUpItemFilterActive()) {
                        mTabletSearchView
                            .setQuery(displayNameForFilteredLookUpItem)
                    } else {
                        mTabletSearchView
                            .setQuery(prefs.getSavedSearchString())
                    }
                }
            }
        })
        mTabletSearchView.setHintText(getSearchViewHintText())
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener)
        // Fragments are reused by tag after recreation so their state survives; only missing ones
        // are created. Listeners are set on both found and new fragments because listeners aren't
        // restored.
        var listFragment: CollectibleListFragment? =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_ROOT_LIST") as? CollectibleListFragment
        if (listFragment == null) {
            listFragment = getNewCollectibleListFragment()
        }
        listFragment.setOnCollectiblePickListener(mRootListOnCollectiblePickListener)
        listFragment.setSelectionModeListener(mSelectionModeListener)
        val viewMode = prefs.getSavedViewMode()
        listFragment.setViewMode(viewMode, false)
        listFragment.setLayout(layout)
        listFragment.setListTopBarListener(layoutManager)
        this.listFragment = listFragment
        var detailFragment: CollectibleDetailFragment? =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_DETAIL") as CollectibleDetailFragment?
        if (detailFragment == null) {
            detailFragment = getNewCollectibleDetailFragment()
        }
        this.detailFragment = detailFragment
        // The toolbar is set up before the detail listeners, since updateToolbar installs the
        // support action bar the later code uses.
        layoutManager.updateToolbar()
        detailFragment.setYoutubeFullscreenListener(mYoutubeFullscreenListener)
        detailFragment.setListener(object : CollectibleDetailFragment.DetailFragmentListener {
            public override fun willShowFullCover(fragment: CollectibleDetailFragment) {
            }

            public override fun willHideFullCover(fragment: CollectibleDetailFragment) {
                layoutManager.updateActionButtons()
            }

            // Finding and showing an item is suspend work, so it runs as a coroutine tied to the
            // activity's lifecycle.
            public override fun shouldFindAndShow(
                fragment: CollectibleDetailFragment,
                id: Int
            ) {
                this@MainLayoutActivity.lifecycleScope.launch {
                    ShouldFindAndShowCoroutine(this@MainLayoutActivity, id).run()
                }
            }

            // Collects the ids of every item in the detail pager so the editor can page through
            // them, starting at the detail's current index.
            public override fun editButtonPushed(fragment: CollectibleDetailFragment) {
                if (!QueryExecutor.didEncounterInvalidPassword) {
                    if (!prefs.getClzUserName().isNullOrEmpty() && prefs.getAccessToken().length == 0) {
                        accountLicenseUtil.showInvalidPasswordDialog()
                        return
                    }
                    val license = iapHelper.license
                    if (license.canDoBasicAppStuff()) {
                        val collectibles = fragment.getCollectibles()
                        if (collectibles != null) {
                            val intArrayList = TIntArrayList(collectibles.size)
                            for (result in collectibles) {
                                intArrayList.add(result.getId())
                            }
                            val position = fragment.getCollectibleIndex()
                            showEdit(
                                intArrayList,
                                position
                            )
                        }
                    } else {
                        showTrialOrIapScreen(license)
                    }
                } else {
                    accountLicenseUtil.showInvalidPasswordDialog()
                }
            }

            // Builds a one-item selection menu for the item on screen, with the first row and Edit
            // hidden, anchored to the pressed button.
            public override fun menuButtonPushed(
                fragment: CollectibleDetailFragment,
                menuButton: Button
            ) {
                val collectible = fragment.getCurrentCollectible()
                if (collectible == null) {
                    return
                }
                val intArrayList: TIntArrayList = TIntArrayList(1)
                intArrayList.add(collectible.getId())
                val menuDialogFragment: SelectionMenuDialogFragment =
                    getNewSelectionMenuDialogFragment(
                        fragment,
                        intArrayList,
                        SelectionMenuListener(
                            this@MainLayoutActivity,
                            intArrayList
                        )
                    )
                menuDialogFragment.source = menuButton
                menuDialogFragment.hideFirstRow = true
                menuDialogFragment.hideEdit = true
                menuDialogFragment.show(
                    getSupportFragmentManager(),
                    "FRAGMENT_TAG_SELECTION_MENU_DIALOG_FRAGMENT"
                )
            }

            // Editing inside the detail template changes stored data, so caches are invalidated
            // before the refresh.
            public override fun collectibleInTemplateEdited(fragment: CollectibleDetailFragment) {
                invalidateDataSets()
                refreshAllFragments()
            }
        })
        // Each page change in the detail view records the shown id and swaps the backdrop when
        // backdrops behind details are enabled; otherwise the backdrop is cleared.
        this.detailFragment
            .setOnDetailFragmentDidScrollListener { _, collectibleId ->
                if (prefs.getShowBackdropBehindDetails()) {
                    updateDetailViewBackdrop(
                        getBackdropUrlForCollectible(database.getCollectible(collectibleId))
                    )
                } else {
                    updateDetailViewBackdrop(null)
                }
                prefs.setSelectedCollectibleIDForDetail(collectibleId)
            }
        // Dialogs and workers that survived recreation are found by tag and get their listeners
        // back; the activity itself implements the dialog and worker callbacks.
        deleteConfirmDialogFragment =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_DELETE_CONFIRM") as ThreeButtonDialogFragment?
        if (deleteConfirmDialogFragment != null) {
            deleteConfirmDialogFragment!!.setOnButtonClickListener(this)
        }
        updateConfirmDialogFragment =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_UPDATE_CONFIRM") as ThreeButtonDialogFragment?
        if (updateConfirmDialogFragment != null) {
            updateConfirmDialogFragment!!.setOnButtonClickListener(this)
        }
        // The remove progress dialog is shown under the tag "taggerino" in
        // onPositiveButtonClicked, so it is looked up by that same tag here.
        removeProgressFragment =
            getSupportFragmentManager().findFragmentByTag("taggerino") as DeterminateProgressDialogFragment?
        if (removeProgressFragment != null) {
            removeProgressFragment!!.onCancelListener = mDeterminateProgressDialogFragmentOnCancelListener
        }
        updateProgressFragment =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_UPDATE_PROGRESS") as DeterminateProgressDialogFragment?
        if (updateProgressFragment != null) {
            updateProgressFragment!!.onCancelListener = mDeterminateProgressDialogFragmentOnCancelListener
        }
        updateFromCoreFragment =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_UPDATE_WORKER") as UpdateFromCoreFragment?
        if (updateFromCoreFragment != null) {
            updateFromCoreFragment!!.setUpdateAutoWorkFragmentListener(this)
        }
        deleteWorkFragment =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_DELETE_WORKER") as DeleteWorkFragment?
        if (deleteWorkFragment != null) {
            deleteWorkFragment!!.setDeleteWorkFragmentListener(this)
        }
        // An empty click listener makes the loading overlay swallow taps meant for the views
        // beneath it.
        mLoadingFrameLayout.setOnClickListener(View.OnClickListener { })
        mLoadingFrameLayout.setVisibility(View.GONE)

        //add fab
        mFloatingActionButtonAdd.setOnClickListener(View.OnClickListener { addFabPushed() })

        //listener that listens for response from 'there are items online' dialog
        ThreeButtonDialogFragment.bindListener(
            getSupportFragmentManager(),
            "FRAGMENT_TAG_EMPTYLOCAL_ITEMSINCLOUD",
            this.mEmptyLocalCloudItemsListener
        )

        //collections bar
        collectionsBar = findViewById<ViewGroup>(R.id.collectionsBar)
        collectionsBarMenuButton =
            findViewById<ImageButton>(R.id.collectionsBarMenuButton)
        // Opens a menu of sub-collections anchored bottom-left to the button, marking the current
        // collection by hash.
        collectionsBarMenuButton
            .setOnClickListener(View.OnClickListener { view ->
                val dialogFragment = CollectionsMenuDialogFragment()
                dialogFragment.setSubCollections(subCollections)
                dialogFragment.setCurrentCollectionHash(prefs.getCurrentCollectionHash())
                dialogFragment.anchor = CustomContentDialogFragment.Anchor.BOTTOM_LEFT
                dialogFragment.source = view
                dialogFragment.setListener(
                    CollectionsMenuListener(
                        dialogFragment,
                        this@MainLayoutActivity
                    )
                )
                dialogFragment.show(getSupportFragmentManager(), "hee")
            })
        collectionsBarRecyclerView = findViewById<RecyclerView>(R.id.collectionsBarRecyclerView)
        collectionsBarRecyclerView.setAdapter(subCollectionRecyclerViewAdapter)
        collectionsBarRecyclerView.addItemDecoration(HorizontalSpacingItemDecoration(1))
        // Horizontal layout manager (orientation 0) that is not reversed; reloadSubcollections
        // scrolls it to the current collection.
        collectionsBarRecyclerViewLayoutManager = LinearLayoutManager(
            this,
            0,
            false
        )
        collectionsBarRecyclerView.setLayoutManager(collectionsBarRecyclerViewLayoutManager)

        // Inflated without a parent; the phone manager's init or the tablet manager's
        // layoutChildViews decides where it is added.
        onboardingEmptyDatabase = LayoutInflater.from(this).inflate(
            R.layout.main_onboarding_empty_database_textview,
            null,
            false
        ) as TextView
        onboardingEmptyDatabase.setText(getOnboardingEmptyDatabaseText())
        // The manager's init must run after the fragments exist and before the spinner adapter is
        // set, because init picks mCurrentSpinner.
        layoutManager.init()
        mCurrentSpinner?.setAdapter(mCollectionStatusSpinnerAdapter)
        refreshCollectionStatusSpinner()
        mQuickSearchRecyclerView.setAdapter(quickSearchAdapter)
        mQuickSearchRecyclerView.setLayoutManager(LinearLayoutManager(this))
        mQuickSearchRecyclerView.addItemDecoration(DividerItemDecoration(this, 1, 2))
        // Opening the drawer hides the keyboard so it doesn't sit over the drawer; closing it does
        // nothing.
        mDrawerLayout.addDrawerListener(object : OnDrawerClosedListener() {
            public override fun onDrawerClosed(drawerView: View) {
            }

            public override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                dismissKeyboardAndClearFocus()
            }
        })
        // The phone and tablet header buttons both toggle the drawer; each exists only in one
        // layout, hence the null checks.
        val headerViewButton = findViewById<ImageButton>(R.id.phone_toolbar_header_view)
        if (headerViewButton != null) {
            headerViewButton.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(view: View) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START)
                    } else {
                        mDrawerLayout.openDrawer(GravityCompat.START)
                    }
                }
            })
        }
        val headerViewButton2 = findViewById<ImageButton>(R.id.tablet_toolbar_header_view)
        if (headerViewButton2 != null) {
            headerViewButton2.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(view: View) {
                    if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START)
                    } else {
                        mDrawerLayout.openDrawer(GravityCompat.START)
                    }
                }
            })
        }
        // The layout change listener triggers layoutChildViews and the first navigation stack
        // setup once the coordinator has real bounds.
        mCoordinatorLayout.addOnLayoutChangeListener(mOnLayoutChangeListener)

        // Prefill defaults are written to the database before the first refresh reads data.
        database.prefillDatabaseValues()
        mPhoneToolbar.setTitle("")
        updateThumbViewControllersWithNumberOfThumbs(getResources().getConfiguration().orientation)
        prefs.setLastRunVersionCode(ContextUtils.getLongVersionCode(this))
        updateFolderViewInDrawer()
        mCurrentSpinner?.setOnItemSelectedListener(mOnFilterItemSelectedListener)

        //Free
        freeModeView = findViewById<View>(R.id.freeModeView)
        freeModeCollectiblesLeftTextView =
            findViewById<TextView>(R.id.freeModeCollectiblesLeftTextView)
        freeModeStarFreeModeView = findViewById<View>(R.id.freeModeStartFreeModeView)
        freeModeStarFreeModeView.setOnClickListener(View.OnClickListener { showIAPScreen() })
        freeModeNeedMoreTextView = findViewById<TextView>(R.id.freeModeNeedMoreTextView)
        // Underlines the "need more" text so it reads as a link.
        freeModeNeedMoreTextView.setPaintFlags(
            freeModeNeedMoreTextView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG
        )
        freeModeDismissButton =
            findViewById<ImageButton>(R.id.freeModeDismissButton)
        // Dismissing the free-mode bar is saved in prefs so updateBottomBars keeps it hidden from
        // then on.
        freeModeDismissButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                prefs.setShowFreemodeBarInMain(false)
                updateBottomBars(iapHelper.license)
            }
        })

        //bars
        accountSuggestionBar = findViewById<AccountSuggestionBar>(R.id.accountSuggestionBar)
        accountSuggestionBar.myClickListener = View.OnClickListener { showLoginSignUp(true, false) }
        expiredBar = findViewById<ExpiredBar>(R.id.expiredBar)
        expiredBar.myClickListener = View.OnClickListener { showIAPScreen() }
        mFloatingActionButtonSync
            .setOnClickListener(View.OnClickListener { showCloudSync(false) })
        onboardingViewAdd = findViewById<ViewGroup>(R.id.onboardingViewAdd)
        onboardingViewAddTextView = findViewById<TextView>(R.id.onboardingViewAddTextView)
        onboardingViewAddTextView
            .setText("Start adding your " + appConstants.getCollectibleNamePlural()
                .lowercase(Locale.ROOT) + " here!")
        // This early call usually returns without moving anything, since views aren't placed yet;
        // the layout change listener and drags position it later.
        positionOnboardingView()
        manageCollectionsActivityLauncher =
            registerForActivityResult(
                ManageCollectionsActivity.Contract(),
                manageCollectionsActivityResultCallBack
            )
        welcomeActivityLauncher =
            registerForActivityResult(
                WelcomeActivity.Contract(),
                freeModeActivityResultCallback
            )
        addFabAnchor = findViewById<View>(R.id.phone_add_edit_anchor)
        syncFabAnchor = findViewById<View>(R.id.phone_sync_anchor)
        updateBottomBars(iapHelper.license)
        // Top and bottom system bar insets are applied through padding on the root and the drawer
        // scroll view; the root callback also refreshes bars and buttons that use the bottom
        // inset.
        val rootCoordinatorLayout = findViewById<View>(R.id.rootCoordinatorLayout)!!
        rootCoordinatorLayout.doOnApplyWindowInsetsPadding { view, insets, initialPadding ->
            applySystemBarsInsets(
                this,
                view,
                insets,
                initialPadding
            )
        }
        val drawerViewScrollView = findViewById<ScrollView>(R.id.drawerViewScrollView)
        drawerViewScrollView.setClipToPadding(false)
        drawerViewScrollView.doOnApplyWindowInsetsPadding { view, insets, initialPadding ->
            applyBottomInset(
                view,
                insets,
                initialPadding
            )
        }
    }

  /**
   * Sort settings are stored per collection type, with 0 used when there is no current
   * sub-collection. A null sort option means the user changed nothing, so nothing is saved or
   * reloaded.
   */
  private fun handleSortOptionsOutput(activity: MainLayoutActivity, output: SortOptionsActivity.SortOptionsActivityOutput) {
    val sortOption = output.newSortOption
    if (sortOption != null) {
      val currentCollectionHash = activity.database.getSubCollection(activity.prefs.currentCollectionHash)
      val collectionType = if (currentCollectionHash != null) currentCollectionHash.collectionTypeId else 0

      activity.prefs.setSavedSortOptionConfig(sortOption, collectionType)
      activity.prefs.setSavedSortOrderIsAscending(output.newSortAsc, collectionType)
      activity.refreshAllFragments()

      AnalyticsHelper.logEvent("set_sorting", Bundle().apply {
        putString("sort_field", "${sortOption.sortOptionIdentifier}-${if (output.newSortAsc) "asc" else "desc"}")
      })
    }
  }

  /**
   * Saves the chosen folder set, lets the layout manager rebuild its levels, then logs the folder
   * identifiers.
   */
  private fun handleFolderActivityOutput(activity: MainLayoutActivity, output: FolderActivity.FolderActivityOutput) {
    val folders = output.folderSet.folders
    activity.prefs.setSelectedFolders(folders)
    activity.onFoldersChanged(folders)
    AnalyticsHelper.logEvent("set_folders", Bundle().apply { putString("folders", output.folderSet.identifiersString) })
  }

  /**
   * Shown only when the on-screen sync button is enabled and a user is signed in; free mode at or
   * over the limit hides it; otherwise it shows for dirty or deleted local GUIDs or remote changes
   * in the last sync state.
   */
  fun shouldShowSyncButton(): Boolean {
    if (!prefs.showOnScreenSyncButton) {
      return false
    }
    val userName = prefs.clzUserName
    if (userName != null && userName.isNotEmpty()) {
      if (iapHelper.license.isInFreeMode()) {
        if (database.totalNumberOfCollectibles >= appConstants.freeModeMaxCollectibles) {
          return false
        }
      }
      if (database.dirtyGUIDs.size > 0) {
        return true
      }
      if (database.deletedGUIDs.size > 0) {
        return true
      }
      val syncStateData = this.syncStateData
      return syncStateData != null && syncStateData.totalRemoteChanges > 0
    }
    return false
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Rotation without recreation keeps the activity, so the list's thumbnail count is switched to
    // the new orientation's value here.
    updateThumbViewControllersWithNumberOfThumbs(newConfig.orientation)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
  }

  /**
   * Picks the thumbnail count from the orientation given, not the current configuration, so
   * onConfigurationChanged can pass the new one.
   */
  protected open fun updateThumbViewControllersWithNumberOfThumbs(orientation: Int) {
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewPortrait)
    } else {
      listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewLandscape)
    }
  }

  /**
   * Runs the subclass quick search in the lifecycle scope with the filter taken when it starts.
   * Results are dropped when a full search set blockQuickSearch meanwhile, so a submitted search
   * isn't covered by a stale popup.
   */
  internal fun doQuickSearchWithQuery(query: String) {
    lifecycleScope.launch {
      val filter = currentDatabaseFilter
      val results = doQuickSearch(filter, query)
      if (!blockQuickSearch) {
        quickSearchAdapter.setQuickSearchResults(results, query)
        layoutManager.updateQuickSearchVisibility()
        layoutManager.positionQuickSearch()
      }
    }
  }

  /**
   * The loading overlay counts up before and down after the manager's refresh;
   * updateOnboardingEmptyDatabase runs right away and posts its own check.
   */
  internal fun refreshRoot() {
    lifecycleScope.launch {
      increaseLoadCount()
      layoutManager.refreshRoot()
      decreaseLoadCount()
    }
    updateOnboardingEmptyDatabase()
  }

  protected fun scrollToTop(fragment: CollectibleListFragment?) {
    fragment?.scrollToTop()
  }

  protected fun scroll(fragment: CollectibleListFragment?, index: Int) {
    fragment?.scrollToIndex(index)
  }

  protected fun scrollIfNotVisible(list: CollectibleListFragment, index: Int) {
    list.scrollToIndexIfNotVisible(index)
  }

  /**
   * Places the "start adding" hint left of the add button, bottom edge at the button's middle.
   * Example: button at (900,1500) in the coordinator, hint 300x80, 8 dp = 24 px, button 168 tall:
   * left margin 576, top margin 1504.
   */
  private fun positionOnboardingView() {
    val onboardingLayoutParams = onboardingViewAdd.layoutParams as? CoordinatorLayout.LayoutParams ?: return
    val fabLayoutParams = mFloatingActionButtonAdd.layoutParams as? CoordinatorLayout.LayoutParams ?: return

    val position = IntArray(2)
    mFloatingActionButtonAdd.getLocationInWindow(position)
    // A (0,0) window position is taken to mean the view isn't placed yet, so the method returns
    // and relies on later calls.
    if (position[0] == 0 && position[1] == 0) {
      return
    }

    val containerPosition = IntArray(2)
    mCoordinatorLayout.getLocationInWindow(containerPosition)
    if (containerPosition[0] == 0 && containerPosition[1] == 0) {
      return
    }

    position[0] -= containerPosition[0]
    position[1] -= containerPosition[1]

    onboardingViewAdd.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val measuredWidth = onboardingViewAdd.measuredWidth
    val measuredHeight = onboardingViewAdd.measuredHeight
    onboardingLayoutParams.leftMargin = position[0] - measuredWidth - CLZUtils.convertDpToPixel(8)
    onboardingLayoutParams.topMargin = (position[1] - measuredHeight) + mFloatingActionButtonAdd.height / 2
    onboardingViewAdd.layoutParams = onboardingLayoutParams
  }

  /**
   * Example: selected folders titled A and B give "Current: A / B"; no folders give "Current: No
   * Folders".
   */
  private fun updateFolderViewInDrawer() {
    val str: String
    val folders = folders
    if (folders.isNotEmpty()) {
      str = folders.map { it.folderTitle }.joinToString(" / ")
    } else {
      str = "No Folders"
    }
    folderDrawerMenuView?.setDetailText("Current: $str")
  }

  /**
   * One timer at a time, and only when auto sync is enabled. Its task runs on the timer thread and
   * hands tryAutoSync to the lifecycle scope, whose dispatcher is the main thread.
   */
  private fun startAutoSyncTimer() {
    if (autoSyncTimer == null) {
      if (prefs.autoSyncEnabled()) {
        autoSyncTimer = Timer()
        autoSyncTimer!!.scheduleAtFixedRate(object : TimerTask() {
          override fun run() {
            lifecycleScope.async {
              AutoSyncRunCoroutine(this@MainLayoutActivity).run()
            }
          }
        }, 1000, 60 * 1000)
      }
    }
  }

  private fun stopAutoSyncTimer() {
    if (autoSyncTimer != null) {
      autoSyncTimer!!.cancel()
      autoSyncTimer = null
    }
  }

    class LayoutVars(val layout: Layout, val viewMode: CollectibleListFragment.ViewMode)

    /**
     * Returns early when the service isn't bound, the license doesn't allow sync, a sync is
     * running or being checked, a block is held, the activity isn't resumed, or auto sync is off;
     * otherwise checks the fast sync state and may start a sync.
     */
    suspend fun tryAutoSync() {
        val syncService = cloudV2SyncService ?: return

        val license = iapHelper.license
        // Auto sync only runs for free mode below the collectible limit, grandfathered or subscribed licenses
        val canUseSpecialFeatures = license.isInFreeMode() && database.getTotalNumberOfCollectibles().toInt() < appConstants.freeModeMaxCollectibles
        if (!canUseSpecialFeatures && !license.isGrandfathered() && !license.isSubscribed()) return

        /**
         * Every one of these conditions leaves isAutoSyncing untouched, so an earlier check stays
         * in charge of clearing it.
         */
        if (syncService.isRunning() || isAutoSyncing || blockAutoSync || autoSyncTemporaryBlock != 0 || !isResumed) return
        if (!prefs.autoSyncEnabled()) return

        /**
         * Set before the network call, so a timer tick during the call sees isAutoSyncing and
         * returns early.
         */
        isAutoSyncing = true

        val appName = appConstants.connectUtilAppName

        var syncParameters = SyncParametersProvider.getSyncParameters(this, prefs, appConstants)
        val data = CloudSyncService.getFastSyncState(this, appName, prefs, syncParameters)

        Log.d(LOG, "Polling cloud changes")
        /**
         * Compares the fast state with the last synced user, update count and clear count from
         * prefs to decide whether an incremental sync is allowed.
         */
        val syncState =
            CloudSyncService.getSyncStateAnalysis(prefs.lastSyncedUserID, prefs.lastUpdateCount, prefs.lastClearCount, data)

        /**
         * isResumed is checked again because the activity may have paused during the network call;
         * in that case no sync starts.
         */
        if (syncState == CloudSyncService.SyncState.OK && isResumed) {
            val numberOfDirtyCollectibles = database.dirtyGUIDs.size + database.deletedGUIDs.size

            // Local dirty or deleted items always start a sync; isAutoSyncing then stays true
            // until the service listener calls syncStopped.
            if (numberOfDirtyCollectibles > 0) {
                syncParameters = SyncParametersProvider.getSyncParameters(this, prefs, appConstants)
                syncService.start(syncParameters, true, license)
            } else {
                // Example: lastUpdateCount 40 and a remote update count of 42 start a sync; equal
                // counts mean nothing to download, so the check ends.
                if (data.updateCount > prefs.lastUpdateCount) {
                    syncParameters = SyncParametersProvider.getSyncParameters(this, prefs, appConstants)
                    syncService.start(syncParameters, true, license)
                } else {
                    isAutoSyncing = false
                }
            }
        } else {
            isAutoSyncing = false
        }
    }

    /**
     * XLARGE uses >= so any larger size bucket also counts; LARGE must match exactly; small,
     * normal or an undefined orientation fall through to ONE_PANEL.
     */
    protected val currentLayout: Layout
        get() {
            val layout = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            val orientation = resources.configuration.orientation

            if (layout >= Configuration.SCREENLAYOUT_SIZE_XLARGE && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return Layout.XLARGE_LAND
            } else if (layout >= Configuration.SCREENLAYOUT_SIZE_XLARGE && orientation == Configuration.ORIENTATION_PORTRAIT) {
                return Layout.XLARGE_PORT
            } else if (layout == Configuration.SCREENLAYOUT_SIZE_LARGE && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return Layout.LARGE_LAND
            } else if (layout == Configuration.SCREENLAYOUT_SIZE_LARGE && orientation == Configuration.ORIENTATION_PORTRAIT) {
                return Layout.LARGE_PORT
            }

            return Layout.ONE_PANEL
        }

    protected val layoutVars: LayoutVars
        get() {
            val layout = currentLayout
            val viewModeObj = prefs.getSavedViewMode()
            return LayoutVars(layout, viewModeObj)
        }

    /**
     * Inverse of the filter mapping: every status gives row 0; otherwise the first of the listed
     * statuses found picks its row. A set holding none of them leaves the selection as it is.
     */
    private fun refreshCollectionStatusSpinner() {
        val statuses = prefs.getSavedCollectionStatuses()

        if (statuses == CollectionStatus.allStatuses()) {
            mCurrentSpinner?.setSelection(0)
        } else if (statuses.contains(CollectionStatus.IN_COLLECTION)) {
            mCurrentSpinner?.setSelection(1)
        } else if (statuses.contains(CollectionStatus.FOR_SALE)) {
            mCurrentSpinner?.setSelection(2)
        } else if (statuses.contains(CollectionStatus.ON_WISH_LIST)) {
            mCurrentSpinner?.setSelection(3)
        } else if (statuses.contains(CollectionStatus.ON_ORDER)) {
            mCurrentSpinner?.setSelection(4)
        } else if (statuses.contains(CollectionStatus.SOLD)) {
            mCurrentSpinner?.setSelection(5)
        } else if (statuses.contains(CollectionStatus.NOT_IN_COLLECTION)) {
            mCurrentSpinner?.setSelection(6)
        }
    }

    /**
     * Reattaches worker listeners, posts the first refresh once, refreshes drawer, toolbar and
     * buttons, starts the auto-sync timer and quick search, runs the one-time password and trial
     * checks, and finally adds the license listener.
     */
    override fun onResume() {
        super.onResume()

        val license = iapHelper.license

        isResumed = true

        deleteWorkFragment?.setDeleteWorkFragmentListener(this)
        updateFromCoreFragment?.setUpdateAutoWorkFragmentListener(this)

        if (!didInitialLoad) {
            didInitialLoad = true

            // Posted so the first refresh runs after the current frame, when the views from
            // onCreate are attached.
            Handler().post { refreshAllFragments() }
        }

        refreshDrawerMenu(license)
        layoutManager.updateEditFloatingActionButton()

        layoutManager.updateToolbar()
        trySyncState(false)
        layoutManager.updateActionButtons()
        refreshCollectionStatusSpinner()
        invalidateOptionsMenu()
        startAutoSyncTimer()

        layoutManager.attachQuickSearch()
        lifecycleScope.launch {
            refreshDrawerHeaderView()
        }

        // Typing in the tablet search field re-enables quick search that a submitted search had
        // blocked, then runs it on the new text.
        mTabletSearchView.setOnTextChangeListener(
            object : CLZSearchView.OnTextChangeListener {
                override fun onTextChanged(searchView: CLZSearchView, text: String) {
                    blockQuickSearch = false
                    doQuickSearchWithQuery(text)
                }
            }
        )

        // Shown at most once per activity instance, either when QueryExecutor saw an invalid
        // password or when a user name has no access token.
        if (!didCheckForInvalidPassword) {
            if (QueryExecutor.didEncounterInvalidPassword) {
                accountLicenseUtil.showInvalidPasswordDialog()
                didCheckForInvalidPassword = true
            } else if (!prefs.getClzUserName().isNullOrEmpty() && prefs.getAccessToken().isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                didCheckForInvalidPassword = true
            }
        }

        if (!didShowTrialScreenOnStartUp) {
            // The trial screen shows once, only for a trial-eligible license that is not in free
            // mode, subscribed, grandfathered or expired, and only when no user is signed in.
            if (license.isEligibleForPlayStoreTrial() && !license.isInFreeMode() && !license.isSubscribed() && !license.isGrandfathered() && !license.isExpired()) {
                val clzUserName = prefs.getClzUserName()
                if (clzUserName.isEmpty()) {
                    didShowTrialScreenOnStartUp = true
                    showTrialScreen()
                }
            }
        }

        // When the license reports that subscription status changed, the flag is reset first so
        // the full reload below happens only once.
        if (license.covrPriceSubscriptionStatusHasChanged()) {
            license.resetCovrPriceSubscriptionHasChangedFlag()
            invalidateDataSets()
            refreshAllFragments()
        }


        iapHelper.showInAppMessages(this)
        updateBottomBars(license)
        enableShakeToShuffle()
        layoutManager.updateActionButtons()

        // Posted so the count is read after pending work; the hint is shown only while the
        // database has no items.
        onboardingViewAdd.post {
            if (database.totalNumberOfCollectibles > 0) {
                onboardingViewAdd.visibility = View.GONE
            } else {
                onboardingViewAdd.visibility = View.VISIBLE
            }
        }
        reloadSubcollections()

        AnalyticsHelper.logScreenViewEvent("main", javaClass)

        updateOnboardingEmptyDatabase()
        // The license listener is added last here and removed first in onPause, so license
        // callbacks only arrive while resumed.
        iapHelper.addLicenseUpdateListener(licenseUpdateListener)
    }

    private fun updateOnboardingEmptyDatabase() {
        onboardingEmptyDatabase.post {
            if (database.totalNumberOfCollectibles == 0L) {
                onboardingEmptyDatabase.visibility = View.VISIBLE
            } else {
                onboardingEmptyDatabase.visibility = View.GONE
            }
        }
    }

    /**
     * Shown only after at least one full day expired, and never for grandfathered or free-mode
     * licenses.
     */
    fun shouldShowExpiredBar(license: License): Boolean {
        return (license.isExpired() && license.getNumberOfDaysExpired() >= 1 && !license.isGrandfathered() && !license.isInFreeMode())
    }

    /**
     * Suggests creating an account only to subscribed users with no user name who have enough
     * items for the bar, and only while the pref allows it.
     */
    fun shouldShowAccountBar(license: License): Boolean {
        val showBar = prefs.showBackupSuggestionBar
        return showBar && TextUtils.isEmpty(prefs.getClzUserName()) && accountSuggestionBar.hasEnoughCollectiblesToShowBar(database.totalNumberOfCollectibles.toInt()) && license.isSubscribed()
    }

    fun shouldShowFreeModeBar(license: License): Boolean
    {
        return prefs.showFreemodeBarInMain && license.isInFreeMode()
    }

    fun shouldShowAnyBottomBar(license: License): Boolean
    {
        return shouldShowExpiredBar(license) || shouldShowAccountBar(license) || shouldShowFreeModeBar(license)
    }

    /**
     * Runs posted. At most one bar shows, by priority: expired, account suggestion, free mode. All
     * three first get the bottom system inset as padding, so whichever shows sits above the
     * navigation bar.
     */
    internal fun updateBottomBars(license: License)
    {
        expiredBar.post {
            val numberOfCollectibles = database.getTotalNumberOfCollectibles().toInt()

            val shouldShowExpiredBar = shouldShowExpiredBar(license)
            val shouldShowAccountBar = shouldShowAccountBar(license)
            val shouldShowFreeModeBar = shouldShowFreeModeBar(license)

            expiredBar.visibility = View.GONE
            accountSuggestionBar.visibility = View.GONE
            freeModeView.visibility = View.GONE

            expiredBar.setPadding(expiredBar.paddingLeft, expiredBar.paddingTop, expiredBar.paddingRight, currentSystemBarsInsets?.bottom ?: 0)
            accountSuggestionBar.setPadding(accountSuggestionBar.paddingLeft, accountSuggestionBar.paddingTop, accountSuggestionBar.paddingRight, currentSystemBarsInsets?.bottom ?: 0)
            freeModeView.setPadding(freeModeView.paddingLeft, freeModeView.paddingTop, freeModeView.paddingRight, currentSystemBarsInsets?.bottom ?: 0)

            if (shouldShowExpiredBar)
            {
                expiredBar.visibility = View.VISIBLE
                expiredBar.updateTextWith(license.getNumberOfDaysExpired())
            }
            else if (shouldShowAccountBar)
            {
                accountSuggestionBar.visibility = View.VISIBLE
                accountSuggestionBar.updateTextWith(numberOfCollectibles, appConstants.collectibleNamePlural.lowercase())
            }
            else if (shouldShowFreeModeBar)
            {
                freeModeView.visibility = View.VISIBLE

                // Items left in free mode, never below zero. Example: a limit of 100 with 97
                // stored gives 3; with 105 stored it gives 0.
                val freeTrialCountLeft = maxOf(appConstants.freeModeMaxCollectibles - database.getTotalNumberOfCollectibles(), 0L).toInt()

                with (freeModeCollectiblesLeftTextView) {
                    text = SpannableStringBuilder().apply {
                        val startCount = length
                        append("Free trial")
                        // Only "Free trial" is bold: the span covers the text appended after
                        // startCount and nothing appended later.
                        setSpan(StyleSpan(Typeface.BOLD), startCount, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        append(" / $freeTrialCountLeft ${appConstants.collNameLowerCaseForCount(freeTrialCountLeft)} left")
                    }
                }
            }
        }
    }

    /**
     * Example with 2 folders: 0 steps gives 1 < 2, so "[All]"; 1 step gives 2 < 2 false, so "[All
     * <plural name>]", since the next level is the item list.
     */
    protected open fun getAllFoldersOrCollectiblesTitleForNavigationState(navigationState: NavigationState): String
    {
        val listSize = folders.size
        return if (navigationState.navigationSteps.size + 1 < listSize) "[All]" else "[All ${appConstants.collectibleNamePlural}]"
    }

    /**
     * Not started during selection mode or when the pref is off. The detector is created once with
     * light sensitivity and started at the UI sensor rate; stopShakeToShuffle stops it.
     */
    private fun enableShakeToShuffle()
    {
        if (actionMode == null)
        {
            if (prefs.isShakeToShuffleEnabled)
            {
				var sensorManager: SensorManager
                if (shakeDetector == null) shakeDetector = ShakeDetector(shakeListener).apply {
                    setSensitivity(ShakeDetector.SENSITIVITY_LIGHT)
                }

                shakeDetector?.let {
                    sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
                    it.start(sensorManager, SensorManager.SENSOR_DELAY_UI)
                }
            }
        }
    }

    private fun stopShakeToShuffle()
    {
        shakeDetector?.stop()
    }

    /**
     * Shows the overlay with "Loading random" and the singular lowercase item name; callers hide
     * it again after about a second.
     */
    internal fun showShuffleOverlay()
    {
        shuffleOverlay.visibility = View.VISIBLE

        shuffleOverlayTextView.text = "Loading random ${appConstants.collNameLowerCaseForCount(1)}"
    }

    internal fun hideShuffleOverlay()
    {
        shuffleOverlay.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        // The manager inflates its own menu, phone list, phone detail or tablet, before the
        // default handling.
        layoutManager.inflateMenu(menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Configures a platform-style SearchView: search action, no full-screen extract UI, and a hint
     * built from the plural item name. Closing clears the saved search and refreshes; submitting
     * trims, stores and refreshes.
     */
    private fun configureSearchView(searchView: SearchView, collapsible: Boolean)
    {
        with(searchView)
        {
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            queryHint = "Search ${appConstants.collectibleNamePlural.lowercase(Locale.getDefault())}"

            setOnCloseListener {
                prefs.setSavedSearchString("")
                clearLookUpItemFilters()
                quickSearchAdapter.setQuickSearchResults(null, null)
                layoutManager.updateQuickSearchVisibility()
                refreshAllFragments()

                // returning true keeps a non-collapsible search view from being dismissed
                !collapsible
            }

            setOnQueryTextListener(object : SearchView.OnQueryTextListener
			{
                override fun onQueryTextSubmit(query: String): Boolean
                {
					// Trim the query
					var len = query.length - 1
					var st = 0
					var foundNonWhitespace = false
		
					// Same trimming as searchOnQuery; despite its name, nonWhitespaceCondition is
					// true for a character whose code is at most the space. Example: " x " ends
					// with st 1 and len 1, giving "x".
					while (st <= len)
					{
						val val1 = if (foundNonWhitespace == false) st else len
						val nonWhitespaceCondition = query[val1].code <= ' '.code
		
						if (foundNonWhitespace == false)
						{
							if (nonWhitespaceCondition == false)
								foundNonWhitespace = true
							else
								st++
							continue
						}
		
						if (nonWhitespaceCondition == false)
							break
						len--
					}
					
					val querySearchTerm = StringUtils.stripAccents(query.subSequence(st, len + 1).toString())

                    // deal with submit when search string isn't different from active
                    if (CLZStringUtils.equals(prefs.savedSearchString, querySearchTerm))
                    {
                        return true
                    }

                    prefs.setSavedSearchString(querySearchTerm)

                    clearLookUpItemFilters()
                    refreshAllFragments()

                    // close keyboard
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, 0)

                    quickSearchAdapter.setQuickSearchResults(null, null)
                    layoutManager.updateQuickSearchVisibility()

                    return true
                }
    
                // Each text change runs a quick search; returning false leaves the SearchView's
                // default handling in place.
                override fun onQueryTextChange(newText: String): Boolean
                {
                    doQuickSearchWithQuery(newText)
                    return false
                }
            })
        }
    }

    /**
     * The search item is consumed here because the phone manager's own click listener expands it;
     * the home button is handled by the manager; everything else is left unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            R.id.action_search ->
            {
                return true
            }

            android.R.id.home ->
            {
                layoutManager.menuHomeButtonPushed()
                return true
            }
        }

        return false
    }

    /**
     * Dispatches by request code: 45 manual add, 424 add screen or find cover, 93 editor from
     * showEdit, 134 maintenance, 214 cloud sync, 231 settings, 361 edit multiple, 578 pick lists,
     * 3813 purchase screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, intent)

        val argsBundle = intent?.extras

        when (requestCode)
        {
            45, 424 ->
            {
                invalidateDataSets()
                // The add result is processed in a coroutine; the review prompt check runs
                // immediately and waits two seconds on its own.
                lifecycleScope.launch { OnActivityResultCoroutine(intent, argsBundle, this@MainLayoutActivity).run() }
                tryReviewPopup()
            }
            93 ->
            {
                if (intent != null && argsBundle != null)
                {
                    val isItemSaved = argsBundle.getBoolean("RESULT_SAVED_CHANGES")
                    val collectibleId = argsBundle.getInt("RESULT_COLLECTIBLE_ID", -1)
                    val didDelete = argsBundle.getBoolean("RESULT_DID_DELETE")

                    // A delete wins over a save. DONT_SCROLL as focus keeps the tablet refresh
                    // from selecting a row, and the detail is emptied before the refresh.
                    if (didDelete)
                    {
                        invalidateDataSets()

                        prefs.focusedCollectibleUniqueID = -333

                        this@MainLayoutActivity.detailFragment.setCollectibles(null, 0)

                        refreshAllFragments()

                        listFragment.clearChoices()

                        this@MainLayoutActivity.layoutManager.updateEditFloatingActionButton()
                    }
                    else if (isItemSaved)
                    {
                        invalidateDataSets()

                        // The saved item becomes both the detail item and the focus, so the
                        // refresh scrolls the list to it.
                        prefs.setSelectedCollectibleIDForDetail(collectibleId)
                        prefs.focusedCollectibleUniqueID = collectibleId

                        refreshAllFragments()

                        listFragment.clearChoices()

                        this@MainLayoutActivity.layoutManager.updateEditFloatingActionButton()
                    }
                }
            }
            134 ->
            {
                if (intent != null)
                {
                    // A maintenance run that changed data reloads everything, including
                    // sub-collections and the collections bar; the screen may also ask to start
                    // cloud sync, with a download queued or not.
                    if (intent.getBooleanExtra("RESULT_EXTRA_DID_MESS_WITH_DATA", false))
                    {
                        invalidateDataSets()

                        refreshAllFragments()
                        reloadSubcollections()
                        layoutManager.updateCollectionsBarVisibility()
                    }

                    if (intent.getBooleanExtra("RESULT_EXTRA_DID_CHOOSE_UPDATE_FROM_CLOUD", false))
                    {
                        showCloudSync(true)
                    }
                    else if (intent.getBooleanExtra("RESULT_EXTRA_DID_SHOULD_OPEN_SYNC", false))
                    {
                        showCloudSync(false)
                    }
                }
            }
            214 ->
            {
                // The sync screen reports whether data changed; the buttons are refreshed either
                // way because sync counts change.
                if (intent != null && argsBundle != null && argsBundle.getBoolean("INTENT_RESULT_HAS_SYNC_CHANGES", false))
                {
                    invalidateDataSets()

                    refreshAllFragments()
                }

                layoutManager.updateFloatingActionButtons()

                tryReviewPopup()
            }
            231 ->
            {
                if (intent != null && argsBundle != null)
                {
                    if (argsBundle.getBoolean("RESULT_TEMPLATE_CHANGED", false))
                    {
                        detailFragment.refresh()
                    }

                    // A theme change recreates the activity, so the other flags in this block then
                    // act on an activity that is about to be replaced.
                    if (argsBundle.getBoolean("RESULT_THEME_CHANGED", false))
                    {
                        recreate()
                    }

                    // DesktopImportActivity.DID_IMPORT is a static flag that is reset here, so an
                    // import triggers this reload only once.
                    if (DesktopImportActivity.DID_IMPORT || argsBundle.getBoolean("RESULT_DIRECT_IMPORT_DONE", false))
                    {
                        DesktopImportActivity.DID_IMPORT = false

                        invalidateDataSets()

                        refreshAllFragments()
                    }

                    if (argsBundle.getBoolean("RESULT_RELOAD_MAIN_LIST_AFTER_CLOSE", false))
                    {
                        invalidateDataSets()

                        refreshAllFragments()
                    }
                }
            }
            361 ->
            {
                // Only RESULT_FIRST_USER from the edit-multiple screen reloads data; other result
                // codes are ignored.
                if (resultCode == RESULT_FIRST_USER)
                {
                    invalidateDataSets()

                    refreshAllFragments()
                }
            }
            578 ->
            {
                if (intent != null && argsBundle != null)
                {
                    if (argsBundle.getBoolean("RESULT_KEY_DID_CHANGE"))
                    {
                        invalidateDataSets()

                        refreshAllFragments()
                    }
                }
            }
            3813 ->
            {
                if (intent != null)
                {
                    // The purchase screen can end in a login that found a subscription or an older
                    // unlock; each shows its own toast.
                    if (intent.getBooleanExtra("RESULT_EXTRA_DID_LOGIN", false))
                    {
                        Toast.makeText(this, "Successfully logged in, active subscription found!", Toast.LENGTH_LONG).show()
                    }
                    else if (intent.getBooleanExtra("RESULT_EXTRA_DID_FIND_GRANDFATHER", false))
                    {
                        Toast.makeText(this, "Login successful, app unlock found!", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    protected open fun shouldShowAddManually(request: Int)
    {
		checkPasswordLicenseAndShowAddManually(request)
	}

    /**
     * Mirrors onResume: listeners are detached so callbacks don't reach a paused activity, temp
     * files are cleaned when finishing, any running sync is cancelled, the hard block reset, and
     * the timer and shake detector stopped.
     */
    override fun onPause() {
        super.onPause()
        iapHelper.removeLicenseUpdateListener(licenseUpdateListener)
        isResumed = false
        deleteWorkFragment?.setDeleteWorkFragmentListener(null)
        updateFromCoreFragment?.setUpdateAutoWorkFragmentListener(null)
        if (isFinishing) {
            try {
                filePathHelper.cleanTempPath()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        tryCancelAutoSync(true, false, null)
        // Clearing the hard block here means a sync error only blocks auto sync until the next
        // resume.
        blockAutoSync = false
        stopAutoSyncTimer()
        stopShakeToShuffle()
    }

    /**
     * The service is stopped only when finishing, so a configuration change keeps it running; the
     * listener is removed before unbinding and the sync notification cleared.
     */
    override fun onDestroy() {
        super.onDestroy()

        cloudV2SyncService?.removeSyncServiceListener(mSimpleSyncServiceListener)
        unbindService(mSyncServiceConnection)
        if (isFinishing) {
            stopService(Intent(this, CloudSyncService::class.java))
        }
        hideAutoSyncProgressIcon()
    }

    /**
     * With folders selected the list's folder button is hidden, since the folder levels provide
     * that navigation; without folders it shows.
     */
    protected fun updateFolderItemContainerVisibility() {
        if (folders.isNotEmpty()) {
            showFolderItemContainer()
        } else {
            hideFolderItemContainer()
        }
    }

    private fun showFolderItemContainer() {
        listFragment.setTopBarFolderButtonVisible(false)
    }

    private fun hideFolderItemContainer() {
        listFragment.setTopBarFolderButtonVisible(true)
    }

    /**
     * Cancelling the indeterminate progress cancels any delete worker and forgets the remove
     * progress dialog.
     */
    override fun onProgressFragmentCancel(progressFragment: IndeterminateProgressFragment) {
        deleteWorkFragment?.cancel()
        removeProgressFragment = null
    }

    /**
     * Every fragment is refreshed through refreshRoot, which reloads list, folders and detail
     * together.
     */
    internal fun refreshAllFragments() {
        refreshRoot()
    }

    /**
     * Returns early outside selection mode. Null lists count as zero, so an empty list shows the
     * select-none state (0 equals 0). Example: 4 of 10 selected shows select-all.
     */
    protected open fun updateSelectionLabels(selectionModeFragment: SelectionModeFragment) {
        actionMode ?: return
        val allCollectibles = selectionModeFragment.getAllCollectibles()
        val numSelectable = allCollectibles?.size() ?: 0
        val selectedCollectibles = selectionModeFragment.getSelectedCollectibles()
        val numSelected = selectedCollectibles?.size() ?: 0
        selectionModeFragment.setNumSelected(numSelected)

        // Update the select menu item to select / deselect all here, since we now know how many are selected.
        if (numSelected == numSelectable) {
            selectionModeFragment.setSelectButtonToSelectNone()
        } else {
            selectionModeFragment.setSelectButtonToSelectAll()
        }
    }

    /**
     * Delete path: adds the worker once, shows a cancellable progress dialog sized to the
     * selection, sorts the ids with the update-from-core sort option and starts deleting in that
     * order when sorting finishes; the pending ids are cleared only then.
     */
    override fun onPositiveButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        if (dialogFragment === deleteConfirmDialogFragment) {

            if (deleteWorkFragment == null) {
                deleteWorkFragment = DeleteWorkFragment(database)
                val fm = supportFragmentManager
                val tag = "FRAGMENT_TAG_DELETE_WORKER"
                val ft = fm.beginTransaction()
                ft.add(deleteWorkFragment!!, tag).commit()
            }

            val title = "Remove " + appConstants.collectibleNamePlural
            val message = "Removing " + appConstants.collectibleNamePlural.lowercase(Locale.getDefault()) + " from your database"

            removeProgressFragment = DeterminateProgressDialogFragment.newInstance(title, message, "Preparing...",
                collectiblesToRemove.size(), true, mDeterminateProgressDialogFragmentOnCancelListener
            )
            removeProgressFragment!!.show(supportFragmentManager, "taggerino")

            // Sort before we do actual work.
            val sortOption = getSortOptionForUpdateFromCore()
            val sortSettings = SortSettings(false, false)
            database.sortCollectibleIds(
                collectiblesToRemove, sortOption, true, sortSettings, iapHelper.license, object : Database.OnCollectibleIdSortListener {
                    override fun willSortCollectibles() {
                        removeProgressFragment?.setMessage("Preparing...")
                    }

                    override fun didSortCollectibles(sortedCollectibles: List<PartialResult>) {
                        deleteWorkFragment!!.start(PartialResult.getIdListFromPartialResults(sortedCollectibles), this@MainLayoutActivity)
                        deleteConfirmDialogFragment = null
                        collectiblesToRemove = TIntArrayList(0)
                    }
                })
        } else if (dialogFragment === updateConfirmDialogFragment) {
            reallyUpdateCollectiblesFromCore()
        }
    }

    /**
     * Neutral and negative answers only forget the matching dialog; the pending ids stay until a
     * later action replaces them.
     */
    override fun onNeutralButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        if (dialogFragment === deleteConfirmDialogFragment) {
            deleteConfirmDialogFragment = null
        } else if (dialogFragment === updateConfirmDialogFragment) {
            updateConfirmDialogFragment = null
        }
    }

    override fun onNegativeButtonClicked(dialogFragment: ThreeButtonDialogFragment) {
        if (dialogFragment === deleteConfirmDialogFragment) {
            deleteConfirmDialogFragment = null
        } else if (dialogFragment === updateConfirmDialogFragment) {
            updateConfirmDialogFragment = null
        }
    }

    /**
     * Worker progress goes straight to the update dialog when it exists.
     */
    override fun onUpdateAutoWorkFragmentProgress(progress: Int, message: String) {
        updateProgressFragment?.setProgress(progress)
        updateProgressFragment?.setMessage(message)
    }

    /**
     * Clears keep-screen-on, removes the worker and invalidates data. Errors 105 or 102 show the
     * subscription dialog, 104 or 401 the invalid-password dialog, others a generic dialog;
     * success reports counts. Selection then ends and everything refreshes.
     */
    override fun onUpdateAutoWorkFragmentDone(updateResult: UpdateFromCoreFragment.UpdateResult) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Hide the progress...
        updateProgressFragment?.dismiss()
        val ft = supportFragmentManager.beginTransaction()
        ft.remove(updateFromCoreFragment!!).commit()
        updateFromCoreFragment = null

        invalidateDataSets()

        if (updateResult.isError) {
            val code = updateResult.responseCode
            if (code == 105 || code == 102) {
                ThreeButtonDialogFragment.newInstance("Subscription required",
                    "To use this online service you need an active subscription.", "Manage subscriptions", null,
                    "Cancel", mOpenSubscriptionScreenListener).show(supportFragmentManager)
            } else if (code == 104 || code == 401) {
                accountLicenseUtil.showInvalidPasswordDialog()
            } else {
                val errorDialog = QueryExecutor.getNewGenericErrorDialogForResponse(updateResult)
                errorDialog?.showSafely(supportFragmentManager)
            }
        } else {
            AnalyticsHelper.logEvent("update_from_core", null)
            val lowerSingularName = appConstants.collectibleName.lowercase(Locale.getDefault())
            val lowerPluralName = appConstants.collectibleNamePlural.lowercase(Locale.getDefault())

            // Zero updates gives "No updates found"; 1 uses the singular name; other counts the
            // plural. A skipped count above zero adds a second line.
            val updateMessage = if (updateResult.updatedCollectibles == 0) {
                "No updates found"
            } else {
                "" + updateResult.updatedCollectibles + " " +
                        (if (updateResult.updatedCollectibles == 1) lowerSingularName else lowerPluralName) + " updated."
            }

            val skippedMessage = if (updateResult.unlinkedCollectibles > 0) {
                "" + updateResult.unlinkedCollectibles + " skipped (not linked to Core)."
            } else {
                null
            }

            val message = CLZStringUtils.concatWithSeparator(updateMessage, skippedMessage, "\n")

            val fragment = ThreeButtonDialogFragment.newInstance("Update Results:", message, "OK", null, null, null)
            fragment.show(supportFragmentManager, "irrelevant_tag")
        }

        endSelectionMode()
        refreshAllFragments()

        // Auto sync may upload the updated items; tryAutoSync decides whether a sync is allowed.
        lifecycleScope.async {
            tryAutoSync()
        }
    }

    // Delete fragment listeners
    override fun onDeleteWorkFragmentStart(fragment: DeleteWorkFragment) {
        Log.d(LOG, "Delete started")
        // Keeps the screen on during a delete so the device doesn't sleep mid-run; the end
        // callback clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDeleteWorkFragmentProgress(fragment: DeleteWorkFragment, progress: Int, message: String?) {
        removeProgressFragment?.setProgress(progress)
        removeProgressFragment?.setMessage(message)
    }

    /**
     * Clears the detail, removes the worker, invalidates caches, drops the progress dialog,
     * refreshes and ends selection, then lets the layout manager leave a detail screen showing a
     * removed item.
     */
    override fun onDeleteWorkFragmentEnd(fragment: DeleteWorkFragment, result: DeleteWorkFragment.DeleteResult) {
        Log.d(LOG, "Delete ended")
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        detailFragment.setCollectibles(null, 0)
        layoutManager.updateEditFloatingActionButton()

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.remove(deleteWorkFragment!!).commit()

        invalidateDataSets()

        deleteWorkFragment = null
        removeProgressFragment?.dismiss()
        removeProgressFragment = null

        refreshAllFragments()
        endSelectionMode()

        layoutManager.onPostRemove()
    }

    /**
     * A null license shows nothing; otherwise the "Subscription expired" dialog offers the
     * purchase screen.
     */
    protected fun showUnlicensedAlertForLicense(license: License?) {
        license ?: return

        ThreeButtonDialogFragment.newInstance("Subscription expired",
            "To use this online service you need an active subscription.", "Manage subscriptions", null, "Cancel",
            mOpenSubscriptionScreenListener).show(supportFragmentManager)
    }

    /**
     * Marks all three caches stale; nothing is reloaded until the next refresh asks for data.
     */
    protected open fun invalidateDataSets() {
        shouldClearCollectibleIdCache = true
        partialResultsCache = null
        folderedCollectiblesCache.invalidate()
    }

    /**
     * clearViews empties the list, folder controllers and detail at once, before any refresh, so
     * removed items aren't visible while the reload runs.
     */
    open fun clearCaches(refresh: Boolean, clearViews: Boolean) {
        invalidateDataSets()

        shouldClearCollectibleIdCache = true
        partialResultsCache = null
        folderedCollectiblesCache.invalidate()

        if (clearViews) {
            listFragment.setCollectibles(ArrayList(), ArrayList(), ArrayList(), null, false, null, null, null)
            layoutManager.emptyAllFolderItemControllers()
            detailFragment.setCollectibles(null, -1)
            layoutManager.updateEditFloatingActionButton()
        }

        if (refresh) {
            refreshAllFragments()
        }
    }

    /**
     * Cancels sync and stops shake detection every time, but starts an action mode only when none
     * is active; onCreateActionMode does the UI work.
     */
    protected fun startSelectionMode(selectionModeFragment: SelectionModeFragment) {
        tryCancelAutoSync(true, false, null)
        stopShakeToShuffle()

        if (actionMode == null) {
            currentSelectionModeFragment = selectionModeFragment
            actionMode = startSupportActionMode(mActionModeCallback)
            updateSelectionLabels(selectionModeFragment)
        }
    }

    /**
     * Finishing the mode runs onDestroyActionMode; with no action mode only the clamped decrement
     * runs, leaving the counter at zero.
     */
    protected fun endSelectionMode() {
        // finish the selection mode.
        actionMode?.let {
            it.finish()
            currentSelectionModeFragment?.setInSelectionMode(false)
            currentSelectionModeFragment = null
        }

        decrementAutoSyncBlock()
    }

    /**
     * Checks password and license, stores the ids, then asks for confirmation; the answer arrives
     * in onPositiveButtonClicked through the dialog's identity.
     */
    internal fun removeSelectedCollectibles(collectibleIds: TIntList) {

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {

            val accessToken = prefs.getAccessToken()
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        val license = iapHelper.license
        if (license.canDoBasicAppStuff() == false) {
            showTrialOrIapScreen(license)
            return
        }

        collectiblesToRemove = collectibleIds

        if (collectibleIds.size() > 0) {

            // Example: one id gives "remove 1 <singular>", three give "remove 3 <plural>", both
            // lowercased.
            val baseCollectibleName = if (collectibleIds.size() == 1) appConstants.getCollectibleName() else appConstants.getCollectibleNamePlural()
            val collectibleName = baseCollectibleName.lowercase(Locale.getDefault())

            deleteConfirmDialogFragment = ThreeButtonDialogFragment.newInstance(null, "Are you sure you want to remove " + collectibleIds.size() + " " + collectibleName + "?", "Remove", null, "Cancel", this)
            deleteConfirmDialogFragment!!.show(supportFragmentManager, FRAGMENT_TAG_DELETE_CONFIRM)
        }
    }

    /**
     * No password or license check here. When the subclass supports update settings and the pref
     * asks for them, its settings screen opens instead of the confirmation.
     */
    internal fun updateSelectedCollectibles(collectibleIds: TIntList) {

        collectiblesToUpdate = collectibleIds

        if (collectibleIds.size() > 0) {

            if (supportsUpdateFromCoreSettings() && prefs.getShowCoreUpdateSettings()) {
                openUpdateFromCoreSettings()
                return
            }

            val baseCollectibleName = if (collectibleIds.size() == 1) appConstants.getCollectibleName() else appConstants.getCollectibleNamePlural()
            val collectibleName = baseCollectibleName.lowercase(Locale.getDefault())

            updateConfirmDialogFragment = ThreeButtonDialogFragment.newInstance(null, "Are you sure you want to update " + collectibleIds.size() + " " + collectibleName + "?", "Update", null, "Cancel", this)
            updateConfirmDialogFragment!!.show(supportFragmentManager, FRAGMENT_TAG_UPDATE_CONFIRM)
        }
    }

    /**
     * One id goes to the normal editor, which runs its own checks; several go to the edit-multiple
     * screen with request 361 after the license check, and selection mode ends.
     */
    internal fun editSelectedCollectibles(collectibleIds: TIntList) {

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {
            val accessToken = prefs.getAccessToken()
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        if (collectibleIds.size() == 1) {
            showEdit(collectibleIds, 0)
            return
        }

        val license = iapHelper.license
        if (license.canDoBasicAppStuff() == false) {
            showTrialOrIapScreen(license)
            return
        }

        val intent = Intent(this, appConstants.getEditMultipleActivityClass())
        intent.putExtra(EXTRA_EDIT_MULTIPLE_IDS, collectibleIds.toArray())
        startActivityForResult(intent, RESULT_CODE_COLLECTIBLES_UPDATED)
        endSelectionMode()
    }

    /**
     * Checks password and license, stores the ids and shows the confirmation;
     * mDuplicateCollectiblesListener does the work on the positive answer.
     */
    internal fun duplicateSelectedCollectibles(collectibleIds: TIntList) {

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {
            val accessToken = prefs.getAccessToken()
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        val license = iapHelper.license
        if (license.canDoBasicAppStuff() == false) {
            showTrialOrIapScreen(license)
            return
        }

        collectiblesToDuplicate = collectibleIds

        if (collectibleIds.size() > 0) {
            ThreeButtonDialogFragment.newInstance("Duplicating " + collectibleIds.size() + " " + appConstants.collNameLowerCaseForCount(collectibleIds.size()), "Are you sure you want to duplicate " + collectibleIds.size() + " " + appConstants.collNameLowerCaseForCount(collectibleIds.size()) + "?", "Duplicate", null, "Cancel", mDuplicateCollectiblesListener).show(supportFragmentManager, FRAGMENT_TAG_DUPLICATE_CONFIRM)
        }
    }

    /**
     * Only the first id is submitted. commitNow attaches the worker synchronously, so it is in
     * place before submitCollectibleToCore is called.
     */
    internal fun submitSelectedCollectibleToCore(collectibleIds: TIntList) {

        if (collectibleIds.size() > 0) {
            val collectibleId = collectibleIds.get(0)

            val fragment = getNewSubmitToCoreWorkFragment(mSubmitToCoreWorkFragmentListener)
            supportFragmentManager.beginTransaction()
                    .add(fragment, FRAGMENT_TAG_SUBMIT_TO_CORE_WORKFRAGMENT)
                    .commitNow()
            fragment.submitCollectibleToCore(collectibleId)
        }

        endSelectionMode()
    }

    /**
     * Checks password and license, loads partial results for the saved sort, and asks the subclass
     * whether they may move; a non-null message blocks the move and is shown instead.
     */
    internal fun moveSelectedCollectiblesToAnotherCollection(collectibleIds: TIntList, license: License) {

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {
            val accessToken = prefs.getAccessToken()
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        if (license.canDoBasicAppStuff() == false) {
            showTrialOrIapScreen(license)
            return
        }

        val currentSubCollection = database.getSubCollection(prefs.getCurrentCollectionHash())
        val collectionTypeId = currentSubCollection?.getCollectionTypeId() ?: 0

        val partialResults = database.getPartialResultsForCollectibleIds(
                collectibleIds, prefs.getSavedSortOptionConfig(collectionTypeId), license)!!

        val cantMoveError = canMoveCollectiblesToOtherCollectionErrorMessage(partialResults)
        if (cantMoveError == null) {

            val moveToAnotherCollection = getNewMoveToAnotherCollectionFragment(partialResults)
            moveToAnotherCollection.sourceCollectionHash = prefs.getCurrentCollectionHash()
            // The move fragment gets both the source collection hash and the items it is asked to
            // move.
            moveToAnotherCollection.collectibles = partialResults
            // Runs whenever the move dialog is dismissed. It ends selection mode, invalidates the
            // data sets and refreshes root, then notifies the layout manager with the original
            // ids.
            moveToAnotherCollection.setOnDismissListener {
                endSelectionMode()
                invalidateDataSets()
                refreshRoot()
                layoutManager.didMoveCollectiblesToOtherCollection(collectibleIds)
            }
            moveToAnotherCollection.show(supportFragmentManager, FRAGMENT_TAG_MOVE_TO_ANOTHER_COLLECTION)

        } else {
            val dialogFragment = ThreeButtonDialogFragment.newInstance("Cannot move items", cantMoveError)
            dialogFragment.showSafely(supportFragmentManager)
        }
    }

    /**
     * Balanced with decreaseLoadCount; every load path that increments must decrement once or the
     * overlay stays up.
     */
    internal fun increaseLoadCount() {
        loadingCount++
        if (loadingCount > 0) {
            if (mLoadingFrameLayout.visibility != View.VISIBLE) {
                mLoadingFrameLayout.visibility = View.VISIBLE
            }
        }
    }

    internal fun decreaseLoadCount() {
        loadingCount--
        if (loadingCount == 0) {
            mLoadingFrameLayout.visibility = View.GONE
        }
    }

    /**
     * Cancels any sync in the service. clearProgress also drops isAutoSyncing; syncStopped then
     * hides the notification and, when callWhenStopped is true, clears caches and refreshes.
     */
    private fun tryCancelAutoSync(clearProgress: Boolean, callWhenStopped: Boolean, callback: CloudSyncService.SyncCancelCallback?) {
        cloudV2SyncService?.cancel(clearProgress, callback)

        if (clearProgress) {
            isAutoSyncing = false
        }

        syncStopped(callWhenStopped)
    }

    /**
     * Index 0 opens the add screen, 1 and 2 open manual add with option index 0 or 1; other values
     * do nothing.
     */
    protected open fun addAutoIndexPicked(index: Int) {
        when (index) {
            0 -> showAddAuto(0)
            1 -> checkPasswordLicenseAndShowAddManually(0)
            2 -> checkPasswordLicenseAndShowAddManually(1)
        }
    }

    protected fun showSettings() {
        endSelectionMode()

        val intent = Intent(this, getPreferenceActivityClass())
        // The settings screen is told whether the tablet manager is active.
        intent.putExtra(INTENT_EXTRA_TABLET_LAYOUT, layoutManager is TabletLayoutManager)
        startActivityForResult(intent, RESULTCODE_SETTINGS)
    }

    protected fun showManagePickLists() {
        endSelectionMode()

        if (QueryExecutor.didEncounterInvalidPassword) {
            accountLicenseUtil.showInvalidPasswordDialog()
            return
        }

        val clzUserName = prefs.getClzUserName()
        if (clzUserName != null && clzUserName.isNotEmpty()) {
            val accessToken = prefs.getAccessToken()
            if (accessToken.isEmpty()) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }
        }

        val license = iapHelper.license
        if (!license.canDoBasicAppStuff()) {
            showTrialOrIapScreen(license)
            return
        }

        val intent = Intent(this, appConstants.getManagePickListsActivityClass())
        startActivityForResult(intent, RESULTCODE_MANAGE_PICK_LISTS)
    }

    protected fun showMaintenanceActivity() {
        endSelectionMode()

        val intent = Intent(this, getMaintenanceActivityClass())
        startActivityForResult(intent, RESULTCODE_MAINTENANCE)
    }

    protected fun showPrefillSettings() {
        endSelectionMode()

        val intent = Intent(this, appConstants.getPrefillActivityClass())
        intent.putExtra(INTENT_EXTRA_OPTIONS, getPrefillActivityOptions())
        intent.putExtra(INTENT_EXTRA_SETTINGS_MODE, true)
        startActivity(intent)
    }

    protected fun showManual() {
        endSelectionMode()
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appConstants.manualURL)))
    }

    /**
     * Opens an email chooser with an empty subject, a body from getSupportEmailBody and the stored
     * user name.
     */
    protected fun showContactUs() {
        endSelectionMode()

        val body = getSupportEmailBody()
        startActivity(Intent.createChooser(IntentUtils.newEmailIntent(this, appConstants,
                "", body, prefs.getClzUserName()), "Send E-Mail..."))
    }

    protected fun getSupportEmailBody(): String {
        return ""
    }

  /**
   * Blocks auto sync and shake while the dialog is up. Dismissal resets the sync-state guard,
   * lifts the block, then opens cloud sync when asked and now signed in, or fetches sync state,
   * and re-enables shake.
   */
  protected fun showLoginSignUp(showCloudSyncAfterDialog: Boolean, skipSignUp: Boolean) {
    endSelectionMode()
    blockAutoSync = true
    stopShakeToShuffle()
    tryCancelAutoSync(true, false, null)
    val accountDialogFragment = AccountDialogFragment().apply {
      setSkipSignUp(skipSignUp)
      setAccountDialogFragmentListener(object : AccountDialogFragment.AccountDialogFragmentListener {
        override fun didLoginSuccessfully(
          accountDialogFragment: AccountDialogFragment,
          loginResponse: CLZResponse?
        ) {
          accountDialogFragment.dismiss()
          CLZSnackBar.showSnackBar(this@MainLayoutActivity, "Logged in", -1)
        }
      })
      setOnDismissListener {
        refreshDrawerHeaderView()
        didTrySyncState = false
        blockAutoSync = false
        if (showCloudSyncAfterDialog) {
          if (prefs.clzUserName?.isNotEmpty() == true) {
            showCloudSync(false)
          } else {
            trySyncState(true)
          }
        } else {
          trySyncState(true)
        }
        this@MainLayoutActivity.lifecycleScope.launch {
          LoginSignUpCoroutine(this@MainLayoutActivity).run()
        }
        layoutManager.updateFloatingActionButtons()
        enableShakeToShuffle()
      }
    }
    accountDialogFragment.show(supportFragmentManager, "FRAGMENT_TAG_ACCOUNT_DIALOG")
  }

  /**
   * Not signed in opens login that continues into sync; an invalid password shows the dialog. Free
   * mode under the limit, grandfathered or subscribed may sync; anyone else gets the purchase
   * screen.
   */
  protected fun showCloudSync(syncTaskQueuedExternally: Boolean) {
    endSelectionMode()
    if (prefs.clzUserName.isNullOrEmpty()) {
      showLoginSignUp(true, false)
      return
    }

    val license = iapHelper.license
    val numCollectibles = database.totalNumberOfCollectibles.toInt()
    if (!license.isPasswordValid) {
      accountLicenseUtil.showInvalidPasswordDialog()
      return
    }
    // Example: free limit 100 with 100 items stored fails the free-mode part, so only a
    // grandfathered or subscribed license can still open sync.
    val canAccessCloudSync =
      license.isInFreeMode() && numCollectibles < appConstants.freeModeMaxCollectibles ||
      license.isGrandfathered() ||
      license.isSubscribed()

    if (!canAccessCloudSync) {
      showIAPScreen()
      return
    }

    val intent = Intent(this, getCloudSyncActivityClass())
    intent.putExtra("INTENT_INPUT_SYNC_IMMEDIATELY", syncTaskQueuedExternally)
    startActivityForResult(intent, 214)
    // The sync state is reset so the next trySyncState fetches fresh counts after the sync screen.
    didTrySyncState = false
    syncStateData = null
  }

  fun showTrialOrIapScreen(license: License) {
    // Trial-eligible licenses get the trial screen; all others get the purchase screen.
    if (license.isEligibleForPlayStoreTrial()) {
      showTrialScreen()
    } else {
      showIAPScreen()
    }
  }

  fun showIAPScreen() {
    endSelectionMode()
    startActivityForResult(
      Intent(this, appConstants.iapActivityClass),
      3813)
  }

  fun showTrialScreen() {
    endSelectionMode()
    welcomeActivityLauncher.launch(WelcomeActivityInput(getWelcomeActivityClass()))
  }

  internal fun showManageCollectionsActivity() {
    if (!QueryExecutor.didEncounterInvalidPassword) {
      if (!prefs.clzUserName.isNullOrEmpty() && prefs.getAccessToken().isEmpty()) {
        accountLicenseUtil.showInvalidPasswordDialog()
        return
      }
      val license = iapHelper.license
      if (license.canDoBasicAppStuff()) {
        manageCollectionsActivityLauncher.launch(
          ManageCollectionsActivityInput(getManageCollectionsActivityClass()))
      } else {
        showTrialOrIapScreen(license)
      }
    } else {
      accountLicenseUtil.showInvalidPasswordDialog()
    }
  }

  /**
   * Flips between list and cover wall, saves the choice and redraws the menu so its toggle icon
   * matches.
   */
  protected fun toggleView() {
    endSelectionMode()
    val newViewMode =
      if (prefs.savedViewMode == CollectibleListFragment.ViewMode.LIST) {
        CollectibleListFragment.ViewMode.COVERWALL
      } else {
        CollectibleListFragment.ViewMode.LIST
      }
    prefs.savedViewMode = newViewMode
    listFragment?.setViewMode(newViewMode, true)
    supportInvalidateOptionsMenu()
  }

  protected fun showFolders() {
    endSelectionMode()
    folderActivityLauncher.launch(FolderActivity.FolderActivityInput())
  }

  protected fun onFoldersChanged(newFolders: List<Folder>) {
    layoutManager.onFolderPicked(newFolders)
  }

  protected open fun addFabPushed() {
    showAddAuto(0)
  }

  /**
   * needsSub groups as (trial-eligible and not free, subscribed or grandfathered) or (not
   * subscribed and the index needs a subscription). Next, a pending onboarding pop-up shows the
   * tab chooser; otherwise the add screen opens with request 424.
   */
  protected fun showAddAuto(addIndex: Int) {
    endSelectionMode()

    if (!QueryExecutor.didEncounterInvalidPassword) {
      if (prefs.clzUserName?.isNotEmpty() == true && prefs.getAccessToken().isEmpty()) {
        accountLicenseUtil.showInvalidPasswordDialog()
        return
      }
      val license = iapHelper.license
      val needsSub =
        license.isEligibleForPlayStoreTrial() &&
        !license.isInFreeMode() &&
        !license.isSubscribed() &&
        !license.isGrandfathered() ||
        !license.isSubscribed() &&
        needsSubscriptionForAddIndex(addIndex)
      if (needsSub) {
        showIAPScreen()
      } else if (prefs.getShouldShowAddAutoOnboardingPopUp()) {
        showChooseAddTabDialogFragment(addIndex)
      } else {
        val addAutoIntent = Intent(this, appConstants.addAutoClass)
        addAutoIntent.putExtra("INTENT_EXTRA_INT_ADDINDEX", addIndex)
        setAdditionalAddAutoIntentExtras(addAutoIntent)
        startActivityForResult(addAutoIntent, 424)
      }
    } else {
      accountLicenseUtil.showInvalidPasswordDialog()
    }
  }

  /**
   * addIndex is handed to the listener before showing, since the listener builds the intent.
   * Dismissing with "don't show" ticked also turns the pop-up off.
   */
  protected fun showChooseAddTabDialogFragment(addIndex: Int) {
    val dialog = getNewChooseAddTabDialogFragment(addIndex)
    dialog.listener = chooseAddTabDialogFragmentListener
    chooseAddTabDialogFragmentListener.addIndex = addIndex
    dialog.setOnDismissListener {
      if (dialog.getIsDontShowToggled()) {
        prefs.setShouldShowAddAutoOnboardingPopUp(false)
      }
    }
    dialog.show(supportFragmentManager, "ChooseAddTabDialogFragment")
  }

  private fun showFindCover() {
    endSelectionMode()
    startActivityForResult(
      Intent(this, getFindCoverActivityClass()), 424)
  }

  /**
   * Expired and not grandfathered opens purchase, trial-eligible opens the trial, free mode at or
   * over the limit opens purchase; every other case opens the editor in manual-add mode with
   * request 45.
   */
  protected fun checkPasswordLicenseAndShowAddManually(addIndex: Int) {
    endSelectionMode()

    if (!QueryExecutor.didEncounterInvalidPassword) {
      if (!prefs.clzUserName.isNullOrEmpty() && prefs.getAccessToken().isEmpty()) {
        accountLicenseUtil.showInvalidPasswordDialog()
      } else {
        val license = iapHelper.license
        if (license.isExpired() && !license.isGrandfathered()) {
          showIAPScreen()
        } else if (license.isEligibleForPlayStoreTrial() && !license.isInFreeMode() &&
          !license.isSubscribed() &&
          !license.isGrandfathered()
        ) {
          showTrialScreen()
        } else if (license.isInFreeMode()) {
          val numCollectibles = database.totalNumberOfCollectibles
          if (numCollectibles >= appConstants.freeModeMaxCollectibles) {
            showIAPScreen()
          } else {
              val intent = Intent(this, appConstants.editActivityClass)
              intent.putExtra(
                "INTENT_EXTRA_EDIT_MODE", EditActivity.EditMode.ADD_MANUALLY )
              intent.putExtra("INTENT_EXTRA_ADD_OPTION_INDEX", addIndex)
              startActivityForResult(intent, 45)
          }
        } else {
            val intent = Intent(this, appConstants.editActivityClass)
            intent.putExtra(
              "INTENT_EXTRA_EDIT_MODE", EditActivity.EditMode.ADD_MANUALLY )
            intent.putExtra("INTENT_EXTRA_ADD_OPTION_INDEX", addIndex)
            startActivityForResult(intent, 45)
        }
      }
    } else {
      accountLicenseUtil.showInvalidPasswordDialog()
    }
  }

  /**
   * Posted so it runs after pending layout. The header is updated, then the drawer rebuilt from
   * scratch by the subclass, then the sync icon refreshed, because populating recreates
   * syncDrawerMenuView.
   */
  internal fun refreshDrawerMenu(license: License) {
    drawerHeaderView.post {
      drawerHeaderView.update(
        prefs.clzUserName, prefs.getAccessToken(), license, database, appConstants )
      mDrawerContentContainer.removeAllViews()
      populateDrawerMenu(license)
      updateSyncAlertIcon()
    }
  }

  /**
   * Opens the editor on a list of ids at the given index with request 93, after password and
   * license checks; selection mode ends only when the editor actually opens.
   */
  private fun showEdit(checkedIDs: TIntList, checkedIDIndex: Int) {
    if (!QueryExecutor.didEncounterInvalidPassword) {
      if (!prefs.clzUserName.isNullOrEmpty() && prefs.getAccessToken().isEmpty()) {
        accountLicenseUtil.showInvalidPasswordDialog()
      } else {
        val license = iapHelper.license
        if (license.canDoBasicAppStuff()) {
          endSelectionMode()
          val intent = Intent(this, appConstants.editActivityClass)
          intent.putExtra("EXTRA_COLLECTIBLE_INDEX", checkedIDIndex)
          intent.putExtra("EXTRA_COLLECTIBLEID_ARRAY", checkedIDs.toArray())
          intent.putExtra("INTENT_EXTRA_EDIT_MODE", EditActivity.EditMode.EDIT)
          startActivityForResult(intent, 93)
        } else {
          showTrialOrIapScreen(license)
        }
      }
    } else {
      accountLicenseUtil.showInvalidPasswordDialog()
    }
  }

    /**
     * Runs once per guard reset, only when the service is bound, the license has updated with the
     * server and an access token exists. It stores the sync state, refreshes the icon and buttons,
     * and may offer a download.
     */
    private fun trySyncState(userInitiated: Boolean) {
        val license = iapHelper.license

        if (!didTrySyncState) {
            if (cloudV2SyncService != null && license.didUpdateWithServer) {
                val accessToken = prefs.getAccessToken()
                if (accessToken.isNotEmpty()) {
                    didTrySyncState = true
                    lifecycleScope.launch {
                        val connectUtilAppName = appConstants.getConnectUtilAppName()
                        val syncParameters = SyncParametersProvider.getSyncParameters(this@MainLayoutActivity, prefs, appConstants)
                        val syncState = CloudSyncService.getSyncState(this@MainLayoutActivity, connectUtilAppName, prefs, syncParameters)

                        syncStateData = syncState
                        updateSyncAlertIcon()

                        val numberOfItems = database.getTotalNumberOfCollectibles()
                        if (userInitiated && syncState.total > 0) {
                            // The download offer appears only for a user-initiated check when the
                            // device never synced (lastUpdateCount 0) and holds no items, while
                            // the cloud reports changes.
                            if (prefs.lastUpdateCount == 0 && numberOfItems == 0L) {
                                val dialogMessage = "You already have " + syncState.updates + " " + appConstants.collectibleNameForCount(syncState.updateCount).lowercase(Locale.getDefault()) + " in your CLZ Cloud. Would you like to download them to your device?"

                                val collectibleName = appConstants.collectibleNameForCount(syncState.updateCount).lowercase(Locale.getDefault())
                                val dialog = ThreeButtonDialogFragment.newInstance("Existing collection found", dialogMessage, "Download my " + collectibleName, null, "Not now", mEmptyLocalCloudItemsListener)
                                dialog.show(supportFragmentManager, "FRAGMENT_TAG_EMPTYLOCAL_ITEMSINCLOUD")
                            }
                        }

                        layoutManager.updateFloatingActionButtons()

                        val responseCode = syncState.response.responseCode
                        // 401 or 103 in the sync-state response shows the invalid-password dialog
                        // unless it already ran; the guard is then set in every case.
                        if (!didCheckForInvalidPassword && (responseCode == 401 || responseCode == 103)) {
                            accountLicenseUtil.showInvalidPasswordDialog()
                        }
                        didCheckForInvalidPassword = true
                    }
                }
            }
        }
    }

    /**
     * Needs at least 5 successful adds or 5 successful syncs, and at least 100 items. After two
     * seconds, and only if state isn't saved, Google Play's review API is asked for a flow, which
     * launches when the request succeeds.
     */
    private fun tryReviewPopup() {
        val collectibleCount = database.getTotalNumberOfCollectibles().toInt()
        if (prefs.numberOfSuccessfulAddSessions < 5 && prefs.numberOfSuccessfulSyncSessions < 5) {
            return
        }
        if (collectibleCount < 100) {
            return
        }

        Handler().postDelayed({
            if (supportFragmentManager.isStateSaved()) {
                return@postDelayed
            }
            val manager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.getResult() as ReviewInfo

                    val flow = manager.launchReviewFlow(this, reviewInfo)
                    flow.addOnCompleteListener { _ ->
                    }
                }
            }
        }, 2000)
    }

    /**
     * Shows the changes icon when no user is signed in, or when local dirty GUIDs or remote
     * changes exist; the detail line shows the last sync day when one is stored.
     */
    protected fun updateSyncAlertIcon() {
        var syncImageResource = R.drawable.ic_cloud_sync
        val syncStateCopy = syncStateData

        if (TextUtils.isEmpty(prefs.getClzUserName())) {
            syncImageResource = R.drawable.ic_cloud_sync_changes
        } else if (database!!.getDirtyGUIDs().size > 0 || syncStateCopy != null && syncStateCopy.totalRemoteChanges > 0) {
            syncImageResource = R.drawable.ic_cloud_sync_changes
        }

        var syncDetailText = ""
        val lastSyncDate = prefs.lastSyncDate
        if (lastSyncDate != null) {
            syncDetailText = "Last synced: " + CLZStringUtils.localizedDayMonth(prefs.lastSyncDate, true)
        }

        syncDrawerMenuView?.setImageResource(syncImageResource)
        syncDrawerMenuView?.setDetailText(syncDetailText)
    }

    override fun onStop() {
        super.onStop()
        // Resetting the guard lets the next resume fetch sync state again.
        didTrySyncState = false
    }

    /**
     * Creates the low-importance sync channel without a badge and with public lock-screen
     * visibility; it is only called on API 26 and above.
     */
    private fun createChannel() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val name = "CLZ Sync"
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL, name, importance)

        notificationChannel.description = "CLZ Cloud Sync indicator"
        notificationChannel.setShowBadge(false)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * The no-clear and ongoing flags keep this notification until hideAutoSyncProgressIcon cancels
     * it with the same id; tapping it opens this activity class.
     */
    @SuppressLint("NotificationPermission")
    private fun showAutoSyncProgressIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
        builder.setTicker("Syncing...")
        builder.setSmallIcon(R.drawable.ic_sync_white_24dp)
        builder.setContentTitle(appConstants.getAppPrettyName() + " is syncing...")

        val notificationIntent = Intent(this, MainLayoutActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        val notification = builder.build()
        notification.flags = notification.flags or (Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFICATION_ID_SYNC_INFO, notification)
    }

    private fun hideAutoSyncProgressIcon() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID_SYNC_INFO)
    }

    /**
     * Marks auto sync as ended and hides the notification; with shouldClearCaches the caches are
     * invalidated and the list refreshed so synced changes show.
     */
    private fun syncStopped(shouldClearCaches: Boolean) {
        isAutoSyncing = false

        hideAutoSyncProgressIcon()

        if (shouldClearCaches) {
            clearCaches(false, false)
            refreshRoot()
        }
    }

    protected fun dismissKeyboardAndClearFocus() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        currentFocus?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    private fun incrementAutoSyncBlock() {
        autoSyncTemporaryBlock++
    }

    private fun decrementAutoSyncBlock() {
        // Never goes below zero, so the extra decrement from endSelectionMode after the action
        // mode's own is harmless to the count.
        if (autoSyncTemporaryBlock > 0) {
            autoSyncTemporaryBlock--
        }
    }

    fun updateListBackdrop(message: String?) {
        layoutManager.updateBackdrop(message)
    }

    fun updateDetailViewBackdrop(message: String?) {
        layoutManager.updateDetailBackdrop(message)
    }

    /**
     * Offered to users with purchases and items who never synced (lastUpdateCount 0). The entry
     * opens login when no user is signed in, otherwise cloud sync.
     */
    protected fun addCloudBackupSectionToDrawerMenu(license: License?) {
        // check if items are on device but not in cloud

        val hasPurchases = license?.hasPurchases() ?: false
        val hasCountInCollection = database.getTotalNumberOfCollectibles() > 0
        val hasUpdateCount = prefs.lastUpdateCount > 0
        val isLoggedIn = !TextUtils.isEmpty(prefs.getClzUserName())

        if (hasPurchases && hasCountInCollection && !hasUpdateCount) {
            mDrawerContentContainer.addView(DrawerMenuTitleView(this, "Don't risk losing your data!"))

            val view = DrawerMenuView(this, R.drawable.ic_cloud_sync, "Back up to CLZ Cloud (free)", null) {
                mDrawerLayout.closeDrawers()

                if (!isLoggedIn) {
                    showLoginSignUp(true, false)
                } else {
                    showCloudSync(false)
                }
            }
            mDrawerContentContainer.addView(view)
            mDrawerContentContainer.addView(DrawerMenuSeparatorView(this))
        }
    }

    /**
     * Always adds the sync entry and stores it in syncDrawerMenuView for updateSyncAlertIcon; the
     * web-view entry is added only for a signed-in user.
     */
    protected fun addCloudSyncSectionToDrawerMenu() {
        val isLoggedIn = !TextUtils.isEmpty(prefs.getClzUserName())

        mDrawerContentContainer.addView(DrawerMenuTitleView(this, "CLZ Cloud"))

        syncDrawerMenuView = DrawerMenuView(this, R.drawable.ic_cloud_sync, "Sync with CLZ Cloud", null) {
            mDrawerLayout.closeDrawers()
            showCloudSync(false)
        }
        mDrawerContentContainer.addView(syncDrawerMenuView)

        if (isLoggedIn) {
            val view = DrawerMenuView(this, R.drawable.ic_view_cloud, "View My CLZ Cloud", null) {
                mDrawerLayout.closeDrawers()
                val url = "https://cloud.app-host.example/" + prefs.getClzUserName() + "/" + appConstants.getCloudURLAppExtension()
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            mDrawerContentContainer.addView(view)
        }
        mDrawerContentContainer.addView(DrawerMenuSeparatorView(this))
    }

    /**
     * The folder entry's detail text is filled by updateFolderViewInDrawer right after creation,
     * before it is added.
     */
    protected fun addFolderOptionToDrawerMenu() {
        folderDrawerMenuView = DrawerMenuView(this, R.drawable.ic_folder_open, "Select Folder Field", null) {
            mDrawerLayout.closeDrawers()
            showFolders()
        }
        updateFolderViewInDrawer()
        mDrawerContentContainer.addView(folderDrawerMenuView)
    }

    protected fun addStatisticsOptionToDrawerMenu() {
        val view = DrawerMenuView(this, R.drawable.ic_stats, "Statistics", null, false) {
            mDrawerLayout.closeDrawers()
            startActivity(getStatisticsActivityIntent())
        }
        mDrawerContentContainer.addView(view)
    }

    protected fun addManagePickListsOptionToDrawerMenu() {
        val view = DrawerMenuView(this, R.drawable.ic_manage_pick_lists, "Manage Pick Lists", null) {
            mDrawerLayout.closeDrawers()
            showManagePickLists()
        }
        mDrawerContentContainer.addView(view)
    }

    protected fun addPrefillOptionToDrawerMenu() {
        val view = DrawerMenuView(this, R.drawable.ic_field_defaults, "Pre-fill Settings", null) {
            mDrawerLayout.closeDrawers()
            showPrefillSettings()
        }
        mDrawerContentContainer.addView(view)
    }

    protected fun addMaintenanceOptionToDrawerMenu() {
        val view = DrawerMenuView(this, R.drawable.ic_build, "Maintenance", null) {
            mDrawerLayout.closeDrawers()
            showMaintenanceActivity()
        }
        mDrawerContentContainer.addView(view)
    }

    /**
     * Hooks each app subclass fills in: service and activity classes, backdrop URL lookup, the
     * update worker and the forum URL.
     */
    abstract fun getCloudSyncServiceClass(): Class<out CloudSyncService>
    protected abstract fun getCloudSyncActivityClass(): Class<out CloudSyncActivity>
    abstract fun getManageCollectionsActivityClass(): Class<out ManageCollectionsActivity>
    protected abstract fun getFindCoverActivityClass(): Class<out FindCoverActivity>
    protected abstract fun getMaintenanceActivityClass(): Class<out MaintenanceActivity>
    abstract fun getPreferenceActivityClass(): Class<out CLZPreferenceActivity>
    abstract fun getBackdropUrlFor(folder: Folder?, name: String?, partialResults: List<PartialResult>?): String?
    protected abstract fun getNewUpdateFromCoreFragment(): UpdateFromCoreFragment
    abstract fun getClubClzUrl(): String

    protected fun addSettingsOptionToDrawerMenu() {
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
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getClubClzUrl()))
            startActivity(browserIntent)
        })

        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_mail, "Contact Support", null) {
            mDrawerLayout.closeDrawers()
            showContactUs()
        })

        mDrawerContentContainer.addView(DrawerMenuView(this, R.drawable.ic_review24, "Review " + appConstants.appPrettyName, null) {
            mDrawerLayout.closeDrawers()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + application.packageName + "&reviewId=0")))
        })
    }

    /**
     * Example: 12 results give "12 <plural>" and 1 gives "1 <singular>", using
     * collectibleNameForCount lowercased.
     */
    protected open fun getTotalsText(partialResults: List<PartialResult>): CharSequence {
        val numItems = partialResults.size
        val collectibleName = appConstants.collectibleNameForCount(numItems).lowercase()
        return "$numItems $collectibleName"
    }

    /**
     * Filter describing the current search, statuses and collection; refreshRoot and quick search
     * read it each time they run.
     */
    abstract val currentDatabaseFilter: DatabaseFilter

    /**
     * Each option runs the matching selected-items action with the same id list and dismisses the
     * menu; the menu is anchored to the given button.
     */
    protected fun showListSelectionMenuFrom(selectionModeFragment: SelectionModeFragment, button: Button?, selectedCollectibles: TIntList) {
        val selectionMenuDialogFragment = getNewSelectionMenuDialogFragment(selectionModeFragment.fragment, selectedCollectibles, object : SelectionMenuDialogFragment.Listener {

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
     * Returns true only when the permission is already granted. Otherwise it shows a rationale
     * dialog that requests on OK, or requests directly, and returns false; the scanner opens from
     * onRequestPermissionsResult.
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
            ActivityCompat.requestPermissions(this, permissions, 241)
        }
        return false
    }

    /**
     * grantResults is not read; for request 241 the scanner reopens when the layout manager has a
     * search view, which only the phone manager sets.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            241 -> {
                val searchView = layoutManager.searchView
                if (searchView != null) {
                    showBarcodeScanPopUpFragment(searchView)
                }
            }
        }
    }

    protected abstract fun getNewSelectionMenuDialogFragment(fragment: Fragment, selectedCollectibles: TIntList, listener: SelectionMenuDialogFragment.Listener): SelectionMenuDialogFragment

    /**
     * Without a connection only a snackbar shows. Otherwise the worker is added, the screen kept
     * on, a cancellable progress dialog sized to the ids shown, and the ids sorted before the
     * worker starts on them.
     */
    fun reallyUpdateCollectiblesFromCore() {
        if (connectivityTester.isConnected) {
            updateConfirmDialogFragment = null
            if (updateFromCoreFragment == null) {
                updateFromCoreFragment = getNewUpdateFromCoreFragment()
            }
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction()
                .add(updateFromCoreFragment!!, "FRAGMENT_TAG_UPDATE_WORKER")
                .commit()
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            updateProgressFragment = DeterminateProgressDialogFragment.newInstance(
                "Update from Core",
                "Updating " + appConstants.collNameLowerCaseForCount(collectiblesToUpdate.size()) + " with new data from Core",
                "Preparing...",
                collectiblesToUpdate.size(),
                true,
                mDeterminateProgressDialogFragmentOnCancelListener
            )
            updateProgressFragment!!.show(fragmentManager, "FRAGMENT_TAG_UPDATE_PROGRESS")
            database.sortCollectibleIds(collectiblesToUpdate, getSortOptionForUpdateFromCore(), true, SortSettings(false, false), iapHelper.license, object : Database.OnCollectibleIdSortListener {
                override fun willSortCollectibles() {
                    updateProgressFragment!!.setMessage("Preparing...")
                }

                override fun didSortCollectibles(sortedCollectibles: List<PartialResult>) {
                    updateFromCoreFragment!!.start(PartialResult.getIdListFromPartialResults(sortedCollectibles), this@MainLayoutActivity, this@MainLayoutActivity)
                }
            })
        } else {
            CLZSnackBar.showSnackBar(this, "No internet connection found.", 0)
        }
    }

    open val displayNameForFilteredLookUpItem: String?
        get() = ""

    abstract fun clearLookUpItemFilters()

    /**
     * Switching collection saves the new hash, clears search, look-up filters and navigation,
     * rebuilds the navigation stack, clears folder searches, refreshes, redraws every bar cell so
     * the highlight moves, and rebuilds the drawer.
     */
    internal fun didSelectSubCollection(base: SubCollectionBase) {
        prefs.setCurrentCollectionHash(base.hash)
        prefs.setSavedSearchString(null)
        clearLookUpItemFilters()
        prefs.setNavigationState(NavigationState.empty)
        layoutManager.setupNavigationStack()
        layoutManager.clearSearchesOnFolderItemControllers()
        refreshRoot()
        subCollectionRecyclerViewAdapter.notifyItemRangeChanged(0, subCollectionRecyclerViewAdapter.getItemCount())
        refreshDrawerMenu(iapHelper.license)
    }

    /**
     * Posted so it runs after layout. It reloads the list, notifies the bar adapter, scrolls the
     * bar to the current collection when found, and updates buttons and bar visibility.
     */
    fun reloadSubcollections() {
        mDrawerLayout.post({
            subCollections = getSubCollectionList()
            layoutManager.updateFloatingActionButtons()
            subCollectionRecyclerViewAdapter.notifyDataSetChanged()

            // calculate the scroll position
            var scrollPosition = -1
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
     * Any return from managing collections reloads the bar and clears caches and views with a
     * refresh, since collections may have been added, removed or renamed.
     */
    private fun manageCollectionsActivityResultCallBack(activity: MainLayoutActivity, result: Boolean) {
        activity.reloadSubcollections()
        activity.clearCaches(true, true)
    }

    /**
     * true continues into the add tab chooser; false refreshes the header, resets the sync guard
     * and hard block, fetches sync state and reloads sub-collections.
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


    /**
     * Subclass hooks for data, texts and the fragments and dialogs this activity creates; the
     * activity wires listeners into whatever these return.
     */
    abstract fun getBackdropUrlForCollectible(collectible: Collectible?): String?
    abstract suspend fun doQuickSearch(filter: DatabaseFilter, searchString: String): List<QuickSearchResult>?

    abstract fun getOnboardingEmptyDatabaseText(): String
    abstract fun getOnboardingEmptyDatabaseTextTopMarginDp(): Int
    abstract fun canMoveCollectiblesToOtherCollectionErrorMessage(partialResults: List<PartialResult>): String?
    abstract fun getNewCollectibleListFragment(): CollectibleListFragment
    abstract fun getNewCollectibleDetailFragment(): CollectibleDetailFragment
    abstract fun getNewFolderItemFragment(): FolderItemFragment
    abstract fun getNewBarcodeScanPopUpFragment(): BarcodeScanPopUpFragment
    abstract fun getNewSubmitToCoreWorkFragment(listener: SubmitToCoreWorkFragment.Listener): SubmitToCoreWorkFragment
    abstract fun getNewDuplicateWorkFragment(listener: DuplicateWorkFragment.Listener): DuplicateWorkFragment
    abstract fun getNewMoveToAnotherCollectionFragment(partialResults: List<PartialResult>): MoveToAnotherCollectionFragment
    abstract fun getNewChooseAddTabDialogFragment(addIndex: Int): ChooseAddTabDialogFragment

    abstract fun getPrefillActivityOptions(): PrefillActivityOptions

    abstract val quickSearchAdapter: QuickSearchAdapter

    abstract suspend fun getRandomBackdropForCollectibleIds(collectibleIds: TIntList): String?

    abstract fun getSortOptionForUpdateFromCore(): SortOption<*>

    protected abstract fun getStatisticsActivityIntent(): Intent

    abstract fun getSubCollectionList(): List<SubCollectionBase>

    abstract fun getWelcomeActivityClass(): Class<out WelcomeActivity>

    protected abstract fun hasExtensionSupportForBarcodeSearch(): Boolean

    abstract fun hasLookUpItemFilterActive(): Boolean

    protected abstract fun needsSubscriptionForAddIndex(index: Int): Boolean

    protected fun onFirstLaunch() {}

    protected open fun onFolderTopBarFolderFilterButtonPushed(button: ImageButton) {}

    protected open fun onPreCreate() {}

    override fun onUpdateAutoWorkFragmentStart(count: Int) {}

    abstract fun openUpdateFromCoreSettings()

    protected abstract fun populateDrawerMenu(license: License)

    protected open fun setAdditionalAddAutoIntentExtras(addAutoIntent: Intent) {}

    protected abstract fun supportsUpdateFromCoreSettings(): Boolean

    protected open fun willSearchOnQuery(query: String) {}

    /**
     * Container the tablet folder levels are replaced into; as a ResizableController it gives the
     * split view a minimum of 200 by 200 dp.
     */
    private class FolderListHostFrameLayout : FrameLayout, ResizableController {
        constructor(context: Context) : this(context, null)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

        override fun getMinimumSizeDp(): Size = Size(200, 200)
        override fun getResizableView(): FolderListHostFrameLayout = this
    }

    /**
     * Base holder for the quick-search "show all" row; mTextView is looked up from
     * android.R.id.text1 and subclasses fill it in bindWithShowAll.
     */
    open class QuickSearchShowAllViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        protected var mTextView: TextView

        init {
            mTextView = itemView.findViewById(android.R.id.text1)
        }

        open fun bindWithShowAll() {}
    }

    enum class Layout {
        ONE_PANEL,
        LARGE_LAND,     // Two-panel tablet layout in landscape orientation
        LARGE_PORT,     // Single-panel tablet layout in portrait orientation
        XLARGE_LAND,    // Three-panel tablet layout in landscape orientation
        XLARGE_PORT;    // Three-panel tablet layout in portrait orientation

        /**
         * Only the two tablet portrait layouts count as portrait; ONE_PANEL reports false whatever
         * the device orientation.
         */
        val isPortrait: Boolean
            get() = this == LARGE_PORT || this == XLARGE_PORT

        companion object {
            @JvmStatic
            fun isThreePanelTablet(layout: Layout): Boolean {
                return layout == XLARGE_LAND || layout == XLARGE_PORT
            }

            @JvmStatic
            fun isPhoneOrSmallTablet(layout: Layout): Boolean {
                // LARGE_LAND counts here as a phone or small tablet, so it gets the phone manager
                // even though layoutIsTwoPanelTablet classifies it as two-panel.
                return layout == ONE_PANEL || layout == LARGE_LAND || layout == LARGE_PORT
            }
        }
    }

    /**
     * Per-form-factor strategy owned by the activity. It supplies the layout resource, builds the
     * navigation stack, refreshes list, folders and detail, and handles back, search and folder
     * top bar events; init runs after fragments exist.
     */
    abstract inner class LayoutManager
    internal constructor() : FolderTopBarListener, ListTopBarListener {

        var mShouldScrollToTop = false

        var searchView: CLZSearchView? = null

        private val mQuickSearchLayoutTransition = LayoutTransition()

        // Quick-search results appear with a 200 ms scale-and-fade; the animators use a null
        // target because LayoutTransition sets each target when a view is added.
        init {
            run {
                val set = AnimatorSet()
                set.startDelay = 0
                set.playTogether(
                        ObjectAnimator.ofFloat(null, View.SCALE_X, 0.9f, 1.0f),
                        ObjectAnimator.ofFloat(null, View.SCALE_Y, 0.9f, 1.0f),
                        ObjectAnimator.ofFloat(null, View.ALPHA, 0.0f, 1.0f)
                )
                mQuickSearchLayoutTransition.setDuration(LayoutTransition.APPEARING, 200)
                mQuickSearchLayoutTransition.setAnimator(LayoutTransition.APPEARING, set)
                mQuickSearchLayoutTransition.setStartDelay(LayoutTransition.APPEARING, 0)
            }
        }

        abstract fun updateActionButtons()

        abstract fun positionQuickSearch()

        // Positions the quick results now, and the selection menu and onboarding hint after the
        // current frame, when the new sizes are known.
        fun didChangeLayout() {
            this.positionQuickSearch()
            val handler = Handler()
            val mainLayoutActivity = this@MainLayoutActivity
            handler.post {
                this@LayoutManager.positionSelectionMenu()
                mainLayoutActivity.positionOnboardingView()
            }
        }

        abstract val layoutResourceId: Int

        abstract val listViewOnScrollListener: OnScrollListener

        abstract suspend fun getListHeaderText(navigationState: NavigationState): String?

        abstract fun shouldShowListViewLink(navigationState: NavigationState): Boolean

        abstract fun onRootCollectiblePicked(partialResults: List<PartialResult>, selectedIndex: Int)
        abstract fun onShowAllItemPicked(listWithHeaderFragment: FolderItemController)

        abstract suspend fun findCollectibleAndSetCurrentFolderItem(collectibleId: Int): Boolean

        abstract fun userDidShakeDevice()

        // Re-anchors an open selection menu to the list's menu button after a layout change, so it
        // follows the button.
        fun positionSelectionMenu() {
            val selectionMenuDialogFragment = this@MainLayoutActivity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_SELECTION_MENU_DIALOG_FRAGMENT")

            if (selectionMenuDialogFragment != null) {
                if (this@MainLayoutActivity.listFragment != null) {
                    if (this@MainLayoutActivity.listFragment.selectMenuButton != null) {
                        (selectionMenuDialogFragment as SelectionMenuDialogFragment).source = this@MainLayoutActivity.listFragment.selectMenuButton
                    }
                }
            }
        }

        // Base handling for a folder item tap: ends selection, updates the drawer's folder text,
        // hides the keyboard and restores the buttons and bar; subclasses then update navigation.
        open fun onFolderItemPicked(folderItemFragment: FolderItemController, folderItem: FolderItem) {
            this@MainLayoutActivity.endSelectionMode()
            this@MainLayoutActivity.updateFolderViewInDrawer()

            // hide the keyboard if a view still has focus
            val currentFocus = this@MainLayoutActivity.getCurrentFocus()
            if (currentFocus != null) {
                val imm = this@MainLayoutActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0)
            }

            this@MainLayoutActivity.shouldShowFloatingActionButtons = true
            this@MainLayoutActivity.shouldShowCollectionsBar = true
            updateActionButtons()
        }

        open fun configureListFragmentTopBar(list: CollectibleListFragment) {
            list.topBarJumpToButtonVisible = false
        }

        // Common list top bar setup; the sort button shows, the change-view button hides, and the
        // list reports scrolls to this manager's listener.
        open fun init() {
            this@MainLayoutActivity.listFragment.setTopBarSortButtonVisible(true)
            this@MainLayoutActivity.listFragment.setTopBarChangeViewButtonVisible(false)
            this@MainLayoutActivity.listFragment.scrollListener = this.listViewOnScrollListener
        }

        abstract fun updateToolbar()

        abstract fun updateCollectionsBarVisibility()
        abstract fun configureActionButtons()
        abstract fun toolBarSelectionButtonPushed()
        abstract fun updateSelectionButtonVisibility()

        open fun menuHomeButtonPushed() {
        }

        open fun layoutChildViews() {}

        // Base handling drops the keyboard, the saved search and look-up filters before subclasses
        // show the picked result.
        open fun quickSearchItemSelected(quickSearchResult: QuickSearchResult) {
            this@MainLayoutActivity.dismissKeyboardAndClearFocus()

            prefs.setSavedSearchString(null)
            this@MainLayoutActivity.clearLookUpItemFilters()
        }

        // Sets the item as focus and refreshes, so refreshRoot scrolls to it and then resets the
        // focus to 0.
        open fun findAndShowId(uniqueId: Int) {
            prefs.setFocusedCollectibleUniqueID(uniqueId)
            this@MainLayoutActivity.refreshRoot()
        }

        abstract fun updateEditFloatingActionButton()

        abstract fun updateFloatingActionButtons()

        abstract fun updateBackdrop(backdrop: String?)

        abstract fun updateDetailBackdrop(detailBackdrop: String?)

        // The layout transition is set on the coordinator only while quick search is attached, so
        // other children added or removed don't animate.
        fun attachQuickSearch() {
            mCoordinatorLayout.setLayoutTransition(mQuickSearchLayoutTransition)
            updateQuickSearchVisibility()
        }

        fun detachQuickSearch() {
            mCoordinatorLayout.setLayoutTransition(null)
            updateQuickSearchVisibility()
        }

        // Adds or removes the results list instead of toggling visibility, which lets the layout
        // transition animate its appearance; it is brought to front so it sits above the other
        // children.
        open fun updateQuickSearchVisibility() {
            val searchViewAdded = mQuickSearchRecyclerView.getParent() != null
            val shouldShowQuickSearch = this@MainLayoutActivity.quickSearchAdapter.getItemCount() > 0

            if (shouldShowQuickSearch && !searchViewAdded) {
                mCoordinatorLayout.addView(mQuickSearchRecyclerView)
                mCoordinatorLayout.bringChildToFront(mQuickSearchRecyclerView)
            } else if (!shouldShowQuickSearch && searchViewAdded) {
                mCoordinatorLayout.removeView(mQuickSearchRecyclerView)
            }
        }

        // With a single sort option the sort button just flips ascending and descending for the
        // current collection type and refreshes; otherwise the sort screen opens.
        open fun showSorting() {
            var collectionTypeId = 0
            val subCollection = this@MainLayoutActivity.database.getSubCollection(prefs.getCurrentCollectionHash())

            if (subCollection != null) {
                collectionTypeId = subCollection.getCollectionTypeId()
            }

            if (this@MainLayoutActivity.sortOptionProvider.sortOptions.size == 1) {
                prefs.setSavedSortOrderIsAscending(!prefs.getSavedSortOrderIsAscending(collectionTypeId), collectionTypeId)
                this@MainLayoutActivity.refreshAllFragments()
            } else {
                sortingActivityLauncher.launch(SortOptionsActivity.SortOptionsActivityInput(collectionTypeId))
            }

            this@MainLayoutActivity.endSelectionMode()
        }

        open fun onSortOptionPicked() {}

        // Video fullscreen sets the window's fullscreen flag and hides the action bar while its
        // fragment exists; any other back stack change clears the flag and shows the bar.
        open fun onBackStackChanged() {
            val youtubeFragment = this@MainLayoutActivity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_YOUTUBE")

            // if we are going into youtube fullscreen we need to do the following
            if (youtubeFragment != null) {
                val attrs = this@MainLayoutActivity.getWindow().getAttributes()
                attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                this@MainLayoutActivity.getWindow().setAttributes(attrs)

                this@MainLayoutActivity.getSupportActionBar()!!.hide()
            } else {
                this@MainLayoutActivity.getSupportActionBar()!!.show()
                val attrs = this@MainLayoutActivity.getWindow().getAttributes()
                attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                this@MainLayoutActivity.getWindow().setAttributes(attrs)
            }
        }

        abstract fun clearSearchesOnFolderItemControllers()

        abstract fun setupNavigationStack()

        abstract fun emptyAllFolderItemControllers()

        abstract fun inflateMenu(menu: Menu)

        abstract fun onBackPressed(): Boolean

        open fun onFolderPicked(folders: List<Folder>) {
            this@MainLayoutActivity.endSelectionMode()
            prefs.setSavedSearchString(null)
            this@MainLayoutActivity.clearLookUpItemFilters()
            searchView?.setQuery(null)

            this@MainLayoutActivity.mTabletSearchView.setQuery(null)

            prefs.setNavigationState(NavigationState.empty)

            this@MainLayoutActivity.updateFolderViewInDrawer()
        }

        abstract fun didMoveCollectiblesToOtherCollection(collectibleIds: TIntList)

        abstract fun searchQueryCleared(searchView: CLZSearchView)

        // Removes without animation and executes at once, so a following lookup by the same tag
        // already sees the fragment gone.
        protected open fun removeFragmentForTag(tag: String?) {
            val fragment = this@MainLayoutActivity.getSupportFragmentManager().findFragmentByTag(tag)
            if (fragment != null) {
                val transaction = this@MainLayoutActivity.getSupportFragmentManager().beginTransaction()
                transaction.remove(fragment)
                transaction.setCustomAnimations(0, 0, 0, 0)
                transaction.commitAllowingStateLoss()
                this@MainLayoutActivity.getSupportFragmentManager().executePendingTransactions()
            }
        }

        // Replaces whatever is in the container with this fragment under the tag, executed
        // immediately and without a back stack entry.
        protected open fun addFragmentForTag(fragment: Fragment, fragmentTag: String, layoutId: Int) {
            val transaction = this@MainLayoutActivity.getSupportFragmentManager().beginTransaction()
            transaction.replace(layoutId, fragment, fragmentTag)
            transaction.setCustomAnimations(0, 0, 0, 0)
            transaction.commitAllowingStateLoss()
            this@MainLayoutActivity.getSupportFragmentManager().executePendingTransactions()
        }

        // Pops and executes one entry at a time until the back stack is empty, but only while
        // state isn't saved, since popping after that would throw.
        open fun removeAllNavigationFragments() {
            // once the state has been saved, leave the back stack alone
            if (!this@MainLayoutActivity.getSupportFragmentManager().isStateSaved()) {
                while (this@MainLayoutActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    this@MainLayoutActivity.getSupportFragmentManager().popBackStack()
                    this@MainLayoutActivity.getSupportFragmentManager().executePendingTransactions()
                }
            }
        }

        abstract fun onPostRemove()

        abstract suspend fun refreshRoot()

        abstract fun quickSearchViewAllSelected()

        override fun onFolderTopBarBackButtonPushed() {

        }

        // Opening the folder picker ends selection mode first, so selected ids from the old folder
        // layout don't carry over.
        override fun onFolderTopBarFolderButtonPushed() {
            // always make sure we end selection mode when switching folder
            this@MainLayoutActivity.endSelectionMode()
            this@MainLayoutActivity.showFolders()
        }

        // The sort choice is saved in prefs; subclasses then apply it to every folder controller.
        override fun onFolderTopBarFolderSortDidChange(folderItemSortOption: FolderItemSortOption) {
            // save the prefs
            this@MainLayoutActivity.endSelectionMode()
            prefs.setCurrentFolderSortOption(folderItemSortOption)
        }

        override fun onFolderTopBarFolderViewModeChanged(viewMode: CollectibleListFragment.ViewMode) {
            this@MainLayoutActivity.endSelectionMode()
        }

        override fun onFolderTopBarFolderFilterButtonPushed(filterButton: ImageButton) {
            this@MainLayoutActivity.onFolderTopBarFolderFilterButtonPushed(filterButton)
        }

        override fun onListTopBarBackButtonPushed() {
            // cool we have nothing to do here
        }

        override fun onListTopBarFolderButtonPushed() {
            this@MainLayoutActivity.showFolders()
        }

        // Saves the view mode, applies it with animation, redraws the menu, updates the selection
        // button and ends selection mode.
        override fun onListTopBarViewModeChanged(viewMode: CollectibleListFragment.ViewMode) {
            prefs.setSavedViewMode(viewMode)
            this@MainLayoutActivity.listFragment.setViewMode(viewMode, true)
            this@MainLayoutActivity.supportInvalidateOptionsMenu()
            this@MainLayoutActivity.layoutManager.updateSelectionButtonVisibility()
            this@MainLayoutActivity.endSelectionMode()
        }

        override fun onListTopBarSortButtonPushed() {
            this.showSorting()
        }

        override fun onListTopBarJumpToButtonPushed() {

        }

        // Shows a view mode picker anchored top-right to the pressed view; a choice goes through
        // onListTopBarViewModeChanged like the top bar toggle.
        override fun onListTopBarChangeViewButtonPushed(source: View) {
            this@MainLayoutActivity.endSelectionMode()
            val pvmmdf = PickViewModeMenuDialogFragment(this@MainLayoutActivity)
            pvmmdf.setSource(source)
            pvmmdf.anchor = MenuDialogFragment.Anchor.TOP_RIGHT
            pvmmdf.listener = object : PickViewModeMenuDialogFragment.Listener {
                override fun onOptionPicked(fragment: MenuDialogFragment, viewMode: CollectibleListFragment.ViewMode) {
                    fragment.dismiss()
                    this@LayoutManager.onListTopBarViewModeChanged(viewMode)
                }
            }
            pvmmdf.show(this@MainLayoutActivity.getSupportFragmentManager(), "dingen")
        }
    }

    /**
     * Caches folder data sets per level for one navigation path. dataSets holds one set per level
     * starting at 0, and savedFolderItems holds the step that produced each next level, so an
     * unchanged prefix is reused.
     */
    inner class FolderedCollectiblesCache {
        private var ignoreSortNames: Boolean? = null
        private var collectibleIds: TIntList = TIntArrayList()
        private var folders: List<Folder> = listOf()
        private var dataSets: SparseArray<Folder.FolderDataSet> = SparseArray()
        private var savedFolderItems = arrayOfNulls<NavigationStep>(0)

        /**
         * Empties every cached level; the next request rebuilds from level 0.
         */
        fun invalidate() {
            collectibleIds = TIntArrayList()
            folders = listOf()
            dataSets = SparseArray()
            savedFolderItems = arrayOfNulls(0)
            ignoreSortNames = null
        }

        /**
         * Three resets run in order: different root ids drop everything, different folders drop
         * the sets and size the step array to the folder count, and a different sort-name setting
         * drops the sets again.
         */
        suspend fun getFolderItemDataSetFor(collectibleIds: TIntList, folders: List<Folder>, navigationSteps: List<NavigationStep>, ignoreSortNames: Boolean): Folder.FolderDataSet {
            if (this.collectibleIds != collectibleIds) {
                this.collectibleIds = collectibleIds
                this.folders = ArrayList()
                dataSets = SparseArray()
                savedFolderItems = arrayOfNulls(0)
                this.ignoreSortNames = null
            }
            if (this.folders != folders) {
                this.folders = folders
                dataSets = SparseArray()
                savedFolderItems = arrayOfNulls(folders.size)
                this.ignoreSortNames = null
            }
            if (this.ignoreSortNames != ignoreSortNames) {
                dataSets = SparseArray()
                savedFolderItems = arrayOfNulls(folders.size)
                this.ignoreSortNames = ignoreSortNames
            }

            // Level 0 is always computed from the root ids with the first folder; the walk below
            // starts from it.
            var dataSet = dataSets.get(0)
            if (dataSet == null) {
                dataSet = folders[0].getFolderItemDataSetForCollectibleIds(
                        database,
                        ignoreSortNames,
                        collectibleIds
                )
                dataSets.put(0, dataSet)
            }
            var curDataSet = dataSet!!
            var curCollectibleIds = collectibleIds
            var curFolders = folders
            var nextFolderIndex = 0
            // Walks the steps: a step that differs from the saved one rebuilds the next level from
            // the picked item's ids (or all ids) and trims deeper levels. Example: steps [A] with
            // 2 folders build level 1 from A's ids.
            for ((stepIndex, step) in navigationSteps.withIndex()) {
                nextFolderIndex++

                // check if we either didn't have a previous step or saved step is different
                if (step != savedFolderItems.getOrNull(stepIndex)) {
                    if (step.folderItemStub != null) {
                        // A step naming an item that no longer exists in this data set is replaced
                        // by a dummy item with that name, so the walk continues.
                        var folderItem = curDataSet.getFolderItemWithName(step.folderItemStub.identifyingName)
                        if (folderItem == null) {
                            folderItem = FolderItem.getDummyFolderItemWithName(step.folderItemStub.identifyingName)
                        }

                        curCollectibleIds = folderItem.collectibleIds
                        // The last step past the final folder adds no level; the current data set
                        // stays the result.
                        if (nextFolderIndex < curFolders.size) {
                            val folder = curFolders[nextFolderIndex]
                            val newDataSet =
                                    folder.getFolderItemDataSetForCollectibleIds(database, ignoreSortNames, curCollectibleIds)
                            dataSets.put(nextFolderIndex, newDataSet)

                            curDataSet = newDataSet

                            // keep only the data sets up to the current folder level
                            val newSparseArray = SparseArray<Folder.FolderDataSet>()
                            for (i in 0..nextFolderIndex) {
                                newSparseArray.put(i, dataSets.get(i))
                            }
                            dataSets = newSparseArray

                            savedFolderItems[stepIndex] = step
                            // keep only the saved steps up to the current step
                            val newArray = arrayOfNulls<NavigationStep>(curFolders.size)
                            for (i in 0..stepIndex) {
                                newArray[i] = savedFolderItems[i]
                            }
                            savedFolderItems = newArray
                        }
                    } else {
                        // An all-selected step builds the next level from every id of the current
                        // level rather than from one item.
                        if (nextFolderIndex < curFolders.size) {
                            val folder = curFolders[nextFolderIndex]

                            val newDataSet =
                                    folder.getFolderItemDataSetForCollectibleIds(database, ignoreSortNames, curCollectibleIds)
                            dataSets.put(nextFolderIndex, newDataSet)

                            curDataSet = newDataSet

                            // keep only the data sets up to the current folder level
                            val newSparseArray = SparseArray<Folder.FolderDataSet>()
                            for (i in 0..nextFolderIndex) {
                                newSparseArray.put(i, dataSets.get(i))
                            }
                            dataSets = newSparseArray

                            savedFolderItems[stepIndex] = step
                            // keep only the saved steps up to the current step
                            val newArray = arrayOfNulls<NavigationStep>(curFolders.size)
                            for (i in 0..stepIndex) {
                                newArray[i] = savedFolderItems[i]
                            }
                            savedFolderItems = newArray
                        }
                    }
                } else {
                    // An unchanged step reuses the level saved for it, and its ids become the
                    // input for the next step.
                    curDataSet = dataSets.get(nextFolderIndex)!!
                    curCollectibleIds = curDataSet.collectibleIds
                }
            }

            return curDataSet
        }
    }

    /**
     * Caches PartialResults by id for one sort option and license. Hits come first in input order
     * and fetched ones follow in database order, so callers sort the list afterwards.
     */
    class PartialResultsCache(val sortOption: SortOption<*>, val license: License) {
        private val cache: MutableMap<Int, PartialResult> = LinkedHashMap()
        
        fun getPartialResultsFor(collectibleIds: TIntList, database: Database): List<PartialResult> {
            val result: MutableList<PartialResult> = ArrayList()
            var idsToFetch: TIntArrayList = TIntArrayList()
            
            val iterator = collectibleIds.iterator()
            while (iterator.hasNext()) {
                val id = iterator.next()
                val partialResult = cache.get(id)
                if (partialResult != null) {
                    result.add(partialResult)
                } else {
                    idsToFetch.add(id)
                }
            }
            
            // Only ids missing from the cache hit the database, in one batched call; the fetched
            // results are stored for later refreshes.
            if (idsToFetch.size() > 0) {
                val fetchedPartialResults = database.getPartialResultsForCollectibleIds(idsToFetch, sortOption, license)
                for (partialResult in fetchedPartialResults) {
                    cache.put(partialResult.id, partialResult)
                    result.add(partialResult)
                }
            }
            
            return result
        }
    }

    /**
     * Phone form factor: one container shows one fragment at a time, with folder levels, list and
     * detail pushed as back stack entries, and navigationStack mirroring them.
     */
    open inner class PhoneLayoutManager : LayoutManager() {
        lateinit var collectionsBarScrollBehavior: CollectionsBarScrollBehavior<View>
        lateinit var addFloatingActionButtonScrollBehavior: FabScrollBehavior<View>
        lateinit var syncFloatingActionButtonScrollBehavior: FabScrollBehavior<View>

        var mSearchMenuItem: MenuItem? = null

        private var mPhoneDrawerToggle: ActionBarDrawerToggle? = null

        private var navigationStack: LinkedList<Fragment> = LinkedList()

        private var folderItemControllers: MutableList<FolderItemController> = ArrayList()

        override val layoutResourceId: Int = R.layout.activity_main

        override val listViewOnScrollListener: OnScrollListener = object : OnScrollListener {}

		// Shows the collections bar only when enabled and there is more than one sub-collection
		override fun updateCollectionsBarVisibility() {
			if (shouldShowCollectionsBar && prefs.showCollectionsBar && subCollections.size > 1) {
				val layoutParams = (collectionsBar.layoutParams as CoordinatorLayout.LayoutParams)
				layoutParams.behavior = collectionsBarScrollBehavior
				collectionsBarScrollBehavior.show(true, collectionsBar)
				// Bottom padding is dropped when a bottom bar is showing because that bar already
				// carries the system inset; otherwise the collections bar takes it.
				if (shouldShowAnyBottomBar(iapHelper.license)) {
					collectionsBar.setPadding(collectionsBar.paddingLeft, collectionsBar.paddingTop, collectionsBar.paddingRight, 0)
				} else {
					collectionsBar.setPadding(collectionsBar.paddingLeft, collectionsBar.paddingTop, collectionsBar.paddingRight, currentSystemBarsInsets?.bottom ?: 0)
				}
			} else {
				// Hiding animates the bar away, and detaching its behavior means later scrolls no
				// longer bring it back.
				collectionsBarScrollBehavior.hide(true, collectionsBar)
				(collectionsBar.layoutParams as CoordinatorLayout.LayoutParams).behavior = null
			}
		}

    /**
     * Reads sort, filter, focus and detail settings, then fills either the plain list (no folders)
     * or each folder level and, when the path reaches the last folder, the list. Focus ids are
     * consumed by setting them back to 0.
     */
    override suspend fun refreshRoot() {
        val filter = currentDatabaseFilter
        val folders = folders
        var subCollection = database.getSubCollection(prefs.getCurrentCollectionHash())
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
        val rootCollectibleIdSet = this@MainLayoutActivity.getRootCollectibleIdSet(filter)

        // Without folders the whole filtered set goes into the list, with totals text, thumbnails
        // per orientation, focus or top scroll, backdrop and the detail item.
        if (folders.isEmpty()) {
          val partialResults =
            this@MainLayoutActivity.getPartialResultsForCollectibleIds(rootCollectibleIdSet.collectibleIds, sortOptionConfigFor!!, license);

          val sortedPartialResults = this@MainLayoutActivity.sortPartialResults(partialResults, sortOptionConfigFor, sortOrderIsAscending, sortSettings)
          listFragment.setCollectibles(
            sortedPartialResults.partialResults,
            sortedPartialResults.sectionedPartialResults,
            sortedPartialResults.sectionTitles,
            getListHeaderText(NavigationState.empty),
            shouldShowListViewLink(NavigationState.empty),
            this@MainLayoutActivity.getTotalsText(sortedPartialResults.partialResults),
            folders.lastOrNull(),
            null
          )

          configureListFragmentTopBar(listFragment)

          val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
          if (isPortrait) {
            listFragment.setNumberOfThumbs(prefs.getNumberOfThumbsInThumbnailViewPortrait())
          } else {
            listFragment.setNumberOfThumbs(prefs.getNumberOfThumbsInThumbnailViewLandscape())
          }

          // A positive focus scrolls to that item and is then reset to 0; only when no focus is
          // set does a pending scroll-to-top run.
          if (currentCollectibleId > 0) {
            val index = sortedPartialResults.partialResults.indexOfFirst { it.id == currentCollectibleId }
            if (index != -1) {
              this@MainLayoutActivity.scroll(listFragment, index)
            }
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
          // When the detail item is in the new list, the detail fragment is given the sorted list
          // at its index so paging matches the list order.
          if (detailViewCollectibleId > 0) {
            val index = sortedPartialResults.partialResults.indexOfFirst { it.id == detailViewCollectibleId }
            if (index != -1) {
              detailFragment.setCollectibles(sortedPartialResults.partialResults, index)
            }
          }
        } else {
          val navigationState = prefs.getNavigationState()
          // Every folder level is filled on each refresh, even levels not on screen, so pushing a
          // level later shows data at once.
          for (i in folders.indices) {
            val folder = folders[i]
            val folderController = folderItemControllers[i]
            if (i == 0) {
              // show entire collection button
              val s = folders.joinToString(" / ") {
                it.folderTitle
              }
              folderController.setFolderButtonText(s)
            }

            // set FolderItemSortOption on folderController
            folderController.setFolderItemSortOption(currentFolderSortOption!!)

            // navigation state up to this folder level
            val shortenedState = if (i > 0) navigationState.stateWithMaxSteps(i) else NavigationState.empty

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
              val size = folderItemDataSet.folderItems.size
              val singularOrPlural = if (size == 1) folder.folderItemName else folder.folderItemNamePlural
              folderController.setTopBarBottomText(size.toString() + " " + singularOrPlural)
            } else {
              folderController.setTopBarBottomText("")
            }
            if (i > 0) {
              folderController.setBreadCrumbData(
                generateBreadCrumbLabelsForFragment(folderController.fragment, folders, folderItemDataSet.folderItems.size)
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

            // A step exists for this level; only at the last folder does the path lead into the
            // item list.
            if (navigationState.navigationSteps.size > i) {
              // we reached the last folder and the user got into list view
              if (i == folders.size - 1) {
                val navigationStep = navigationState.navigationSteps[i]
                val allSelected = navigationStep.allSelected

                // find folderItem by name, or fall back to a dummy item with that name
                val nameForFirstStep = navigationStep.folderItemStub?.identifyingName ?: ""
                val folderItem = folderItemDataSet.getFolderItemWithName(nameForFirstStep) ?: FolderItem.getDummyFolderItemWithName(nameForFirstStep)

                // All-selected lists every id of the level; otherwise the picked item's ids.
                val folderItemCollectibleIds = if (allSelected) {
                  folderItemDataSet.collectibleIds
                } else {
                  folderItem.collectibleIds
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
                    folder, folderItem.displayName, sortedPartialResults.partialResults
                  )
                  this@MainLayoutActivity.updateListBackdrop(url)
                }
                // The breadcrumb label uses the item's count to choose the singular or plural item
                // name.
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

                // Focus is consumed for this path even when it was used to scroll above.
                prefs.setFocusedCollectibleUniqueID(0)
                if (detailViewCollectibleId > 0) {
                  val index = sortedPartialResults.partialResults.indexOfFirst { it.id == detailViewCollectibleId }
                  if (index != -1) {
                    detailFragment.setCollectibles(sortedPartialResults.partialResults, index)
                  }
                }
              }
            } else { // no navigation step for this folder, so show overview
              // show a random backdrop from the collectibles of this folder's data set
              if (prefs.getShowBackdropOnList()) {
                val url: String? = this@MainLayoutActivity.getRandomBackdropForCollectibleIds(folderItemDataSet.collectibleIds)
                this@MainLayoutActivity.updateListBackdrop(url)
              } else {
                val url: String? = null
                this@MainLayoutActivity.updateListBackdrop(url)
              }
            }
          }
        }
      }

        /**
         * Loads the given ids into the list with the saved sort, header, totals, thumbnails,
         * scroll and backdrop, then updates breadcrumbs from the id count.
         */
        internal suspend fun loadAllCollectiblesInList(list: TIntList, state: NavigationState) {
            val activity = this@MainLayoutActivity

            val folders = folders

            val collectionHash = prefs.currentCollectionHash
            val subCollection = database.getSubCollection(collectionHash)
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

            // Focus is read from prefs again here rather than taken once, then reset to 0 after
            // the scroll.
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

            updateListBackdrop(backdropUrl)

            prefs.focusedCollectibleUniqueID = 0

            // update breadcrumbs
            listFragment.setBreadCrumbData(
                generateBreadCrumbLabelsForFragment(listFragment, folders, list.size())
            )
        }

        /**
         * Empties every folder level and hides its edit button; used when clearCaches is asked to
         * clear views.
         */
        override fun emptyAllFolderItemControllers() {
            for (controller in folderItemControllers) {
                controller.setFolderItems(null, null)
                controller.setEditLookUpItemButtonVisible(false)
            }
        }

        override fun clearSearchesOnFolderItemControllers() {
            for (controller in folderItemControllers) {
                controller.clearSearch()
            }
        }

        /**
         * Replaces all controllers with new ones, one per folder in order; the index of a
         * controller is its folder level.
         */
        fun initFolderControllersForFolders(folders: List<Folder>) {
            clearFolderControllers()
            for (folder in folders) {
                val controller = getFolderItemFragmentForFolder(folder)
                folderItemControllers.add(controller)
            }
        }

        /**
         * Each old fragment is removed with commitNow, so it is gone before new controllers are
         * pushed under the same tags.
         */
        fun clearFolderControllers() {
            val controllers = folderItemControllers.toList()
            folderItemControllers.clear()
            for (controller in controllers) {
                supportFragmentManager.beginTransaction()
                    .remove(controller.fragment).commitNow()
            }
        }

        /**
         * The saved sort is applied to every level so all folder levels sort alike.
         */
        override fun onFolderTopBarFolderSortDidChange(folderItemSortOption: FolderItemSortOption) {
            super.onFolderTopBarFolderSortDidChange(folderItemSortOption)
            for (controller in folderItemControllers) {
                controller.setFolderItemSortOption(folderItemSortOption)
            }
        }

        /**
         * Detail on top picks a random other item from the detail's list; list on top opens detail
         * on a random item; a folder level on top extends the path to full depth and lets the
         * activity pick.
         */
        override fun userDidShakeDevice() {
            if (navigationStack.isEmpty()) {
                return
            }

            if (navigationStack.last() == detailFragment) {
                detailFragment.let { detailFragment ->
                    detailFragment.collectibles?.let { collectibles ->

                        val allPartialResults = ArrayList(collectibles)

                        if (detailFragment.currentCollectible != null) {
                            allPartialResults.remove(detailFragment.currentCollectible)
                        }

                        if (allPartialResults.size > 0) {
                            doShortVibration()

                            val genenerator = Random()
                            val randomPartialResult =
                                genenerator.nextInt(allPartialResults.size)

                            showShuffleOverlay()

                            Handler().postDelayed({ hideShuffleOverlay() }, 1000)

                            val nextPartialResult = allPartialResults[randomPartialResult]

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
                        // The detail is pushed before its items are set, so a shake from the list
                        // shows the chosen item in a new detail screen.
                        pushFragmentIn(detailFragment, "FRAGMENT_TAG_DETAIL", true)

                        doShortVibration()

                        val genenerator = Random()
                        val randomPartialResult = genenerator.nextInt(collectibles.size)

                        showShuffleOverlay()

                        Handler().postDelayed({ hideShuffleOverlay() }, 1000)

                        detailFragment.setCollectibles(collectibles, randomPartialResult)

                        val nextPartialResult = collectibles[randomPartialResult]
                        prefs.selectedCollectibleIDForDetail =
                            nextPartialResult.id
                    }
                }
            } else {
                // Only folder controllers count; any other fragment on top ignores the shake.
                if (folderItemControllers.map { it.fragment }.contains(getTopFragment()) &&
                    folderItemControllers.map { it.fragment }.indexOf(getTopFragment()) != -1
                ) {
                    var folderState = prefs.getNavigationState()

                    // append allSelected steps until the state is as deep as the folder list
                    while (folderState.navigationSteps.size < folders.size) {
                        // Example: 3 folders and 1 step append two all-selected steps, giving a
                        // full-depth path covering every item below the picked one.
                        folderState = folderState.stateWithAppendedAllSelected()
                    }

                    lifecycleScope.launch {
                        this@MainLayoutActivity.userDidShakeDevice(folderState, this@PhoneLayoutManager)
                    }
                }
            }
        }

        override fun toolBarSelectionButtonPushed() {
            val topSelectionModeFragment: SelectionModeFragment? = getTopSelectionModeFragment()
            if (topSelectionModeFragment != null) {
                startSelectionMode(topSelectionModeFragment)
            }
        }

        /**
         * Phone setup: the list has no back button, folder controllers are created, the phone
         * spinner is chosen and buttons anchored. The hint text is placed in the main container
         * once.
         */
        override fun init() {
            super.init()
            listFragment.setTopBarBackButtonVisible(false)
            listFragment.bottomSystemBarMarginEnabled = true
            initFolderControllersForFolders(folders)
            detailFragment.setInSinglePanelMode(false)
            detailFragment.bottomSystemBarMarginEnabled = true
            mCurrentSpinner = mPhoneSpinner
            configureActionButtons()
            val topLayoutBehavior =
                (collectionsBar.layoutParams as CoordinatorLayout.LayoutParams).behavior
            // The scroll behaviors are those declared for these views in the layout; the casts
            // assume those classes are set there.
            collectionsBarScrollBehavior = topLayoutBehavior as CollectionsBarScrollBehavior<View>
            addFloatingActionButtonScrollBehavior =
                (mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams).behavior as FabScrollBehavior<View>
            syncFloatingActionButtonScrollBehavior =
                (mFloatingActionButtonSync.layoutParams as CoordinatorLayout.LayoutParams).behavior as FabScrollBehavior<View>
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

        /**
         * A move while the detail is open goes back to the list first, then the coroutine deals
         * with the moved items.
         */
        override fun didMoveCollectiblesToOtherCollection(movedCollectibles: TIntList) {
            if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL") != null) {
                this@MainLayoutActivity.onBackPressed()
                lifecycleScope.async {
                    didMoveCollectiblesToOtherCollection(this@MainLayoutActivity)
                }
            }
        }

        /**
         * Anchor margins: add 44 dp, sync 114 dp, each plus 40 dp when the bar shows, plus the
         * bottom inset. Example at density 3, bar shown, 48 px inset: add 132+120+48 = 300 px,
         * sync 342+120+48 = 510 px.
         */
        override fun updateFloatingActionButtons() {
            val bottomSystemBars: Int? = if (currentSystemBarsInsets != null) {
                currentSystemBarsInsets?.bottom
            } else {
                0
            }
            var extraAddPadding: Int = CLZUtils.convertDpToPixel(44)
            var extraSyncPadding: Int = CLZUtils.convertDpToPixel(114)
            if (prefs.getShowCollectionsBar() && subCollections.size > 1) {
                extraAddPadding += CLZUtils.convertDpToPixel(40)
                extraSyncPadding += CLZUtils.convertDpToPixel(40)
            }
            extraAddPadding += bottomSystemBars ?: 0
            extraSyncPadding += bottomSystemBars ?: 0

            val addLayoutParams = (addFabAnchor!!.layoutParams as? CoordinatorLayout.LayoutParams)
            if (addLayoutParams != null) {
                addLayoutParams.bottomMargin = extraAddPadding
                addFabAnchor!!.layoutParams = addLayoutParams
            }
            val syncLayoutParams = (syncFabAnchor!!.layoutParams as? CoordinatorLayout.LayoutParams)
            if (syncLayoutParams != null) {
                syncLayoutParams.bottomMargin = extraSyncPadding
                syncFabAnchor!!.layoutParams = syncLayoutParams
            }

            if (shouldShowFloatingActionButtons) {
                (mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams).behavior =
                    addFloatingActionButtonScrollBehavior
                addFloatingActionButtonScrollBehavior.show(true, mFloatingActionButtonAdd)

                if (shouldShowSyncButton()) {
                    (mFloatingActionButtonSync.layoutParams as CoordinatorLayout.LayoutParams).behavior =
                        syncFloatingActionButtonScrollBehavior
                    syncFloatingActionButtonScrollBehavior.show(true, mFloatingActionButtonSync)
                } else {
                    // Instead of hide, the sync button gets a nested pre-scroll of Int.MAX_VALUE
                    // through its behavior, then the behavior is detached so later scrolls don't
                    // move it.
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

        /**
         * Each level gets the shared folder listener, this manager as top bar listener, and bottom
         * margin space for the navigation bar.
         */
        fun getFolderItemFragmentForFolder(folder: Folder): FolderItemController {
            val folderItemFragment = getNewFolderItemFragment()
            folderItemFragment.folderItemFragmentListener = mFolderItemFragmentListener
            folderItemFragment.folderTopBarListener = this
            folderItemFragment.bottomSystemBarMarginEnabled = true
            return folderItemFragment
        }

        /**
         * The selection button only shows while the list is on top, since only the list supports
         * selection here.
         */
        override fun updateSelectionButtonVisibility() {
            if (getTopFragment() == listFragment) {
                phoneSelectionButton.visibility = View.VISIBLE
            } else {
                phoneSelectionButton.visibility = View.GONE
            }
        }

        /**
         * The string is treated as a file path; an empty value or a missing file clears the
         * backdrop.
         */
        override fun updateBackdrop(universalId: String?) {
            if (!TextUtils.isEmpty(universalId) && File(universalId).exists()) {
                backdropCrossFadeLayout.setImageUri(Uri.fromFile(File(universalId)))
            } else {
                backdropCrossFadeLayout.setImageUri(null)
            }
        }

        override fun updateDetailBackdrop(universalId: String?) {
            if (!TextUtils.isEmpty(universalId) && File(universalId).exists() && detailFragment != null) {
                backdropCrossFadeLayout.setImageUri(Uri.fromFile(File(universalId)))
            } else {
                backdropCrossFadeLayout.setImageUri(null)
            }
        }

        override fun findAndShowId(collectibleId: Int) {
            prefs.setSelectedCollectibleIDForDetail(collectibleId)
            super.findAndShowId(collectibleId)
        }

        /**
         * Skipped once state is saved, since committing then would throw; otherwise the fragment
         * is added to navigationStack and replaces the container with a back stack entry. The
         * button update runs in both cases.
         */
        fun pushFragmentIn(
            fragment: Fragment,
            name: String,
            animate: Boolean,
        ) {
            if (!supportFragmentManager.isStateSaved) {
                navigationStack.add(fragment)
                val ft = supportFragmentManager.beginTransaction()
                ft.addToBackStack(name)
                val enterAnimation = if (animate) R.anim.push_left_in_decelerate else 0
                val exitAnimation = if (animate) R.anim.push_left_out_decelerate else 0
                ft.setCustomAnimations(
                    enterAnimation, exitAnimation, R.anim.push_right_in_decelerate,
                    R.anim.push_right_out_decelerate
                )
                ft.replace(R.id.main_layoutcontainer, fragment, name)
                ft.commit()
                supportFragmentManager.executePendingTransactions()
            }
            // Update top selection button
            updateSelectionButtonVisibility()
        }

        /**
         * The mirror is reset before popping; the base fragments under the detail and root list
         * tags are then removed as well.
         */
        override fun removeAllNavigationFragments() {
            navigationStack = LinkedList<Fragment>()
            super.removeAllNavigationFragments()
            removeFragmentForTag("FRAGMENT_TAG_DETAIL")
            removeFragmentForTag("FRAGMENT_TAG_ROOT_LIST")
        }

        /**
         * Base fragments enter navigationStack too, which is why it holds one more entry than the
         * back stack.
         */
        override fun addFragmentForTag(fragment: Fragment, fragmentTag: String, index: Int) {
            navigationStack.add(fragment)
            super.addFragmentForTag(fragment, fragmentTag, index)
        }

        /**
         * New folders reset navigation, rebuild controllers and the stack, then load data in a
         * coroutine.
         */
        override fun onFolderPicked(folders: List<Folder>) {
            super.onFolderPicked(folders)
            navigationStack.clear()
            // Update listfragment mBreadCrumbs
            listFragment.setBreadCrumbData(generateBreadCrumbLabelsForFragment(listFragment, folders,0))
            initFolderControllersForFolders(folders)
            setupNavigationStack()
            // Update selection for the current available type
            updateSelectionButtonVisibility()
            lifecycleScope.launch {
                onFolderPicked(this@MainLayoutActivity)
            }
        }

        protected fun getTopFragment(): Fragment? {
            return if (!navigationStack.isEmpty()) {
                navigationStack.last
            } else {
                null
            }
        }

        /**
         * The first level shows the folder button and later levels a back button; all get the sort
         * control, current sort and sort-name setting.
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

        /**
         * Rebuilds from the saved path: level 0 as base, then one pushed level per step. A
         * full-depth path also pushes the list, and the detail when one was selected. Example: 2
         * folders, 1 step show levels 0 and 1 only.
         */
        override fun setupNavigationStack() {
            if (shouldResetNavigationStack()) {
                removeAllNavigationFragments()
            }
            val folders = folders
            if (folders.isNotEmpty()) {
                val navigationState = prefs.getNavigationState()
                for (i in 0 until minOf(navigationState.navigationSteps.size + 1, folders.size)) {
                    val controller = folderItemControllers[i]
                    if (i == 0) {
                        addFragmentForTag(controller.fragment, "FRAGMENT_TAG_FOLDER_" + i, R.id.main_layoutcontainer)
                        configureFolderItemController(controller, true)
                    } else {
                        pushFragmentIn(controller.fragment, "FRAGMENT_TAG_FOLDER_" + i, false)
                        configureFolderItemController(controller, false)
                    }
                }
                if (navigationState.navigationSteps.size == folders.size) {
                    // collectible list

                    if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_ROOT_LIST") == null) {
                        pushFragmentIn(listFragment, "FRAGMENT_TAG_ROOT_LIST", false)
                    }
                    listFragment.setTopBarBackButtonVisible(true)
                    listFragment.setTopBarFolderButtonVisible(false)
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

        /**
         * Without folders the item is found when the root ids contain it. With folders, the path
         * is shortened until a level holds the item, then extended level by level; found items
         * become the focus with the new path.
         */
        override suspend fun findCollectibleAndSetCurrentFolderItem(collectibleID: Int): Boolean {
            val folders = folders
            var found = false
            if (folders.isEmpty()) {
                // no navigation fragment is displayed
                val rootIdSet = getRootCollectibleIdSet(currentDatabaseFilter)
                found = rootIdSet.collectibleIds.contains(collectibleID)
                if (found) {
                    prefs.setNavigationState(NavigationState.empty)
                    prefs.setFocusedCollectibleUniqueID(collectibleID)
                }
            } else {
                var state = prefs.getNavigationState()

                // try fastest path: step back from the current navigation state until a level contains the collectible
                if (state.navigationSteps.isNotEmpty()) {
                    // Each pass tests the data set for the current path and then drops a step;
                    // because the drop comes first, a hit leaves the path one level shallower, and
                    // the descent below adds a step again.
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
                            state = if (containingItem != null) state.stateWithAppendedChosenFolderItem(containingItem.stub) else state.stateWithAppendedAllSelected()
                        } else {
                            break
                        }

                        if (state.navigationSteps.size == folders.size) {
                            found = true
                            break
                        }
                    } while (true)
                } else {
                    // A path already at full depth counts as found without checking the list.
                    found = true
                }

                if (found) {
                    prefs.setFocusedCollectibleUniqueID(collectibleID)
                    prefs.setNavigationState(state)
                }
            }

            return found
        }

        /**
         * Only a positive id is stored as the detail item; the detail is pushed with animation and
         * given the whole list and index.
         */
        override fun onRootCollectiblePicked(collectibleIDs: List<PartialResult>, index: Int) {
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

        /**
         * The fragment's position in navigationStack is its depth; the base (0) or an absent
         * fragment (-1) gets empty crumbs. Otherwise the crumbs are the first depth steps of the
         * path.
         */
        internal fun generateBreadCrumbLabelsForFragment(fragment: Fragment, folders: List<Folder>, mode: Int): BreadCrumbData {
            val index = navigationStack.indexOf(fragment)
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

            val state = prefs.getNavigationState().stateWithMaxSteps(index)
            val isShowingSortTitle = folderProvider.shouldShowFolderItemSortTitlesForFolders(folders, prefs.displayShowSortTitles, prefs.displayShowSortNames)
            return BreadCrumbData(state.navigationSteps, folders, isShowingSortTitle)
        }

        /**
         * Cuts the path to this level and appends all-selected. At full depth the list is pushed
         * if missing and loaded; otherwise the next level is pushed, configured and filled by a
         * coroutine.
         */
        override fun onShowAllItemPicked(folderItemFragment: FolderItemController) {
            val levelIndex = folderItemControllers.indexOf(folderItemFragment)

            var navigationState = prefs.getNavigationState()
            navigationState = navigationState.stateWithMaxSteps(levelIndex)
            navigationState = navigationState.stateWithAppendedAllSelected()
            prefs.setNavigationState(navigationState)

            if (navigationState.navigationSteps.size == folders.size) {
                if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_ROOT_LIST") == null) {
                    val rootFragment: Fragment = listFragment
                    pushFragmentIn(rootFragment, "FRAGMENT_TAG_ROOT_LIST", true)
                }
                listFragment.setTopBarBackButtonVisible(true)
                listFragment.setTopBarFolderButtonVisible(false)

                // The list is scrolled to top and emptied right away so old items don't show while
                // the load runs.
                listFragment.scrollToTop()
                listFragment.clearList()
                val folders = folders
                increaseLoadCount()
                lifecycleScope.launch { onShowAllItemPicked(folders, navigationState, this@MainLayoutActivity) }
            } else {
                val folders = folders
                val nextFolderLevel = levelIndex + 1
                val nextFolderItemController = folderItemControllers[nextFolderLevel]
                pushFragmentIn(nextFolderItemController.fragment, "FRAGMENT_TAG_FOLDER_$nextFolderLevel", true)
                configureFolderItemController(nextFolderItemController, false)

                // The next level is given folders[levelIndex] and a null data set; the launched
                // load fills in its items.
                nextFolderItemController.setFolderItems(folders[levelIndex], null)
                nextFolderItemController.setEditLookUpItemButtonVisible(pickListInfoProvider.managePickListInfoForFolder(folders[levelIndex]) != null)
                nextFolderItemController.setShowAllTitle(getAllFoldersOrCollectiblesTitleForNavigationState(navigationState))
                nextFolderItemController.setBreadCrumbData(generateBreadCrumbLabelsForFragment(nextFolderItemController.fragment, folders, 0))

                increaseLoadCount()
                lifecycleScope.launch { this@MainLayoutActivity.showAllItemPicked(folders, navigationState, nextFolderItemController, nextFolderLevel, this@PhoneLayoutManager) }
            }
        }

        /**
         * Detail on top uses the detail toolbar, anything else the main one. The support action
         * bar is switched only when the toolbar changes.
         */
        override fun updateToolbar() {
            val currentVisibleFragment: Fragment? = getTopFragment()
            val toolbar = if (currentVisibleFragment == detailFragment) mPhoneDetailToolbar else mPhoneToolbar

            if (toolbar != mCurrentToolbar) {
                if (mCurrentToolbar != null) mCurrentToolbar!!.visibility = View.GONE

                toolbar!!.visibility = View.VISIBLE

                mCurrentToolbar = toolbar

                this@MainLayoutActivity.setSupportActionBar(mCurrentToolbar)

                supportActionBar?.title = ""

                invalidateOptionsMenu()
            }

            if (mCurrentToolbar === mPhoneDetailToolbar) {
                supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO or ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE)
            } else {
                // The drawer toggle is recreated for the current toolbar after removing the
                // previous one, so listeners don't pile up across updates.
                mPhoneDrawerToggle?.let { mDrawerLayout.removeDrawerListener(it) }
                val mDrawerToggle = ActionBarDrawerToggle(this@MainLayoutActivity, mDrawerLayout, mCurrentToolbar, R.string.drawer_open, R.string.drawer_close)
                mPhoneDrawerToggle = mDrawerToggle
                mDrawerToggle.isDrawerIndicatorEnabled = true
                mDrawerLayout.addDrawerListener(mDrawerToggle)
                mDrawerToggle.syncState()
            }
        }

        /**
         * The list toolbar gets the main menu with the expandable search; the detail toolbar gets
         * the detail menu.
         */
        override fun inflateMenu(menu: Menu) {
            val activity = this@MainLayoutActivity
            if (mCurrentToolbar === mPhoneToolbar) {
                activity.menuInflater.inflate(R.menu.main, menu)

                mSearchMenuItem = menu.findItem(R.id.action_search)

                // Tapping search expands the item, focuses the field and shows the keyboard 100 ms
                // later, after expansion.
                mSearchMenuItem?.setOnMenuItemClickListener {
                    mSearchMenuItem?.expandActionView()

                    searchView!!.requestFocus()

                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    Handler().postDelayed({ this.showSoftKeyboard(imm, this) }, 100)
                    return@setOnMenuItemClickListener true
                }

                searchView = mSearchMenuItem!!.actionView as CLZSearchView
                searchView?.setHintText(getSearchViewHintText())
                searchView!!.isFocusable = false
                searchView!!.isFocusableInTouchMode = false
                searchView!!.setOnSearchListener(mOnSearchListener)

                val manager = this
                // Leaving the field copies the saved search into the tablet field and clears quick
                // results.
                searchView!!.setOnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        activity.mTabletSearchView.setQuery(prefs.getSavedSearchString())

                        activity.quickSearchAdapter.setQuickSearchResults(null, null)
                        manager.updateQuickSearchVisibility()
                    }
                }

                searchView!!.setOnTextChangeListener(object : CLZSearchView.OnTextChangeListener {
                    override fun onTextChanged(view: CLZSearchView, text: String) {
                        blockQuickSearch = false
                        doQuickSearchWithQuery(text)
                    }
                })

                // An active look-up filter or saved search expands the item and shows its text;
                // the saved search wins when both are set, since it is applied second.
                if (hasLookUpItemFilterActive()) {
                    mSearchMenuItem?.expandActionView()
                    searchView?.setQuery(activity.displayNameForFilteredLookUpItem)
                }

                if (StringUtils.isNotEmpty(prefs.getSavedSearchString())) {
                    mSearchMenuItem?.expandActionView()
                    searchView?.setQuery(prefs.getSavedSearchString())
                }

                mSearchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }

                    // Collapsing the search item drops the search and its quick results.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        activity.quickSearchAdapter.setQuickSearchResults(null, null)
                        manager.updateQuickSearchVisibility()
                        activity.shouldClearSearch()
                        return true
                    }
                })
            } else  // this is the detail fragments menu
            {
                activity.menuInflater.inflate(R.menu.main_details, menu)
            }
        }

        /**
         * Forces the keyboard open and then asks for it implicitly on the search view.
         */
        private fun showSoftKeyboard(imm: InputMethodManager, manager: PhoneLayoutManager) {
            imm.toggleSoftInputFromWindow(searchView!!.applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
            imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * After a delete while the detail is open, back returns to the list and the coroutine
         * handles the rest.
         */
        override fun onPostRemove() {
            val detailsFrag = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL")
            if (detailsFrag != null) {
                this@MainLayoutActivity.onBackPressed()
                lifecycleScope.async { onPostRemove(this@MainLayoutActivity) }
            }
        }

        /**
         * Cuts the saved path to backStackCount - 1 steps and returns false so the activity pops.
         * Example: 2 folders with the list open give 2 entries and 2 steps; back keeps 1 step and
         * shows level 1.
         */
        override fun onBackPressed(): Boolean {
            val backStackCount = supportFragmentManager.backStackEntryCount
            val navigationState: NavigationState = if (backStackCount > 0) {
                prefs.getNavigationState().stateWithMaxSteps(backStackCount - 1)
            } else {
                NavigationState.empty
            }
            prefs.setNavigationState(navigationState)

            if (backStackCount > 0) {
                val backStackEntry = supportFragmentManager.getBackStackEntryAt(backStackCount - 1)
                val tag = backStackEntry.name ?: ""
                // Leaving the detail clears the detail id, and the backdrop too unless list
                // backdrops are on.
                if (tag.startsWith("FRAGMENT_TAG_DETAIL")) {
                    prefs.setSelectedCollectibleIDForDetail(0)
                    if (!prefs.showBackdropOnList) updateBackdrop(null)
                } else if (tag.startsWith("FRAGMENT_TAG_FOLDER_")) {
                } else if ("FRAGMENT_TAG_ROOT_LIST" == tag) {
                }
                updateSelectionButtonVisibility()
                return false
            } else {
                updateSelectionButtonVisibility()
                return false
            }
        }

        /**
         * Only the list supports selection on phones, and only while it is in the fragment
         * manager.
         */
        fun getTopSelectionModeFragment(): SelectionModeFragment? {
            val listFragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_ROOT_LIST")
            if (listFragment != null) return this@MainLayoutActivity.listFragment
            return null
        }

        /**
         * Both buttons are anchored bottom-right to their phone anchor views, whose margins
         * updateFloatingActionButtons sets.
         */
        override fun configureActionButtons() {
            val fabAdd = mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams
            fabAdd.setAnchorId(R.id.phone_add_edit_anchor)
            fabAdd.anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
            mFloatingActionButtonAdd.layoutParams = fabAdd

            val fabSync = mFloatingActionButtonSync.layoutParams as? CoordinatorLayout.LayoutParams
            if (fabSync != null) {
                fabSync.setAnchorId(R.id.phone_sync_anchor)
                fabSync.anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
                mFloatingActionButtonSync.layoutParams = fabSync
            }
        }

        /**
         * The back buttons in the top bars end selection mode before going back.
         */
        override fun onListTopBarBackButtonPushed() {
            super.onListTopBarBackButtonPushed()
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

            if (supportFragmentManager.backStackEntryCount > 0) this@MainLayoutActivity.onBackPressed()
        }

        /**
         * navigationStack holds one entry more than the back stack (the base added without an
         * entry), so extras are dropped from the end after a pop.
         */
        override fun onBackStackChanged() {
            super.onBackStackChanged()

            val backStackCount = supportFragmentManager.backStackEntryCount

            while (navigationStack.size > backStackCount + 1) navigationStack.removeLast()

            updateToolbar()
            updateActionButtons()
            updateSelectionButtonVisibility()
        }

        /**
         * Posted so it runs after the fragment change settles. The buttons and bar show unless the
         * detail is on top or selection mode is active, in which case they are hidden only if
         * currently shown.
         */
        override fun updateActionButtons() {
            mDrawerLayout.post {
                if (getTopFragment() != detailFragment && actionMode == null) {
                    shouldShowFloatingActionButtons = true
                    updateFloatingActionButtons()

                    shouldShowCollectionsBar = true
                    updateCollectionsBarVisibility()
                } else {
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

        override fun searchQueryCleared(searchView: CLZSearchView) {

        }

        override fun quickSearchItemSelected(quickSearchResult: QuickSearchResult) {
            super.quickSearchItemSelected(quickSearchResult)

            lifecycleScope.launch { this@MainLayoutActivity.quickSearchItemSelected(quickSearchResult, this@PhoneLayoutManager) }
        }

        /**
         * Show-all runs the current quick query as a full search with scroll to top, then clears
         * the popup, hides the keyboard and drops focus.
         */
        override fun quickSearchViewAllSelected() {
            mShouldScrollToTop = true
            searchView!!.setQuery(quickSearchAdapter.mCurrentSearchQuery)
            prefs!!.savedSearchString = quickSearchAdapter.mCurrentSearchQuery
            clearLookUpItemFilters()
            refreshAllFragments()
            quickSearchAdapter.setQuickSearchResults(null, null)
            updateQuickSearchVisibility()
            val service = getSystemService(Context.INPUT_METHOD_SERVICE)
            val imm = if (service is InputMethodManager) service else null
            imm?.hideSoftInputFromWindow(searchView!!.windowToken, 0)
            searchView!!.clearFocus()
        }

        override fun updateEditFloatingActionButton() {

        }

        /**
         * After showing or hiding quick results the buttons and bar are updated too.
         */
        override fun updateQuickSearchVisibility() {
            super.updateQuickSearchVisibility()
            updateActionButtons()
        }

        open fun shouldResetNavigationStack(): Boolean {
            return true
        }

        override suspend fun getListHeaderText(navigationState: NavigationState): String? {
            return null
        }

        override fun shouldShowListViewLink(navigationState: NavigationState): Boolean {
            return false
        }

        protected open fun getListTopBarText(dbSummary: String): String {
            return dbSummary
        }

        override fun showSorting() {
            super.showSorting()
        }

        /**
         * Below the search view with 16 dp of overlap, 90% of the toolbar's width, centred.
         * Example: a 1080 px toolbar gives width 972 and left margin 54.
         */
        override fun positionQuickSearch() {
            val sv = searchView ?: return
            val svTop = Companion.getRelativeTop(mCoordinatorLayout, searchView)
            val yOffset = svTop + sv.height
            val lp = mQuickSearchRecyclerView.layoutParams as CoordinatorLayout.LayoutParams
            lp.topMargin = yOffset - CLZUtils.convertDpToPixel(16)
            lp.width = (mPhoneToolbar.width * 0.9).toInt()
            lp.leftMargin = ((mPhoneToolbar.width - lp.width) / 2.0).toInt()

            mQuickSearchRecyclerView.layoutParams = lp
        }

        /**
         * Cuts the path to this level and appends the picked item. The last level pushes and loads
         * the list; otherwise the next level is pushed, configured and filled by a coroutine.
         */
        override fun onFolderItemPicked(folderItemFragment: FolderItemController, folderItem: FolderItem) {
            super.onFolderItemPicked(folderItemFragment, folderItem)
            val fragmentIndex = folderItemControllers.indexOf(folderItemFragment)
            val fragmentCount = fragmentIndex
            val navigationState = prefs!!.getNavigationState().stateWithMaxSteps(fragmentCount).stateWithAppendedChosenFolderItem(folderItem.stub)
            prefs!!.setNavigationState(navigationState)
            val isLast = folderItemFragment == folderItemControllers.last()
            if (isLast) { // deepest folder level: show the collectible list
                pushFragmentIn(listFragment, "FRAGMENT_TAG_ROOT_LIST", true)
                listFragment.setTopBarBackButtonVisible(true)
                listFragment.setTopBarFolderButtonVisible(false)
                listFragment.scrollToTop()
                listFragment.clearList()
                increaseLoadCount()
                lifecycleScope.launch { onFolderItemPicked(folderItem, navigationState, this@MainLayoutActivity) }
            } else {
                val folders = folders
                val sortType = prefs!!.currentFolderSortOption
                val nextFragmentNumber = folderItemControllers.indexOf(folderItemFragment) + 1
                val newFolderItemFragment = folderItemControllers[nextFragmentNumber]
                pushFragmentIn(newFolderItemFragment.fragment, "FRAGMENT_TAG_FOLDER_$nextFragmentNumber", true)
                configureFolderItemController(newFolderItemFragment, false)
                newFolderItemFragment.setFolderItems(folders[fragmentCount], null)
                newFolderItemFragment.setEditLookUpItemButtonVisible(pickListInfoProvider.managePickListInfoForFolder(folders[fragmentCount]) != null)
                newFolderItemFragment.setShowAllTitle(getAllFoldersOrCollectiblesTitleForNavigationState(navigationState))
                newFolderItemFragment.setBreadCrumbData(generateBreadCrumbLabelsForFragment(newFolderItemFragment.fragment,folders,0))
                newFolderItemFragment.setShowSortNames(prefs!!.displayShowSortNames)
                increaseLoadCount()
                lifecycleScope.launch { onFolderItemPickedLoad(folders, navigationState, newFolderItemFragment, nextFragmentNumber, this@MainLayoutActivity) }
            }
        }
    }

    /**
     * Row 0 is "show all" and rows 1 to n are results, so the count is n + 1, or 0 without
     * results. Example: 3 results give 4 rows with results at positions 1 to 3.
     */
    abstract inner class QuickSearchAdapter: androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        private var VIEWTYPE_RESULT = 0
        private val VIEWTYPE_SHOW_ALL = 1
        private var mQuickSearchResults: List<QuickSearchResult>? = null
        var mCurrentSearchQuery: String? = null

        /**
         * Passing nulls clears the results and query, which makes getItemCount return 0 and hides
         * the popup.
         */
        fun setQuickSearchResults(quickSearchResults: List<QuickSearchResult>?, currentSearchQuery: String?) {
            mQuickSearchResults = quickSearchResults
            mCurrentSearchQuery = currentSearchQuery

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            return if (viewType == VIEWTYPE_RESULT) {
                getResultViewHolder(parent)
            } else {
                getShowAllViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == VIEWTYPE_RESULT) {
                // Position 0 is the "show all" row, results start at 1
                val res = mQuickSearchResults!![position - 1]
                (holder as QuickSearchResultViewHolder).bindWithResult(res, mCurrentSearchQuery)
                holder.itemView.setOnClickListener { layoutManager.quickSearchItemSelected(res) }
            } else if (viewType == VIEWTYPE_SHOW_ALL) {
                (holder as QuickSearchShowAllViewHolder).bindWithShowAll()
                holder.itemView.setOnClickListener { layoutManager.quickSearchViewAllSelected() }
            }
        }

        override fun getItemCount(): Int {
            return if (ListUtils.emptyIfNull(mQuickSearchResults).size == 0) {
                0
            } else ListUtils.emptyIfNull(mQuickSearchResults).size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return if (itemCount > 0 && position == 0) {
                VIEWTYPE_SHOW_ALL
            } else VIEWTYPE_RESULT
        }

        protected abstract fun getResultViewHolder(parent: ViewGroup): androidx.recyclerview.widget.RecyclerView.ViewHolder
        protected abstract fun getShowAllViewHolder(parent: ViewGroup): androidx.recyclerview.widget.RecyclerView.ViewHolder
    }


    abstract class QuickSearchResultViewHolder(itemView: View): androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        abstract fun bindWithResult(result: QuickSearchResult, searchQuery: String?)
    }

    /**
     * Split-pane form factor: folder levels in one pane, list and detail beside them, arranged by
     * two draggable split views. Folder levels are pushed into the host frame; list and detail
     * stay attached.
     */
    open inner class TabletLayoutManager : LayoutManager(), DraggableSplitViewListener {
        override val layoutResourceId: Int = R.layout.activity_main_tablet
        private var mActionButtonsConfigured = false
        private var collectionsBarWrapper: View? = null

        private val mSplitView1 = DraggableSplitView(this@MainLayoutActivity)
        private val mSplitView2 = DraggableSplitView(this@MainLayoutActivity)
        private val folderListHostFrameLayout = FolderListHostFrameLayout(this@MainLayoutActivity)

        var folderItemControllers = mutableListOf<FolderItemController>()

        var navigationStack = LinkedList<Fragment>()

        override val listViewOnScrollListener: OnScrollListener = TabletListViewOnScrollListener(this@MainLayoutActivity, this)

        /**
         * Both split views get their drag handles and this manager as listener; the host frame
         * gets the id the folder transactions use as container.
         */
        init {
            mSplitView1.tag = "split1"
            mSplitView2.tag = "split2"

            mSplitView1.listener = this
            mSplitView2.listener = this

            setDragViews(mSplitView1)
            setDragViews(mSplitView2)

            folderListHostFrameLayout.id = R.id.folderListHostFrameLayoutId
        }

    /**
     * Fills every folder level and loads the list at the last picked level or, without folders,
     * from every root id. The list always highlights an item, keeping detail and backdrop in step;
     * focus and detail ids are reset after use.
     */
    override suspend fun refreshRoot() {
      val collectionHash = prefs.currentCollectionHash
      val subCollection = database.getSubCollection(collectionHash)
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

      val rootCollectibleIdSet = getRootCollectibleIdSet(databaseFilter)

      if (folders.isNotEmpty()) {
        val navigationState = prefs.getNavigationState()

        val shouldIgnoreLookUpItemSortNames = prefs.sortingIgnoreLookUpItemSortNames

        for (folderIndex in folders.indices) {
          val folder = folders[folderIndex]
          val folderItemController = folderItemControllers[folderIndex]

          folderItemController.setFolderItemSortOption(foldersSortOptionT!!)
          if (folderIndex == 0) {
            val folderNames = folders.map { it.folderTitle }.joinToString(" / ")
            folderItemController.setFolderButtonText(folderNames)
          }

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

          if (folderIndex > 0) {
            folderItemController.setBreadCrumbData(generateBreadCrumbLabelForFolderList(
              folderItemController.fragment,
              folders,
              dataSet.folderItems.size))
          }

          val collectibleIds = dataSet.collectibleIds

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
            // With no steps the list is loaded from each level's ids and the show-all row
            // highlighted.
            folderItemController.highlightShowAllItem(true, true)
            collectibleIds
          } else if (folderIndex == navigationState.navigationSteps.size - 1) {
            val navigationStep = navigationState.navigationSteps[folderIndex]
            val allSelected = navigationStep.allSelected
            val identifyingName = navigationStep.folderItemStub?.identifyingName ?: ""
            val folderItem = dataSet.getFolderItemWithName(identifyingName)
              ?: FolderItem.getDummyFolderItemWithName(identifyingName)
            if (allSelected) collectibleIds else folderItem.collectibleIds
          } else {
            null
          }

          if (listCollectibleIds != null) {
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

            // A positive focus scrolls to that item; otherwise a pending scroll-to-top runs. The
            // focus is reset either way.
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

            // The stored detail item is selected when it is in the list; otherwise the first row
            // is selected and shown.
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
              scrollAndSelect(this@MainLayoutActivity.listFragment, 0, sortedPartialResults.partialResults)
              collectibleToShow = sortedPartialResults.partialResults.firstOrNull()
            }

            if (collectibleToShow != null) {
              // Backdrop routing: behind-details-only shows it through updateBackdrop, list
              // backdrops through updateListBackdrop, and neither clears it.
              when {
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
            // The detail id is consumed once a list has been shown.
            prefs.selectedCollectibleIDForDetail = 0
          }
        }
        return
      }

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

      // A focused item not in the list resets to row 0 and clears the detail.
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
        if (positionToScroll < sortedPartialResults.partialResults.size) {
          collectibleToScrollTo = sortedPartialResults.partialResults[positionToScroll]
        }
      }

      when {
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

        /**
         * Loads the given ids into the list with totals, thumbnails and scroll, then resets focus;
         * the tablet needs no breadcrumbs here.
         */
        internal suspend fun loadAllCollectiblesInList(ids: TIntList, state: NavigationState) {
            val folders = this@MainLayoutActivity.folders

            val database = this@MainLayoutActivity.database
            val mPrefs = this@MainLayoutActivity.prefs
            val subCollection = database.getSubCollection(mPrefs.currentCollectionHash)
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

            listFragment.setTopBarTextViewText(getTotalsText(result.partialResults))

            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                listFragment.setNumberOfThumbs(mPrefs.numberOfThumbsInThumbnailViewPortrait)
            } else {
                listFragment.setNumberOfThumbs(mPrefs.numberOfThumbsInThumbnailViewLandscape)
            }

            if (mPrefs.focusedCollectibleUniqueID > 0) {
                val index = result.partialResults.indexOfFirst { it.id == mPrefs.focusedCollectibleUniqueID }
                if (index != -1) {
                    scroll(listFragment, index)
                }
            } else if (mShouldScrollToTop) {
                scrollToTop(listFragment)
                mShouldScrollToTop = false
            }

            mPrefs.focusedCollectibleUniqueID = 0
        }

        /**
         * Each old fragment is removed with commitNow before the list is rebuilt.
         */
        fun clearFolderControllers() {
            val controllers = folderItemControllers.toList()
            folderItemControllers.clear()

            controllers.forEach { supportFragmentManager.beginTransaction().remove(it.fragment).commitNow() }
        }

        override fun clearSearchesOnFolderItemControllers() {
            folderItemControllers.forEach { it.clearSearch() }
        }

        fun initFolderControllersForFolders(folders: List<Folder>) {
            clearFolderControllers()

            for (folder in folders) {
                val controller = getFolderItemFragmentForFolder(folder)
                controller.setShowHighlight(true)
                folderItemControllers.add(controller)
            }
        }

        override fun onFolderTopBarFolderSortDidChange(folderItemSortOption: FolderItemSortOption) {
            super.onFolderTopBarFolderSortDidChange(folderItemSortOption)

            // tablet, must change all controllers
            folderItemControllers.forEach {
                it.setFolderItemSortOption(folderItemSortOption)
            }
        }

        /**
         * The list and detail are added by tag without a container; layoutChildViews then hands
         * them to the split views. Executing pending transactions makes them present before the
         * first layout.
         */
        override fun init() {
            super.init()

            // cache
            collectionsBarWrapper = findViewById(R.id.collectionsBarWrapper)

            listFragment.setTopBarBackButtonVisible(false)
            detailFragment.setInSinglePanelMode(true)
            mCurrentSpinner = mTabletSpinner

            initFolderControllersForFolders(folders)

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

            supportFragmentManager.executePendingTransactions()

            // The detail leaves room for the navigation bar only when the collections bar is
            // hidden or there is at most one sub-collection.
            detailFragment.bottomSystemBarMarginEnabled = !prefs.showCollectionsBar || database.subCollections.size <= 1

            findViewById<View>(R.id.collectionsBarWrapper)!!.doOnApplyWindowInsetsPadding { v, insets, padding ->
                val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(padding.left, padding.top, padding.right, padding.bottom + systemBarInsets.bottom)
            }
        }

        override fun toolBarSelectionButtonPushed() {
            startSelectionMode(listFragment)
        }

        /**
         * Crumbs are the first depth steps of the saved path, with depth from navigationStack; the
         * base level or an absent fragment gets empty crumbs.
         */
        internal fun generateBreadCrumbLabelForFolderList(folderFragment: Fragment, folders: List<Folder>, mode: Int): BreadCrumbData {
            val index = navigationStack.indexOf(folderFragment)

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

            val navigationState = prefs.getNavigationState().stateWithMaxSteps(index)

            val folderProvider = folderProvider
            val shouldShowFolderItemSortTitlesForFolders = folderProvider.shouldShowFolderItemSortTitlesForFolders(folders, prefs.displayShowSortTitles,  prefs.displayShowSortNames)

            return BreadCrumbData(navigationState.navigationSteps, folders, shouldShowFolderItemSortTitlesForFolders)
        }

        /**
         * Tablet levels leave navigation bar room only when the collections bar isn't shown.
         */
        open fun getFolderItemFragmentForFolder(folder: Folder): FolderItemController {
            val controller = getNewFolderItemFragment()
            controller.folderItemFragmentListener = mFolderItemFragmentListener
            controller.folderTopBarListener = this

            controller.bottomSystemBarMarginEnabled = !prefs.showCollectionsBar || database.subCollections.size <= 1

            return controller
        }

        override fun onFolderTopBarBackButtonPushed() {
            super.onFolderTopBarBackButtonPushed()
            endSelectionMode()
            this@MainLayoutActivity.onBackPressed()
        }

        /**
         * The detail is emptied only when its item was among those moved away.
         */
        override fun didMoveCollectiblesToOtherCollection(movedCollectibles: TIntList) {
            if (detailFragment?.currentCollectible != null && movedCollectibles.contains(detailFragment.currentCollectible!!.id)) {
                detailFragment.setCollectibles(emptyList(), 0)
            }
        }

        override fun updateSelectionButtonVisibility() {
            tabletSelectionButton.visibility = View.VISIBLE
        }

        /**
         * Picks a random item other than the one shown and selects it in place with a short
         * overlay.
         */
        override fun userDidShakeDevice() {
            val collectibles = listFragment.collectibles ?: return

            val mutableCollectibles = ArrayList(collectibles)

            if (detailFragment.currentCollectible != null)
                mutableCollectibles.remove(detailFragment.currentCollectible)
            if (mutableCollectibles.size <= 0)
                return

            doShortVibration()
            val collectible = mutableCollectibles[Random().nextInt(mutableCollectibles.size)]

            showShuffleOverlay()
            Handler().postDelayed({ hideShuffleOverlay() }, 1000)

            scrollAndSelect(listFragment, collectibles.indexOf(collectible), collectibles)
        }

        /**
         * A missing or empty path clears the backdrop; otherwise tabletUpdateBackdrop decides
         * where it goes.
         */
        override fun updateBackdrop(path: String?) {
            if (!TextUtils.isEmpty(path) && File(path).exists())
                tabletUpdateBackdrop(path)
            else
                backdropCrossFadeLayout.setImageUri(null)
        }

        /**
         * The backdrop is routed through tabletUpdateBackdrop and then set or cleared on the
         * detail depending on the details pref.
         */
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
            if (prefs.showCollectionsBar && subCollections.size > 1) {
                collectionsBarWrapper!!.visibility = View.VISIBLE
            } else {
                collectionsBarWrapper!!.visibility = View.GONE
            }
        }

        /**
         * Shows or hides the buttons directly; the tablet layout has no scroll behaviors to
         * manage.
         */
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


        override fun searchQueryCleared(searchView: CLZSearchView) {
            searchView.clearFocus()
            shouldClearSearch()
        }

        /**
         * List backdrops go in the shared layer and the detail's own backdrop is turned off;
         * otherwise, with details enabled, the detail shows it; with neither, both are cleared.
         */
        private fun tabletUpdateBackdrop(path: String?) {
            if (prefs.showBackdropOnList) {
                if (!TextUtils.isEmpty(path) && File(path).exists()) {
                    backdropCrossFadeLayout.setImageUri(Uri.fromFile(File(path)))
                } else {
                    backdropCrossFadeLayout.setImageUri(null)
                }

                detailFragment.updateBackDrop(null)
                detailFragment.setBackdropEnabled(false)
            } else {
                if (prefs.showBackdropBehindDetails) {
                    detailFragment.updateBackDrop(path)
                    detailFragment.setBackdropEnabled(true)
                    backdropCrossFadeLayout.setImageUri(null)
                } else {
                    backdropCrossFadeLayout.setImageUri(null)
                    detailFragment.updateBackDrop(null)
                    detailFragment.setBackdropEnabled(true)
                }
            }
        }

        /**
         * Drag handle views for both orientations are inflated against the content view without
         * being attached; the split view uses one depending on orientation.
         */
        private fun setDragViews(draggableSplitView: DraggableSplitView) {
            draggableSplitView.horizontalDragView = (LayoutInflater.from(this@MainLayoutActivity).inflate(R.layout.view_drag_horizontal, findViewById<View>(android.R.id.content) as ViewGroup, false))
            draggableSplitView.verticalDragView = (LayoutInflater.from(this@MainLayoutActivity).inflate(R.layout.view_drag_vertical, findViewById<View>(android.R.id.content) as ViewGroup, false))
        }

        /**
         * A non-breaking space keeps the count and the item name together on one line. Example: 5
         * gives "5 <plural>".
         */
        fun getListViewTopBarText(collectibles: List<PartialResult>): String {
            val count = collectibles.size

            return count.toString() + "\u00A0" + appConstants.collNameLowerCaseForCount(count)
        }

        /**
         * Rebuilds folder levels from the saved path: level 0 as base, and one pushed level per
         * step, clamped to the folder count. Example: 3 folders and 5 saved steps show 3 levels.
         */
        override fun setupNavigationStack() {
            removeAllNavigationFragments()

            val folders = folders

            if (!folders.isEmpty()) {
                // If the navigationState persisted is greater than number of existing folders, clamp it
                val countToShow = Math.min(prefs.getNavigationState().stateWithMaxSteps(folders.size).navigationSteps.size + 1, folders.size)

                for (i in 0 until countToShow) {
                    val folderItemController = folderItemControllers[i]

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

        /**
         * The first level shows the folder button and the others a back button;
         * non-FolderItemFragment controllers are left alone.
         */
        fun configureFolderItemController(folderItemController: FolderItemController, folderButtonVisible: Boolean) {
            if (folderItemController !is FolderItemFragment) return

            folderItemController.setTopBarFolderButtonVisible(folderButtonVisible)
            folderItemController.setTopBarBackButtonVisible(!folderButtonVisible)
            folderItemController.setTopBarFolderSortSegmentedControlVisible(true)
            folderItemController.setTopBarFolderItemSortOption(this@MainLayoutActivity.prefs.currentFolderSortOption)
        }

        override fun addFragmentForTag(fragment: Fragment, fragmentTag: String, containerId: Int) {
            navigationStack.add(fragment)
            super.addFragmentForTag(fragment, fragmentTag, containerId)
        }

        /**
         * Same as the phone push but inside the folder host frame, so only the folder pane
         * navigates while the list and detail stay.
         */
        fun pushFragmentIn(fragment: Fragment, name: String, animate: Boolean) {
            if (!supportFragmentManager.isStateSaved) {
                navigationStack.add(fragment)

                val ft = supportFragmentManager.beginTransaction()
                ft.addToBackStack(name)
                ft.setCustomAnimations(if (animate) R.anim.push_left_in_decelerate else 0, if (animate) R.anim.push_left_out_decelerate else 0, R.anim.push_right_in_decelerate, R.anim.push_right_out_decelerate)
                ft.replace(R.id.folderListHostFrameLayoutId, fragment, name) // IMPORTANT use the transaction so that we can add to back stack!
                ft.commit()

                supportFragmentManager.executePendingTransactions()
            }

            updateSelectionButtonVisibility()
        }

        /**
         * Without folders the item is found when the root ids contain it. With folders the path is
         * shortened until a level holds it, then extended level by level; a level without it
         * returns false without saving.
         */
        override suspend fun findCollectibleAndSetCurrentFolderItem(aCollectibleID: Int): Boolean {
            val folders = folders

            // Get the current navigation state if we have any folders.
            // If there are no folders, look for it in the root collectibles.
            val navigationState: NavigationState = if (folders.isNotEmpty()) {
                prefs.getNavigationState()
            } else {
                val rootIds = getRootCollectibleIdSet(currentDatabaseFilter)
                if (rootIds.collectibleIds.contains(aCollectibleID)) {
                    prefs.setNavigationState(NavigationState.empty)
                    prefs.focusedCollectibleUniqueID = aCollectibleID
                    return true
                }
                return false
            }

            // We have folders, traverse navigation state to find parent that contains collectible.
            var newNavigationState = navigationState
            if (newNavigationState.navigationSteps.isNotEmpty()) {
                do {
                    val cache = folderedCollectiblesCache
                    val rootIds = getRootCollectibleIdSet(currentDatabaseFilter)
                    val folderItemDataSet = cache.getFolderItemDataSetFor(
                        rootIds.collectibleIds,
                        folders,
                        newNavigationState.navigationSteps,
                        prefs.sortingIgnoreLookUpItemSortNames
                    )

                    // The drop comes after the test, and the loop continues while the item isn't
                    // found and steps remain.
                    newNavigationState = newNavigationState.stateWithLastStepDropped()
                } while (!folderItemDataSet.collectibleIds.contains(aCollectibleID) && newNavigationState.navigationSteps.isNotEmpty())
            }

            // Traverse navigation state to select collectible.
            if (newNavigationState.navigationSteps.size != folders.size) {
                do {
                    val cache = folderedCollectiblesCache
                    val rootIds = getRootCollectibleIdSet(currentDatabaseFilter)
                    val folderItemDataSet = cache.getFolderItemDataSetFor(
                        rootIds.collectibleIds,
                        folders,
                        newNavigationState.navigationSteps,
                        prefs.sortingIgnoreLookUpItemSortNames
                    )

                    if (folderItemDataSet.collectibleIds.contains(aCollectibleID)) {
                        val folderItem = folderItemDataSet.getFirstFolderItemContaining(aCollectibleID)

                        newNavigationState = if (folderItem != null) {
                            newNavigationState.stateWithAppendedChosenFolderItem(folderItem.stub)
                        } else {
                            newNavigationState.stateWithAppendedAllSelected()
                        }
                    } else {
                        return false
                    }
                } while (newNavigationState.navigationSteps.size != folders.size)
            }

            prefs.focusedCollectibleUniqueID = aCollectibleID
            prefs.setNavigationState(newNavigationState)

            return true
        }

        /**
         * A tap sets focus and detail to the tapped item and shows its backdrop; an index past the
         * end sets focus to 0.
         */
        override fun onRootCollectiblePicked(collectibleIDs: List<PartialResult>, aIndex: Int) {

            val focusedID = if (aIndex < collectibleIDs.size) collectibleIDs[aIndex].id else 0

            prefs.focusedCollectibleUniqueID = focusedID

            detailFragment?.setCollectibles(collectibleIDs, aIndex)

            if (aIndex < collectibleIDs.size) {
                val partialResults = ArrayList<PartialResult>()
                partialResults.add(collectibleIDs[aIndex])
                updateDetailBackdrop(getBackdropUrlFor(null, null, listOf(collectibleIDs[aIndex])))
            }

            layoutManager.updateEditFloatingActionButton()
        }

        fun getSortingIgnoreLookUpItemSortNamesForFolder(aFolder: Folder?): Boolean {
            return prefs.sortingIgnoreLookUpItemSortNames
        }

        fun getDisplayShowLookUpItemSortNamesForFolder(aFolder: Folder?): Boolean {
            return prefs.displayShowSortNames
        }

        /**
         * An index out of range, including 0 on an empty list, clears the detail. In range, the
         * highlight, scroll and detail update are posted so they run after layout.
         */
        internal fun scrollAndSelect(aFragment: CollectibleListFragment?, aIndex: Int, collectibles: List<PartialResult>) {
            if (aIndex in 0 until collectibles.size) {
                val handler = Handler()

                handler.post {
                    aFragment!!.highlightedResult = collectibles[aIndex]
                    aFragment.scrollToIndex(aIndex)

                    detailFragment.setCollectibles(collectibles, aIndex)
                }
            } else {
                detailFragment.setCollectibles(null, 0)
            }
        }

        /**
         * The tablet toolbar is installed once; later calls do nothing because mCurrentToolbar is
         * already set.
         */
        public override fun updateToolbar() {
            if (mCurrentToolbar == null) {
                mCurrentToolbar = mTabletToolbar
                mCurrentToolbar!!.visibility = View.VISIBLE
                setSupportActionBar(mCurrentToolbar)

                val actionBar = supportActionBar
                actionBar?.title = ""

                val drawerToggle = ActionBarDrawerToggle(this@MainLayoutActivity, mDrawerLayout, mCurrentToolbar, R.string.drawer_open, R.string.drawer_close)
                drawerToggle.isDrawerIndicatorEnabled = true
                mDrawerLayout.addDrawerListener(drawerToggle)
                drawerToggle.syncState()
            }
        }

        public override fun inflateMenu(menu: Menu) {
            menuInflater.inflate(R.menu.main_tablet, menu)
        }

        /**
         * Tablets always show the buttons and let updateCollectionsBarVisibility apply the prefs.
         */
        public override fun updateActionButtons() {
            shouldShowFloatingActionButtons = true
            shouldShowCollectionsBar = true

            updateFloatingActionButtons()
            updateCollectionsBarVisibility()
        }

        /**
         * Below the tablet search field with 16 dp overlap, 90% of the toolbar's width capped at
         * 400 dp, right-aligned. Example: a 2000 px toolbar at density 2 gives 1800 capped to 800,
         * left margin 1200.
         */
        public override fun positionQuickSearch() {
            if (mCoordinatorLayout == null || mTabletSearchView == null) {
                return
            }

            val topPosition = getRelativeTop(mCoordinatorLayout, mTabletSearchView) + mTabletSearchView.height

            val layoutParams = mQuickSearchRecyclerView.layoutParams as CoordinatorLayout.LayoutParams
            layoutParams.topMargin = topPosition - CLZUtils.convertDpToPixel(16)

            val toolbarWidth = mTabletToolbar!!.measuredWidth
            var maxQuickSearchWidth = (toolbarWidth * 0.9).toInt()
            if (maxQuickSearchWidth > CLZUtils.convertDpToPixel(400)) {
                maxQuickSearchWidth = CLZUtils.convertDpToPixel(400)
            }

            layoutParams.width = maxQuickSearchWidth
            layoutParams.leftMargin = toolbarWidth - maxQuickSearchWidth

            mQuickSearchRecyclerView.layoutParams = layoutParams
        }

        override fun quickSearchItemSelected(quickSearchResult: QuickSearchResult) {
            super.quickSearchItemSelected(quickSearchResult)

            mTabletSearchView.clearFocus()

            this@MainLayoutActivity.lifecycleScope.launch { this@MainLayoutActivity.quickSearchItemSelected(quickSearchResult, this@TabletLayoutManager, this@MainLayoutActivity) }
        }

        override fun configureActionButtons() {
            val addLayoutParams = mFloatingActionButtonAdd.layoutParams as CoordinatorLayout.LayoutParams
            addLayoutParams.anchorId = R.id.tablet_add_anchor
            addLayoutParams.anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
            mFloatingActionButtonAdd.layoutParams = addLayoutParams

            val syncLayoutParams = mFloatingActionButtonSync.layoutParams as? CoordinatorLayout.LayoutParams ?: return
            syncLayoutParams.anchorId = R.id.tablet_sync_anchor
            syncLayoutParams.anchorGravity = Gravity.BOTTOM or Gravity.RIGHT
            mFloatingActionButtonSync.layoutParams = syncLayoutParams
        }

        /**
         * Rebuilds the container: backdrop first, then split views whose panes depend on the
         * Layout and on whether folders are selected; the variable databaseIsEmpty is true when no
         * folders are selected.
         */
        override fun layoutChildViews() {
            super.layoutChildViews()

            // save this state while it's still present
            val focusedView: View? = mMainLayoutContainer.focusedChild

            val databaseIsEmpty = folders.isEmpty()

            // The hint is detached first, because the panes it might live in are about to be
            // removed.
            onboardingEmptyDatabase.removeFromParent()

            mMainLayoutContainer.removeAllViews()

            mMainLayoutContainer.addView(backdropCrossFadeLayout)

            mSplitView1.firstController = null
            mSplitView1.secondController = null
            mSplitView2.firstController = null
            mSplitView2.secondController = null

            val containerWidth = mMainLayoutContainer.width
            val containerHeight = mMainLayoutContainer.height

            // Before measurement width or height is 0 and the method stops; the layout change
            // listener calls it again once the container has size.
            if (containerWidth == 0 || containerHeight == 0) {
                return
            }

            // In landscape the list keeps navigation bar room only when the collections bar is
            // hidden; in portrait it never does.
            if (containerWidth > containerHeight) {
                if (collectionsBarWrapper!!.visibility == View.GONE) {
                    listFragment.bottomSystemBarMarginEnabled = true
                } else {
                    listFragment.bottomSystemBarMarginEnabled = false
                }
            } else {
                listFragment.bottomSystemBarMarginEnabled = false
            }

            if (!databaseIsEmpty) {
                listFragment.setTopBarFolderButtonVisible(false)
            } else {
                listFragment.setTopBarFolderButtonVisible(true)
            }

            mMainLayoutContainer.addView(mSplitView1)

            // XLARGE_LAND with folders: folders | (list | detail), both vertical splits. Without
            // folders: list | detail.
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

            // Saved positions win when the first one is positive; otherwise defaults are computed
            // and saved. Example: 2400 px wide in landscape with folders gives 552 and 792.
            val portraitSplitter1Position = prefs.portraitSplitter1Position
            val portraitSplitter2Position = prefs.portraitSplitter2Position
            val landscapeSplitter1Position = prefs.landscapeSplitter1Position
            val landscapeSplitter2Position = prefs.landscapeSplitter2Position

            if (layoutVars.layout.isPortrait && portraitSplitter1Position > 0) {
                mSplitView1.splitPosition = portraitSplitter1Position
                mSplitView2.splitPosition = portraitSplitter2Position
            } else if (!layoutVars.layout.isPortrait && landscapeSplitter1Position > 0) {
                mSplitView1.splitPosition = landscapeSplitter1Position
                mSplitView2.splitPosition = landscapeSplitter2Position
            } else {
                if (!databaseIsEmpty) {
                    if (layoutVars.layout.isPortrait) {
                        mSplitView1.splitPosition = (containerWidth.toDouble() * 0.33).toInt()
                        mSplitView2.splitPosition = (containerHeight.toDouble() * 0.5).toInt()

                        prefs.portraitSplitter1Position = mSplitView1.splitPosition
                        prefs.portraitSplitter2Position = mSplitView2.splitPosition
                    } else {
                        mSplitView1.splitPosition = (containerWidth.toDouble() * 0.23).toInt()
                        mSplitView2.splitPosition = (containerWidth.toDouble() * 0.33).toInt()

                        prefs.landscapeSplitter1Position = mSplitView1.splitPosition
                        prefs.landscapeSplitter2Position = mSplitView2.splitPosition
                    }
                } else {
                    // Without folders only the first split is used, at half the width, and nothing
                    // is saved.
                    mSplitView1.splitPosition = (containerWidth.toDouble() * 0.5).toInt()
                }
            }

            // The buttons are anchored once, on the first sized layout.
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

        /**
         * New folders reset navigation, rebuild controllers and panes, rebuild the stack and
         * refresh in a coroutine.
         */
        override fun onFolderPicked(folders: List<Folder>) {
            super.onFolderPicked(folders)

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
         * Zeroing the saved positions makes the next layoutChildViews compute and save defaults
         * again.
         */
        private fun clearSavedSplitterPositions() {
            prefs.portraitSplitter1Position = 0
            prefs.portraitSplitter2Position = 0
            prefs.landscapeSplitter1Position = 0
            prefs.landscapeSplitter2Position = 0
        }

        /**
         * Show-all runs the current quick query as a full search with scroll to top, closes the
         * keyboard and clears the popup.
         */
        override fun quickSearchViewAllSelected() {
            mShouldScrollToTop = true

            mTabletSearchView.clearFocus()
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(mTabletSearchView.windowToken, 0)

            prefs.setSavedSearchString(quickSearchAdapter.mCurrentSearchQuery)
            clearLookUpItemFilters()
            mTabletSearchView.setQuery(quickSearchAdapter.mCurrentSearchQuery)

            this@MainLayoutActivity.refreshRoot()

            quickSearchAdapter.setQuickSearchResults(null, null)

            updateQuickSearchVisibility()
        }

        /**
         * As on phones, navigationStack keeps one more entry than the back stack, and extras are
         * dropped from the end.
         */
        override fun onBackStackChanged() {
            super.onBackStackChanged()

            val backStackCount = supportFragmentManager.backStackEntryCount

            while (navigationStack.size > backStackCount + 1) {
                navigationStack.removeLast()
            }
        }

        /**
         * With a saved path a refresh runs in the background under the loading count; the path is
         * then cut to backStackCount - 1 steps and false returned so the activity pops.
         */
        override fun onBackPressed(): Boolean {
            val backStackCount = supportFragmentManager.backStackEntryCount

            val savedState = prefs.getNavigationState()

            if (savedState.navigationSteps.size > 0) {
                increaseLoadCount()

                lifecycleScope.launch {
                    refreshRoot()
                    decreaseLoadCount()
                    updateSelectionButtonVisibility()
                }
            }

            val backPressedNavigationState = if (backStackCount > 0) (prefs.getNavigationState().stateWithMaxSteps(backStackCount - 1)) else NavigationState.empty
            prefs.setNavigationState(backPressedNavigationState)

            if (backStackCount > 0) {
                val backStackEntry = supportFragmentManager.getBackStackEntryAt(backStackCount - 1)
                val backStackTag = if (backStackEntry.name != null) (backStackEntry.name!!) else ""

                if ("FRAGMENT_TAG_DETAIL" == backStackEntry.name) {
                    val currentCollectibleID = detailFragment.collectibleIndex

                    prefs.setSelectedCollectibleIDForDetail(0)
                } else if (backStackTag.startsWith("FRAGMENT_TAG_FOLDER_") || "FRAGMENT_TAG_ROOT_LIST" == backStackTag) {
                    if ("FRAGMENT_TAG_ROOT_LIST" == backStackTag) {
                    }
                }

                updateSelectionButtonVisibility()
                return false
            }

            updateSelectionButtonVisibility()
            return false
        }

        override fun emptyAllFolderItemControllers() {}

        override fun onPostRemove() {}

        override fun shouldShowListViewLink(navigationState: NavigationState): Boolean = false

        override fun updateEditFloatingActionButton() {}

        override suspend fun getListHeaderText(state: NavigationState): String? = null

        /**
         * Cuts the path to this level, appends the picked item and highlights it. The last level
         * loads the list in a coroutine; otherwise the next level is pushed, configured and
         * filled.
         */
        override fun onFolderItemPicked(
            folderItemFragment: FolderItemController,
            folderItem: FolderItem
        ) {
            super.onFolderItemPicked(folderItemFragment, folderItem)
            val depth = folderItemControllers!!.indexOf(folderItemFragment)
            val navigationState = prefs!!.getNavigationState().stateWithMaxSteps(depth)
                .stateWithAppendedChosenFolderItem(folderItem.stub)
            prefs!!.setNavigationState(navigationState)
            folderItemFragment.highlightFolderItem(folderItem, false, true)
            val listDepth = folderItemControllers!!.indexOf(folderItemFragment)
            if (folderItemFragment == folderItemControllers!!.last()) {
                // This item opens the list.
                increaseLoadCount()
                lifecycleScope.launch { OnFolderItemPickedLoader(this@TabletLayoutManager, folderItem, navigationState, this@MainLayoutActivity)() }
            } else {
                // This item opens a folder.
                val folders = folders
                val fi = folders!![listDepth]
                prefs!!.currentFolderSortOption
                val nextIndex = folderItemControllers!!.indexOf(folderItemFragment) + 1
                val fic = folderItemControllers!![nextIndex]
                pushFragmentIn(fic.fragment, "FRAGMENT_TAG_FOLDER_$nextIndex", true)
                configureFolderItemController(fic, false)
                fic.setShowHighlight(true)
                fic.setShowSortNames(prefs!!.displayShowSortNames)
                fic.setBreadCrumbData(
                    (generateBreadCrumbLabelForFolderList(fic.fragment, folders, 0)))
                fic.setFolderItems(fi, null)
                val lookUp = pickListInfoProvider.managePickListInfoForFolder(fi) != null
                fic.setEditLookUpItemButtonVisible(lookUp)
                fic.setShowAllTitle(getAllFoldersOrCollectiblesTitleForNavigationState(navigationState))
                increaseLoadCount()
                lifecycleScope.launch { OnFolderItemPickedFolderLoader(
                    this@MainLayoutActivity,
                    folders,
                    navigationState,
                    fic,
                    nextIndex,
                    this@TabletLayoutManager
                )() }
            }
        }

        /**
         * Cuts the path to this level, appends all-selected and highlights show-all. A full-depth
         * path loads the list; otherwise the next level is pushed, configured and filled by a
         * coroutine.
         */
        override fun onShowAllItemPicked(folderItemFragment: FolderItemController) {
            val depth = folderItemControllers!!.indexOf(folderItemFragment)
            val state =
                prefs!!.getNavigationState().stateWithMaxSteps(depth).stateWithAppendedAllSelected()
            prefs!!.setNavigationState(state)
            folderItemFragment.highlightShowAllItem(false, true)
            if (state.navigationSteps.size == folders!!.size) {
                // This item opens the List.
                increaseLoadCount()
                lifecycleScope.launch { this@MainLayoutActivity.showAllRootItemsPicked(state, this@TabletLayoutManager) }
            } else {
                // This item opens a folder
                val folders = folders
                prefs!!.currentFolderSortOption
                val nextIndex = folderItemControllers!!.indexOf(folderItemFragment) + 1
                val fic2: FolderItemController = folderItemControllers!![nextIndex]
                pushFragmentIn(fic2.fragment, "FRAGMENT_TAG_FOLDER_$nextIndex", true)
                configureFolderItemController(fic2, false)
                fic2.setShowHighlight(true)
                fic2.setShowSortNames(prefs!!.displayShowSortNames)
                fic2.setBreadCrumbData(
                    (generateBreadCrumbLabelForFolderList(fic2.fragment, folders, 0)))
                fic2.setShowAllTitle(getAllFoldersOrCollectiblesTitleForNavigationState(state))
                increaseLoadCount()
                lifecycleScope.launch { this@MainLayoutActivity.showAllFolderItemsPicked(
                    folders,
                    state,
                    fic2,
                    nextIndex,
                    this@TabletLayoutManager
                ) }
            }
        }

        override fun onDraggableSplitViewDidStartDragging(draggableSplitView: DraggableSplitView) {}
        /**
         * While dragging, the hint is repositioned after each drag step.
         */
        override fun onDraggableSplitViewDidDrag(draggableSplitView: DraggableSplitView) {
            mCoordinatorLayout.post(this@MainLayoutActivity::positionOnboardingView)
        }

        /**
         * Saves both split positions for the current orientation so the next layout reuses them,
         * lets the list finish resizing and repositions the hint.
         */
        override fun onDraggableSplitViewDidEndDragging(draggableSplitView: DraggableSplitView) {
            val orientation = resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                prefs!!.portraitSplitter1Position = mSplitView1.splitPosition
                prefs!!.portraitSplitter2Position = mSplitView2.splitPosition
            } else {
                prefs!!.landscapeSplitter1Position = mSplitView1.splitPosition
                prefs!!.landscapeSplitter2Position = mSplitView2.splitPosition
            }
            listFragment.didStopResizing()
            mCoordinatorLayout.post(this@MainLayoutActivity::positionOnboardingView)
        }
    }
}
