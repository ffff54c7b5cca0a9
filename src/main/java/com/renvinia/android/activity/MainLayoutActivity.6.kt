package com.renvinia.android.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZUtils
import com.renvinia.android.AnalyticsHelper
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.FolderActivity
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.main.DrawerMenuView
import com.renvinia.android.main.SortOptionsActivity
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.util.Prefs
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class MainLayoutActivity : RoboORMSherlockActivity(),
  ActionBarDrawerToggle.DelegateProvider,
  ThreeButtonDialogFragment.OnButtonClickListener,
  IndeterminateProgressFragment.OnCancelListener,
  UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
  DeleteWorkFragment.DeleteWorkFragmentListener {

  private lateinit var mCoordinatorLayout: CoordinatorLayout
  private var autoSyncTimer: Timer? = null

  lateinit var database: Database
  lateinit var prefs: Prefs
  lateinit var iapHelper: IapHelper
  private lateinit var appConstants: AppConstants
  protected lateinit var layoutManager: LayoutManager

  protected lateinit var listFragment: CollectibleListFragment
  private var syncStateData: CloudSyncService.SyncStateData? = null
  private var blockQuickSearch = false

  private var folderDrawerMenuView: DrawerMenuView? = null

  private lateinit var onboardingViewAdd: ViewGroup
  private lateinit var mFloatingActionButtonAdd: FloatingActionButton

  private fun handleSortOptionsOutput(activity: MainLayoutActivity, output: SortOptionsActivity.SortOptionsActivityOutput) {
    val sortOption = output.newSortOption
    if (sortOption != null) {
      val currentCollectionHash = activity.database.getSubCollection(activity.prefs.currentCollectionHash)
      // Sort settings are stored per collection type, with 0 used when the current sub-collection
      // is not found.
      val collectionType = if (currentCollectionHash != null) currentCollectionHash.collectionTypeId else 0

      activity.prefs.setSavedSortOptionConfig(sortOption, collectionType)
      activity.prefs.setSavedSortOrderIsAscending(output.newSortAsc, collectionType)
      activity.refreshAllFragments()

      AnalyticsHelper.logEvent("set_sorting", Bundle().apply {
        // Logged as "<identifier>-asc" or "<identifier>-desc".
        putString("sort_field", "${sortOption.sortOptionIdentifier}-${if (output.newSortAsc) "asc" else "desc"}")
      })
    }
  }

  private fun handleFolderActivityOutput(activity: MainLayoutActivity, output: FolderActivity.FolderActivityOutput) {
    val folders = output.folderSet.folders
    activity.prefs.setSelectedFolders(folders)
    activity.onFoldersChanged(folders)
    AnalyticsHelper.logEvent("set_folders", Bundle().apply { putString("folders", output.folderSet.identifiersString) })
  }

  /**
   * Free-mode users at or over the collectible limit never see the button, even with pending
   * changes.
   */
  fun shouldShowSyncButton(): Boolean {
    if (!prefs.showOnScreenSyncButton) {
      return false
    }
    val userName = prefs.clzUserName
    if (userName != null && userName.isNotEmpty()) {
      if (iapHelper.license.isInFreeMode) {
        if (database.totalNumberOfCollectibles >= appConstants.freeModeMaxCollectibles) {
          return false
        }
      }
      // Local edits or deletions are checked first. Remote changes only count once a sync state is
      // known.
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
    updateThumbViewControllersWithNumberOfThumbs(newConfig.orientation)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
  }

  protected open fun updateThumbViewControllersWithNumberOfThumbs(orientation: Int) {
    // Any orientation other than portrait uses the landscape thumb count.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewPortrait)
    } else {
      listFragment.setNumberOfThumbs(prefs.numberOfThumbsInThumbnailViewLandscape)
    }
  }

  internal fun doQuickSearchWithQuery(query: String) {
    lifecycleScope.launch {
      val filter = getCurrentDatabaseFilter()
      val results = doQuickSearch(filter, query)
      // Checked after the search finishes, so results that arrive while blocked are dropped.
      if (!blockQuickSearch) {
        getQuickSearchAdapter().setQuickSearchResults(results, query)
        layoutManager.updateQuickSearchVisibility()
        layoutManager.positionQuickSearch()
      }
    }
  }

  protected fun refreshRoot() {
    lifecycleScope.launch {
      // The load count goes up and down around the refresh so the two calls stay balanced.
      increaseLoadCount()
      layoutManager.refreshRoot()
      decreaseLoadCount()
    }
    // The launched refresh is not awaited, so this can run before the refresh completes.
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
   * Places the onboarding hint to the left of the add button and vertically centred on it. Returns
   * without changes when either view is not laid out or not in CoordinatorLayout params.
   */
  private fun positionOnboardingView() {
    val onboardingLayoutParams = onboardingViewAdd.layoutParams as? CoordinatorLayout.LayoutParams ?: return
    val fabLayoutParams = mFloatingActionButtonAdd.layoutParams as? CoordinatorLayout.LayoutParams ?: return

    val position = IntArray(2)
    mFloatingActionButtonAdd.getLocationInWindow(position)
    // A window location of (0, 0) is treated as "not laid out yet", so no margins are computed
    // from it.
    if (position[0] == 0 && position[1] == 0) {
      return
    }

    val containerPosition = IntArray(2)
    mCoordinatorLayout.getLocationInWindow(containerPosition)
    if (containerPosition[0] == 0 && containerPosition[1] == 0) {
      return
    }

    // Converts the button position from window to container coordinates. Example: button (1000,
    // 1800), container (0, 200) gives (1000, 1600).
    position[0] -= containerPosition[0]
    position[1] -= containerPosition[1]

    // UNSPECIFIED specs yield the hint's natural size, which is needed before it has been laid
    // out.
    onboardingViewAdd.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    val measuredWidth = onboardingViewAdd.measuredWidth
    val measuredHeight = onboardingViewAdd.measuredHeight
    // Example: a 300 px wide hint gets leftMargin = 1000 - 300 - 8dp, leaving an 8dp gap before
    // the button.
    onboardingLayoutParams.leftMargin = position[0] - measuredWidth - CLZUtils.convertDpToPixel(8)
    // Example: a 100 px hint and a 56 px button give topMargin = 1600 - 100 + 28, so the hint's
    // bottom sits at the button's middle.
    onboardingLayoutParams.topMargin = (position[1] - measuredHeight) + mFloatingActionButtonAdd.height / 2
    onboardingViewAdd.layoutParams = onboardingLayoutParams
  }

  private fun updateFolderViewInDrawer() {
    val str: String
    val folders = getFolders()
    if (folders.isNotEmpty()) {
      // Example: folders "A" and "B" show as "Current: A / B".
      str = folders.map { it.folderTitle }.joinToString(" / ")
    } else {
      str = "No Folders"
    }
    folderDrawerMenuView?.setDetailText("Current: $str")
  }

  private fun startAutoSyncTimer() {
    // The null check keeps a second timer from being scheduled while one is running.
    if (autoSyncTimer == null) {
      if (prefs.autoSyncEnabled()) {
        autoSyncTimer = Timer()
        autoSyncTimer!!.scheduleAtFixedRate(object : TimerTask() {
          override fun run() {
            lifecycleScope.async {
            }
          }
        }, 1000, 60 * 1000)
      }
    }
  }

  private fun stopAutoSyncTimer() {
    if (autoSyncTimer != null) {
      // Clearing the field lets startAutoSyncTimer create a new timer later.
      autoSyncTimer!!.cancel()
      autoSyncTimer = null
    }
  }
}
