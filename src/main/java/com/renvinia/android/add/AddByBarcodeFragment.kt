/*
 * Runs the add-by-barcode tab, which has two sub-tabs. The scan sub-tab shows a camera scanner and
 * the search queue in a draggable split view. The manual sub-tab stacks a typed-entry field, the
 * queue list and a keyboard placeholder vertically. Barcodes from the scanner callback or the
 * manual-entry listener pass subclass-supplied duplicate and validity checks, are appended to
 * coreSearchList as searches, and run a query in lifecycleScope whose parsed results are stored on
 * the search before the queue is saved to disk. The queue is read from the persister in onCreate,
 * before any child fragment receives it, and each removal or clear rewrites the file. Whether the
 * camera runs depends on mIsActive, mBlockScanning, the current sub-tab, the camera permission and
 * the child back stack.
 */
package com.renvinia.android.add

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.activity.AddAutoActivity
import com.renvinia.android.edit.removeFromParent
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.showSafely
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.ObjectPersister
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.getLastAddByBarcodeTab
import com.renvinia.android.util.getShouldShowAddAutoOnboardingScanBarcode
import com.renvinia.android.util.getShouldShowAddAutoOnboardingTypeBarcode
import com.renvinia.android.util.setLastAddByBarcodeTab
import com.renvinia.android.util.setShouldShowAddAutoOnboardingScanBarcode
import com.renvinia.android.util.setShouldShowAddAutoOnboardingTypeBarcode
import com.renvinia.android.view.DraggableSplitView
import com.renvinia.android.view.DraggableSplitViewOrientation
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch
import org.apache.commons.collections4.ListUtils

/**
 * Generic over CS so that coreSearchList, createSearch, doSearch and showSubmitBarcodeScreen all
 * share one concrete search type. The fragment itself is registered as the scanner's capture
 * listener, the queue list's listener, the child back-stack listener and the core-fragment
 * listener.
 */
abstract class AddByBarcodeFragment<CS: CoreSearch> : AddTabFragment(), BarcodeScanFragment.BarcodeCaptureListener, CoreSearchFragment.CoreSearchFragmentListener, FragmentManager.OnBackStackChangedListener, CoreFragment.CoreFragmentListener {
    // State
    private var mIsActive: Boolean = false
    /**
     * Computed once in onCreate. smallestScreenWidthDp is the shorter screen side, so the value
     * does not change on rotation. For example, a device with an 800 dp shorter side gets the
     * vertical split in landscape, while a 411 dp phone always gets the horizontal one.
     */
    private var inTabletMode: Boolean = false

    /**
     * The onboarding card currently attached inside the queue list view, if any. updateTabMode
     * removes it on every call and doSearch removes it on the first search, so at most one card
     * from this class is attached at a time.
     */
    protected var currentOnboardingView: View? = null

    // Dependencies
    internal lateinit var appConstants: AppConstants
    private lateinit var prefs: Prefs
    private lateinit var filePathHelper: FilePathHelper
    /**
     * Receives selection changes, loading state and response errors. Every use is null-safe, so
     * the fragment keeps working before a listener is attached.
     */
    var addTabListener: AddAutoActivity.AddTabListener? = null
        internal set
    private lateinit var iapHelper: IapHelper

    private lateinit var inputMethodManager: InputMethodManager

    private lateinit var vibrator: Vibrator

    /**
     * Assigned in onViewCreated, not onCreate. For that reason onResume, willBecomeActive,
     * willBecomeInactive and setBlockScanning check isInitialized before touching it.
     */
    protected lateinit var barcodeScanFragment: BarcodeScanFragment

    /**
     * Assigned in onCreate, either from the instance the child FragmentManager restored under
     * FRAGMENT_TAG_MANUAL_INPUT or from a new one.
     */
    protected lateinit var manualEntryFragment: BarcodeManualInputFragment

    /**
     * The in-memory queue and the value written by saveQueue. loadQueue replaces it wholesale.
     * Each mutation here is followed by setCoreItemsLol or addCoreItemsAndScrollDownLol so the
     * list view reflects it.
     */
    protected var coreSearchList: MutableList<CS> = mutableListOf()
    /**
     * Assigned in onViewCreated. updateTabMode and the list callbacks depend on it, so they must
     * not run before the view exists.
     */
    protected lateinit var coreSearchFragment: AddAutoBarcodeQueueInterface

    /**
     * Raised for 1500 ms after each newly accepted scan by a one-shot timer in onBarcodeRead.
     */
    private var mScanTimeOut: Boolean = false
    /**
     * Set by setBlockScanning. While true, onResume and onBackStackChanged will not restart the
     * scanner.
     */
    private var mBlockScanning: Boolean = false

    // Views
    private lateinit var isbnModeTablayout: TabLayout
    private lateinit var isbnModeBarcodeTab: TabLayout.Tab
    private lateinit var isbnModeManualInputTab: TabLayout.Tab
    private lateinit var instructionsTextView: TextView

    /**
     * Built in code in onViewCreated rather than inflated. updateTabMode fills it with the manual
     * input view, the queue list and the keyboard placeholder in that vertical order.
     */
    protected lateinit var manualEntryLinearLayout: LinearLayout
    /**
     * An empty container appended below the queue list in manual mode.
     */
    protected lateinit var keyboardContainerFrameLayout: FrameLayout

