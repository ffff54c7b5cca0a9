/*
 * Person search result that also carries an IMDb number, links, a known-for note and a score.
 */
package com.renvinia.android.edit

class PersonSearchResultMovie(coreId: Int, displayName: String?, sortName: String?, val imdbNumber: Int?, val imdbUrl: String?, val imdbImageUrl: String?, val knownFor: String?, val score: Int) : PersonSearchResult(coreId, displayName, sortName)
