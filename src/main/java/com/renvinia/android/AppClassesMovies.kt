/*
 * Supplies the movie app's activity classes to the shared framework by overriding two lookups of
 * AppClasses, returning MainMovies as the main layout activity and PreMaintenanceActivityMovies.
 */
package com.renvinia.android

import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.activity.MainMovies
import com.renvinia.android.activity.PreMaintenanceActivity
import com.renvinia.android.activity.PreMaintenanceActivityMovies

class AppClassesMovies : AppClasses() {
    override fun getMainLayoutActivityClass(): Class<out MainLayoutActivity> {
        return MainMovies::class.java
    }

    override fun getPreMaintenanceActivity(): Class<out PreMaintenanceActivity> {
        return PreMaintenanceActivityMovies::class.java
    }
}
