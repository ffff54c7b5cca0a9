/*
 * Makes the shared trial activity host the movie trial fragment.
 */
package com.renvinia.android.iap

class TrialActivityMovie : TrialActivity() {
    override val trialFragmentClass : Class<TrialFragmentMovie> = TrialFragmentMovie::class.java
}
