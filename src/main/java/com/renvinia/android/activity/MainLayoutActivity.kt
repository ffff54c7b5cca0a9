package com.renvinia.android.activity

import android.content.Intent
import android.content.ServiceConnection
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.CLZUtils
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.folder.Folder
import com.renvinia.android.folder.FolderItem
import com.renvinia.android.fragment.CollectibleDetailFragment
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.DeleteDatabaseWorkFragment
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.FolderItemFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.BackdropCrossFadeLayout
import com.renvinia.android.main.DrawerHeaderView
import com.renvinia.android.main.DrawerHeaderViewListener
import com.renvinia.android.main.DrawerMenuView
import com.renvinia.android.main.DuplicateWorkFragment
import com.renvinia.android.main.SubmitToCoreWorkFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.roboguice.FolderProvider
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.sorting.SortOptionProvider
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.ConnectivityTester
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.getAccessToken
import com.renvinia.android.view.AccountSuggestionBar
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.view.DetailWebView
import com.renvinia.android.view.ExpiredBar
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.seismic.ShakeDetector
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import java.util.Timer

/**
 * Abstract base for the main screen. It serves as the callback target for the three-button
 * dialogs, indeterminate progress cancellation, and the update and delete work fragments.
 */
abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider,
        ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener,
        UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {

    internal var blockQuickSearch: Boolean = false
    private var didTrySyncState: Boolean = false
    private var didShowTrialScreenOnStartUp: Boolean = false
    private var didCheckForInvalidPassword: Boolean = false
    private var isResumed: Boolean = false
    protected var mDrawerLayout: DrawerLayout? = null
    protected var mDrawerContentContainer: LinearLayout? = null
    private var mCurrentToolbar: Toolbar? = null
    private var mMainLayoutContainer: FrameLayout? = null
    private var mLoadingFrameLayout: FrameLayout? = null
    private var mCoordinatorLayout: CoordinatorLayout? = null
    private var mPhoneToolbar: Toolbar? = null
    private var mTabletToolbar: Toolbar? = null
    private var mPhoneDetailToolbar: Toolbar? = null
    private var mPhoneSpinner: Spinner? = null
    private var mTabletSpinner: Spinner? = null
    protected var mTabletSearchView: CLZSearchView? = null
    protected var backdropCrossFadeLayout: BackdropCrossFadeLayout? = null
    private var mCurrentSpinner: Spinner? = null
    private var mDrawerHeaderContainer: FrameLayout? = null
    private var drawerHeaderView: DrawerHeaderView? = null
    private var folderDrawerMenuView: DrawerMenuView? = null
    private var syncDrawerMenuView: DrawerMenuView? = null
    private var mQuickSearchRecyclerView: RecyclerView? = null
    private var searchView: CLZSearchView? = null

    internal lateinit var prefs: Prefs
    internal lateinit var iapHelper: IapHelper
    internal lateinit var database: Database
    internal lateinit var pickListInfoProvider: PickListInfoProvider
    private lateinit var appConstants: AppConstants
    private var filePathHelper: FilePathHelper? = null
    private var folderProvider: FolderProvider? = null

    private var welcomeActivityLauncher: ActivityResultLauncher<Intent>? = null
    private var sortingActivityLauncher: ActivityResultLauncher<Intent>? = null
    private val freeModeActivityResultCallback: ActivityResultCallback<ActivityResult>
    private var manageCollectionsActivityLauncher: ActivityResultLauncher<Intent>? = null
    private val manageCollectionsActivityResultCallBack: ActivityResultCallback<ActivityResult>
    private var folderActivityLauncher: ActivityResultLauncher<Intent>? = null

    private var partialResultsCache: PartialResultsCache? = null
    protected lateinit var layoutManager: LayoutManager
    protected lateinit var sortOptionProvider: SortOptionProvider

    protected var listFragment: CollectibleListFragment? = null
    protected var detailFragment: CollectibleDetailFragment? = null

    private var removeProgressFragment: DeterminateProgressDialogFragment? = null
    private var updateProgressFragment: DeterminateProgressDialogFragment? = null
    private var updateFromCoreFragment: UpdateFromCoreFragment? = null
    private var deleteWorkFragment: DeleteWorkFragment? = null
    private var deleteDatabaseWorkFragment: DeleteDatabaseWorkFragment? = null

    internal var mShakeTimeOutTime: Timer? = null
    private var loadingCount = 0

    private var rootCollectibleIdCache: RootCollectibleIdSet? = null
    private var shouldClearCollectibleIdCache: Boolean = false

    private var pickRandomCollectibleImageButton: ImageButton? = null
    private var shuffleOverlay: FrameLayout? = null
    private var shuffleOverlayTextView: TextView? = null

    private var collectionsBar: ViewGroup? = null
    private var collectionsBarMenuButton: ImageButton? = null
    private var collectionsBarRecyclerView: RecyclerView? = null
    internal var collectionsBarRecyclerViewLayoutManager: LinearLayoutManager? = null

    private var onboardingEmptyDatabase: TextView? = null
    private var onboardingViewAdd: ViewGroup? = null
    private var onboardingViewAddTextView: TextView? = null

    protected var phoneSelectionButton: ImageButton? = null
    private var tabletSelectionButton: ImageButton? = null

    private var freeModeView: View? = null
    private var freeModeStarFreeModeView: View? = null
    private var freeModeDismissButton: ImageButton? = null
    private var freeModeCollectiblesLeftTextView: TextView? = null
    private var freeModeNeedMoreTextView: TextView? = null

    private var shouldShowCollectionsBar: Boolean = false
    private var shouldShowFloatingActionButtons: Boolean = false

    private var mFloatingActionButtonAdd: FloatingActionButton? = null
    private var mFloatingActionButtonSync: FloatingActionButton? = null

    private var addFabAnchor: View? = null
    private var syncFabAnchor: View? = null

    /**
     * Each pending list starts empty with zero capacity, and each is replaced by a new empty list
     * once its action is carried out.
     */
    private var collectiblesToRemove: TIntList = TIntArrayList(0)
    private var collectiblesToUpdate: TIntList = TIntArrayList(0)
    private var collectiblesToDuplicate: TIntList = TIntArrayList(0)

    private var updateConfirmDialogFragment: ThreeButtonDialogFragment? = null
    private var deleteConfirmDialogFragment: ThreeButtonDialogFragment? = null

    private var didInitialLoad: Boolean = false

    private var didSetupNavigationStackInitially: Boolean = false

    private var shakeDetector: ShakeDetector? = null

    private var connectivityTester: ConnectivityTester? = null

    private var cloudV2SyncService: CloudSyncService? = null

    private var blockAutoSync = false
    private var autoSyncTimer: Timer? = null
    private var autoSyncTemporaryBlock: Int = 0
    private var isAutoSyncing = false
    private var syncStateData: CloudSyncService.SyncStateData? = null

    private var currentSystemBarsInsets: Insets? = null

    private var currentSelectionModeFragment: SelectionModeFragment? = null
    private var actionMode: ActionMode? = null

    private var expiredBar: ExpiredBar? = null
    private var accountSuggestionBar: AccountSuggestionBar? = null

    /**
     * Keeps a list of root collectible ids together with the filter that produced them. Check the
     * filter before reusing the ids.
     */
    class RootCollectibleIdSet(val collectibleIds: TIntList, val filter: DatabaseFilter)

    private val folderedCollectiblesCache = FolderedCollectiblesCache()
    var subCollections: List<SubCollectionBase> = listOf()

    private val mOnBackStackChangedListener: FragmentManager.OnBackStackChangedListener
    private val mOnSearchListener: CLZSearchView.CLZSearchViewListener
    private val mActionModeCallback: ActionMode.Callback
    private var mRootListOnCollectiblePickListener: CollectibleListFragment.OnCollectiblePickListener
    private val mYoutubeFullscreenListener: DetailWebView.OnYoutubeFullscreenListener

    private val mOnFilterItemSelectedListener: AdapterView.OnItemSelectedListener
    private val mCollectionStatusSpinnerAdapter: SpinnerAdapter

    protected val accountLicenseUtil: AccountLicenseUtil

    private val mSimpleSyncServiceListener: CloudSyncService.SimpleSyncServiceListener
    private val mSyncServiceConnection: ServiceConnection
    private val shakeListener: ShakeDetector.Listener
    private val mOnLayoutChangeListener: View.OnLayoutChangeListener

    private val mDeterminateProgressDialogFragmentOnCancelListener: DeterminateProgressDialogFragment.OnCancelListener

    private val duplicateWorkFragmentListener: DuplicateWorkFragment.Listener

    private val mSubmitToCoreWorkFragmentListener: SubmitToCoreWorkFragment.Listener

    private val drawerHeaderViewListener: DrawerHeaderViewListener
    private val mSelectionModeListener: CollectibleListFragment.SelectionModeListener
    private val mOpenSubscriptionScreenListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener
    private val mDuplicateCollectiblesListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener
    private val mCameraPermissionDialogListener: ThreeButtonDialogFragment.OnPositiveButtonClickListener


    /**
     * Contract for whichever fragment is currently in multi-select mode. The activity drives the
     * selection count, the select-all/none button, and the bottom bar only through these calls.
     */
    interface SelectionModeFragment {

        fun getNumSelected(): Int
        fun setNumSelected(num: Int)
        /**
         * Returns the object as a Fragment so the activity can handle it with fragment APIs.
         */
        fun getFragment(): Fragment

        fun setInSelectionMode(inSelectionMode: Boolean)

        fun getSelectedCollectibles(): TIntList
        fun getAllCollectibles(): TIntList
        /**
         * Decides whether the select button should offer select-all or select-none.
         */
        fun areAllCollectiblesSelected(): Boolean
        fun toggleSelection()

        fun showSelectionBottomBar()
        fun hideSelectionBottomBar()

        fun setSelectButtonToSelectAll()
        fun setSelectButtonToSelectNone()
    }

    companion object {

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
        const val DONT_SCROLL = -333

        private val HIDE_FAB_BUTTON_SCROLL_THRESHOLD = CLZUtils.convertDpToPixel(32)
        private val PERMISSION_REQUEST_CODE_CAMERA = 241

        private val REVIEW_POPUP_SUCCESSFUL_ADD_THRESHOLD = 5
        private val REVIEW_POPUP_SUCCESSFUL_SYNC_THRESHOLD = 5

        // autosync
        private val NOTIFICATION_AUTOSYNC_ID = 3478
        private val NOTIFICATION_CHANNEL_ID = "CLZ_SYNC_NOTIFICATION_CHANNEL"

        private val AUTOSYNC_DEBUG = false

        private val AUTOSYNC_POLL_INTERVAL_INITIAL = 1000
        /**
         * The continued interval is sixty times the initial one: 60,000 against 1,000.
         */
        private val AUTOSYNC_POLL_INTERVAL_CONTINUED = 1000 * 60

        /**
         * Companion init runs once, when the class is first initialized. It enables AppCompat
         * vector drawables from resources process-wide, before any instance inflates layouts.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * Deletes every pending id after the user confirms, then refreshes the list. An empty pending
     * list deletes nothing but still refreshes the root and notifies the layout manager.
     */
    private val mOnDeleteCollectiblesListener = object : ThreeButtonDialogFragment.OnYesNoClickListener {

        override fun onYesClicked(dialogFragment: ThreeButtonDialogFragment) {
            val iterator = collectiblesToRemove.iterator()
            while (iterator.hasNext()) {
                val collectibleId = iterator.next()

                // add to deleted
                database.addToDeleted(collectibleId)

                // Then remove from db
                database.deleteCollectible(collectibleId)
            }

            // Swap in a new empty list so the same ids cannot be deleted a second time if Yes
            // fires again.
            collectiblesToRemove = TIntArrayList(0)
            invalidateDataSets()
            // The data sets are invalidated before the root is refreshed, so the refresh does not
            // read stale cached results.
            refreshRoot()

            // This runs last, after the root list already shows the rows without the deleted
            // items.
            layoutManager.onPostRemove()
        }

        // Declining deletes nothing and leaves collectiblesToRemove unchanged.
        override fun onNoClicked(dialogFragment: ThreeButtonDialogFragment) {
        }
    }

    /**
     * Only the positive button does anything; the other two buttons just close the dialog.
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
     * Folder picks are forwarded to the layout manager; only the manage-pick-list button is
     * handled here.
     */
    private val mFolderItemFragmentListener = object : FolderItemFragment.FolderItemFragmentListener {

        override fun onShowAllItemPicked(folderItemFragment: FolderItemFragment) {
            layoutManager.onShowAllItemPicked(folderItemFragment)
        }

        override fun onFolderItemPicked(folderItemFragment: FolderItemFragment, folderItem: FolderItem) {
            layoutManager.onFolderItemPicked(folderItemFragment, folderItem)
        }

        // The checks run in a fixed order: the global invalid-password flag, then the stored
        // token, then the license, and only then the folder. Any failing step stops the flow and
        // nothing opens.
        override fun onManagePickListButtonPushed(folderItemFragment: FolderItemFragment, folder: Folder?) {
            // The license is read up front but only consulted once both password checks have
            // passed.
            val license = iapHelper.getLicense()

            // This flag is global across all queries, so one earlier invalid-password failure
            // blocks managing pick lists until it is reset.
            if (QueryExecutor.didEncounterInvalidPassword) {
                accountLicenseUtil.showInvalidPasswordDialog()
            } else {
                val clzUserName = prefs.clzUserName
                // The token is only checked when a user name is stored; without a user name the
                // flow goes straight to the license check.
                if (clzUserName != null && clzUserName.length != 0) {
                    val token = getAccessToken(prefs)
                    // An empty access token for a logged-in user is handled like an invalid
                    // password. The return skips the license check, so no trial or purchase screen
                    // is shown on top of the dialog.
                    if (token.length == 0) {
                        accountLicenseUtil.showInvalidPasswordDialog()
                        return
                    }
                }

                if (!license.canDoBasicAppStuff()) {
                    showTrialOrIapScreen(license)
                } else {
                    // A null folder, or a folder without manage info, silently opens nothing.
                    if (folder != null) {
                        val managePickListInfo = pickListInfoProvider.managePickListInfoForFolder(folder)
                        if (managePickListInfo != null) {
                            val intent = Intent(this@MainLayoutActivity, appConstants.managePickListsActivityClass)
                            intent.putExtra("INTENT_EXTRA_SINGLE_INFO_IDENTIFIER", managePickListInfo.identifier)
                            // The result comes back through onActivityResult with request code
                            // 578, so any handler for it must use the same number.
                            startActivityForResult(intent, 578)
                        }
                    }
                }
            }
        }
    }
}
