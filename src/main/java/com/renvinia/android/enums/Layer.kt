/*
 * Disc side and layer setups, each with two separate numeric codes that differ for most entries;
 * NA is 0 internally but 4 on the connect side. Each code maps back through its own lookup,
 * falling back to NA.
 */
package com.renvinia.android.enums

enum class Layer(val internalIdentifer: Int, val connectIdentifier: Int, val displayName: String) {
    NA(0, 4, "N/A"),
    _1S_1L(1, 0, "Single Side, Single Layer"),
    _1S_2L(2, 1, "Single Side, Dual Layer"),
    _2S_1L(3, 2, "Dual Side, Single Layer"),
    _2S_2L(4, 3, "Dual Side, Dual Layer"),
    _1S_3L(5, 5, "Single Side, Triple Layer"),
    _1S_4L(6, 6, "Single Side, Quad Layer");

    companion object {
        @JvmStatic
        fun getLayerForInternalIdentifier(layerIdentifier: Int): Layer {
            return values().find { it.internalIdentifer == layerIdentifier } ?: return getDefaultLayer()
        }

        @JvmStatic
        fun getLayerForConnectIdentifier(connectIdentifier: Int): Layer {
            // Example: connect code 1 gives _1S_2L, whose internal code is 2; an unknown code such
            // as 9 gives NA.
            return values().find { it.connectIdentifier == connectIdentifier } ?: return getDefaultLayer()
        }

        @JvmStatic
        fun getLayerList(): List<Layer> {
            // Returns a new mutable list in declaration order, so callers may change it.
            return mutableListOf<Layer>().apply {
                for (layer in values()) {
                    add(layer)
                }
            }
        }

        @JvmStatic
        fun getDefaultLayer(): Layer {
            return NA
        }
    }
}
