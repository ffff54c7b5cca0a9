/*
 * Plain holder of per-movie statistics such as quantity, runtime, purchase price in cents and disc
 * count.
 */
package com.renvinia.android.database

class MovieStats(val id: Int, val quantity: Int, val isTvSeries: Boolean, val runtime: Int, val purchasePriceCents: Int, val currentValue: Int, val numberOfDiscs: Int)