    private var rootFrameLayout: FrameLayout? = null

    /**
     * Registered in onCreate because activity-result launchers must be registered before the
     * fragment starts. Launched from checkCameraPermissions and from the rationale dialog's
     * positive button.
     */
    private lateinit var cameraPermissionRequestLauncher: ActivityResultLauncher<String>
    /**
     * The single slot that updateTabMode fills with either draggableSplitView or
     * manualEntryLinearLayout.
     */
    private lateinit var fragmentHostFrameLayout: FrameLayout

    /**
     * Built fresh in each onViewCreated and attached only by updateTabMode in scan mode. There it
     * holds the scanner as first controller and the queue's resizable controller as second.
     */
    protected lateinit var draggableSplitView: DraggableSplitView

    /**
     * The four sound IDs stay 0 until onCreate loads the raw resources. They are played in
     * onBarcodeRead and after each successful search.
     */
    protected var mBeepSoundID: Int = 0
    protected var mNoResultsBeepId: Int = 0
    protected var mSingleResultBeepId: Int = 0
    protected var mMultipleResultsBeepId: Int = 0
    protected lateinit var soundPool: SoundPool

    /**
     * Reads and writes the queue at the path from getSearchQueuePersistFileString. It must exist
     * before loadQueue runs.
     */
    private lateinit var mSearchQueuePersister: ObjectPersister<List<CS>>

    /**
     * Null means no layout has been applied to the current view. onDestroyView resets it, so the
     * next onResume re-applies the saved sub-tab. updateTabMode compares against it to decide
     * whether views must be moved.
     */
    protected var currentBarcodeTab: SubTab? = null

    /**
     * The search handed to the submit-barcode screen, set just before showSubmitBarcodeScreen is
     * called.
     */
    protected var mCurrentMissingBarcodeSearch: CS? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The dependencies are fetched first because getSearchQueuePersistFileString below reads
        // filePathHelper.
        prefs = CLZApplication.instance.prefs
        filePathHelper = CLZApplication.instance.filePathHelper
        iapHelper = CLZApplication.instance.iapHelper
        appConstants = CLZApplication.instance.appConstants

        inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // For example, a large tablet with smallestScreenWidthDp 800 counts as tablet mode, while
        // 600 does not.
        inTabletMode = resources.configuration.smallestScreenWidthDp >= 720

