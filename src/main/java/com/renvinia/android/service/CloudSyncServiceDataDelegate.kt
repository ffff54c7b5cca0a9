/*
 * Applies the results of a cloud sync to the local collectible database, and supplies the lists of
 * locally changed and deleted GUIDs for upload. For items coming from the server, the add, update,
 * delete and conflict handlers look up the collectible by connect hash, download covers with
 * runBlocking on the calling thread, and write through the service's database, prefs and file path
 * helper. Server acknowledgements reset the item's USN and dirty flag. Most paths persist through
 * saveCollectibleAndSyncVars, which first checks the update count and clear count before writing
 * the collectible and the sync bookkeeping prefs. Listener callbacks are posted to the main-thread
 * handler, and handlers bump localChangesProcessed or remoteChangesProcessed as they finish.
 */
package com.renvinia.android.service

import android.text.TextUtils
import android.util.Log
import com.renvinia.android.entity.Collectible
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.service.CloudSyncService.CoverUploadType
import com.renvinia.android.service.CloudSyncService.SyncMeta
import com.renvinia.android.service.CloudSyncService.SyncParameters
import com.renvinia.android.service.CloudSyncService.SyncResponseCode
import com.renvinia.android.service.CloudSyncService.SyncServiceDataDelegate
import com.renvinia.android.sync.SyncItem
import com.renvinia.android.sync.SyncableItem
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.VTDHelp
import jarjar.org.apache.commons.lang3.StringUtils
import java.io.File
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.runBlocking

/**
 * Holds no state of its own: every call reads and writes the database, prefs, handler and counters
 * owned by cloudSyncService.
 */
internal class CloudSyncServiceDataDelegate(private val cloudSyncService: CloudSyncService) : SyncServiceDataDelegate {
    /**
     * Evaluated through the getter on each access, so callers get the database's current list
     * rather than one captured at construction.
     */
    override val dirtyGUIDs: List<String>
        get() = cloudSyncService.mDatabase.dirtyGUIDs
    override val deletedGUIDs: List<String>
        get() = cloudSyncService.mDatabase.deletedGUIDs

    /**
     * Sync GUIDs are matched against the collectible's connect hash; a null result means no local
     * item carries that hash.
     */
    override fun getSyncableItemForGUID(guid: String?): SyncableItem? {
        return cloudSyncService.mDatabase.getCollectibleForConnectHash(
            guid
        )
    }

