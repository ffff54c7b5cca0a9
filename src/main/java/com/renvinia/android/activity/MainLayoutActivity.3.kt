package com.renvinia.android.activity

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.view.ActionMode
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.database.PartialResult
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.CollectibleDetailFragment
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.fragment.YouTubeFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.main.ChooseAddTabDialogFragment
import com.renvinia.android.main.DrawerHeaderView
import com.renvinia.android.main.DrawerHeaderViewListener
import com.renvinia.android.main.DuplicateWorkFragment
import com.renvinia.android.main.SubmitToCoreWorkFragment
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.ResourceHelper
import com.renvinia.android.util.getAccessToken
import com.renvinia.android.util.setShouldShowAddAutoOnboardingPopUp
import com.renvinia.android.view.CLZSearchView
import com.renvinia.android.view.DetailWebView
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.squareup.seismic.ShakeDetector
import gnu.trove.list.TIntList
import gnu.trove.list.array.TIntArrayList
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.async

/**
 * Base activity for the main screen layout. It owns selection mode, the collection-status filter
 * spinner, the sub-collection tabs, shake-to-shuffle and the binding to the cloud sync service,
 * and hands layout work to layoutManager.
 */
abstract class MainLayoutActivity : RoboORMSherlockActivity(), ActionBarDrawerToggle.DelegateProvider, ThreeButtonDialogFragment.OnButtonClickListener, IndeterminateProgressFragment.OnCancelListener, UpdateFromCoreFragment.UpdateAutoWorkFragmentListener, DeleteWorkFragment.DeleteWorkFragmentListener {
    var actionMode: ActionMode? = null
    private lateinit var appConstants: AppConstants
    lateinit var database: Database
    protected var detailFragment: CollectibleDetailFragment? = null
    private var didCheckForInvalidPassword = false
    private var didSetupNavigationStackInitially = false
    private var drawerHeaderView: DrawerHeaderView? = null
    lateinit var iapHelper: IapHelper
    lateinit var prefs: Prefs
    private var searchView: CLZSearchView? = null

    internal var mShakeTimeOutTime: Timer? = null

    private var deleteWorkFragment: DeleteWorkFragment? = null

    private var updateFromCoreFragment: UpdateFromCoreFragment? = null
    private var updateProgressFragment: DeterminateProgressDialogFragment? = null
    private var removeProgressFragment: DeterminateProgressDialogFragment? = null

    /**
     * The declared type is TIntList, so later assignments are not bound to the array type.
     */
    private var collectiblesToDuplicate = TIntArrayList(0) as TIntList

    private var blockAutoSync = false
    private var cloudV2SyncService: CloudSyncService? = null
    private var didTrySyncState = false

    private var shouldShowCollectionsBar = true
    private var shouldShowFloatingActionButtons = true

    private val mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener { layoutManager.onBackStackChanged() }

    private val mOnSearchListener = object : CLZSearchView.CLZSearchViewListener {
        override fun cameraButtonClicked(searchView: CLZSearchView) {
            if (checkCameraPermissions()) {
                showBarcodeScanPopUpFragment(searchView)
            }
        }

        override fun didSearch(searchView: CLZSearchView, query: String) {
            searchOnQuery(query)
            searchView.clearFocus()
            // After a search, the keyboard is hidden as well as focus cleared, so the results are
            // not covered.
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.hideSoftInputFromWindow(searchView.windowToken, 0)
        }

        override fun onQueryCleared(searchView: CLZSearchView) {
            layoutManager.searchQueryCleared(searchView)
        }
    }

