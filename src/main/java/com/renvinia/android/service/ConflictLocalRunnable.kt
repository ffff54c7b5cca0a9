/*
 * Passes the given collectible to each sync listener's conflict callback, together with the
 * service that reported it.
 */
package com.renvinia.android.service

import com.renvinia.android.entity.Collectible

class ConflictLocalRunnable(
    private val delegate: SyncServiceDataDelegate,
    private val collectible: Collectible
) : Runnable {
    override fun run() {
        for (listener in delegate.service.mSyncServiceListeners) {
            listener.didEncounterConflict(delegate.service, collectible)
        }
    }
}
