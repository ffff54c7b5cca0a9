/*
 * Hands the base CloudSyncActivity the movies sync fragment class and, after the base onCreate,
 * pads the toolbar's top by the system-bar inset.
 */
package com.renvinia.android.activity

import android.os.Bundle
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.javamobile.android.movies.R

class CloudSyncActivityMovies : CloudSyncActivity() {
    override fun getCloudSyncFragmentClass(): Class<out CloudSyncFragmentMovies?> {
        return CloudSyncFragmentMovies::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The top padding is initialPadding.top plus the inset, for example 8 + 24 = 32. It is not
        // added to the current padding, so it does not grow on repeated passes. The !! throws if
        // there is no toolbar view.
        findViewById<View>(R.id.toolbar)!!.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
            val insetTypes = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft, initialPadding.top + insetTypes.top,
                view.paddingRight, view.paddingBottom
            )
        }
    }
}
