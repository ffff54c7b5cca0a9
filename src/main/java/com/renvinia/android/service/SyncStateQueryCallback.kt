/*
 * Wraps the XML, which may be null, in SyncStateData and passes it with the response to the sync
 * state callback.
 */
package com.renvinia.android.service

import com.renvinia.android.util.CLZResponse

class SyncStateQueryCallback(private val callback: CloudV2SyncService.SyncStateCallback) :
    CloudV2SyncService.SyncQueryCallback {
    override fun callback(xml: String?, syncResponse: CLZResponse) {
        callback.callback(CloudV2SyncService.SyncStateData(xml), syncResponse)
    }
}
