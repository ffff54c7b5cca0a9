/*
 * Wraps the raw result XML, which may be null, in FastSyncStateData and hands it to the fast sync
 * state callback with the response unchanged.
 */
package com.renvinia.android.service

import com.renvinia.android.util.CLZResponse

class FastSyncStateQueryCallback(private val callback: CloudV2SyncService.FastSyncStateCallback) :
    CloudV2SyncService.SyncQueryCallback {
    override fun callback(resultXML: String?, syncResponse: CLZResponse) {
        callback.callback(CloudV2SyncService.FastSyncStateData(resultXML), syncResponse)
    }
}
