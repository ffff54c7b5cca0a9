package com.renvinia.android.activity

import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Paint
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.fragment.CollectibleDetailFragment
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.FolderActivity
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.freemode.WelcomeActivity
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.interf.OnDrawerClosedListener
import com.renvinia.android.main.BackdropCrossFadeLayout
import com.renvinia.android.main.CollectionsMenuDialogFragment
import com.renvinia.android.main.CustomContentDialogFragment
import com.renvinia.android.main.DrawerHeaderView
import com.renvinia.android.main.DrawerHeaderViewListener
import com.renvinia.android.main.SelectionMenuDialogFragment
import com.renvinia.android.main.SortOptionsActivity
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.managecollections.ManageCollectionsActivity
import com.renvinia.android.picklists.PickListInfoProvider
import com.renvinia.android.roboguice.FolderProvider
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.ConnectivityTester
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.accessToken
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.AccountSuggestionBar
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.view.DetailWebView
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.ExpiredBar
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gnu.trove.list.array.TIntArrayList
import java.util.Locale
import kotlinx.coroutines.launch
import unnamed.HorizontalSpacingItemDecoration

/**
 * This base activity hosts the collectible list and detail fragments, the drawer, the toolbars and
 * the bottom bars. Behaviour that differs by form factor is delegated to the layout manager chosen
 * in onCreate.
 */
abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider,
    ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener,
    UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    protected lateinit var mTabletSearchView: CLZSearchView
    private lateinit var mPhoneToolbar: Toolbar
    private var mPhoneDetailToolbar: Toolbar? = null
    private var mTabletToolbar: Toolbar? = null
    private var mPhoneSpinner: Spinner? = null
    private var mTabletSpinner: Spinner? = null
    private var mCurrentSpinner: Spinner? = null
    private lateinit var mCoordinatorLayout: CoordinatorLayout
    private var mMainLayoutContainer: FrameLayout? = null
    private lateinit var mLoadingFrameLayout: FrameLayout
    private lateinit var mQuickSearchRecyclerView: RecyclerView
    private lateinit var mFloatingActionButtonAdd: FloatingActionButton
    private lateinit var mFloatingActionButtonSync: FloatingActionButton
    private lateinit var mDrawerHeaderContainer: FrameLayout
    private var freeModeView: View? = null
    private var freeModeCollectiblesLeftTextView: TextView? = null
    private lateinit var freeModeStarFreeModeView: View
    private lateinit var freeModeNeedMoreTextView: TextView
    private lateinit var freeModeDismissButton: ImageButton
    private var onboardingViewAdd: ViewGroup? = null
    private lateinit var onboardingViewAddTextView: TextView
    private lateinit var accountSuggestionBar: AccountSuggestionBar
    private lateinit var expiredBar: ExpiredBar
    private var updateFromCoreFragment: UpdateFromCoreFragment? = null
    private var deleteWorkFragment: DeleteWorkFragment? = null
    private var updateProgressFragment: DeterminateProgressDialogFragment? = null
    private var removeProgressFragment: DeterminateProgressDialogFragment? = null
    private var deleteConfirmDialogFragment: ThreeButtonDialogFragment? = null
    private var updateConfirmDialogFragment: ThreeButtonDialogFragment? = null
    private lateinit var pickRandomCollectibleImageButton: ImageButton
    private lateinit var shuffleOverlay: FrameLayout
    private lateinit var shuffleOverlayTextView: TextView
    private lateinit var tabletSelectionButton: ImageButton
    private lateinit var onboardingEmptyDatabase: TextView

    private var collectionsBar: ViewGroup? = null
    private lateinit var collectionsBarRecyclerView: RecyclerView
    private lateinit var collectionsBarRecyclerViewLayoutManager: LinearLayoutManager
    private lateinit var collectionsBarMenuButton: ImageButton
    lateinit var database: Database
        private set

    var subCollections: List<SubCollectionBase> = emptyList()
        protected set
    private lateinit var drawerHeaderView: DrawerHeaderView
    protected lateinit var iapHelper: IapHelper
    protected lateinit var appConstants: AppConstants
        private set
    protected lateinit var prefs: Prefs
        private set
    private lateinit var connectivityTester: ConnectivityTester
    private var filePathHelper: FilePathHelper? = null
    private var folderProvider: FolderProvider? = null
    private var sortingActivityLauncher: ActivityResultLauncher<*>? = null
    private var manageCollectionsActivityLauncher: ActivityResultLauncher<*>? = null
    private var welcomeActivityLauncher: ActivityResultLauncher<*>? = null
    private lateinit var manageCollectionsActivityResultCallBack: ActivityResultCallback<Any?>
    private lateinit var freeModeActivityResultCallback: ActivityResultCallback<Any?>
    private var addFabAnchor: View? = null
    private var syncFabAnchor: View? = null
    private var folderActivityLauncher: ActivityResultLauncher<*>? = null
    private lateinit var mRootListOnCollectiblePickListener: CollectibleListFragment.OnCollectiblePickListener
    private lateinit var mOnBackStackChangedListener: FragmentManager.OnBackStackChangedListener
    private lateinit var mOnSearchListener: CLZSearchView.CLZSearchViewListener
    private lateinit var mYoutubeFullscreenListener: DetailWebView.OnYoutubeFullscreenListener
    private lateinit var mOnFilterItemSelectedListener: AdapterView.OnItemSelectedListener
    private lateinit var mCollectionStatusSpinnerAdapter: SpinnerAdapter
    private lateinit var accountLicenseUtil: AccountLicenseUtil
    private lateinit var mSyncServiceConnection: ServiceConnection
    private lateinit var mOnLayoutChangeListener: View.OnLayoutChangeListener
    private lateinit var mDeterminateProgressDialogFragmentOnCancelListener: DeterminateProgressDialogFragment.OnCancelListener
    private lateinit var drawerHeaderViewListener: DrawerHeaderViewListener
    private lateinit var mSelectionModeListener: CollectibleListFragment.SelectionModeListener
    private lateinit var subCollectionRecyclerViewAdapter: RecyclerView.Adapter<*>
    private var pickListInfoProvider: PickListInfoProvider? = null

    /**
     * Phones and small tablets get PhoneLayoutManager, and every other layout gets
     * TabletLayoutManager. Subclasses may override this to supply their own manager.
     */
    protected open fun getLayoutManagerForLayout(layout: Layout): LayoutManager {
        if (Layout.isPhoneOrSmallTablet(layout)) {
            return PhoneLayoutManager()
        }
        return TabletLayoutManager()
    }

    protected fun setMRootListOnCollectiblePickListener(mRootListOnCollectiblePickListener: CollectibleListFragment.OnCollectiblePickListener) {
        this.mRootListOnCollectiblePickListener = mRootListOnCollectiblePickListener
    }

    protected fun getAccountLicenseUtil(): AccountLicenseUtil {
        return accountLicenseUtil
    }

    protected fun doShortVibration() {
        // The safe cast yields null when no vibrator service is available, and then nothing
        // happens. Otherwise it vibrates for 50 ms.
        val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
        if (vibrator != null) {
            vibrator.vibrate(50)
        }
    }

    /**
     * Back first closes an open drawer. Otherwise the layout manager may consume it. The default
     * handling runs only when the layout manager returns false.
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
        iapHelper = CLZApplication.getInstance().getIapHelper()
        appConstants = CLZApplication.getInstance().getAppConstants()
        prefs = CLZApplication.getInstance().getPrefs()
        database = CLZApplication.getInstance().getDatabase()
        sortOptionProvider = CLZApplication.getInstance().getSortOptionProvider()
        connectivityTester = ConnectivityTester(this)
        filePathHelper = CLZApplication.getInstance().getFilePathHelper()
        folderProvider = CLZApplication.getInstance().getFolderProvider()
        pickListInfoProvider = CLZApplication.getInstance().getPickListInfoProvider()

        // we extend this class so we call super after getting the settings above
        super.onCreate(savedInstanceState)
        // Activity result launchers must be registered before the activity reaches STARTED, so all
        // of them, including the two near the end, are registered inside onCreate.
        sortingActivityLauncher =
            registerForActivityResult(SortOptionsActivity.Contract()) { output ->
                onSortOptionsResult(output)
            }
        folderActivityLauncher = registerForActivityResult(
            FolderActivity.Contract()
        ) { output ->
            onFolderResult(output)
        }
        database.ensureValidCollection()
        val layout = getCurrentLayout()
        // The layout manager must be chosen before setContentView, because it supplies the layout
        // resource id. Every later view lookup depends on that inflated layout.
        layoutManager = getLayoutManagerForLayout(layout)
        onPreCreate()
        val intent = Intent(this, getCloudSyncServiceClass())
        // On a recreation such as rotation, savedInstanceState is non-null, so the service is
        // started only on a fresh launch. Binding still happens on every creation so that this new
        // instance gets its own connection.
        if (savedInstanceState == null) {
            startService(intent)
        }
        // Flags are 0, so BIND_AUTO_CREATE is not set. Binding alone never creates the service.
        // The connection only comes up while the service started above is running.
        bindService(intent, mSyncServiceConnection, 0)
        if (prefs.isFirstLaunch()) {
            onFirstLaunch()
        }
        // Views from the other form factor are missing from the inflated layout, so findViewById
        // returns null for them. That is why the phone and tablet toolbars and spinners are
        // nullable.
        setContentView(layoutManager.getLayoutResourceId())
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
        // There may be no support action bar, so the title is hidden only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        }

        drawerHeaderView = DrawerHeaderView(this)
        drawerHeaderView.setListener(this.drawerHeaderViewListener)
        mDrawerHeaderContainer.addView(drawerHeaderView)
        // While a look-up item filter is active, the search field shows that item's display name;
        // otherwise it shows the saved search string. The focus listener below reapplies the same
        // rule when focus is lost, so uncommitted typed text is replaced.
        if (hasLookUpItemFilterActive()) {
            mTabletSearchView.setQuery(getDisplayNameForFilteredLookUpItem())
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
                            .setQuery(getDisplayNameForFilteredLookUpItem())
                    } else {
                        mTabletSearchView
                            .setQuery(prefs.getSavedSearchString())
                    }
                }
            }
        })
        mTabletSearchView.setHintText(getSearchViewHintText())
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener)
        // On recreation the fragment manager restores the fragment under this tag, and a new one
        // is made only when none exists. Listeners are attached in both cases because the restored
        // fragment holds no references to this new activity.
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
        // The toolbar is updated only after both the list and detail fragments are assigned.
        layoutManager.updateToolbar()
        detailFragment.setYoutubeFullscreenListener(mYoutubeFullscreenListener)
        detailFragment.setListener(object : CollectibleDetailFragment.DetailFragmentListener {
            public override fun willShowFullCover(fragment: CollectibleDetailFragment) {
            }

            // Hiding the full cover refreshes the action buttons. Showing it needs no change.
            public override fun willHideFullCover(fragment: CollectibleDetailFragment) {
                layoutManager.updateActionButtons()
            }

            public override fun shouldFindAndShow(
                fragment: CollectibleDetailFragment,
                id: Int
            ) {
                // The lookup runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed first.
                this@MainLayoutActivity.lifecycleScope.launch {
                    findAndShowCollectible(id)
                }
            }

            // Checks run in this order: a flagged invalid password shows the password dialog; a
            // stored user name with an empty access token also shows it; a license without basic
            // rights shows the trial or IAP screen. Only after all of these does editing open.
            public override fun editButtonPushed(fragment: CollectibleDetailFragment) {
                if (!QueryExecutor.didEncounterInvalidPassword) {
                    if (!prefs.getClzUserName().isNullOrEmpty() && prefs.accessToken.length == 0) {
                        getAccountLicenseUtil().showInvalidPasswordDialog()
                        return
                    }
                    val license = iapHelper.getLicense()
                    if (license.canDoBasicAppStuff()) {
                        val collectibles = fragment.getCollectibles()
                        if (collectibles != null) {
                            // The editor gets the ids of every collectible in the detail fragment
                            // plus the current index. For collectibles with ids 7, 12 and 30
                            // viewed at index 1, showEdit receives [7, 12, 30] and 1. Null
                            // collectibles means nothing opens.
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
                    getAccountLicenseUtil().showInvalidPasswordDialog()
                }
            }

            public override fun menuButtonPushed(
                fragment: CollectibleDetailFragment,
                menuButton: Button
            ) {
                // With no current collectible the menu is not shown. Otherwise the menu acts on a
                // one-element id list.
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
                        MenuDialogAction(
                            this@MainLayoutActivity,
                            intArrayList
                        )
                    )
                menuDialogFragment.setSource(menuButton)
                menuDialogFragment.setHideFirstRow(true)
                menuDialogFragment.setHideEdit(true)
                menuDialogFragment.show(
                    getSupportFragmentManager(),
                    "FRAGMENT_TAG_SELECTION_MENU_DIALOG_FRAGMENT"
                )
            }

            // A collectible edited in a template invalidates cached data sets before all fragments
            // are refreshed.
            public override fun collectibleInTemplateEdited(fragment: CollectibleDetailFragment) {
                invalidateDataSets()
                refreshAllFragments()
            }
        })
        // Each scroll in the detail view updates the backdrop, or clears it with null when
        // backdrops behind details are off. It also stores the shown collectible id in prefs.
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
        // Dialogs and worker fragments that survived a recreation are found by tag and get their
        // listeners re-attached. A null result means that dialog or worker was not active.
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
        removeProgressFragment =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_INDETERMINATE") as DeterminateProgressDialogFragment?
        if (removeProgressFragment != null) {
            removeProgressFragment!!.setOnCancelListener(mDeterminateProgressDialogFragmentOnCancelListener)
        }
        updateProgressFragment =
            getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_UPDATE_PROGRESS") as DeterminateProgressDialogFragment?
        if (updateProgressFragment != null) {
            updateProgressFragment!!.setOnCancelListener(mDeterminateProgressDialogFragmentOnCancelListener)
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
        // The empty click listener makes the loading overlay consume taps, so views underneath
        // cannot be pressed while it is visible. It starts hidden.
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
        collectionsBarMenuButton
            .setOnClickListener(View.OnClickListener { view ->
                val dialogFragment = CollectionsMenuDialogFragment()
                dialogFragment.setSubCollections(subCollections)
                dialogFragment.setCurrentCollectionHash(prefs.getCurrentCollectionHash())
                dialogFragment.setAnchor(CustomContentDialogFragment.Anchor.BOTTOM_LEFT)
                dialogFragment.setSource(view)
                dialogFragment.setListener(
                    CollectionsMenuAction(
                        dialogFragment,
                        this@MainLayoutActivity
                    )
                )
                dialogFragment.show(getSupportFragmentManager(), "hee")
            })
        collectionsBarRecyclerView = findViewById<RecyclerView>(R.id.collectionsBarRecyclerView)
        collectionsBarRecyclerView.setAdapter(subCollectionRecyclerViewAdapter)
        collectionsBarRecyclerView.addItemDecoration(HorizontalSpacingItemDecoration(1))
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, and false keeps the normal, unreversed
        // item order.
        collectionsBarRecyclerViewLayoutManager = LinearLayoutManager(
            this,
            0,
            false
        )
        collectionsBarRecyclerView.setLayoutManager(collectionsBarRecyclerViewLayoutManager)

        // The view is inflated with no parent and not attached here. Layout params declared on its
        // root element are therefore not applied until it is added to a parent.
        onboardingEmptyDatabase = LayoutInflater.from(this).inflate(
            R.layout.main_onboarding_empty_database_textview,
            null,
            false
        ) as TextView
        onboardingEmptyDatabase.setText(getOnboardingEmptyDatabaseText())
        // The layout manager is initialised after all views, fragments and the onboarding text
        // view exist.
        layoutManager.init()
        // The safe call skips the adapter when no spinner is current.
        mCurrentSpinner?.setAdapter(mCollectionStatusSpinnerAdapter)
        refreshCollectionStatusSpinner()
        mQuickSearchRecyclerView.setAdapter(getQuickSearchAdapter())
        mQuickSearchRecyclerView.setLayoutManager(LinearLayoutManager(this))
        mQuickSearchRecyclerView.addItemDecoration(DividerItemDecoration(this, 1, 2))
        // Opening the drawer dismisses the keyboard and clears focus. Closing it does nothing
        // extra.
        mDrawerLayout.addDrawerListener(object : OnDrawerClosedListener() {
            public override fun onDrawerClosed(drawerView: View) {
            }

            public override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                dismissKeyboardAndClearFocus()
            }
        })
        // Each layout holds only one of the phone and tablet header buttons, so each lookup may
        // return null and is checked before a listener is attached.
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
        mCoordinatorLayout.addOnLayoutChangeListener(mOnLayoutChangeListener)

        database.prefillDatabaseValues()
        mPhoneToolbar.setTitle("")
        // The thumb count depends on the current orientation.
        updateThumbViewControllersWithNumberOfThumbs(getResources().getConfiguration().orientation)
        // The current version code is recorded as the last run version.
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
        // OR-ing in the underline flag adds underlining and keeps the flags already set on the
        // paint.
        freeModeNeedMoreTextView.setPaintFlags(
            freeModeNeedMoreTextView.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG
        )
        freeModeDismissButton =
            findViewById<ImageButton>(R.id.freeModeDismissButton)
        // Dismissing stores the choice in prefs and then recomputes which bottom bars are shown.
        freeModeDismissButton.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                prefs.setShowFreemodeBarInMain(false)
                updateBottomBars(iapHelper.getLicense())
            }
        })

        //bars
        accountSuggestionBar = findViewById<AccountSuggestionBar>(R.id.accountSuggestionBar)
        accountSuggestionBar.setMyClickListener { showLoginSignUp(true, false) }
        expiredBar = findViewById<ExpiredBar>(R.id.expiredBar)
        expiredBar.setMyClickListener { showIAPScreen() }
        // The sync button opens cloud sync with false passed through.
        mFloatingActionButtonSync
            .setOnClickListener(View.OnClickListener { showCloudSync(false) })
        onboardingViewAdd = findViewById<ViewGroup>(R.id.onboardingViewAdd)
        onboardingViewAddTextView = findViewById<TextView>(R.id.onboardingViewAddTextView)
        // Locale.ROOT keeps lowercasing independent of the device language. For example, a plural
        // name "Comics" yields "Start adding your comics here!".
        onboardingViewAddTextView
            .setText("Start adding your " + appConstants.getCollectibleNamePlural()
                .lowercase(Locale.ROOT) + " here!")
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
        updateBottomBars(iapHelper.getLicense())
        // The root coordinator layout must exist in every layout resource, because the non-null
        // assertion throws otherwise.
        val rootCoordinatorLayout = findViewById<View>(R.id.rootCoordinatorLayout)!!
        // Padding is recomputed from the view's initial padding and the current insets each time
        // insets are applied.
        rootCoordinatorLayout.doOnApplyWindowInsetsPadding { view, insets, initialPadding ->
            onInsetsApplied(
                view,
                insets,
                initialPadding
            )
        }
        val drawerViewScrollView = findViewById<ScrollView>(R.id.drawerViewScrollView)
        // With clipToPadding off, the scroll content can draw into the inset padding instead of
        // being cut off at it.
        drawerViewScrollView.setClipToPadding(false)
        drawerViewScrollView.doOnApplyWindowInsetsPadding { view, insets, initialPadding ->
            onDrawerInsetsApplied(
                view,
                insets,
                initialPadding
            )
        }
    }
}
