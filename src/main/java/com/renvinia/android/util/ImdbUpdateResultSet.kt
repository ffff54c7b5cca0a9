/*
 * Pairs imported IMDb update results with their report date.
 */
package com.renvinia.android.util

import java.util.Date

class ImdbUpdateResultSet(
    val imdbUpdateResults: List<ImdbUpdateResult>,
    val date: Date
)
