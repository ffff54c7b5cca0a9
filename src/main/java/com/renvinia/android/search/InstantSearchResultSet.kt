/*
 * Bundles a list of instant search results with an optional autocomplete string that may be null.
 */
package com.renvinia.android.search

data class InstantSearchResultSet(val instantSearchResults: List<InstantSearchResult>,
                                  val autocomplete: String?)
