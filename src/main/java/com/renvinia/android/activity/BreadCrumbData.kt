package com.renvinia.android.activity

import com.renvinia.android.folder.Folder

/**
 * What a breadcrumb bar shows: the navigation steps taken so far, the folders they were taken in,
 * and per folder whether its item names show their sort names.
 */
data class BreadCrumbData(
    val navigationSteps: List<NavigationStep>,
    val folders: List<Folder>,
    val showSortNames: List<Boolean>
) {
    companion object {
        /**
         * No steps, so the bar shows nothing.
         */
        @get:JvmName("emptyData")
        val empty: BreadCrumbData
            get() = BreadCrumbData(listOf(), listOf(), listOf())

        @JvmStatic
        fun getEmpty(): BreadCrumbData = empty
    }
}
