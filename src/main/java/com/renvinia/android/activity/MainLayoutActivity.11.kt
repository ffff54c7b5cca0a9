package com.renvinia.android.activity

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.edit.EditActivity
import com.renvinia.android.folder.Folder
import com.renvinia.android.fragment.AccountDialogFragment
import com.renvinia.android.fragment.CollectibleListFragment
import com.renvinia.android.fragment.FolderActivity
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.freemode.WelcomeActivityInput
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.main.ChooseAddTabDialogFragment
import com.renvinia.android.main.DrawerHeaderView
import com.renvinia.android.main.UpdateFromCoreFragment
import com.renvinia.android.managecollections.ManageCollectionsActivityInput
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.util.AccountLicenseUtil
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.CLZSnackBar
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.accessToken
import com.renvinia.android.util.shouldShowAddAutoOnboardingPopUp
import com.renvinia.android.workfragment.DeleteWorkFragment
import com.google.inject.Inject
import gnu.trove.list.TIntList
import kotlinx.coroutines.launch

abstract class MainLayoutActivity :
  RoboORMSherlockActivity(),
  ActionBarDrawerToggle.DelegateProvider,
  ThreeButtonDialogFragment.OnButtonClickListener,
  IndeterminateProgressFragment.OnCancelListener,
  UpdateFromCoreFragment.UpdateAutoWorkFragmentListener,
  DeleteWorkFragment.DeleteWorkFragmentListener {

    @Inject
    lateinit var prefs: Prefs

    @Inject
    lateinit var iapHelper: IapHelper

    @Inject
    lateinit var database: Database

  @Inject
  private lateinit var appConstants: AppConstants

  private var didTrySyncState: Boolean = false
  private var blockAutoSync: Boolean = false
  private var syncStateData: CloudSyncService.SyncStateData? = null

  protected fun showLoginSignUp(showCloudSyncAfterDialog: Boolean, skipSignUp: Boolean) {
    endSelectionMode()
    // Auto-sync is blocked and any running one cancelled while the account may change. The dismiss
    // listener lifts the block and clears didTrySyncState so trySyncState runs again for the new
    // account.
    blockAutoSync = true
    stopShakeToShuffle()
    tryCancelAutoSync(true, false, null)
    val accountDialogFragment = AccountDialogFragment().apply {
      setSkipSignUp(skipSignUp)
      setAccountDialogFragmentListener(object : AccountDialogFragment.AccountDialogFragmentListener {
        override fun didLoginSuccessfully(
          accountDialogFragment: AccountDialogFragment,
          loginResponse: CLZResponse
        ) {
          accountDialogFragment.dismiss()
          CLZSnackBar.showSnackBar(this@MainLayoutActivity, "Logged in", -1)
        }
      })
      setOnDismissListener {
        refreshDrawerHeaderView()
        didTrySyncState = false
        blockAutoSync = false
        // A non-empty user name after dismissal means the login went through, so cloud sync opens.
        // Otherwise, or when it was not requested, only the sync state is checked.
        if (showCloudSyncAfterDialog) {
          if (prefs.clzUserName?.isNotEmpty() == true) {
            showCloudSync(false)
          } else {
            trySyncState(true)
          }
        } else {
          trySyncState(true)
        }
        // This runs in lifecycleScope, so it is cancelled if the activity is destroyed. The lines
        // after it do not wait for it to finish.
        this@MainLayoutActivity.lifecycleScope.launch {
          refreshAfterLogin(this@MainLayoutActivity as RoboORMSherlockActivity)
        }
        layoutManager.updateFloatingActionButtons()
        enableShakeToShuffle()
      }
    }
    accountDialogFragment.show(supportFragmentManager, "FRAGMENT_TAG_ACCOUNT_DIALOG")
  }

  /**
   * The adapter reads prefs and iapHelper only when called. This matters because the initializer
   * runs before the injected lateinit fields are set.
   */
  private val accountLicenseUtil: AccountLicenseUtil =
    AccountLicenseUtil(object : AccountLicenseActivity {
      override fun show(dialogFragment: DialogFragment) {
        val theSupportFragmentManager = supportFragmentManager;
        dialogFragment.show(theSupportFragmentManager, null)
      }

      override fun getContext(): MainLayoutActivity {
        return this@MainLayoutActivity
      }

      override fun getPrefs(): Prefs {
        return prefs
      }

      override fun getIapHelper(): IapHelper {
        return iapHelper
      }

      override fun showAccount() {
        showLoginSignUp(false, false)
      }

      override fun showCloudSync() {
        this@MainLayoutActivity.showCloudSync(true)
      }

      override fun showIAPOrTrialScreen(license: License) = this@MainLayoutActivity.showTrialOrIapScreen(license)
    })

  protected fun showCloudSync(syncTaskQueuedExternally: Boolean) {
    endSelectionMode()
    // Without an account the login dialog opens with showCloudSyncAfterDialog set, so a successful
    // login comes back here.
    if (prefs.clzUserName.isNullOrEmpty()) {
      showLoginSignUp(true, false)
      return
    }

    val license = iapHelper.license
    val numCollectibles = database.totalNumberOfCollectibles.toInt()
    // The password check comes before the licence gate, so an invalid password shows its dialog
    // even to subscribers.
    if (!license.isPasswordValid) {
      accountLicenseUtil.showInvalidPasswordDialog()
      return
    }
    // && binds tighter than ||, so the collectible limit applies only in free mode. The check is a
    // strict <: with a limit of N, a count of N is refused unless the licence is grandfathered or
    // subscribed.
    val canAccessCloudSync =
      license.isInFreeMode && numCollectibles < appConstants.freeModeMaxCollectibles ||
      license.isGrandfathered ||
      license.isSubscribed

    if (!canAccessCloudSync) {
      showIAPScreen()
      return
    }

    val intent = Intent(this, cloudSyncActivityClass)
    intent.putExtra("INTENT_INPUT_SYNC_IMMEDIATELY", syncTaskQueuedExternally)
    startActivityForResult(intent, 214)
    // Dropping the cached state makes the next trySyncState fetch it again after the sync screen.
    didTrySyncState = false
    syncStateData = null
  }

  fun showTrialOrIapScreen(license: License) {
    if (license.isEligibleForPlayStoreTrial) {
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
    welcomeActivityLauncher.launch(WelcomeActivityInput(welcomeActivityClass))
  }

  protected fun showManageCollectionsActivity() {
    // A stored user name with an empty access token counts as an invalid password, the same as the
    // global flag. showAddAuto, manual add and showEdit run the same two checks.
    if (!QueryExecutor.didEncounterInvalidPassword) {
      if (!prefs.clzUserName.isNullOrEmpty() && prefs.accessToken.isEmpty()) {
        accountLicenseUtil.showInvalidPasswordDialog()
        return
      }
      val license = iapHelper.license
      if (license.canDoBasicAppStuff()) {
        manageCollectionsActivityLauncher.launch(
          ManageCollectionsActivityInput(manageCollectionsActivityClass))
      } else {
        showTrialOrIapScreen(license)
      }
    } else {
      accountLicenseUtil.showInvalidPasswordDialog()
    }
  }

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

  private lateinit var folderActivityLauncher: ActivityResultLauncher<FolderActivity.FolderActivityInput>

  protected fun onFoldersChanged(newFolders: List<Folder>) {
    layoutManager.onFolderPicked(newFolders)
  }

  protected open fun addFabPushed() {
    showAddAuto(0)
  }

  protected fun showAddAuto(addIndex: Int) {
    endSelectionMode()

    if (!QueryExecutor.didEncounterInvalidPassword) {
      if (prefs.clzUserName?.isNotEmpty() == true && prefs.accessToken.isEmpty()) {
        accountLicenseUtil.showInvalidPasswordDialog()
        return
      }
      val license = iapHelper.license
      // && binds tighter than ||, so this is (trial-eligible, not in free mode, not subscribed,
      // not grandfathered) or (not subscribed and this add index needs a subscription). A
      // subscribed licence never leads to the IAP screen here, but a grandfathered one still does
      // when the index needs a subscription.
      val needsSub =
        license.isEligibleForPlayStoreTrial &&
        !license.isInFreeMode &&
        !license.isSubscribed &&
        !license.isGrandfathered ||
        !license.isSubscribed &&
        needsSubscriptionForAddIndex(addIndex)
      if (needsSub) {
        showIAPScreen()
      } else if (prefs.shouldShowAddAutoOnboardingPopUp) {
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

  private val chooseAddTabDialogFragmentListener: ChooseAddTabDialogFragmentListener =
    ChooseAddTabDialogFragmentListener(
      showCoverFind = { addIndex -> showFindCover() },
      showAddManually = { addIndex -> checkPasswordLicenseAndShowAddManually(addIndex) },
      showWizardNormal = { addIndex ->
        val intent = Intent(this, appConstants.addAutoClass)
        with(intent) {
          putExtra(AutoActivity.INTENT_EXTRA_INT_ADDINDEX, addIndex)
          // The user has just chosen from the onboarding popup, so the add screen must not show it
          // again.
          putExtra(AutoActivity.INTENT_EXTRA_DO_NOT_SHOW_ONBOARDING_POPUP, true)
          setAdditionalAddAutoIntentExtras(this)
        }
        startActivityForResult(intent, AddAutoActivity.ADD_REQCODE_ADD_AUTO)
      },
      showWizardTab = { addIndex ->
        val intent = Intent(this, appConstants.addAutoClass)
        with(intent) {
          putExtra(AutoActivity.INTENT_EXTRA_INT_ADDINDEX, addIndex)
          putExtra(AutoActivity.INTENT_EXTRA_LAUNCH_TAB_MODE, true)
          putExtra(AutoActivity.INTENT_EXTRA_DO_NOT_SHOW_ONBOARDING_POPUP, true)
          setAdditionalAddAutoIntentExtras(this)
        }
        startActivityForResult(intent, AddAutoActivity.ADD_REQCODE_ADD_AUTO)
      }
    )

  protected fun showChooseAddTabDialogFragment(addIndex: Int) {
    val dialog = getNewChooseAddTabDialogFragment(addIndex)
    dialog.setListener(chooseAddTabDialogFragmentListener)
    // One listener instance is shared by every dialog, so it carries the index of the most
    // recently shown one.
    chooseAddTabDialogFragmentListener.addIndex = addIndex
    dialog.setOnDismissListener {
      // This runs on any dismissal, but the pref is only turned off, never back on.
      if (dialog.isDontShowToggled) {
        prefs.shouldShowAddAutoOnboardingPopUp = false
      }
    }
    dialog.show(supportFragmentManager, "ChooseAddTabDialogFragment")
  }

  private fun showFindCover() {
    endSelectionMode()
    // This shares request code 424 with the add-auto screen, so both results arrive under the same
    // code.
    startActivityForResult(
      Intent(this, findCoverActivityClass), 424)
  }

  protected fun checkPasswordLicenseAndShowAddManually(addIndex: Int) {
    endSelectionMode()

    if (!QueryExecutor.didEncounterInvalidPassword) {
      if (!prefs.clzUserName.isNullOrEmpty() && prefs.accessToken.isEmpty()) {
        accountLicenseUtil.showInvalidPasswordDialog()
      } else {
        val license = iapHelper.license
        // Expiry is checked first, so an expired, non-grandfathered licence gets the IAP screen
        // even when trial-eligible.
        if (license.isExpired && !license.isGrandfathered) {
          showIAPScreen()
        } else if (license.isEligibleForPlayStoreTrial && !license.isInFreeMode &&
          !license.isSubscribed &&
          !license.isGrandfathered
        ) {
          showTrialScreen()
        } else if (license.isInFreeMode) {
          val numCollectibles = database.totalNumberOfCollectibles
          // This uses >=, which agrees with the cloud sync gate: once the count reaches the
          // free-mode limit, manual adding goes to the IAP screen.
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

  protected fun refreshDrawerMenu(license: License) {
    // Posting defers the update to the header view's UI queue. Views are cleared before
    // repopulating so menu entries are not duplicated.
    drawerHeaderView.post {
      drawerHeaderView.update(
        prefs.clzUserName, prefs.accessToken, license, database, appConstants )
      mDrawerContentContainer.removeAllViews()
      populateDrawerMenu(license)
      updateSyncAlertIcon()
    }
  }

  private fun showEdit(checkedIDs: TIntList, checkedIDIndex: Int) {
    if (!QueryExecutor.didEncounterInvalidPassword) {
      if (!prefs.clzUserName.isNullOrEmpty() && prefs.accessToken.isEmpty()) {
        accountLicenseUtil.showInvalidPasswordDialog()
      } else {
        val license = iapHelper.license
        if (license.canDoBasicAppStuff()) {
          endSelectionMode()
          val intent = Intent(this, appConstants.editActivityClass)
          intent.putExtra("EXTRA_COLLECTIBLE_INDEX", checkedIDIndex)
          // checkedIDIndex is a position in this array, not a collectible ID.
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

  private lateinit var drawerHeaderView: DrawerHeaderView
  private lateinit var welcomeActivityLauncher: ActivityResultLauncher<WelcomeActivityInput>
  private lateinit var manageCollectionsActivityLauncher:
      ActivityResultLauncher<ManageCollectionsActivityInput>

}
