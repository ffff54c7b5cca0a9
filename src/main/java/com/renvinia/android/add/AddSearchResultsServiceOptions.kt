package com.renvinia.android.add

/**
 * Options for one run of AddSearchResultsService. The base carries none; apps subclass it.
 */
open class AddSearchResultsServiceOptions
