/*
 * Applies the outcomes of a cloud sync to the local collectible database and to the stored sync
 * counters. Incoming server items are added, updated, deleted or marked as conflicting, and server
 * acknowledgements of uploads, deletes and cover uploads update the matching local record. Nearly
 * every callback ends in saveCollectibleAndSyncVars, which can cancel the service instead of
 * saving, and then posts a listener notification through the service's main-thread handler. Cover
 * files are downloaded before any database write, and the local and remote change counters on the
 * service are bumped at the end of most callbacks.
 */
package com.renvinia.android.service

import android.text.TextUtils
import android.util.Log

import com.renvinia.android.entity.Collectible
import com.renvinia.android.sync.SyncItem
import com.renvinia.android.sync.SyncableItem
import com.renvinia.android.util.CoverDownloader
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark

import jarjar.org.apache.commons.lang3.StringUtils

import java.io.File
import java.util.Date

/**
 * Works directly on the owning service's database, preferences, injector, cover delegate, handler
 * and listener list, so it holds no state of its own.
 */
internal class CloudV2SyncServiceDataDelegate constructor(private val service: CloudV2SyncService) : CloudV2SyncService.SyncServiceDataDelegate {

    /**
     * Queried from the database on each read; nothing is cached here.
     */
    override val dirtyGUIDs: List<String>
        get() = service.mDatabase.dirtyGUIDs

    override val deletedGUIDs: List<String>
        get() = service.mDatabase.deletedGUIDs

    /**
     * The GUID is used as the connect-hash key for the lookup.
     */
    override fun getSyncableItemForGUID(guid: String?): SyncableItem? = service.mDatabase.getCollectibleForConnectHash(guid)

    override fun addLocal(syncItem: SyncItem, syncMeta: CloudV2SyncService.SyncMeta, parameters: CloudV2SyncService.SyncParameters) {
        val coverDownloader = service.mInjector.getInstance(CoverDownloader::class.java)

        var frontCoverUrlString = syncItem.getFrontCoverUrl()
        // This navigator starts at the sync item's bookmark, and each successful toFC moves its
        // cursor one level deeper.
        val nav = VTDHelp.getNavigatorAtBookMark(syncItem.getBookMark())

        val copyBookMark: BookMark?
        if (VTDHelp.toFC(nav, "coredata") && VTDHelp.toFC(nav, parameters.getMXMLInfoTagName()) && VTDHelp.toFC(nav, parameters.getMXMLListTagName()) && VTDHelp.toFC(nav, parameters.getMXMLTagName())) {
            copyBookMark = BookMark(nav)
            val (frontCoverUrl, posterUrl, backdropUrl, backdropLargeUrl, backdropMediumUrl, previewArtUrl) = service.mCoverDownloadDelegate.parseCoverUrls(copyBookMark)
            // A front cover URL carried by the sync item itself wins, and the parsed one only
            // fills an empty value.
            if (TextUtils.isEmpty(frontCoverUrlString)) {
                frontCoverUrlString = frontCoverUrl
            }
            coverDownloader.setPosterUrlString(posterUrl)
            coverDownloader.setBackDropUrlString(backdropUrl)
            coverDownloader.setBackDropMediumString(backdropMediumUrl)
            coverDownloader.setBackDropLargeString(backdropLargeUrl)
            coverDownloader.setPreviewArtString(previewArtUrl)
        } else {
            copyBookMark = null
        }

        // Moves the shared navigator back to the item's own element, because the toFC calls above
        // may have left it deeper in the tree.
        syncItem.getBookMark().setCursorPosition()
        coverDownloader.setCoverFrontUrlString(frontCoverUrlString)
        coverDownloader.setShouldDownloadFrontCover(true)
        // The && short-circuits, so the XML backdrop check is skipped when the preference is off.
        coverDownloader.setShouldDownloadBackdrop(service.mPrefs.getBackdropDownloadEnabled() && service.mCoverDownloadDelegate.shouldDownloadBackdropForSyncXML(syncItem.getBookMark()))
        // The download runs before the transaction opens, so download time is not spent inside it.
        val coverFiles = coverDownloader.downloadCovers()

        service.mDatabase.performInTransaction {
            val collectible = SyncUtils.collectibleForExternalStoreAndExternalID(syncItem.getGUID(), syncItem.getUSN(), syncItem.getVariantGUID(), service.mDatabase, service.mThumbCacheManager)
            if (copyBookMark != null) {
                // Puts the navigator back on the inner item element found earlier, before
                // updateWithSyncItem reads the item. When that path was missing, the cursor stays
                // on the sync item's bookmark.
                copyBookMark.setCursorPosition()
            }
            collectible.updateWithSyncItem(syncItem)
            collectible.setCoverFiles(coverFiles, true)

            // Stores the meta's update count, not the item's own USN as updateLocal does.
            saveCollectibleAndSyncVars(collectible as Collectible?, syncMeta)
            service.mMainThreadHandler.post(object : Runnable {
                override fun run() {
                    for (listener in service.mSyncServiceListeners) {
                        listener.didAddLocal(service, collectible)
                    }
                }
            })
        }

        // Counted after the transaction block returns, whether or not the save went through.
        service.localChangesProcessed++
    }