        // On grant, the scanner is started through its willBecomeActive. On denial, a dialog
        // points the user to the system settings instead of asking again.
        cameraPermissionRequestLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                barcodeScanFragment.willBecomeActive()
            } else {
                val dialogFragment2 = ThreeButtonDialogFragment.newInstance("No Camera Permissions", "Please enable camera permission in the Android settings app")
                dialogFragment2.showSafely(childFragmentManager)
            }
        }

        mSearchQueuePersister = ObjectPersister(getSearchQueuePersistFileString())
        // Loaded here, before onViewCreated, so the queue fragment created there receives the
        // saved entries.
        loadQueue()

        // Set up sound pool
        soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        mBeepSoundID = soundPool.load(getActivity(), R.raw.beep, 1)
        mNoResultsBeepId = soundPool.load(getActivity(), R.raw.beep_noresults, 1)
        mSingleResultBeepId = soundPool.load(getActivity(), R.raw.beep_singleresult, 1)
        mMultipleResultsBeepId = soundPool.load(getActivity(), R.raw.beep_multiresults, 1)

        // Removed again in onDestroy, so every child push or pop during the fragment's life stops
        // or restarts the scanner.
        childFragmentManager.addOnBackStackChangedListener(this)

        // The tag lookup reuses an instance restored after recreation, so a second copy is not
        // added. A new one is added without a container, so its view is created but attached
        // nowhere; updateTabMode later places that view inside manualEntryLinearLayout.
        // executePendingTransactions makes the add take effect before the listener is set.
        val manualFragment = (childFragmentManager.findFragmentByTag(FRAGMENT_TAG_MANUAL_INPUT) as? BarcodeManualInputFragment) ?: let {
            val f = getNewManualInputFragment()
            childFragmentManager
                .beginTransaction()
                .add(f, FRAGMENT_TAG_MANUAL_INPUT)
                .commit()
            childFragmentManager.executePendingTransactions()
            f
        }
        // Set on both paths because a restored instance does not carry this reference.
        manualFragment.listener = barcodeManualInputFragmentListener
        this.manualEntryFragment = manualFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_by_barcode, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Restarts the camera only if the tab is active, scanning is not blocked and the scanner
        // exists. On the first resume after recreation, the scanner is not yet initialized.
        if (mIsActive && !mBlockScanning && ::barcodeScanFragment.isInitialized) {
            barcodeScanFragment.willBecomeActive()
        }
        addTabListener?.didChangeSelection(this)
        // addTab selects the first tab automatically, and the tab listener is added only
        // afterwards. If SCAN was saved, selectTab on the already-selected tab fires only the
        // reselect no-op, so the explicit updateTabMode below does the layout. If MANUAL was
        // saved, the listener lays out first, and the explicit call then skips the view swap and
        // only rebuilds onboarding.
        if(currentBarcodeTab == null) {
            val lastBCTab = getLastAddByBarcodeTab(prefs);
            when(lastBCTab) {
                SubTab.SCAN -> isbnModeTablayout.selectTab(isbnModeBarcodeTab)
                SubTab.MANUAL -> isbnModeTablayout.selectTab(isbnModeManualInputTab)
            }
            updateTabMode(lastBCTab)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the next view's first onResume rebuilds the layout instead of assuming the
        // old views are attached.
        currentBarcodeTab = null
    }

    override fun onDestroy() {
        super.onDestroy()
        childFragmentManager.removeOnBackStackChangedListener(this)
        soundPool.release()
        // The queue is written here only when the activity is finishing. Every queue mutation
        // elsewhere already saves immediately.
        if (activity?.isFinishing ?: false) {
            saveQueue()
        }
    }

    /**
     * Detaches every movable view from its current parent and reattaches them for the requested
     * mode. The detach step is needed because a view with a parent cannot be added to another one.
     * The onboarding card is rebuilt on every call, even when the tab is unchanged.
     */
    private fun updateTabMode(tabMode: SubTab) {
        val ctx = this.context ?: return

        if (this.currentBarcodeTab != tabMode) {

            // The camera is stopped before rearranging. Only the scan branch restarts it, and only
            // when active and already permitted.
            barcodeScanFragment.stopScanning()

            manualEntryFragment.view?.let { it.removeFromParent() }
            coreSearchFragment.getFragment().view?.let { it.removeFromParent() }
            keyboardContainerFrameLayout.removeFromParent()
            manualEntryLinearLayout.removeFromParent()
            draggableSplitView.removeFromParent()
            // Both controllers are cleared here and set again only in the scan branch, so in
            // manual mode the split view drives neither fragment.
            draggableSplitView.firstController = null
            draggableSplitView.secondController = null
            when (tabMode) {
                SubTab.SCAN -> {
                    fragmentHostFrameLayout.addView(draggableSplitView)
                    draggableSplitView.firstController = barcodeScanFragment
                    draggableSplitView.secondController = coreSearchFragment.getResizableController()
                    // Only checks the permission. Requesting it is left to checkCameraPermissions,
                    // called from willBecomeActive.
                    if (mIsActive && (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        barcodeScanFragment.startScanning()
                    }

                    // Hide keyboard
                    view?.let {
                        inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
                    }
                }

                SubTab.MANUAL -> {
                    run {
                        fragmentHostFrameLayout.addView(manualEntryLinearLayout)

                        manualEntryFragment.view?.let {
                            it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            manualEntryLinearLayout.addView(it)
                        }

                        // The queue list gets height 0 with weight 1, so it fills the space
                        // between the wrap-content entry field above and the keyboard placeholder
                        // below. The placeholder is added only when the list view is a ViewGroup.
                        if (coreSearchFragment.getFragment().view is ViewGroup) {
                            val listView = coreSearchFragment.getFragment().view as ViewGroup
                            listView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply { weight = 1f }
                            manualEntryLinearLayout.addView(listView)

                            val kbDummy = keyboardContainerFrameLayout
                            kbDummy.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            manualEntryLinearLayout.addView(kbDummy)
                        }
                    }
                }
            }

            if (mIsActive && getShouldShowKeyboardOnManualInputSwitch() && tabMode == SubTab.MANUAL) {
                // Posted so focusing runs after the newly attached views have been laid out.
                view?.post(Runnable {
                    manualEntryFragment.focusKeyboardOnSearchField(true)
                })
            }
        }

        currentOnboardingView?.let {
            it.removeFromParent()
        }
        currentOnboardingView = null

        // Onboarding cards are added inside the queue fragment's own root view, so they are
        // skipped when that view is missing or is not a ViewGroup.
        val listView = if(coreSearchFragment.getFragment().view is ViewGroup) coreSearchFragment.getFragment().view as ViewGroup else null

        instructionsTextView.text = getInstructionTextForTab(tabMode);

        if (tabMode == SubTab.SCAN) {
            // Show "Scan a Barcode" onboarding view if prefs say so
            if (coreSearchList.isEmpty() && listView != null) {
                // Shown only while the queue is empty and the preference is still set. Tapping
                // dismiss clears the preference, so the card never returns for this sub-tab.
                if (getShouldShowAddAutoOnboardingScanBarcode(prefs)) {
                    val layout = LayoutInflater.from(ctx).inflate(R.layout.addauto_onboarding_layout_no_arrow, listView, false)

                    val descriptionTextView = layout.findViewById<TextView>(R.id.onboardingTextView)
                    descriptionTextView.text = onboardingTextForTab(tabMode);

                    val dismissButton = layout.findViewById<TextView>(R.id.onboardingDismissButton)

                    dismissButton.setOnClickListener {
                        setShouldShowAddAutoOnboardingScanBarcode(prefs, false)
                        layout.removeFromParent()
                    }

                    val layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP

                    layout.layoutParams = layoutParams

                    listView.addView(layout)

                    currentOnboardingView = layout
                }
            }
        }
        else if (tabMode == SubTab.MANUAL) {
            if (coreSearchList.isEmpty() && listView != null) {
                if (getShouldShowAddAutoOnboardingTypeBarcode(prefs)) {
                    val layout = LayoutInflater.from(ctx).inflate(R.layout.addauto_onboarding_layout_left_up, listView, false)

                    val descriptionTextView = layout.findViewById<TextView>(R.id.onboardingTextView)
                    descriptionTextView.text = onboardingTextForTab(tabMode)

                    val dismissButton = layout.findViewById<TextView>(R.id.onboardingDismissButton)

                    dismissButton.setOnClickListener {
                        setShouldShowAddAutoOnboardingTypeBarcode(prefs, false)
                        layout.removeFromParent()
                    }

                    val layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    // The manual-mode card is offset 16 dp from the top and left, converted to
                    // pixels, while the scan-mode card is centred at the top.
                    layoutParams.topMargin = CLZUtils.convertDpToPixel(16)
                    layoutParams.leftMargin = CLZUtils.convertDpToPixel(16)

                    layout.layoutParams = layoutParams

                    listView.addView(layout)

                    currentOnboardingView = layout
                }
            }
        }

        // Recorded last so that the view-swap check at the top compares against the previous tab.
        this.currentBarcodeTab = tabMode
    }


    /**
     * Subclasses supply titles, texts, the scanner class, child fragments, validation, and the
     * detail and submit screens.
     */
    abstract override fun getAddTabTitle(): String
    abstract fun getTabTitleForTab(tab: SubTab): String
    abstract val barcodeScanClass: Class<out BarcodeScanFragment>
    abstract fun getInstructionTextForTab(tab: SubTab): String
    abstract fun onboardingTextForTab(tab: SubTab): CharSequence

    abstract fun getShouldShowKeyboardOnManualInputSwitch(): Boolean

    abstract fun getNewManualInputFragment(): BarcodeManualInputFragment
    abstract fun getNewCoreSearchFragment(): AddAutoBarcodeQueueInterface

    abstract fun dismissDetailSheet()
    protected abstract fun showDetailSheetForSearchResult(result: CoreSearchResult)


    /**
     * Open so a subclass can keep its queue in a different file. It runs in onCreate, after
     * filePathHelper is assigned.
     */
    protected open fun getSearchQueuePersistFileString(): String {
        return filePathHelper.getSearchQueueFileString()
    }

    override fun getFragment(): Fragment {
        return this
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize views and fragments
        var barcodeFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_SCANNER) as? BarcodeScanFragment
        if (barcodeFragment == null) {
            val fragmentClass: Class<out BarcodeScanFragment> = barcodeScanClass
            barcodeFragment = fragmentClass.newInstance()
            childFragmentManager
                .beginTransaction()
                .add(barcodeFragment, FRAGMENT_TAG_SCANNER)
                .commitNow()
        }

        barcodeFragment.setBarcodeCaptureListener(this)
        // The manual-focus preference is re-read on each view creation.
        barcodeFragment.isManualFocusEnabled = prefs.getManualFocusEnabled()

        this.barcodeScanFragment = barcodeFragment

        var queueFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_SEARCHES) as? AddAutoBarcodeQueueInterface
        if (queueFragment == null) {
            queueFragment = getNewCoreSearchFragment()
            // The queue was already loaded from disk in onCreate, before setCoreItemsLol below
            // hands coreSearchList to the list.
            childFragmentManager
                .beginTransaction()
                .add(queueFragment.getFragment(), FRAGMENT_TAG_SEARCHES)
                .commitNow()
        }

        // The listeners are re-bound on both the restored and the new path, since a restored
        // instance does not hold references to this fragment.
        queueFragment.setListener(this)
        queueFragment.setCoreItemsLol(coreSearchList)
        queueFragment.setCoreFragmentListener(this)
        this.coreSearchFragment = queueFragment

        draggableSplitView = DraggableSplitView(view.context)
        draggableSplitView.setListener(splitListener)
        // Both drag handles are inflated up front, so switching the split orientation does not
        // require new inflation.
        draggableSplitView.horizontalDragView = LayoutInflater.from(view.context).inflate(R.layout.view_drag_horizontal, draggableSplitView, false)
        draggableSplitView.verticalDragView = LayoutInflater.from(view.context).inflate(R.layout.view_drag_vertical, draggableSplitView, false)

        rootFrameLayout = view.findViewById(R.id.rootFrameLayout)
        isbnModeTablayout = view.findViewById(R.id.isbnModeTablayout)
        // Tabs are added in SubTab order, so position 0 is SCAN and position 1 is MANUAL. The tab
        // listener below relies on this ordering.
        isbnModeBarcodeTab = isbnModeTablayout.newTab().apply { text = getTabTitleForTab(SubTab.SCAN)}
        isbnModeTablayout.addTab(isbnModeBarcodeTab)
        isbnModeManualInputTab = isbnModeTablayout.newTab().apply { text = getTabTitleForTab(SubTab.MANUAL)}
        isbnModeTablayout.addTab(isbnModeManualInputTab)

        instructionsTextView = view.findViewById(R.id.instructionsTextView)

        manualEntryLinearLayout = LinearLayout(view.context)
        fragmentHostFrameLayout = view.findViewById(R.id.fragmentHostFrameLayout)
        manualEntryLinearLayout.orientation = LinearLayout.VERTICAL
        // A tablet in landscape gets a vertical split. Every other case, including a tablet in
        // portrait, gets a horizontal one.
        if (inTabletMode && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            draggableSplitView.orientation = DraggableSplitViewOrientation.VERTICAL
        } else {
            draggableSplitView.orientation = DraggableSplitViewOrientation.HORIZONTAL
        }

        keyboardContainerFrameLayout = FrameLayout(view.context)

        setTabWidthAsWrapContent(isbnModeTablayout, 0)
        setTabWidthAsWrapContent(isbnModeTablayout, 1)

        isbnModeTablayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Maps the tab position to a sub-tab; for example, position 1 gives ORDERED[1],
                // which is MANUAL. The choice is saved before the layout changes, so onResume
                // restores it later.
                val newTabMode = SubTab.ORDERED[isbnModeTablayout.selectedTabPosition]
                // Save Tab
                setLastAddByBarcodeTab(prefs, newTabMode)
                updateTabMode(newTabMode)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // no-op
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // no-op
            }
        })
    }


    /// Onboarding View

    override fun getGetOnboardingLayoutId(): Int {
        TODO("Not yet implemented")
    }

    /**
     * A fixed 32 dp offset returned through the onboarding interface. The cards that updateTabMode
     * builds set their own margins.
     */
    override fun getOnboardingLeftMarginDp(): Int {
        return 32
    }

    override fun getOnboardingTopMarginDp(): Int {
        return 32
    }

    override fun getOnboardingText(): String {
        TODO("Not yet implemented")
    }

    /**
     * Onboarding for this tab is hosted by the queue fragment.
     */
    override fun getFragmentForOnboarding(): OnboardingViewAddable {
        return coreSearchFragment.getOnboardingViewAddable()
    }


    override fun didChangeSelection(fragment: CoreSearchFragment<*>?) {
        addTabListener?.didChangeSelection(this)
    }

    /**
     * When the split view starts or ends a drag, the list is re-fed the current queue and any
     * action mode is ended. The activity check skips this once the fragment is detached.
     */
    private val splitListener = object : DraggableSplitView.Listener {
        override fun videoZoomBegan() {
            if (getActivity() != null) {
                coreSearchFragment.setCoreItemsLol(coreSearchList)
                coreSearchFragment.stopActionMode()
            }
        }

        override fun videoZoomEnded() {
            if (getActivity() != null) {
                coreSearchFragment.setCoreItemsLol(coreSearchList)
                coreSearchFragment.stopActionMode()
            }
        }
    }

    /**
     * Also reported as the unsaved-result count.
     */
    fun getNumberOfSearchesInQueue(): Int {
        return coreSearchList.size
    }

    override fun userDidDismissOnboardingView() {
    }

    /**
     * Returns true only when a child entry was actually popped. Popping after state is saved would
     * throw, so that case returns false and leaves back handling to the caller.
     */
    override fun popBackStack(): Boolean {
        if (!isAdded) {
            return false
        }

        val currentNumberOfEntries: Int = childFragmentManager.getBackStackEntryCount()
        if (currentNumberOfEntries > 0 && !childFragmentManager.isStateSaved()) {
            childFragmentManager.popBackStack()
            return true
        } else {
            return false
        }
    }

    override fun setAddTabListener(addTabListener: AddAutoActivity.AddTabListener?) {
        this.addTabListener = addTabListener
    }

    /**
     * checkCameraPermissions may show a rationale dialog or launch the system request as a side
     * effect. The scanner starts here only when permission is already granted; a later grant
     * starts it through the launcher callback.
     */
    override fun willBecomeActive() {
        mIsActive = true

        if (checkCameraPermissions() && ::barcodeScanFragment.isInitialized) {
            barcodeScanFragment.willBecomeActive()
        }

        addTabListener?.didChangeSelection(this)

        // Only the scan sub-tab hides the keyboard. The manual sub-tab keeps it for typing.
        if (currentBarcodeTab == SubTab.SCAN) {
            // Hide keyboard
            view?.let { view ->
                view.windowToken?.let { windowToken ->
                    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        }
    }

    /**
     * Leaves mBlockScanning unchanged, so blocking and activity state stay independent.
     */
    override fun willBecomeInactive() {
        mIsActive = false

        if (::barcodeScanFragment.isInitialized) {
            barcodeScanFragment.willBecomeInactive()
        }
    }

    override fun onBarcodeRead(captureFragment: BarcodeScanFragment, barcode: String) {
        val ctx = this.context ?: return

        // The onboarding card is hidden even when the read turns out to be a duplicate.
        hideOnboardingView()

        Log.d("SCAN", barcode)

        // ignore barcodes that are already in the queue
        if (doesBarcodeSearchExist(coreSearchList, barcode)) {
            return
        }

        mScanTimeOut = true
        // A daemon timer is created per accepted scan. Its task lowers the flag after 1500 ms and
        // cancels its own timer so the thread ends.
        val timer = Timer(true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                mScanTimeOut = false
                timer.cancel()
            }
        }, 1500)

        if (prefs.getScanVibrateEnabled()) {
            // Vibrates for 500 ms. Feedback comes before the validity check, so an invalid barcode
            // still vibrates and beeps before its error message appears.
            vibrator.vibrate(500)
        }

        if (prefs.getScanSoundEnabled()) {
            soundPool.play(mBeepSoundID, 1f, 1f, 1, 0, 1f)
        }

        if (isValidBarcodeForSearch(barcode)) {
            doSearch(ctx, createSearch(barcode))
        } else {
            showErrorMessageForInvalidBarcode(barcode)
        }
    }

    override fun didPushManualInputButton(captureFragment: BarcodeScanFragment) {

    }

    /**
     * Called by loadQueue with the freshly loaded list. The body is empty.
     */
    protected fun didLoadQueue(queue: List<CS>) {
    }

    abstract fun handleErrorResponse(thisSearch: CoreSearch?, response: CLZResponse?): Boolean

    protected fun canSubmit(thisSearch: CoreSearch): Boolean {
        return thisSearch.canSubmit()
    }

    /**
     * A hook that runs only after a successful search that cannot be submitted, once decoding has
     * resumed.
     */
    open fun coreSearchDidEnd(thisSearch: CS, response: CLZResponse) {
    }

    protected abstract fun showErrorMessageForInvalidBarcode(query: String)

    abstract fun getSearchForBarcode(searches: List<CS>, query: String): CoreSearch?

    open fun doSearch(ctx: Context, thisSearch: CS) {
        currentOnboardingView?.let {
            it.removeFromParent()
        }
        currentOnboardingView = null

        addTabListener?.shouldShowLoading()

        barcodeScanFragment.pauseDecoding()

        thisSearch.setIsSearching(true)
        coreSearchList.add(thisSearch)
        coreSearchFragment.addCoreItemsAndScrollDownLol(CLZUtils.wrapInList(thisSearch))

        val searchParameters: CoreSearchParameters = thisSearch.coreSearchParameters ?: return

        lifecycleScope.launch {

            // perform search
            val result = QueryExecutor.mangledQuery(
                ctx,
                appConstants.getConnectUtilAppName(),
                prefs,
                searchParameters.searchUrlString,
                searchParameters.xmlQueryString,
                CoreSearch.CoreSearchResponseParser()
            ) as CLZResponse

            addTabListener?.shouldHideLoading()

            // The subclass gets the first chance to handle an error. Only errors it rejects are
            // passed to the listener.
            if (result.isError) {
                val handled = handleErrorResponse(thisSearch, result)
                if (!handled) {
                    addTabListener?.handleResponseError(result)
                }
            } else {
                // set search results
                val results: ArrayList<CoreSearchResult> = searchParameters.parseSearchResultsFromXml((result.result ?: ""))
                thisSearch.coreSearchResults = results
                thisSearch.resultXml = result.result

                // Save new queue items to disk
                saveQueue()

                addTabListener?.didChangeSelection(this@AddByBarcodeFragment)

                // On the submit path, this method leaves decoding paused and records the search
                // before opening the submit screen.
                if (canSubmit(thisSearch)) {
                    mCurrentMissingBarcodeSearch = thisSearch
                    // show alert
                    showSubmitBarcodeScreen(thisSearch)
                } else {
                    barcodeScanFragment.resumeDecoding()
                    coreSearchDidEnd(thisSearch, result)
                }

                if (prefs.getScanSoundEnabled()) {
                    // The result count picks the sound: 0 plays the no-results beep, 1 plays the
                    // single-result beep, and 3 plays the multiple-results beep. A null list
                    // counts as 0.
                    val thisSearchResults = ListUtils.emptyIfNull(thisSearch.coreSearchResults)
                    if(thisSearchResults.size == 0) {
                        soundPool.play(mNoResultsBeepId, 1f, 1f, 1, 0, 1f)
                    } else if (thisSearchResults.size == 1) {
                        soundPool.play(mSingleResultBeepId, 1f, 1f, 1, 0, 1f)
                    } else {
                        soundPool.play(mMultipleResultsBeepId, 1f, 1f, 1, 0, 1f)
                    }
                }
            }

            // Runs after both the error and the success branch, so the row always stops showing as
            // searching and is redrawn.
            thisSearch.setIsSearching(false)
            coreSearchFragment.reloadCellForSearch(thisSearch)
        }
    }

    protected abstract fun createSearch(query: String): CS

    override fun didSelectNoResults(fragment: CoreSearchFragment<*>?, coreSearch: CoreSearch) {
        if (canSubmit(coreSearch)) {
            // Ignored while the list is in action mode. Otherwise the tab is made inactive, which
            // stops the scanner, before the submit screen opens.
            if (!this.isInActionMode()) {
                mCurrentMissingBarcodeSearch = coreSearch as CS

                this.willBecomeInactive()
                showSubmitBarcodeScreen(coreSearch as CS)
            }
        }
    }

    protected abstract fun showSubmitBarcodeScreen(thisSearch: CS)

    override fun didSelectSearch(fragment: CoreSearchFragment<*>?, thisSearch: CoreSearch) {
        // Opens only the first result. Null or empty results do nothing.
        val results = thisSearch.coreSearchResults ?: return
        if (results.isEmpty()) {
            return
        }

        val soleSearchResult = results[0]
        this.didSelectSearchResult(fragment, soleSearchResult)
    }

    override fun didSelectSearchResult(fragment: CoreSearchFragment<*>?, result: CoreSearchResult) {
        val ctx = this.context ?: return

        // TextUtils.isEmpty treats null as empty, so a result without detail XML first fetches its
        // details and is shown only if that fetch succeeds.
        if (TextUtils.isEmpty(result.resultXML)) {
            addTabListener?.shouldShowLoading()

            lifecycleScope.launch {
                val response = result.searchDetails(ctx, iapHelper, prefs, appConstants)

                addTabListener?.shouldHideLoading()

                if (response.isError) {
                    addTabListener?.handleResponseError(response)
                } else {
                    showDetail(result)
                }
            }
        } else {
            showDetail(result)
        }
    }

    /**
     * Clears the queue and updates the fragment passed in. The file is then rewritten as empty.
     */
    override fun shouldClearQueue(coreSearchFragment: CoreSearchFragment<*>) {
        coreSearchList.clear()

        coreSearchFragment.setCoreItemsLol(coreSearchList)
        coreSearchFragment.stopActionMode()
        addTabListener?.didChangeSelection(this)

        saveQueue()
    }

    override fun isInActionMode(): Boolean {
        return coreSearchFragment.isInActionMode()
    }

    override fun setInstaSearchParameters(coreSearchParamName: String?, searchParamAsString: String?) {

    }

    override fun isLoading(): Boolean {
        return false
    }

    override fun shouldShowFullCover(coreSearchResultsFragment: CoreSearchFragment<*>, coverUrlString: String, sourceViewForAnimation: View) {
        addTabListener?.shouldShowFullCover(this, coverUrlString, sourceViewForAnimation)
    }

    override fun shouldShowAddAutoCollectionStatusDialogFragment(sourceViewForAnimation: View) {
        addTabListener?.shouldShowAddAutoCollectionStatusDialogFragment(sourceViewForAnimation)
    }

    override fun shouldLockPortrait(): Boolean {
        return false
    }

    override fun shouldShowOnboardingView(): Boolean {
        return false
    }


    /**
     * A null list counts as empty, and barcodes with no matching search are skipped. The collected
     * searches are removed in one call.
     */
    fun shouldRemoveSearchesWithBarcodes(listOfIsbns: List<String>?) {
        val searchesToRemove: MutableList<CoreSearch> = mutableListOf()

        for (barcode in ListUtils.emptyIfNull(listOfIsbns)) {
            val mySearch = getSearchForBarcode(coreSearchList, barcode)
            if (mySearch != null) {
                searchesToRemove.add(mySearch)
            }
        }

        this.shouldRemoveSearches(searchesToRemove)
    }

    override fun shouldRemoveSearches(searchesToDelete: MutableList<out CoreSearch>) {
        (coreSearchList as MutableCollection<CoreSearch>).removeAll(searchesToDelete)
        coreSearchFragment.setCoreItemsLol(this.coreSearchList)
        coreSearchFragment.stopActionMode()
        addTabListener?.didChangeSelection(this)

        saveQueue()
    }

    abstract override fun shouldAddSearchResultsFromCoreFragment(coreFragment: CoreFragment<*>, searchResults: MutableList<CoreSearchResult>, collectionStatus: CollectionStatus)

    /**
     * Starts or stops the scanner directly, without checking mIsActive, the sub-tab or the
     * permission. The stored flag also stops onResume and onBackStackChanged from restarting it.
     */
    override fun setBlockScanning(blockScanning: Boolean) {
        mBlockScanning = blockScanning
        if (::barcodeScanFragment.isInitialized) {
            if (blockScanning) {
                barcodeScanFragment.stopScanning()
            } else {
                barcodeScanFragment.startScanning()
            }
        }

    }

    override fun getAddActionForAnalytics(): String {
        return "add_by_barcode"
    }


    override fun navigateToSearchable() {
        // no-op
    }

    override fun clearSearchAndFocusKeyboard() {
        // no-op
    }

    override fun activityAddedSearchResults(searchResults: List<CoreSearchResult>) {
        // remove all relevant searches
        val searchesToRemove: MutableList<CS> = mutableListOf()
        for (mySearch in coreSearchList) {
            if (mySearch.doesContainResults(searchResults)) {
                searchesToRemove.add(mySearch)
            }
        }

        for (removeSearch in searchesToRemove) {
            coreSearchList.remove(removeSearch)
        }

        coreSearchFragment.setCoreItemsLol(this.coreSearchList)

        addTabListener?.didChangeSelection(this)

        saveQueue()

        // Pop any pushed child fragment to return to barcode entry
        if (childFragmentManager.backStackEntryCount > 0 && !childFragmentManager.isStateSaved) {
            childFragmentManager.popBackStack()
        }

        dismissDetailSheet()
    }



    /**
     * Also tells the listener, so the activity can refresh its selection-dependent UI.
     */
    fun showDetail(result: CoreSearchResult) {
        showDetailSheetForSearchResult(result)
        addTabListener?.didChangeSelection(this)
    }


    override fun onBackStackChanged() {
        // Any pushed child fragment stops the camera. Once the back stack is empty, the camera
        // restarts only when active, unblocked, on the scan sub-tab and permitted.
        if (childFragmentManager.backStackEntryCount > 0) {
            barcodeScanFragment.stopScanning()
        } else if (mIsActive && !mBlockScanning && currentBarcodeTab == SubTab.SCAN && context?.let { ContextCompat.checkSelfPermission(it, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED } == true) {
            barcodeScanFragment.startScanning()
        }
        addTabListener?.didChangeSelection(this)
    }

    protected fun saveQueue() {
        // A failed write is only logged, and the in-memory queue stays unchanged.
        val success = mSearchQueuePersister.writeToFile(coreSearchList)
        if (!success) {
            Log.d("AddAutoBarcode", "Failed to persist search queue")
        }
    }

    private fun loadQueue() {
        // A missing or unreadable file yields an empty queue. toMutableList makes a new list, so
        // later edits do not touch the list the persister returned.
        val list = mSearchQueuePersister.fromFile ?: listOf()
        coreSearchList = list.toMutableList()
        didLoadQueue(coreSearchList)
    }

    /**
     * Returns true only when the camera permission is already granted. A null activity returns
     * false without prompting. Otherwise it shows the rationale dialog or launches the request,
     * then returns false.
     */
    protected fun checkCameraPermissions(): Boolean {
        val act = this.activity ?: return false

        if (ContextCompat.checkSelfPermission(act, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(act, android.Manifest.permission.CAMERA)) {
                val dialogFragment = ThreeButtonDialogFragment.newInstance("Permissions needed", appConstants.getAppPrettyName() + " needs the camera permission for barcode scanning", mCameraPermissionDialogListener)
                dialogFragment.showSafely(childFragmentManager)
            } else {
                // No explanation needed; request the permission
                cameraPermissionRequestLauncher.launch(android.Manifest.permission.CAMERA)
            }
            return false
        }
        return true
    }

    /**
     * Hides the keyboard as soon as the queue list starts scrolling.
     */
    override fun coreFragmentDidStartScrolling(fragment: CoreFragment<*>?) {
        // Hide keyboard
        view?.let { view ->
            view.windowToken?.let { windowToken ->
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            }
        }
    }

    private val mCameraPermissionDialogListener = object : ThreeButtonDialogFragment.OnPositiveButtonClickListener() {
        override fun onPositiveButtonClicked(dialog: ThreeButtonDialogFragment) {
            cameraPermissionRequestLauncher.launch(android.Manifest.permission.CAMERA)
        }
    }


    /**
     * Returns true only when a search was started. A duplicate shows a snackbar, and an invalid
     * entry shows an error dialog; neither starts a search.
     */
    private val barcodeManualInputFragmentListener = object : BarcodeManualInputFragment.Listener {
        override fun shouldSearch(query: String): Boolean {
            val ctx = this@AddByBarcodeFragment.context ?: return false

            if (doesBarcodeSearchExist(coreSearchList, query)) {
                CLZSnackBar.showSnackBar(activity, query + " is already in queue", 0)
                return false
            } else if (isValidBarcodeForSearch(query)) {
                val thisSearch = createSearch(query)
                doSearch(ctx, thisSearch)
                return true
            } else {
                val dialogFragment3 = ThreeButtonDialogFragment.newInstance("Error", query + " is not a valid ISBN")
                dialogFragment3.showSafely(childFragmentManager)

                return false
            }
        }
    }

    protected abstract fun isValidBarcodeForSearch(query: String): Boolean
    protected abstract fun doesBarcodeSearchExist(barcodeSearches: List<CS>, query: String): Boolean


    /**
     * Every queued search counts as unsaved, so this equals the queue size.
     */
    override fun getNumberOfUnsavedBarcodeResults(): Int {
        return this.getNumberOfSearchesInQueue()
    }

    /**
     * Each id equals the tab's position in the layout. getTabModeForId falls back to SCAN for
     * unknown ids; for example, 5 gives SCAN.
     */
    enum class SubTab(val id: Int) {
        SCAN(0),
        MANUAL(1);

        companion object {
            val DEFAULT = SCAN
            val ORDERED = entries

            fun getTabModeForId(id: Int): SubTab {
                return entries.firstOrNull { it.id == id } ?: DEFAULT
            }
        }
    }

    /**
     * Child fragments are looked up by these tags after recreation, so existing instances are
     * reused instead of added twice.
     */
    companion object  {
        protected const val FRAGMENT_TAG_SCANNER: String = "FRAGMENT_TAG_SCANNER"
        protected const val FRAGMENT_TAG_SEARCHES: String = "FRAGMENT_TAG_SEARCHES"
        protected const val FRAGMENT_TAG_DETAIL: String = "FRAGMENT_TAG_DETAIL"
        private const val FRAGMENT_TAG_MANUAL_INPUT: String = "FRAGMENT_TAG_MANUAL_INPUT"
    }

}
