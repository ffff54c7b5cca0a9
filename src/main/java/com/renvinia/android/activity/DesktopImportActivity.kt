/*
 * Hosts the import screen: sets up a toolbar with up navigation, keeps the screen on, creates a
 * Wi-Fi lock and shows the import fragment supplied by the subclass. On first creation the
 * fragment is added; after recreation the existing one is found by its tag. The coordinator
 * layout's top padding follows the system bar insets. On destroy the lock is released if held and
 * the keep-screen-on flag is cleared.
 */
package com.renvinia.android.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.fragment.ImportFragment
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

abstract class DesktopImportActivity : RoboORMSherlockActivity() {

    private var mToolbar: Toolbar? = null
    private var mWifiManager: WifiManager? = null
    private var mWifiLock: WifiManager.WifiLock? = null
    private var mImportFragment: ImportFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        mWifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_import_desktop)

        mToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.mainMenuDesktopImport)
        // The lock is only created here, and onDestroy releases it only if it is held.
        mWifiLock = mWifiManager!!.createWifiLock("CLZIMPORT")

        window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would show a second copy.
        if (savedInstanceState == null) {
            mImportFragment = newImportFragment
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.activity_desktopimport_root, mImportFragment!!, FRAGMENT_TAG_IMPORT)
                    .commit()
        } else {
            // This is null if no fragment carries the tag.
            mImportFragment = this.supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_IMPORT) as ImportFragment?
        }

        val coordinatorLayout: View = findViewById(R.id.coordinatorLayout)
        coordinatorLayout.doOnApplyWindowInsetsPadding { view: View, windowInsets: WindowInsetsCompat, initialPadding: InitialPadding ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The inset is added to the initial top padding rather than the current one, so
            // repeated inset dispatches don't stack; for example, 8 plus a 24 status bar gives 32.
            view.setPadding(view.paddingLeft, initialPadding.top + insets.top, view.paddingRight, view.paddingBottom)
        }
    }

    /**
     * This is read only on first creation, never after recreation.
     */
    abstract val newImportFragment: ImportFragment

    override fun onDestroy() {
        super.onDestroy()

        // The isHeld check keeps release from being called on a lock that was never acquired.
        if (mWifiLock != null && mWifiLock!!.isHeld) {
            mWifiLock!!.release()
        }

        window!!.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow acts like the back button.
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for this request code belong to the import fragment
        if (requestCode == 535) {
            mImportFragment!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {

        private val LOG = DesktopImportActivity::class.java.simpleName

        const val ACTIVITY_REQUEST_CODE = 578

        private const val FRAGMENT_TAG_IMPORT = "FRAGMENT_TAG_IMPORT"

        @JvmStatic
        var DID_IMPORT = false
    }

}
