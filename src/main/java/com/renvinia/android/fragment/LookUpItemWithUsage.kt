/*
 * Pairs a lookup item with how many times it is used.
 */
package com.renvinia.android.fragment

import com.renvinia.android.entity.LookUpItem

data class LookUpItemWithUsage(
        val lookUpItem: LookUpItem,
        val usage: Int
)
