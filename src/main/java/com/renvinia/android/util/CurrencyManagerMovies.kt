/*
 * Supplies CurrencyManager with the movies variant's bundled raw currency list, a remote list
 * address, and a local XML path taken from the FilePathHelperMovies argument.
 */
package com.renvinia.android.util

import android.content.Context
import com.renvinia.android.MoviePrefs
import com.renvinia.javamobile.android.movies.R

class CurrencyManagerMovies(context: Context, prefs: MoviePrefs, filePathHelperComics: FilePathHelperMovies) : CurrencyManager(context, prefs) {

  override val currencyListXmlResourceId: Int
    get() = R.raw.currencylist

  override val currencyListUrl: String
    get() = "https://movies.example/currencylist.php"

  override val currencyListXmlPath: String = filePathHelperComics.currencyListXmlPath
}
