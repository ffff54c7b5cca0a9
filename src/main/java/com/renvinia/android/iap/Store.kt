/*
 * Maps numeric store codes to Store values, and getStoreForCode falls back to UNKNOWN for any code
 * not listed, such as 7.
 */
package com.renvinia.android.iap

enum class Store(val storeCode: Int) {
    UNKNOWN(0),
    APPLE(1),
    GOOGLE(2),
    CLZ(3);

    companion object {
        fun getStoreForCode(iStoreCode: Int): Store {
            return values().firstOrNull { it.storeCode == iStoreCode } ?: UNKNOWN
        }
    }
}
