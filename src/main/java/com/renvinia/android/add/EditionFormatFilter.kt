/*
 * Format filter choices, each with a stable numeric id and a list position.
 * getEditionFormatFilterForId maps an unknown id to the default, ALL.
 */
package com.renvinia.android.add

enum class EditionFormatFilter(val id: Int, val index: Int) {
    ALL(1, 0),
    UHD(2, 1),
    BLU_RAY(3, 2),
    DVD(4, 3),
    OTHER(5, 4);

    companion object {
        val default = ALL

        val ordered =  listOf(
            default,
            UHD,
            BLU_RAY,
            DVD,
            OTHER
        )

        fun getEditionFormatFilterForId(id: Int): EditionFormatFilter {
            return entries.firstOrNull { it.id == id } ?: default
        }
    }
}
