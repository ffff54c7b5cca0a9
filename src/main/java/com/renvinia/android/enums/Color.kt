/*
 * Colour modes, each with a numeric identifier and a label; an unknown identifier maps to COLOR,
 * and getOrderedColors gives a fixed display order.
 */
package com.renvinia.android.enums

enum class Color(val identifier: Int, val displayName: String) {
    COLOR(0, "Color"),
    BLACK_WHITE(1, "B/W"),
    BOTH(2, "Both");

    companion object {
        @JvmStatic
        fun getColorForIdentifier(identifier: Int): Color {
            return values().find { it.identifier == identifier } ?: return getDefaultColor()
        }

        @JvmStatic
        fun getOrderedColors(): List<Color> {
            return listOf(COLOR, BLACK_WHITE, BOTH)
        }

        @JvmStatic
        fun getDefaultColor(): Color {
            return COLOR
        }
    }
}
