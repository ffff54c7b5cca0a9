/*
 * Builds one collectible from a synced server item and saves it inside a database transaction
 * block, then tells every registered sync listener about it on the main thread. The new row is
 * filled in stages: core XML when a bookmark is given, then covers, the sync item and extra core
 * data. The collectible and the sync variables are then saved together.
 */
package com.renvinia.android.service

import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.sync.SyncItem
import com.renvinia.android.util.CoverDownloader
import com.ximpleware.BookMark

class AddLocalTransaction(
    private val delegate: SyncServiceDataDelegate,
    private val finalCollectibleBookMark: BookMark?,
    private val coverFiles: CoverDownloader.CoverFiles,
    private val syncItem: SyncItem,
    private val syncMeta: CloudV2SyncService.SyncMeta
) : Database.TransactionBlock {
    override fun transaction() {
        val newCollectible = delegate.service.mDatabase.insertNewCollectible()
        val searchParameters = CoreSearchParametersBase(
            delegate.service,
            delegate.service.mIapHelper,
            delegate.service.mPrefs
        )
        // Without a bookmark the core XML step is skipped, and the collectible is built only from
        // the covers and the sync item.
        if (finalCollectibleBookMark != null) {
            newCollectible.updateWithCoreXml(
                delegate.service, finalCollectibleBookMark,
                Collectible.UpdateFromCoreType.ADD_FROM_SYNC, false, searchParameters
            )
        }
        newCollectible.updateWithCovers(coverFiles, true)
        newCollectible.updateWithSyncItem(syncItem)
        newCollectible.updateFromCoreAdditionally(delegate.service, searchParameters)
        // Only ever sets the custom cover flag; a sync item without a custom cover leaves the flag
        // as the earlier steps set it.
        if (syncItem.hasCustomCover()) {
            newCollectible.setHasCustomCover(true)
        }

        val usn = syncItem.usn
        val syncTime = syncMeta.time
        val userID = syncMeta.userID
        val clearCount = syncMeta.clearCount

        delegate.saveCollectibleAndSyncVars(newCollectible, usn, syncTime, userID, clearCount)

        delegate.service.mMainThreadHandler.post(object : Runnable {
            override fun run() {
                for (listener in delegate.service.mSyncServiceListeners) {
                    listener.didAddLocal(delegate.service, newCollectible)
                }
            }
        })
    }
}
