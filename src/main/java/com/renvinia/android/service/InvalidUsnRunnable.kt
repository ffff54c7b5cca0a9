/*
 * Stops the sync for each listener with an error that carries both USNs and uses the undefined
 * response code. For example, local 120 and server 95 give the message "local: 120 server: 95".
 */
package com.renvinia.android.service

import com.renvinia.android.util.CLZResponse

class InvalidUsnRunnable(
    private val delegate: SyncServiceDataDelegate,
    private val currentUsn: Int,
    private val usn: Int
) : Runnable {
    override fun run() {
        for (listener in delegate.service.mSyncServiceListeners) {
            listener.syncServiceDidStopWithError(
                delegate.service,
                CLZResponse(
                    true,
                    CloudV2SyncService.SyncResponseCode.UNDEFINED.code,
                    "Invalid USN returned from server, local: $currentUsn server: $usn"
                )
            )
        }
    }
}
