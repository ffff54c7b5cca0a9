/*
 * Ties the movies sync screen to CloudSyncServiceMovies through cloudSyncServiceClass and, after
 * the base view is created, pads the bottom bar by the system-bar bottom inset.
 */
package com.renvinia.android.activity

import android.os.Bundle
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.renvinia.android.fragment.CloudSyncFragment
import com.renvinia.android.service.CloudSyncServiceMovies
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.javamobile.android.movies.R

class CloudSyncFragmentMovies : CloudSyncFragment() {
    override val cloudSyncServiceClass: Class<out CloudSyncServiceMovies>
        get() = CloudSyncServiceMovies::class.java

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bottom padding is initialPadding.bottom plus the inset, for example 0 + 48 = 48. It
        // is not added to the current value, and the other sides are kept. The !! throws if there
        // is no bottomBar view.
        view.findViewById<View>(R.id.bottomBar)!!.doOnApplyWindowInsetsPadding { view, windowInsets, initialPadding ->
            val insetTypes = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                view.paddingLeft, view.paddingTop,
                view.paddingRight, initialPadding.bottom + insetTypes.bottom
            )
        }
    }
}
