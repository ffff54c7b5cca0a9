/*
 * Fetches the server license, then refreshes the drawer, clears caches and updates the bottom bars
 * with that license.
 */
package com.renvinia.android.activity

class LoginSignUpCoroutine(private val activity: MainLayoutActivity) {

    suspend fun run() {
        val findLicenseFromServerResponse = activity.iapHelper.getLicenseFromServer()
        activity.refreshDrawerMenu(findLicenseFromServerResponse.license)
        activity.clearCaches(true, true)
        activity.updateBottomBars(findLicenseFromServerResponse.license)
    }
}
