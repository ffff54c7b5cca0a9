package com.renvinia.android

import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.activity.PreMaintenanceActivity

/**
 * The activity classes shared code starts but each app supplies.
 */
abstract class AppClasses {
    abstract fun getMainLayoutActivityClass(): Class<out MainLayoutActivity>

    abstract fun getPreMaintenanceActivity(): Class<out PreMaintenanceActivity>
}
