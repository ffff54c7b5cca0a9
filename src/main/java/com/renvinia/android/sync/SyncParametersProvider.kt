/*
 * Collects in one call what a cloud sync run needs: the server URL, XML tag names, field-set
 * version and core-data revision from AppConstants; the last sync date, update count and clear
 * count from Prefs; and the three-number app version.
 */
package com.renvinia.android.sync

import android.content.Context
import com.renvinia.android.AppConstants
import com.renvinia.android.service.CloudSyncService
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.Prefs

/**
 * The parameters of a cloud sync run, from the app's constants and the state of the last sync.
 */
object SyncParametersProvider {

    @JvmStatic
    fun getSyncParameters(context: Context, prefs: Prefs, appConstants: AppConstants): CloudSyncService.SyncParameters {
        // The arguments are positional, so their order must match the SyncParameters constructor.
        return CloudSyncService.SyncParameters(
            appConstants.getCloudV2SyncURL(),
            prefs.lastSyncDate,
            prefs.lastUpdateCount,
            appConstants.getConnectXMLCollectibleTagString(),
            appConstants.getConnectXMLListTagString(),
            appConstants.getConnectXMLInfoTagString(),
            ContextUtils.threeNumberAppVersionString(context),
            prefs.lastClearCount,
            appConstants.getCloudV2FieldSetVersion(),
            appConstants.getCoreDataRevision(),
        )
    }
}