    override fun addLocal(syncItem: SyncItem, syncMeta: SyncMeta, parameters: SyncParameters) {
        // When coreBookMark is null, all core-derived cover URLs stay null and only the sync
        // item's custom covers can supply files.
        val coreBookMark = cloudSyncService.getCoreDataBookMark(syncItem.bookMark, parameters)
        var frontCoverTimestamp = 0L
        var frontCoverURL: String? = null
        var backCoverURL: String? = null
        var backdropURL: String? = null
        var previewArtURL: String? = null
        var generateCover = false
        if (coreBookMark != null) {
            // The cursor is moved to the core bookmark before the cover URLs are parsed from it.
            coreBookMark.setCursorPosition()
            val urls = cloudSyncService.getCoverDownloadDelegate().parseCoverUrls(coreBookMark)
            frontCoverURL = urls.frontCoverUrl
            frontCoverTimestamp = urls.frontCoverTimestamp
            backCoverURL = urls.backCoverUrl
            backdropURL = urls.backDropMediumUrl
            previewArtURL = urls.previewArtUrl
        }
        // A custom front cover replaces the core URL and resets the timestamp to 0. For example, a
        // core URL with timestamp 1700 and a custom URL give the custom URL with timestamp 0.
        if (syncItem.hasCustomFrontCover) {
            frontCoverURL = syncItem.customFrontCoverUrl
            frontCoverTimestamp = 0
        } else {
            // Without a front cover, fall back to the preview art and mark the cover as a preview
            if (frontCoverURL == null || frontCoverURL.length == 0) {
                // previewArtURL may itself be null, in which case no front cover is fetched, but
                // generateCover is still set and the item is flagged as having a preview cover.
                frontCoverURL = previewArtURL
                generateCover = true
            }
        }
        // The back cover has no preview fallback; without a core or custom URL it stays null.
        if (syncItem.hasCustomBackCover) {
            backCoverURL = syncItem.customBackCoverUrl
        }
        syncItem.bookMark.setCursorPosition()
        // runBlocking holds the calling thread until all covers are fetched, so the downloads
        // finish before the database transaction opens.
        val parsedCovers = runBlocking {
            fetchCoversForAddLocal(
                frontCoverURL,
                backCoverURL,
                backdropURL,
                syncItem,
                cloudSyncService
            )
        }

        val frontCoverFile = parsedCovers.frontCoverFile
        val backCoverFile = parsedCovers.backCoverFile
        val backDropFile = parsedCovers.backDropFile

        // All writes for the new collectible happen inside one transaction block, and the listener
        // post is queued from inside it as well.
        cloudSyncService.mDatabase.performInTransaction(com.renvinia.android.database.Database.TransactionBlock {
            val collectible =
                cloudSyncService.mDatabase.insertNewCollectible()
            // The same parameters object is passed to both updateWithCoreXml and
            // updateFromCoreAdditionally below.
            val coreSearchParameters = CoreSearchParametersBase(
                cloudSyncService, cloudSyncService.mIapHelper,
                cloudSyncService.mPrefs
            )
            if (coreBookMark != null) {
                val settings = cloudSyncService.getCoreUpdateSettings(
                    Collectible.UpdateFromCoreType.ADD_FROM_SYNC, false
                )
                collectible.updateWithCoreXml(
                    cloudSyncService,
                    coreBookMark,
                    settings,
                    coreSearchParameters,
                    cloudSyncService.mPrefs,
                    cloudSyncService.mFilePathHelper
                )
            }
            // The sync item is applied after the core XML, so where both write the same field, the
            // sync item's value is the one that remains.
            collectible.updateWithSyncItem(
                syncItem, cloudSyncService.mFilePathHelper,
                cloudSyncService.mPrefs
            )
            // The downloaded files may be null here and are passed on unchanged.
            collectible.setFrontCoverFile(
                frontCoverFile,
                true,
                frontCoverTimestamp,
                cloudSyncService.mFilePathHelper
            )
            if (generateCover) {
                collectible.setHasPreviewCover(true)
            }
            collectible.setBackCoverFile(backCoverFile, true, cloudSyncService.mFilePathHelper)
            collectible.setBackdrop(backDropFile, true, cloudSyncService.mFilePathHelper)
            // The temporary download files are deleted right after the setters return, so a setter
            // that needs a file's content must read it during the call.
            if (frontCoverFile != null) {
                frontCoverFile.delete()
            }
            if (backCoverFile != null) {
                backCoverFile.delete()
            }
            if (backDropFile != null) {
                backDropFile.delete()
            }
            // Runs after the covers are set, so it sees the collectible with its cover files
            // already assigned.
            collectible.updateFromCoreAdditionally(
                cloudSyncService,
                coreSearchParameters,
                cloudSyncService.mFilePathHelper,
                cloudSyncService.mPrefs
            )
            // The custom flags are written only when true. A false value leaves whatever the
            // earlier updates set.
            if (syncItem.hasCustomFrontCover) {
                collectible.setHasCustomCover(syncItem.hasCustomFrontCover)
            }
            if (syncItem.hasCustomBackCover) {
                collectible.setHasCustomBackCover(syncItem.hasCustomBackCover)
            }
            // The server USN of the sync item becomes the stored update count. A USN of 0 makes
            // the save cancel the sync, yet the listener post below still runs.
            saveCollectibleAndSyncVars(
                collectible, syncItem.usn, syncMeta.time, syncMeta.userID,
                syncMeta.clearCount
            )
            // Posted from inside the transaction, so the listeners run later on the main thread.
            cloudSyncService.mMainThreadHandler.post {
                for (listener in cloudSyncService.mSyncServiceListeners) {
                    listener.didAddLocal(cloudSyncService, collectible)
                }
            }
        })

        // Incremented after performInTransaction returns.
        cloudSyncService.localChangesProcessed++
    }


