/*
 * Hosts the subscription screen. This base activity takes shared services from the application,
 * inflates a layout with a toolbar and puts a subclass-chosen IapFragment into the main panel.
 * Callers launch it through the nested Contract, which writes the skip-trial flag into the intent.
 * onCreate passes that flag to the fragment, and a later putDidSubscribeActivityResult call makes
 * Contract.parseResult report true. showLoading and hideLoading wrap the base loading dialog, and
 * back navigation is blocked while that dialog is visible.
 */
package com.renvinia.android.iap

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

abstract class IAPActivity : DialogWhenLargeActivity() {

  private lateinit var iapHelper: IapHelper
  private lateinit var prefs: Prefs
  private lateinit var appConstants: AppConstants
  private val toolbar: Toolbar? by lazy { findViewById(R.id.toolbar) }

  private var mIapFragment: IapFragment? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    val application = CLZApplication.instance
    iapHelper = application.iapHelper
    prefs = application.prefs
    appConstants = application.appConstants
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_iap)

    if (toolbar != null) {
      setSupportActionBar(toolbar)
    }

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = "Subscription"

    // After a configuration change the fragment manager has already restored the fragment under
    // this tag, so a new one is added only when none exists, which avoids stacking a duplicate.
    mIapFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_IAP) as? IapFragment
    if (mIapFragment == null) {
      mIapFragment = getNewIapFragment()

      mIapFragment?.let {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.layout_mainpanel, it, FRAGMENT_TAG_IAP)
            .commit()
      }
    }

    // This runs on every onCreate, including recreation, so a restored fragment also gets the
    // flag; a missing extra means false.
    val skipTrial = intent?.getBooleanExtra(INTENT_EXTRA_SKIP_TRIAL, false) ?: false
    mIapFragment?.setShouldSkipTrial(skipTrial)

    val coordinatorLayout = findViewById<View>(R.id.coordinatorLayout)
    // Adds the system-bar top inset to the padding value supplied by the helper, so content sits
    // below the status bar rather than under it.
    coordinatorLayout.doOnApplyWindowInsetsPadding { v, insets, padding ->
      val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top

      v.updatePadding(top = padding.top + statusBarHeight)
    }
  }

  abstract fun getNewIapFragment(): IapFragment?

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return if (item.itemId == android.R.id.home) {
      onBackPressed()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  override fun onBackPressed() {
    // Back is ignored while the indeterminate loading dialog is showing.
    if (!isShowingIndeterminateLoadingDialog()) {
      super.onBackPressed()
    }
  }

  fun showLoading() {
    showIndeterminateLoadingDialog()
  }

  fun hideLoading() {
    hideIndeterminateLoadingDialog()
  }

  fun putDidSubscribeActivityResult() {
    val resultIntent = Intent()
    resultIntent.putExtra(RESULT_EXTRA_DID_SUBSCRIBE, true)
    setResult(RESULT_OK, resultIntent)
  }

  class Contract : ActivityResultContract<IapActivityInput, Boolean>() {
    override fun createIntent(context: Context, input: IapActivityInput): Intent {
      val intent = Intent(context, input.iapActivityClass)
      intent.putExtra(INTENT_EXTRA_SKIP_TRIAL, input.skipTrial)
      return intent
    }

    /**
     * A null intent, as when the activity finishes without a result set, yields false; resultCode
     * itself is never checked.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
      return if (intent != null) {
        intent.getBooleanExtra(RESULT_EXTRA_DID_SUBSCRIBE, false)
      } else {
        false
      }
    }
  }

  companion object {
    const val ACTIVITY_REQUEST_CODE = 3813
    private const val FRAGMENT_TAG_IAP = "FRAGMENT_TAG_IAP"

    private const val RESULT_EXTRA_DID_SUBSCRIBE = "RESULT_EXTRA_DID_SUBSCRIBE"
    const val RESULT_EXTRA_DID_LOGIN = "RESULT_EXTRA_DID_LOGIN"
    private const val INTENT_EXTRA_SKIP_TRIAL = "INTENT_EXTRA_SKIP_TRIAL"
    const val RESULT_EXTRA_DID_FIND_GRANDFATHER = "RESULT_EXTRA_DID_FIND_GRANDFATHER"
  }
}
