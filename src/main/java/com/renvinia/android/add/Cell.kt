/*
 * Pairs a CellType with an optional InstantSearchResult; equality compares both.
 */
package com.renvinia.android.add

import com.renvinia.android.search.InstantSearchResult

internal data class Cell(val cellType: CellType, val instantSearchResult: InstantSearchResult?)
