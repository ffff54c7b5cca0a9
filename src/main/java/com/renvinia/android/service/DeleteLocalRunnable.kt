/*
 * Tells each sync listener that a local item was deleted, passing an empty title when no sync log
 * title was given.
 */
package com.renvinia.android.service

class DeleteLocalRunnable(
    private val delegate: SyncServiceDataDelegate,
    private val syncLogTitle: String?
) : Runnable {
    override fun run() {
        for (listener in delegate.service.mSyncServiceListeners) {
            val title = syncLogTitle ?: ""
            listener.didDeleteLocal(delegate.service, title)
        }
    }
}
