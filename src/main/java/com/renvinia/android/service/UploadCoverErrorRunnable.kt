/*
 * Reports a failed cover upload to each sync listener, along with the collectible and the error
 * message, which may be null.
 */
package com.renvinia.android.service

import com.renvinia.android.entity.Collectible

class UploadCoverErrorRunnable(
    private val delegate: SyncServiceDataDelegate,
    private val errorMessage: String?,
    private val collectible: Collectible
) : Runnable {
    override fun run() {
        for (listener in delegate.service.mSyncServiceListeners) {
            listener.didFailOnUploadingCover(delegate.service, errorMessage, collectible)
        }
    }
}
