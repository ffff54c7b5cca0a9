/*
 * Pairs a summed amount with the number of movies it covers.
 */
package com.renvinia.android.statistics

internal class TotalValue(val totalValue: Int, val totalMovies: Int)
