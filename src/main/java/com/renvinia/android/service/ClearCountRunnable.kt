/*
 * Reports to every sync listener that the sync stopped with an error because the server's clear
 * count rose during the sync, using the undefined response code.
 */
package com.renvinia.android.service

import com.renvinia.android.util.CLZResponse

class ClearCountRunnable(private val delegate: SyncServiceDataDelegate) : Runnable {
    override fun run() {
        for (listener in delegate.service.mSyncServiceListeners) {
            listener.syncServiceDidStopWithError(
                delegate.service,
                CLZResponse(true, CloudV2SyncService.SyncResponseCode.UNDEFINED.code, "Server clear count increased during sync")
            )
        }
    }
}
