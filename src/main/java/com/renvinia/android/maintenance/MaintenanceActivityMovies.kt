/*
 * Supplies the movie maintenance fragment, building a new instance on each read.
 */
package com.renvinia.android.maintenance

class MaintenanceActivityMovies : MaintenanceActivity() {

    override val newMaintenancePreferenceFragment: MaintenancePreferenceFragment
        get() = MaintenancePreferenceFragmentMovies()
}
