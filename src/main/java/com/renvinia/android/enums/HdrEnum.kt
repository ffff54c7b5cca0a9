/*
 * HDR formats, each with an identifier and a display label; the companion maps identifiers or
 * labels back to constants and lists them in a fixed order.
 */
package com.renvinia.android.enums

enum class HdrEnum(val identifier: Int, val displayName: String) {
    NA(0, "N/A"),
    HDR10(1, "HDR10"),
    HDR10p(2, "HDR10+"),
    DOLBY_VISION(3, "Dolby Vision");

    companion object {
        @JvmStatic
        fun getHdrEnumForIdentifier(identifier: Int): HdrEnum {
            return values().find { it.identifier == identifier } ?: return getDefaultHdrEnum()
        }

        @JvmStatic
        fun getOrderedHdr(): List<HdrEnum> {
            return listOf(NA, HDR10, HDR10p, DOLBY_VISION)
        }

        @JvmStatic
        fun getDefaultHdrEnum(): HdrEnum {
            return NA
        }

        @JvmStatic
        fun getHdrEnumForDisplayName(displayName: String): HdrEnum {
            // Matching is exact and case-sensitive, so "hdr10+" or any unknown label yields NA.
            return values().find { it.displayName == displayName } ?: return getDefaultHdrEnum()
        }
    }
}
