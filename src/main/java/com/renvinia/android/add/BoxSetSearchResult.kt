/*
 * Holds one box set search hit; the release year is a string and may be null.
 */
package com.renvinia.android.add

data class BoxSetSearchResult(val movieId: String,
                              val title: String,
                              val releaseYear: String?)
