/*
 * Shows a loading layout inside a fragment, and its root view consumes taps while visible.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renvinia.R

class IndeterminateLoadingFragment : RoboORMSherlockFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_indeterminate_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty listener still makes the root view clickable, so taps on the loading screen
        // stop here.
        view.setOnClickListener { }
    }
}