    /**
     * An unknown GUID saves nothing and posts nothing, but it is still counted as processed.
     */
    override fun updateLocal(syncItem: SyncItem, syncMeta: CloudV2SyncService.SyncMeta) {
        Log.d("CloudV2SyncService", "update local: " + syncItem.getDescription() + " meta { " + syncMeta.getDescription() + "}")
        val collectible = service.mDatabase.getCollectibleForConnectHash(syncItem.getGUID())
        if (collectible != null) {
            collectible.updateWithSyncItem(syncItem)
            // This only ever sets the custom-cover flag and never clears it.
            if (syncItem.hasCustomCover()) collectible.setHasCustomCover(true)

            val bookMark = syncItem.getBookMark()
            val navigator = VTDHelp.getNavigatorAtBookMark(bookMark)

            val serverLargeFileSize = VTDHelp.intForTag(navigator, "coverfrontfilesizelarge").toLong()
            // Stays 0 when no large path is stored or the length call throws. File.length also
            // returns 0 for a missing file.
            var sdCardLargeFileSize: Long = 0
            if (StringUtils.isNotEmpty(collectible.getFrontCoverLargePath())) {
                try {
                    sdCardLargeFileSize = File(collectible.getFrontCoverLargePath()).length()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }

            // && binds tighter than ||, giving three triggers for a re-download: the server size
            // is positive and there is no local file; the server size is -1 and there is no local
            // file; or both sizes are positive and differ by more than 2 bytes. For example,
            // server 10000 with local 9997 downloads (difference 3), while local 9998 does not
            // (difference 2).
            if (serverLargeFileSize > 0L && sdCardLargeFileSize == 0L || serverLargeFileSize == -1L && sdCardLargeFileSize == 0L || serverLargeFileSize > 0L && sdCardLargeFileSize > 0L && Math.abs(sdCardLargeFileSize - serverLargeFileSize) > 2) {

                // The large URL is preferred, with the default URL as the fallback.
                var coversUrlString = VTDHelp.textForTag(navigator, "coverfrontlarge")
                if (StringUtils.isEmpty(coversUrlString)) {
                    coversUrlString = VTDHelp.textForTag(navigator, "coverfrontdefault")
                }
                if (StringUtils.isNotEmpty(coversUrlString)) {
                    val coverDownloader = service.mInjector.getInstance(CoverDownloader::class.java)
                    coverDownloader.setCoverFrontUrlString(coversUrlString)
                    coverDownloader.setShouldDownloadFrontCover(true)
                    val coverFiles = coverDownloader.downloadCovers()
                    if (coverFiles.getFrontCoverFile() != null) {
                        collectible.setFrontCoverFile(coverFiles.getFrontCoverFile(), true)
                    }
                }
            }

            // A second try covers the case where no large cover path exists yet, for example when
            // the check above did not fire or its download returned no file. The cursor is reset
            // first because the tag reads above moved the navigator.
            if (TextUtils.isEmpty(collectible.getFrontCoverLargePath())) {
                bookMark.setCursorPosition()
                val coversUrlString = VTDHelp.textForTag(navigator, "coverfrontdefault")
                if (!TextUtils.isEmpty(coversUrlString)) {
                    val coverDownloader = service.mInjector.getInstance(CoverDownloader::class.java)
                    coverDownloader.setCoverFrontUrlString(coversUrlString)
                    coverDownloader.setShouldDownloadFrontCover(true)
                    val coverFiles = coverDownloader.downloadCovers()
                    if (coverFiles.getFrontCoverFile() != null) {
                        collectible.setFrontCoverFile(coverFiles.getFrontCoverFile(), true)
                    }
                }
            }

            // Saved with the item's own USN. Listeners are told only if the counter checks pass.
            val saved = saveCollectibleAndSyncVars(collectible, syncItem.getUSN(), syncMeta.getTime(), syncMeta.getUserID(), syncMeta.getClearCount())

            if (saved) service.mMainThreadHandler.post(object : Runnable {
                override fun run() {
                    for (listener in service.mSyncServiceListeners) {
                        listener.didUpdateLocal(service, collectible)
                    }
                }
            })
        }

        service.localChangesProcessed++
    }

    override fun deleteLocal(syncItem: SyncItem, syncMeta: CloudV2SyncService.SyncMeta) {
        Log.d("CloudV2SyncService", "delete local: " + syncItem.getDescription() + " meta { " + syncMeta.getDescription() + "}")
        val collectible = service.mDatabase.getCollectibleForConnectHash(syncItem.getGUID())

        // The title is captured before the delete, because the listener receives only this name
        // once the row is gone.
        val collectibleName = collectible?.getSyncLogTitle()
        var didDeleteCollectible = false
        if (collectible != null) {
            service.mDatabase.deleteCollectible(collectible)
            didDeleteCollectible = true
        }

        // With a null collectible only the counter checks and preference writes run, so the sync
        // position advances even when no local row existed.
        saveCollectibleAndSyncVars(null as Collectible?, syncItem.getUSN(), syncMeta.getTime(), syncMeta.getUserID(), syncMeta.getClearCount())

        if (didDeleteCollectible) {
            service.mMainThreadHandler.post(object : Runnable {
                override fun run() {
                    for (listener in service.mSyncServiceListeners) {
                        listener.didDeleteLocal(service, collectibleName)
                    }
                }
            })
        }

        service.localChangesProcessed++
    }

    override fun conflictLocal(syncItem: SyncItem, syncMeta: CloudV2SyncService.SyncMeta) {
        Log.d("CloudV2SyncService", "conflict local: " + syncItem.getDescription() + " meta { " + syncMeta.getDescription() + "}")
        val collectible = service.mDatabase.getCollectibleForConnectHash(syncItem.getGUID())
        if (collectible != null) {
            // The listener below is posted whether or not the save passes its counter checks.
            collectible.updateConflictWithWithSyncItem(syncItem)
            saveCollectibleAndSyncVars(collectible, syncItem.getUSN(), syncMeta.getTime(), syncMeta.getUserID(), syncMeta.getClearCount())
            service.mMainThreadHandler.post(object : Runnable {
                override fun run() {
                    for (listener in service.mSyncServiceListeners) {
                        listener.didConflictLocal(service, collectible)
                    }
                }
            })
        }

        service.localChangesProcessed++
    }

    /**
     * Server acknowledgement of an upload. The local USN becomes the server's update count and the
     * dirty flag is cleared so the item is no longer treated as pending. Listeners get
     * didAddRemote for this case.
     */
    override fun serverDidUpdate(syncableItem: SyncableItem, syncMeta: CloudV2SyncService.SyncMeta) {
        Log.d("CloudV2SyncService", "serverDidUpdate: " + syncableItem.getDisplayString() + " meta { " + syncMeta.getDescription() + "}")

        val collectible = syncableItem as Collectible
        collectible.setUSN(syncMeta.getUpdateCount())
        collectible.setDirty(false)

        saveCollectibleAndSyncVars(collectible, syncMeta)

        service.mMainThreadHandler.post(object : Runnable {
            override fun run() {
                for (listener in service.mSyncServiceListeners) {
                    listener.didAddRemote(service, collectible)
                }
            }
        })

        service.remoteChangesProcessed++
    }

    override fun serverDidDelete(guid: String, syncMeta: CloudV2SyncService.SyncMeta) {
        Log.d("CloudV2SyncService", "serverDidDelete: $guid meta { ${syncMeta.getDescription()}}")

        // Read before the delete record is removed, so listeners still receive the item.
        val deletedItem = service.mDatabase.getDeletedItemForGUID(guid)

        service.mDatabase.deleteDeleteForGUID(guid)

        saveCollectibleAndSyncVars(null as Collectible?, syncMeta)

        service.mMainThreadHandler.post(object : Runnable {
            override fun run() {
                for (listener in service.mSyncServiceListeners) {
                    listener.serverDidDelete(service, deletedItem)
                }
            }
        })

        service.remoteChangesProcessed++
    }

    /**
     * Same steps as serverDidUpdate, but it notifies didUploadCover and leaves the remote change
     * counter unchanged.
     */
    override fun serverDidReceiveCover(syncableItem: SyncableItem, syncMeta: CloudV2SyncService.SyncMeta) {
        Log.d("CloudV2SyncService", "serverDidReceiveCover: " + syncableItem.getDisplayString() + " meta { " + syncMeta.getDescription() + "}")

        val collectible = syncableItem as Collectible
        collectible.setUSN(syncMeta.getUpdateCount())
        collectible.setDirty(false)
        saveCollectibleAndSyncVars(collectible, syncMeta)
        service.mMainThreadHandler.post(object : Runnable {
            override fun run() {
                for (listener in service.mSyncServiceListeners) {
                    listener.didUploadCover(service, collectible)
                }
            }
        })
    }

    override fun didReceiveErrorWhileUploadingCover(syncableItem: SyncableItem, syncMeta: CloudV2SyncService.SyncMeta, errorMessage: String?) {
        Log.d("CloudV2SyncService", "didReceiveErrorWhileUploadingCover: " + syncableItem.getDisplayString() + " meta { " + syncMeta.getDescription() + "}")
        val collectible = syncableItem as Collectible
        // Marked dirty again and the USN is left as it was. The sync counters are still stored
        // from the meta.
        collectible.setDirty(true)
        saveCollectibleAndSyncVars(collectible, syncMeta)

        service.mMainThreadHandler.post(object : Runnable {
            override fun run() {
                for (listener in service.mSyncServiceListeners) {
                    listener.didFailUploadingCover(service, collectible, errorMessage)
                }
            }
        })
    }

    /**
     * Uses the meta's update count as the USN value to store.
     */
    private fun saveCollectibleAndSyncVars(collectible: Collectible?, syncMeta: CloudV2SyncService.SyncMeta): Boolean {
        return saveCollectibleAndSyncVars(collectible, syncMeta.getUpdateCount(), syncMeta.getTime(), syncMeta.getUserID(), syncMeta.getClearCount())
    }

    /**
     * The old counts are read before the checks so the anomaly listener can report the previous
     * update count. The clear-count test applies only once a positive update count is stored, so a
     * first sync (stored 0) accepts any clear count. Example: stored update 120 and clear 3, then
     * an incoming clear of 4 cancels, while an incoming clear of 3 saves. Returns false only when
     * the service was cancelled.
     */
    fun saveCollectibleAndSyncVars(collectible: Collectible?, updateCount: Int, syncDate: Date?, syncUserId: String?, clearCount: Int): Boolean {
        val oldUpdateCount = service.mPrefs.getLastUpdateCount()
        val oldClearCount = service.mPrefs.getLastClearCount()

        // a zero update count or a newer clear count on the server stops the sync without saving
        if (updateCount == 0) {
            service.mMainThreadHandler.post(object : Runnable {
                override fun run() {
                    for (listener in service.mSyncServiceListeners) {
                        listener.didDetectUpdateCountAnomaly(service, oldUpdateCount, updateCount)
                    }
                }
            })
            // Cancels the whole sync and skips every write below, including the preference
            // counters.
            service.cancel(true, null)
            return false
        } else if (oldUpdateCount > 0 && clearCount > oldClearCount) {
            service.mMainThreadHandler.post(object : Runnable {
                override fun run() {
                    for (listener in service.mSyncServiceListeners) {
                        listener.didDetectClearCountMismatch(service)
                    }
                }
            })
            service.cancel(true, null)
            return false
        }

        if (collectible != null) {
            // Runs before the save so the stored row includes the synced duplicate fields.
            collectible.syncDuplicateFields()
            service.mDatabase.saveCollectibleChanges(collectible)
        }
        // The four sync preferences are written on every passing call, even when no collectible
        // was given.
        service.mPrefs.setLastUpdateCount(updateCount)
        service.mPrefs.setLastSyncDate(syncDate)
        service.mPrefs.setLastSyncedUserID(syncUserId)
        service.mPrefs.setLastClearCount(clearCount)
        return true
    }

    /**
     * No-op: nothing is prepared locally before an add or edit is sent.
     */
    override fun willSendAddEditToServer(syncableItem: SyncableItem) {
    }
}
