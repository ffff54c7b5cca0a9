/*
 * Sets up the trial screen's activity: a toolbar titled "Free trial" whose up button finishes the
 * activity, a single fragment of the subclass's class, and top padding that keeps content below
 * the system bars. showLoading and hideLoading map onto the indeterminate loading dialog of the
 * base activity.
 */
package com.renvinia.android.iap

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.renvinia.R
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

/**
 * Hosts the trial screen fragment that trialFragmentClass names, and its loading dialog.
 */
abstract class TrialActivity : DialogWhenLargeActivity() {

    /**
     * Instantiated with newInstance, so the class needs a public no-argument constructor.
     */
    abstract val trialFragmentClass: Class<out TrialFragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial)

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        // The toolbar is optional in the layout; without one the activity keeps whatever action
        // bar its theme gives, if any.
        if (toolbar != null) {
            setSupportActionBar(toolbar)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Free trial"

        // A restored fragment is reused; a new one is added only on the first start.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_TRIAL) == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.layout_mainpanel, trialFragmentClass.newInstance(), FRAGMENT_TAG_TRIAL)
                .commit()
        }

        findViewById<View>(R.id.coordinatorLayout).doOnApplyWindowInsetsPadding { view, insets, padding ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the top padding grows, by the system bars' top inset on top of the padding
            // handed in.
            view.updatePadding(top = padding.top + systemBars.top)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up closes this screen instead of navigating to a parent.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showLoading() {
        showIndeterminateLoadingDialog()
    }

    fun hideLoading() {
        hideIndeterminateLoadingDialog()
    }

    companion object {
        private const val FRAGMENT_TAG_TRIAL = "FRAGMENT_TAG_TRIAL"
    }
}
