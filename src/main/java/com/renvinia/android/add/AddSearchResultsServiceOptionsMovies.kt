/*
 * Carries the box-set-as-single-entry choice into add-results service options.
 */
package com.renvinia.android.add

class AddSearchResultsServiceOptionsMovies(val addBoxsetAsMovie: Boolean) : AddSearchResultsServiceOptions()
