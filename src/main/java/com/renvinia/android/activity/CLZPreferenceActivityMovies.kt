/*
 * Supplies a CLZPreferenceFragmentMovies as the fragment the base settings activity adds when none
 * is restored.
 */
package com.renvinia.android.activity

import com.renvinia.android.fragment.CLZPreferenceFragment
import com.renvinia.android.fragment.CLZPreferenceFragmentMovies

class CLZPreferenceActivityMovies : CLZPreferenceActivity() {

    override fun getNewPreferenceFragment(): CLZPreferenceFragment {
        return CLZPreferenceFragmentMovies()
    }
}
