/*
 * Gives each kind of cell its own integer view type, 0 to 2.
 */
package com.renvinia.android.add

internal enum class CellType(val viewType: Int) {
    RESULT(0),
    SHOW_ALL(1),
    CHOOSE_SUGGESTION(2)
}
