package com.renvinia.android.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import com.renvinia.R
import com.renvinia.android.fragment.CLZPreferenceFragment

/**
 * The settings screen. Subclasses supply the preference fragment; when the screen closes the
 * fragment's results go back to the main screen.
 */
abstract class CLZPreferenceActivity : RoboORMSherlockActivity() {

    private lateinit var preferenceFragment: CLZPreferenceFragment

    protected abstract fun getNewPreferenceFragment(): CLZPreferenceFragment

    /**
     * A dialog on tablets, full screen on phones; the main screen says which.
     */
    override fun isDialogActivity(): Boolean {
        return intent.getBooleanExtra(INTENT_EXTRA_TABLET_LAYOUT, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Settings"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After recreation the fragment manager restores the fragment, so it is found by tag.
        val restored = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_PREFERENCES) as CLZPreferenceFragment?
        if (restored != null) {
            preferenceFragment = restored
        } else {
            preferenceFragment = getNewPreferenceFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.root_framelayout, preferenceFragment, FRAGMENT_TAG_PREFERENCES)
                .commit()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A changed currency changes the prices the main list shows, so it asks for a reload.
     */
    override fun finish() {
        if (RESULT_DID_CHANGE_CURRENCY) {
            RESULT_DID_CHANGE_CURRENCY = false
            preferenceFragment.setReloadMainListAfterClose(true)
        }
        preferenceFragment.recordResults()
        super.finish()
    }

    companion object {
        const val INTENT_EXTRA_TABLET_LAYOUT = "INTENT_EXTRA_TABLET_LAYOUT"
        private const val FRAGMENT_TAG_PREFERENCES = "FRAGMENT_TAG_PREFERENCES"

        /**
         * Set by the preference fragment when the user picks another currency.
         */
        @JvmField
        var RESULT_DID_CHANGE_CURRENCY = false
    }
}
