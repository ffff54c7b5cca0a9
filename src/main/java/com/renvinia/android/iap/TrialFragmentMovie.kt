/*
 * Binds the shared trial fragment to the movie-specific texts and values.
 */
package com.renvinia.android.iap

class TrialFragmentMovie : TrialFragment() {
    override val iapFragmentValues: IapFragmentValuesMovie = IapFragmentValuesMovie
}
