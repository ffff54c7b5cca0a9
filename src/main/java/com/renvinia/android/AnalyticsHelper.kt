package com.renvinia.android

import android.content.Context
import android.os.Bundle
import android.util.Log

/**
 * Records what the user does (events, screens, user properties). This build sends nothing
 * anywhere: every record only goes to the log, and only while logging is enabled.
 */
object AnalyticsHelper {

    private const val LOG = "AnalyticsHelper"

    private var enabled = false

    @JvmStatic
    fun configure(context: Context, debug: Boolean) {
        enabled = true
        Log.d(LOG, "configured for ${context.packageName} (debug: $debug)")
    }

    @JvmStatic
    fun logEvent(name: String, params: Bundle?) {
        if (!enabled) return
        Log.d(LOG, "event $name ${params ?: ""}")
    }

    @JvmStatic
    fun logScreenViewEvent(screenName: String, screenClass: Class<*>) {
        if (!enabled) return
        Log.d(LOG, "screen $screenName (${screenClass.simpleName})")
    }

    @JvmStatic
    fun setUserProperty(name: String, value: String?) {
        if (!enabled) return
        Log.d(LOG, "user property $name = $value")
    }
}
