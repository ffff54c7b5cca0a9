package com.renvinia.android.edit

/**
 * Adds movie-specific fields to the base result. All are nullable except score.
 */
class PersonSearchResultMovie(id: Int, nameThreeLetter: String?, name: String?, val imdbNumber: Int?, val imdbUrl: String?, val imdbImageUrl: String?, val knownFor: String?, val score: Int) : PersonSearchResult(id, nameThreeLetter, name)
