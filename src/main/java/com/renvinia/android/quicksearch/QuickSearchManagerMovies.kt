/*
 * Movie quick search manager that supplies default options, built anew on each call.
 */
package com.renvinia.android.quicksearch

class QuickSearchManagerMovies : QuickSearchManager() {

    override fun getQuickSearchManagerOptions(): QuickSearchManagerOptions = QuickSearchManagerOptions()

}
