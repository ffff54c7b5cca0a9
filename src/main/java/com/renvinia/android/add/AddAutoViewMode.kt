/*
 * Two add-screen view modes, each with an id and an index; default is CARDS, but unknown ids
 * resolve to LIST.
 */
package com.renvinia.android.add

enum class AddAutoViewMode(val id: Int, val index: Int) {
    CARDS(0, 0),
    LIST(1, 1);

    companion object {
        val ordered = listOf(CARDS, LIST)
        val default = CARDS

        fun getViewModeForId(id: Int): AddAutoViewMode {
            return when(id) {
                0 -> CARDS
                1 -> LIST
                else -> LIST
            }
        }
    }
}
