/*
 * Movie maintenance preferences: desktop import is tied to the movies import activity, and the
 * screen is built by calling five category builders in a fixed order on the given screen.
 */
package com.renvinia.android.maintenance

import androidx.preference.PreferenceScreen
import com.renvinia.android.activity.DesktopImportActivity
import com.renvinia.android.activity.DesktopImportActivityMovies

class MaintenancePreferenceFragmentMovies : MaintenancePreferenceFragment() {

    override fun getDesktopImportActivityClass(): Class<out DesktopImportActivity> = DesktopImportActivityMovies::class.java

    override fun addPreferences(preferenceScreen: PreferenceScreen) {
        addClzCloudCategory(preferenceScreen)
        addClearDatabaseCategory(preferenceScreen)
        addOldImportCategory(preferenceScreen)
        addManagePickListsCategeory(preferenceScreen)
        addDiagnosticsCategory(preferenceScreen)
    }
}
