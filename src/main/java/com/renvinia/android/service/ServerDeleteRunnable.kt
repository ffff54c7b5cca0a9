/*
 * Tells each sync listener that an item was deleted on the server, passing the deleted record's
 * title.
 */
package com.renvinia.android.service

import com.renvinia.android.entity.DeletedBase

class ServerDeleteRunnable(
    private val delegate: SyncServiceDataDelegate,
    private val deleted: DeletedBase
) : Runnable {
    override fun run() {
        for (listener in delegate.service.mSyncServiceListeners) {
            listener.didDeleteRemote(delegate.service, deleted.title)
        }
    }
}
