/*
 * Shows a maintenance preference fragment inside a dialog-style activity and reports what happened
 * through the activity result. Each subclass supplies the fragment. On first creation the fragment
 * is added under a tag. After recreation it is found again by that tag, so the listeners below are
 * attached again. Three public flags collect outcomes, recordResults packs them into the result
 * intent, and some events finish the activity straight after recording.
 */
package com.renvinia.android.maintenance

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import com.renvinia.R
import com.renvinia.android.activity.RoboORMSherlockActivity
import com.renvinia.android.util.InitialPadding
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

abstract class MaintenanceActivity : RoboORMSherlockActivity() {

    /**
     * Holds either the newly created or the restored fragment. It is null if the subclass supplies
     * none, or if no tagged fragment is found after recreation.
     */
    private var maintenancePreferenceFragment: MaintenancePreferenceFragment? = null

    /**
     * Outcome flags read by recordResults. Nothing in this class sets them back to false, so a
     * later result keeps earlier outcomes.
     */
    var didMessWithData = false
    var shouldSyncWithCloudImmediately = false
    var shouldOpenCloudSync = false

    /**
     * Read only when there is no saved state, so a getter that builds a new instance on each read
     * yields exactly one fragment per fresh start.
     */
    abstract val newMaintenancePreferenceFragment: MaintenancePreferenceFragment?

    override fun isDialogActivity(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Touching outside the dialog-style window does not finish the activity.
        setFinishOnTouchOutside(false)
        setContentView(R.layout.activity_maintenance)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Maintenance"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The fragment is added only on first creation. After recreation the fragment manager
        // already holds it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            maintenancePreferenceFragment = newMaintenancePreferenceFragment
            if (maintenancePreferenceFragment != null) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.root_framelayout, maintenancePreferenceFragment!!, FRAGMENT_TAG_MAINTENANCE)
                    .commit()
            }
        } else {
            maintenancePreferenceFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_MAINTENANCE) as MaintenancePreferenceFragment?
        }

        // Set after both branches so that a restored fragment also gets listeners bound to this
        // activity instance.
        maintenancePreferenceFragment?.setDidUpdateFromCloudListener {
            shouldSyncWithCloudImmediately = true

            recordResults()
            finish()
        }

        // Clearing the database records a result but leaves the activity open. Any later call to
        // recordResults replaces that result with the current flags.
        maintenancePreferenceFragment?.setDidClearDatabaseListener {
            didMessWithData = true

            recordResults()
        }

        val coordinatorLayout = findViewById<View>(R.id.coordinatorLayout)!!
        // Adds the system-bar top inset to the initial top padding, for example 8 + 24 = 32 px,
        // and keeps the other three sides as they are.
        coordinatorLayout.doOnApplyWindowInsetsPadding { v: View, windowInsets: WindowInsetsCompat, initialState: InitialPadding ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val topPadding = initialState.top + insets.top
            v.setPadding(v.paddingLeft, topPadding, v.paddingRight, v.paddingBottom)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Sends the toolbar up arrow through the back dispatcher, so it acts the same as
                // the back button.
                onBackPressedDispatcher.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 578 is handled here. It counts as a data change and closes the
        // activity with the recorded result.
        if (requestCode == 578) {
            didMessWithData = true

            recordResults()
            finish()
        }
    }

    /**
     * Builds a new intent on each call and sets RESULT_OK, replacing any earlier result. The
     * caller therefore sees the flags from the last call only.
     */
    fun recordResults() {
        val intent = Intent()
        intent.putExtra(RESULT_EXTRA_DID_MESS_WITH_DATA, didMessWithData)
        intent.putExtra(RESULT_EXTRA_DID_SHOULD_SYNC_WITH_CLOUD_IMMEDIATELY, shouldSyncWithCloudImmediately)
        intent.putExtra(RESULT_EXTRA_DID_SHOULD_OPEN_SYNC, shouldOpenCloudSync)
        setResult(RESULT_OK, intent)
    }

    companion object {
        const val REQUEST_CODE = 134
        const val RESULT_EXTRA_DID_MESS_WITH_DATA = "RESULT_EXTRA_DID_MESS_WITH_DATA"
        /**
         * The stored key string differs from the constant's name, so readers must use this
         * constant and not a string made from the name.
         */
        const val RESULT_EXTRA_DID_SHOULD_SYNC_WITH_CLOUD_IMMEDIATELY = "RESULT_EXTRA_DID_CHOOSE_UPDATE_FROM_CLOUD"
        const val RESULT_EXTRA_DID_SHOULD_OPEN_SYNC = "RESULT_EXTRA_DID_SHOULD_OPEN_SYNC"

        private const val FRAGMENT_TAG_MAINTENANCE = "FRAGMENT_TAG_MAINTENANCE"
    }

}
