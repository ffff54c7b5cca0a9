/*
 * Specializes the instant search manager for movie lookups: it names the quick-search endpoint,
 * creates movie result objects and adds four query flags. The flags come from the nested settings
 * class, with one parameter for each of its four booleans.
 */
package com.renvinia.android.search

import android.net.Uri
import com.renvinia.android.add.InstantSearchHelper

class InstantSearchManagerMovies : InstantSearchManager() {

    override val instantSearchUrlString: String
        get() = "https://moviesuggest.example/quicksearch.php"

    override fun getNewInstantSearchResult(): InstantSearchResult {
        return InstantSearchResultMovie()
    }

    override fun applyAdditionalURLParameters(builder: Uri.Builder, settings: InstantSearchHelper.InstantSearchSettings) {
        // The cast throws ClassCastException for any other settings subclass, so callers must pass
        // InstantSearchSettingsMovies.
        val movieSettings = settings as InstantSearchSettingsMovies
        // Each flag is sent as "1" or "0"; adult=false, movies=true appends adult=0 and movies=1.
        builder.appendQueryParameter("adult", if (movieSettings.mSearchAdult) "1" else "0")
        builder.appendQueryParameter("movies", if (movieSettings.mSearchMovies) "1" else "0")
        builder.appendQueryParameter("tvseries", if (movieSettings.mSearchTvSeries) "1" else "0")
        builder.appendQueryParameter("boxsets", if (movieSettings.mSearchBoxSets) "1" else "0")
    }

    class InstantSearchSettingsMovies(var mSearchAdult: Boolean,
                                      var mSearchMovies: Boolean,
                                      var mSearchTvSeries: Boolean,
                                      var mSearchBoxSets: Boolean) : InstantSearchHelper.InstantSearchSettings()
}
