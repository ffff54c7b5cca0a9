/*
 * Starts a change fetch under the service's app name, forwarding the sync parameters and the
 * short-chunks flag.
 */
package com.renvinia.android.service

internal suspend fun CloudSyncService.startChanges(
    syncParameters: CloudSyncService.SyncParameters,
    shortChunks: Boolean
) {
    val appName = mAppConstants.connectUtilAppName
    getChanges(appName, mPrefs, syncParameters, shortChunks)
}