    override fun updateLocal(syncItem: SyncItem, syncMeta: SyncMeta, parameters: SyncParameters) {
        Log.d(
            "CloudV2SyncService",
            "update local: " + syncItem.description + " meta { " + syncMeta.description + "}"
        )

        // If no local collectible matches, nothing is saved and no listener is told, but the
        // counter at the end is still incremented.
        val collectible =
            cloudSyncService.mDatabase.getCollectibleForConnectHash(syncItem.guid)
        if (collectible != null) {
            // A change between custom and non-custom clears the existing front covers before the
            // sync item's data is applied.
            if (syncItem.hasCustomFrontCover != collectible.hasCustomCover()) {
                collectible.clearFrontCovers()
            }

            collectible.updateWithSyncItem(
                syncItem, cloudSyncService.mFilePathHelper,
                cloudSyncService.mPrefs
            )
            collectible.setHasCustomCover(syncItem.hasCustomFrontCover)

            var frontCoverURL: String? = null
            var backCoverURL: String? = null
            var frontCoverTimestamp = 0L
            // Without core data, frontCoverURL stays null and the core front-cover fallback
            // further down is skipped.
            val coreBookMark = cloudSyncService.getCoreDataBookMark(syncItem.bookMark, parameters)
            if (coreBookMark != null) {
                val urls = cloudSyncService.getCoverDownloadDelegate().parseCoverUrls(coreBookMark)
                frontCoverURL = urls.frontCoverUrl
                frontCoverTimestamp = urls.frontCoverTimestamp
                backCoverURL = urls.backCoverUrl
            }

            // Download the large front cover when it is missing locally or its size differs from the online one
            val frontNavigator = VTDHelp.getNavigatorAtBookMark(syncItem.bookMark)
            var onlineFrontCoverSize = VTDHelp.intForTag(
                frontNavigator,
                "coverfrontfilesizelarge"
            ).toLong()
            // Stays 0 when there is no large path or when reading the length throws; File.length
            // also returns 0 for a missing file.
            var localFrontCoverSize = 0L
            if (StringUtils.isNotEmpty(collectible.frontCoverLargePath)) {
                try {
                    localFrontCoverSize = File(collectible.frontCoverLargePath).length()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            // && binds tighter than ||. The download runs when the online size is positive and
            // there is no local file, when the online size is -1 and there is no local file, or
            // when both sizes are positive and differ by more than 2 bytes. For example, online
            // 10000 and local 9998 is skipped, while local 9997 downloads. An online size of 0
            // never triggers a download.
            if (onlineFrontCoverSize > 0 && localFrontCoverSize == 0L || onlineFrontCoverSize == -1L && localFrontCoverSize == 0L || onlineFrontCoverSize > 0 && localFrontCoverSize > 0 && abs(
                    localFrontCoverSize - onlineFrontCoverSize
                ) > 2
            ) {
                val largeFrontCoverURL = VTDHelp.textForTag(frontNavigator, "coverfrontlarge")
                // A missing or empty large-cover URL skips the download even when the sizes call
                // for one.
                if (largeFrontCoverURL != null && largeFrontCoverURL.length != 0) {
                    runBlocking {
                        collectible.updateLocalCover(
                            largeFrontCoverURL,
                            cloudSyncService
                        )
                    }
                }
            }
            // The core front cover is fetched only if there is still no large path after the step
            // above, for instance when no large URL was given.
            if (TextUtils.isEmpty(collectible.frontCoverLargePath)) {
                syncItem.bookMark.setCursorPosition()
                if (frontCoverURL != null && frontCoverURL.length != 0) {
                    runBlocking {
                        updateLocalFrontCover(
                            frontCoverURL,
                            cloudSyncService,
                            collectible,
                            frontCoverTimestamp
                        )
                    }
                }
            }

            // When back-cover downloads are disabled, the custom back-cover flag is not updated
            // either.
            if (cloudSyncService.mPrefs.downloadBackCoversEnabled()) {
                if (syncItem.hasCustomBackCover != collectible.hasCustomBackCover()) {
                    collectible.clearBackCover()
                }
                collectible.setHasCustomBackCover(syncItem.hasCustomBackCover)
                // Same size check for the large back cover
                val backNavigator = VTDHelp.getNavigatorAtBookMark(syncItem.bookMark)
                // The front-cover variables are reused for the back cover, with the same size
                // thresholds as above.
                onlineFrontCoverSize = VTDHelp.intForTag(
                    backNavigator,
                    "coverbackfilesizelarge"
                ).toLong()
                localFrontCoverSize = 0
                if (StringUtils.isNotEmpty(collectible.backCoverPath)) {
                    try {
                        localFrontCoverSize = File(collectible.backCoverPath).length()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                if (onlineFrontCoverSize > 0 && localFrontCoverSize == 0L || onlineFrontCoverSize == -1L && localFrontCoverSize == 0L || onlineFrontCoverSize > 0 && localFrontCoverSize > 0 && abs(
                        localFrontCoverSize - onlineFrontCoverSize
                    ) > 2
                ) {
                    val largeBackCoverURL = VTDHelp.textForTag(backNavigator, "coverbacklarge")
                    if (largeBackCoverURL != null && largeBackCoverURL.length != 0) {
                        runBlocking {
                            updateLocalBackCover(
                                largeBackCoverURL,
                                cloudSyncService,
                                collectible
                            )
                        }
                    }
                }
                // The core back cover is the fallback when the large-back-cover step left no path.
                if (TextUtils.isEmpty(collectible.backCoverPath)) {
                    syncItem.bookMark.setCursorPosition()
                    if (backCoverURL != null && backCoverURL.length != 0) {
                        runBlocking {
                            updateLocalCoreBackCover(backCoverURL, cloudSyncService, collectible)
                        }
                    }
                }
            }
            // Saved even when no cover changed, so the sync item's fields and the sync counters
            // are always stored for a found collectible.
            saveCollectibleAndSyncVars(
                collectible, syncItem.usn, syncMeta.time,
                syncMeta.userID, syncMeta.clearCount
            )
            val handler = cloudSyncService.mMainThreadHandler
            handler.post {
                for (listener in cloudSyncService.mSyncServiceListeners) {
                    listener.didUpdateLocal(cloudSyncService, collectible)
                }
            }
        }
        cloudSyncService.localChangesProcessed++
    }

    override fun deleteLocal(syncItem: SyncItem, syncMeta: SyncMeta) {
        Log.d(
            "CloudV2SyncService",
            "delete local: " + syncItem.description + " meta { " + syncMeta.description + "}"
        )
        val collectibleToDelete =
            cloudSyncService.mDatabase.getCollectibleForConnectHash(syncItem.guid)
        // The title is read before the delete, since the collectible is gone afterwards.
        val title = if (collectibleToDelete == null) null else collectibleToDelete.syncLogTitle
        var didDelete = false
        if (collectibleToDelete != null) {
            cloudSyncService.mDatabase.deleteCollectible(collectibleToDelete)
            didDelete = true
        }
        // The sync vars advance even when no local item existed, so the server's USN is still
        // recorded.
        saveCollectibleAndSyncVars(
            null,
            syncItem.usn,
            syncMeta.time,
            syncMeta.userID,
            syncMeta.clearCount
        )
        // Listeners hear about the delete only when a local item was actually removed; a null
        // title is sent as an empty string.
        if (didDelete) {
            cloudSyncService.mMainThreadHandler.post {
                for (listener in cloudSyncService.mSyncServiceListeners) {
                    listener.didDeleteLocal(cloudSyncService, if (title == null) "" else title)
                }
            }
        }
        cloudSyncService.localChangesProcessed++
    }

    override fun conflictLocal(syncItem: SyncItem, syncMeta: SyncMeta) {
        Log.d(
            "CloudV2SyncService",
            "conflict local: " + syncItem.description + " meta { " + syncMeta.description + "}"
        )

        val collectible =
            cloudSyncService.mDatabase.getCollectibleForConnectHash(syncItem.guid)
        if (collectible != null) {
            // The conflict data from the sync item is stored on the collectible. When no
            // collectible matches, nothing is saved but the counter still rises.
            collectible.updateConflictWithWithSyncItem(syncItem)
            saveCollectibleAndSyncVars(
                collectible, syncItem.usn, syncMeta.time,
                syncMeta.userID, syncMeta.clearCount
            )
            val handler = cloudSyncService.mMainThreadHandler
            handler.post {
                for (listener in cloudSyncService.mSyncServiceListeners) {
                    listener.didEncounterConflict(cloudSyncService, collectible)
                }
            }
        }
        cloudSyncService.localChangesProcessed++
    }

    override fun serverDidUpdate(syncableItem: SyncableItem, syncMeta: SyncMeta) {
        Log.d(
            "CloudV2SyncService",
            "serverDidUpdate: " + syncableItem.displayString + " meta { " + syncMeta.description + "}"
        )
        // The cast throws if the item is not a Collectible.
        val item = syncableItem as Collectible
        // The server's update count becomes the item's USN, and the dirty flag is cleared now that
        // the server holds this version.
        item.setUSN(syncMeta.updateCount)
        item.setDirty(false)
        saveCollectibleAndSyncVars(item, syncMeta)
        val handler = cloudSyncService.mMainThreadHandler
        handler.post { for (listener in cloudSyncService.mSyncServiceListeners) listener.didAddRemote(cloudSyncService, item) }
        cloudSyncService.remoteChangesProcessed++
    }

    override fun serverDidDelete(guid: String, syncMeta: SyncMeta) {
        Log.d(
            "CloudV2SyncService",
            "serverDidDelete: " + guid + " meta { " + syncMeta.description + "}"
        )
        // The deleted-item record is fetched before it is removed, so its title is still available
        // for the listener.
        val deletedItem =
            cloudSyncService.mDatabase.getDeletedItemForGUID(guid)
        cloudSyncService.mDatabase.deleteDeleteForGUID(guid)
        saveCollectibleAndSyncVars(null, syncMeta)
        val deletedItemName = if (deletedItem == null) null else deletedItem.title
        // Listeners are notified only when a record with a non-null title existed; the counter
        // rises either way.
        if (deletedItemName != null) {
            cloudSyncService.mMainThreadHandler.post {
                for (listener in cloudSyncService.mSyncServiceListeners) {
                    listener.didDeleteRemote(cloudSyncService, deletedItemName)
                }
            }
        }
        cloudSyncService.remoteChangesProcessed++
    }

    /**
     * Unlike the other server callbacks, this one does not increment remoteChangesProcessed.
     */
    override fun serverDidReceiveCover(
        coverUploadType: CoverUploadType,
        syncableItem: SyncableItem,
        syncMeta: SyncMeta
    ) {
        Log.d(
            "CloudV2SyncService",
            "serverDidReceiveCover: " + syncableItem.displayString + " meta { " + syncMeta.description + "}"
        )
        val collectible = syncableItem as Collectible
        collectible.setUSN(syncMeta.updateCount)
        collectible.setDirty(false)
        saveCollectibleAndSyncVars(collectible, syncMeta)
        val handler = cloudSyncService.mMainThreadHandler
        handler.post {
            for (listener in cloudSyncService.mSyncServiceListeners) {
                listener.didUploadCover(
                    cloudSyncService,
                    collectible,
                    coverUploadType
                )
            }
        }
    }

    override fun didReceiveErrorWhileUploadingCover(
        syncableItem: SyncableItem,
        errorMessage: String?
    ) {
        Log.d(
            "CloudV2SyncService",
            "didReceiveErrorWhileUploadingCover: " + syncableItem.displayString + " " + errorMessage
        )
        // Marks the item dirty again and saves it directly, without touching the sync counters or
        // the update-count checks.
        val collectible = syncableItem as Collectible
        collectible.setDirty(true)
        collectible.syncDuplicateFields()
        cloudSyncService.mDatabase.saveCollectibleChanges(collectible, true, false)
        val handler = cloudSyncService.mMainThreadHandler
        handler.post {
            for (listener in cloudSyncService.mSyncServiceListeners) {
                listener.didFailOnUploadingCover(cloudSyncService, errorMessage, collectible)
            }
        }
    }

    /**
     * Uses the SyncMeta's updateCount as the update count to store.
     */
    private fun saveCollectibleAndSyncVars(
        collectible: Collectible?,
        postSyncMeta: SyncMeta
    ): Boolean {
        return saveCollectibleAndSyncVars(
            collectible,
            postSyncMeta.updateCount,
            postSyncMeta.time,
            postSyncMeta.userID,
            postSyncMeta.clearCount
        )
    }

    /**
     * Returns false and changes nothing when either check fails; otherwise it saves the
     * collectible, if given, and then overwrites the four sync prefs.
     */
    private fun saveCollectibleAndSyncVars(
        collectible: Collectible?,
        updateCount: Int,
        syncDate: Date?,
        syncUser: String?,
        clearCount: Int
    ): Boolean {
        // The previous values are read before any write, so both checks compare against the last
        // stored sync.
        val previousUpdateCount = cloudSyncService.mPrefs.lastUpdateCount
        val previousClearCount = cloudSyncService.mPrefs.lastClearCount
        // The server never sends 0 as a valid update count here: the error is posted, the sync is
        // cancelled, and neither the collectible nor the prefs are written.
        if (updateCount == 0) {
            cloudSyncService.mMainThreadHandler.post {
                for (listener in cloudSyncService.mSyncServiceListeners) {
                    listener.syncServiceDidStopWithError(
                        cloudSyncService,
                        CLZResponse(
                            true,
                            SyncResponseCode.UNDEFINED.code,
                            "Invalid USN returned from server, local: " + previousUpdateCount + " server: " + updateCount,
                            null
                        )
                    )
                }
            }
            cloudSyncService.cancel(true, null)
            return false
        } else if (previousUpdateCount > 0 && clearCount > previousClearCount) {
            cloudSyncService.mMainThreadHandler.post {
                for (listener in cloudSyncService.mSyncServiceListeners) {
                    listener.syncServiceDidStopWithError(
                        cloudSyncService,
                        CLZResponse(
                            true, SyncResponseCode.UNDEFINED.code,
                            "Server clear count increased during sync", null
                        )
                    )
                }
            }
            cloudSyncService.cancel(true, null)
            return false
        }
        // Deletions pass null, which skips the save but still updates the prefs.
        if (collectible != null) {
            collectible.syncDuplicateFields()
            cloudSyncService.mDatabase.saveCollectibleChanges(collectible, true, false)
        }
        // The prefs are written only after the collectible save, in this order.
        cloudSyncService.mPrefs.lastUpdateCount = updateCount
        cloudSyncService.mPrefs.lastSyncDate = syncDate
        cloudSyncService.mPrefs.lastSyncedUserID = syncUser
        cloudSyncService.mPrefs.lastClearCount = clearCount
        return true
    }

    /**
     * Intentionally empty: nothing is prepared locally before an add or edit is sent.
     */
    override fun willSendAddEditToServer(syncableItem: SyncableItem) {}
}
