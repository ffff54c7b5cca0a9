/*
 * Fetches the server license, clears caches, and refreshes the drawer menu and bottom bars from
 * that license.
 */
package com.renvinia.android.activity

suspend fun MainLayoutActivity.freeModeLicenseRefresh() {
    val response = iapHelper.getLicenseFromServer()
    refreshDrawerMenu(response.license)
    clearCaches(true, true)
    updateBottomBars(response.license)
}
