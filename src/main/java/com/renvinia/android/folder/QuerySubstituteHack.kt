/*
 * Pairs a source string with its replacement for the lookup item query.
 */
package com.renvinia.android.folder

data class QuerySubstituteHack(val source: String, val replacement: String)
