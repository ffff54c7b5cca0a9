/*
 * Exposes the activity's automatic sync as a suspend call for coroutines.
 */
package com.renvinia.android.activity

class AutoSyncRunCoroutine(private val activity: MainLayoutActivity) {

    suspend fun run() {
        activity.tryAutoSync()
    }
}