    private val duplicateWorkFragmentListener = object : DuplicateWorkFragment.Listener {
        override fun workFragmentWillDuplicate(workFragment: DuplicateWorkFragment) {
            showIndeterminateLoadingDialog()
        }

        override fun workFragmentDidDuplicate(workFragment: DuplicateWorkFragment) {
            hideIndeterminateLoadingDialog()

            // The work fragment has finished, so it is removed by tag. The state-loss commit
            // allows this callback to arrive after the activity state is saved.
            val fragment = supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DUPLICATE")
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }

            clearCaches(true, false)

            updateBottomBars(iapHelper.license)
        }
    }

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
            // The browser opens only for a non-empty submit URL. An empty one just closes the
            // dialog.
            if (TextUtils.isEmpty(submitUrl).not()) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(submitUrl))
                startActivity(intent)
            }
        }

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

    // -----------------------------------------------------------------------------------------------------------------

    private val chooseAddTabDialogFragmentListener = object : ChooseAddTabDialogFragment.Listener {
        var addIndex = 0

        override fun onboardingDialogShouldCloseWithTabIndex(chooseAddTabDialogFragment: ChooseAddTabDialogFragment, tabIndex: Int, neverShowAgain: Boolean) {
            if (neverShowAgain) {
                prefs.setShouldShowAddAutoOnboardingPopUp(false)
            }

            // The result comes back to the activity under request code 424. The forced tab index
            // comes from the choice made in the dialog.
            val intent = Intent(this@MainLayoutActivity, appConstants.addAutoClass)
            intent.putExtra("INTENT_EXTRA_INT_ADDINDEX", addIndex)
            intent.putExtra("INTENT_EXTRA_FORCE_OPEN_TAB_INDEX", tabIndex)
            setAdditionalAddAutoIntentExtras(intent)
            startActivityForResult(intent, 424)

            chooseAddTabDialogFragment.dismiss()
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private val drawerHeaderViewListener = object : DrawerHeaderViewListener {
        override fun clzAccountButtonPushed(drawerHeaderView: DrawerHeaderView) {
            mDrawerLayout.closeDrawers()
            showLoginSignUp(false, false)
        }

        override fun subscriptionButtonPushed(drawerHeaderView: DrawerHeaderView) {
            mDrawerLayout.closeDrawers()

            val license = iapHelper.license
            // The trial screen is only for users who can still start a store trial and are not in
            // free mode, subscribed or grandfathered. Everyone else gets the purchase screen.
            if (license.isEligibleForPlayStoreTrial && license.isInFreeMode.not() && license.isSubscribed.not() && license.isGrandfathered.not()) {
                showTrialScreen()
            } else {
                showIAPScreen()
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private val mActionModeCallback = object : ActionMode.Callback {
        // Selection mode holds an auto-sync block and cancels any running auto sync, so items
        // cannot change under the selection. onDestroyActionMode releases the block. The increment
        // and the decrement must stay paired.
        override fun onCreateActionMode(mode: androidx.appcompat.view.ActionMode, menu: Menu): Boolean {
            incrementAutoSyncBlock()
            tryCancelAutoSync(true, false, null)

            getCurrentSelectionModeFragment()?.setInSelectionMode(true)
            getCurrentSelectionModeFragment()?.showSelectionBottomBar()

            setShouldShowFloatingActionButtons(false)
            setShouldShowCollectionsBar(false)
            layoutManager.updateFloatingActionButtons()
            layoutManager.updateCollectionsBarVisibility()

            val customView = LayoutInflater.from(this@MainLayoutActivity).inflate(R.layout.select_mode_view, mDrawerLayout, false)
            mode.customView = customView

            // The property is read once into a local, so the null check and the call use the same
            // fragment.
            val detailFragment = detailFragment
            detailFragment?.setBottomBarButtonsEnabled(false)

            return true
        }

        override fun onPrepareActionMode(mode: androidx.appcompat.view.ActionMode, menu: Menu): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: androidx.appcompat.view.ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.main_select_select_all) {
                val fragment = getCurrentSelectionModeFragment()
                if (fragment != null) {
                    fragment.toggleSelection()
                    updateSelectionLabels(fragment)
                }

                // Select-all changes the selection count, so the action mode menu is prepared
                // again.
                actionMode?.invalidate()

                return true
            }

            return false
        }

        override fun onDestroyActionMode(mode: androidx.appcompat.view.ActionMode) {
            getCurrentSelectionModeFragment()?.setInSelectionMode(false)
            getCurrentSelectionModeFragment()?.hideSelectionBottomBar()

            actionMode = null

            setShouldShowFloatingActionButtons(true)
            setShouldShowCollectionsBar(true)
            layoutManager.updateFloatingActionButtons()
            layoutManager.updateCollectionsBarVisibility()

            // The block is released only after the bars are restored, then media is matched to
            // collectibles in the background.
            decrementAutoSyncBlock()

            // lifecycleScope ties this work to the activity, so it is cancelled if the activity is
            // destroyed.
            lifecycleScope.async {
                QueryExecutor.syncMediaWithCollectibles(this@MainLayoutActivity, database)
            }

            enableShakeToShuffle()

            detailFragment?.setBottomBarButtonsEnabled(true)
        }
    }

    private val mSimpleSyncServiceListener = object : CloudSyncService.SimpleSyncServiceListener {
        override fun syncServiceWillSync(syncService: CloudSyncService) {
            Log.d(LOG, "syncServiceWillSync")
            if (isFinishing.not()) {
                showAutoSyncProgressIcon()
            }
        }

        override fun syncServiceDidSync(syncService: CloudSyncService) {
            Log.d(LOG, "syncServiceDidSync")
            // syncStopped is told whether the sync processed any local changes.
            syncStopped(if (syncService.localChangesProcessed > 0) true else false)
            // The flag is reset so the following trySyncState call does not count the earlier
            // attempt.
            didTrySyncState = false
            trySyncState(true)
            layoutManager.updateFloatingActionButtons()
        }

        override fun syncServiceDidCancel(syncService: CloudSyncService) {
            Log.d(LOG, "syncServiceDidCancel")
            syncStopped(syncService.localChangesProcessed > 0)
        }

        override fun syncServiceDidStopWithError(syncService: CloudSyncService, response: CLZResponse) {
            // After an error, auto sync stays blocked. Nothing in this listener clears the block
            // again.
            blockAutoSync = true
            syncStopped(syncService.localChangesProcessed > 0)
        }

        override fun syncServiceDidUpdateProgress(syncService: CloudSyncService, syncType: String?, totalItems: Int, currentItem: Int) {}
    }

    private val mSyncServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            // This assumes the bound service returns its own ServiceBinder. Any other binder makes
            // the cast throw.
            cloudV2SyncService = (iBinder as CloudSyncService.ServiceBinder).getService()
            cloudV2SyncService?.addSyncServiceListener(mSimpleSyncServiceListener)
            trySyncState(false)
        }

        // Android calls this only when the connection is lost, not on unbind, so the listener is
        // removed here too.
        override fun onServiceDisconnected(componentName: ComponentName) {
            cloudV2SyncService?.removeSyncServiceListener(mSimpleSyncServiceListener)
            cloudV2SyncService = null
        }
    }

    /**
     * Dialogs from the license helper are shown on this activity's fragment manager.
     */
    val accountLicenseUtil: AccountLicenseUtil = object : AccountLicenseUtil() {

        override val fragmentManager: FragmentManager
            get() = supportFragmentManager
    }

    private val mOnFilterItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val statuses = LinkedHashSet<CollectionStatus>()

            // Position 0 means all statuses and positions 1 to 6 mean one status each. This order
            // must match statusForPosition, getItem and getCount in the spinner adapter. Any other
            // position also falls back to all statuses.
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

            val oldStatuses = prefs.getSavedCollectionStatuses()
            // An empty saved set counts as "all". So picking "All" with nothing saved, including
            // the selection the spinner reports when it is first laid out, changes nothing and
            // causes no refresh.
            val compare = if (oldStatuses.isEmpty()) CollectionStatus.allStatuses() else oldStatuses
            // Preferences are written and every fragment is refreshed only when the filter really
            // changes.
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
     * The rows are fixed, one for "All" plus one per status, so data-set observers are ignored and
     * the spinner is never empty.
     */
    private val mCollectionStatusSpinnerAdapter = object : SpinnerAdapter {
        override fun registerDataSetObserver(observer: DataSetObserver) {}

        override fun unregisterDataSetObserver(observer: DataSetObserver) {}

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val statuses = prefs.getSavedCollectionStatuses()

            val view = convertView ?: layoutInflater.inflate(R.layout.main_toolbar_spinner_dropdown_item, parent, false)
            val imageView = view.findViewById<ImageView>(android.R.id.icon)
            val textView = view.findViewById<TextView>(android.R.id.text1)

            val statusView = view.findViewById<View>(R.id.collectionStatusView)
            val checkedImageView = view.findViewById<ImageView>(R.id.checkedImageView)

            if (position == 0) {
                textView.text = "All " + appConstants.collectibleNamePlural
                imageView.setImageResource(R.drawable.ic_baseline_filter_list_24)
                imageView.setBackgroundResource(0)

                val output = TypedValue()
                theme.resolveAttribute(android.R.attr.textColorPrimary, output, true)
                ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(output.data))

                // "All" is checked when more than one status is saved. A single saved status
                // instead checks its own row below.
                if (statuses.size > 1) {
                    checkedImageView.visibility = View.VISIBLE
                } else {
                    checkedImageView.visibility = View.INVISIBLE
                }

            } else {
                val status = statusForPosition(position)

                textView.text = status.prettyName
                imageView.setImageResource(status.resIDForListIcon)
                statusView?.setBackgroundResource(status.listBarColorId)

                ViewCompat.setBackground(imageView, ContextCompat.getDrawable(this@MainLayoutActivity, status.buttonBackgroundResourceId))
                // Status icons sit on a colored button background, so they are tinted white
                // instead of using the theme text color.
                ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.WHITE))

                if (statuses.size == 1 && statuses.contains(status)) {
                    checkedImageView.visibility = View.VISIBLE
                } else {
                    checkedImageView.visibility = View.INVISIBLE
                }
            }

            return view
        }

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

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            // One extra row for the "All" entry at position 0. For example, six statuses give
            // seven rows.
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

    // -----------------------------------------------------------------------------------------------------------------

    private val shakeListener = ShakeDetector.Listener {
        // A non-null mShakeTimeOutTime works as a lock. Any shake that arrives while it is set, or
        // while the barcode scanner fragment is showing, is dropped, so one shake cannot shuffle
        // twice.
        if ((mShakeTimeOutTime == null) && (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_BARCODE_SEARCH_SCANNER") == null)) { // ignore shake if we're trying to scan barcode
            layoutManager.userDidShakeDevice()

            // java.util.Timer runs its task on a background thread, so shakeTimeOut is called
            // about 1000 ms later off the main thread.
            mShakeTimeOutTime = Timer()
            mShakeTimeOutTime!!.schedule(object : TimerTask() {
                override fun run() {
                    shakeTimeOut()
                }
            }, 1000)
        } else {
            Log.d("Shake", "Ignored")
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private val mOnLayoutChangeListener = View.OnLayoutChangeListener { v, left, top, right, bottom, leftWas, topWas, rightWas, bottomWas ->
        if (left != leftWas || top != topWas || right != rightWas || bottom != bottomWas) {
            layoutManager.layoutChildViews()
            layoutManager.didChangeLayout()

            // The navigation stack needs real view sizes, so it is built once, on the first layout
            // that has bounds, and never again.
            if (didSetupNavigationStackInitially == false) {
                didSetupNavigationStackInitially = true
                layoutManager.setupNavigationStack()
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private val licenseUpdateListener = object : IapHelper.LicenseUpdateListener {
        override fun licenseDidUpdate(license: License) {
            updateBottomBars(license)
            refreshDrawerMenu(license)
            trySyncState(false)

            // The check runs until it has shown the dialog once. The early returns leave the flag
            // unset, so a later license update checks again.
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

    private val mDeterminateProgressDialogFragmentOnCancelListener = object : DeterminateProgressDialogFragment.OnCancelListener {
        override fun onProgressFragmentCancel(fragment: DeterminateProgressDialogFragment?) {
            // The dialog is matched by identity to decide which work to cancel. The !! assumes the
            // matching work fragment is still held while its dialog is showing.
            if (fragment === updateProgressFragment) {
                updateFromCoreFragment!!.cancel()
            } else if (fragment === removeProgressFragment) {
                deleteWorkFragment!!.cancel()
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    interface SelectionModeFragment {
        val allCollectibles: TIntList
        val selectedCollectibles: TIntList

        val fragment: Fragment

        var numSelected: Int

        fun toggleSelection()

        fun setInSelectionMode(inSelectionMode: Boolean)
        fun showSelectionBottomBar()
        fun hideSelectionBottomBar()

        fun areAllCollectiblesSelected(): Boolean
        fun setSelectButtonToSelectAll()
        fun setSelectButtonToSelectNone()
    }

    // -----------------------------------------------------------------------------------------------------------------

    private val mYoutubeFullscreenListener = object : DetailWebView.OnYoutubeFullscreenListener {
        override fun onYoutubeFullscreen(youtubeView: View, callback: WebChromeClient.CustomViewCallback) {
            val youTubeFragment = YouTubeFragment()
            youTubeFragment.setYoutubeView(youtubeView)
            youTubeFragment.setYoutubeCallback(callback)

            // The YouTube fragment goes on the back stack, so the back button leaves full screen.
            supportFragmentManager
               .beginTransaction()
               .add(android.R.id.content, youTubeFragment, "FRAGMENT_TAG_YOUTUBE")
               .addToBackStack("youtubebackstack")
               .commit()
        }

        override fun onYoutubeClose() {
            Log.d(LOG, "close")
            // The stack is popped only while the YouTube fragment exists, so a close never pops an
            // unrelated entry.
            if (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_YOUTUBE") != null) {
                supportFragmentManager.popBackStack()
            }
        }
    }

    private val mSelectionModeListener = object : CollectibleListFragment.SelectionModeListener {

        override fun selectAllButtonPushed(collectibleListFragment: CollectibleListFragment) {
            collectibleListFragment.toggleSelection()

            updateSelectionLabels(collectibleListFragment)
        }

        override fun menuButtonPushed(collectibleListFragment: CollectibleListFragment, menuButton: Button) {
            showListSelectionMenuFrom(collectibleListFragment, menuButton, collectibleListFragment.selectedCollectibles)
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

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
            // A change in the selection can change the action mode menu, so it is prepared again.
            this@MainLayoutActivity.actionMode?.invalidate()
        }

        override fun didSetNumberOfHorizontalThumbs(value: Int) {
            // The thumbnail count is stored per orientation. Anything that is not portrait,
            // including an undefined orientation, uses the landscape value.
            val currentOrientation = resources.configuration.orientation
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                prefs.setNumberOfThumbsInThumbnailViewPortrait(value)
            } else {
                prefs.setNumberOfThumbsInThumbnailViewLandscape(value)
            }
        }

        override val numberOfHorizontalThumbs: Int
            get() {
                val currentOrientation = resources.configuration.orientation
                return if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    prefs.getNumberOfThumbsInThumbnailViewPortrait()
                } else {
                    prefs.getNumberOfThumbsInThumbnailViewLandscape()
                }
            }
    }

    private val mOpenSubscriptionScreenListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener {
        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            showIAPScreen()
        }
    }

    private val mDuplicateCollectiblesListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener {
        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            // Selection mode ends before any checks, so it closes even when duplication is
            // refused.
            endSelectionMode()

            // This is the same invalid-password test used in licenseDidUpdate: a recorded invalid
            // password, or a user name with no access token.
            if (QueryExecutor.getDidEncounterInvalidPassword() || (!prefs.getClzUserName().isNullOrEmpty() && prefs.getAccessToken().isEmpty())) {
                accountLicenseUtil.showInvalidPasswordDialog()
                return
            }

            val license = iapHelper.license
            val numberToCopy = collectiblesToDuplicate.size()
            // The checks run in order: expired license, then trial eligibility, then the free-mode
            // cap, then an empty selection. Only the first match takes effect.
            if (license.isExpired && !license.isGrandfathered) {
                showIAPScreen()
            } else if (license.isEligibleForPlayStoreTrial && license.isInFreeMode.not() && license.isSubscribed.not() && license.isGrandfathered.not()) {
                showTrialScreen()
            } else if (license.isInFreeMode && database.getTotalNumberOfCollectibles() + numberToCopy > appConstants.freeModeMaxCollectibles) {
                showIAPScreen()
            } else if (numberToCopy > 0) {
                val workFragment = getNewDuplicateWorkFragment(duplicateWorkFragmentListener)
                supportFragmentManager.beginTransaction().add(workFragment, "FRAGMENT_TAG_DUPLICATE").commit()

                workFragment.duplicate(collectiblesToDuplicate)
            }
            // The pending list is cleared on every path except the invalid-password return.
            collectiblesToDuplicate = TIntArrayList(0)
        }
    }

    private val mCameraPermissionDialogListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener {
        override fun onPositiveButtonClicked(fragment: ThreeButtonDialogFragment) {
            val cameraPermission = Manifest.permission.CAMERA
            ActivityCompat.requestPermissions(this@MainLayoutActivity, arrayOf(cameraPermission), 241)
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private var currentSelectionModeFragment: SelectionModeFragment? = null

    // -----------------------------------------------------------------------------------------------------------------

    private inner class CollectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val collectionIconImageView: ImageView = view.findViewById(R.id.collectionIconImageView)
        val collectionNameTextView: TextView = view.findViewById(R.id.collectionNameTextView)
    }

    internal var subCollections = emptyList<SubCollectionBase>()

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

            // A resource id of 0 or less means the collection has no icon. The view is removed
            // from the layout so the name moves left.
            if (imageResourceId > 0) {
                holder.collectionIconImageView.visibility = View.VISIBLE
                holder.collectionIconImageView.setImageResource(imageResourceId)
            } else {
                holder.collectionIconImageView.visibility = View.GONE
            }

            holder.collectionNameTextView.text = subCollection.displayName

            // The current collection is highlighted, and its icon takes the same tint as its text.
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

            // A new listener is set on each bind, so a recycled row never keeps the collection it
            // showed before.
            holder.itemView.setOnClickListener { didSelectSubCollection(subCollection) }
        }
    }

    private val manageCollectionsActivityResultCallBack = ActivityResultCallback<Boolean>() { collectionsChanged ->
        if (collectionsChanged) {
            refreshAllFragments()
        }
    }

    private val freeModeActivityResultCallback = ActivityResultCallback<Boolean>() { licenseChanged ->
        if (licenseChanged) {
            updateBottomBars(iapHelper.license)
        }
    }

    companion object {
        private val LOG = MainLayoutActivity::class.java.simpleName
    }
}
