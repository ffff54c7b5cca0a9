/*
 * Deletes lookup items that nothing uses, on a background thread, and reports progress and the
 * result to the listener on the main thread. start() calls willStart on the caller's thread. A
 * worker thread then loads each picklist's items, sums them into maxProgress, and deletes every
 * item with a zero usage count unless its picklist is in removeUnusedExceptions. cancel() sets a
 * volatile flag that the worker checks between picklists and between items. A SQLException stops
 * the run early with an error response; otherwise one final didEnd response reports isCancelled
 * and the number removed.
 */
package com.renvinia.android.database

import android.os.Handler
import android.os.Looper
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.FilePathHelper
import java.sql.SQLException

class UnusedLookupItemsDeleter(
    private val picklistInfoList: List<ManagePickListInfo>,
    private val removeUnusedExceptions: List<ManagePickListInfo>,
    private val database: Database,
    private val filePathHelper: FilePathHelper,
    private val listener: Listener
) {

    /**
     * Written by the worker thread once loading ends: the total number of loaded items across all
     * picklists, including excepted ones.
     */
    var maxProgress: Int = 0
        private set
    /**
     * Volatile so the worker thread sees a cancel() made on another thread.
     */
    @Volatile
    private var isCancelled = false

    fun start() {
        isCancelled = false
        maxProgress = 0

        var progressCounter = 0
        var numRemoved = 0

        listener.unusedLookupItemsDeleterWillStart(this)

        val mainThreadHandler = Handler(Looper.getMainLooper())

        Thread(Runnable {
            mainThreadHandler.post {
                listener.unusedLookupItemsDeleterProgress(this, 0, "Preparing...")
            }
            val lookupItemsInfoMap = mutableMapOf<ManagePickListInfo, List<LookUpItem>>()

            // mutableMapOf keeps insertion order, so items are both loaded and deleted in this
            // title order.
            val picklistArray = picklistInfoList.sortedBy { it.titlePlural }

            for (picklistInfo in picklistArray) {
                if (isCancelled) {
                    break
                }

                val lookup = database.getLookUpItemsForClass(picklistInfo.lookupItemClass)
                lookupItemsInfoMap[picklistInfo] = lookup
            }
            for (lookupItems in lookupItemsInfoMap.values) {
                maxProgress += lookupItems.size
            }
            // The "Removing" message is skipped if cancel() came during loading.
            if (isCancelled.not()) {
                mainThreadHandler.post {
                    listener.unusedLookupItemsDeleterProgress(this, 0, "Removing unused lookup items...")
                }
            }

            for ((key, value) in lookupItemsInfoMap) {
                // Relies on ManagePickListInfo equality; an excepted picklist is skipped whole and
                // its items never advance the progress counter.
                if (removeUnusedExceptions.contains(key)) {
                    continue
                }

                for (lookUpItem in value) {

                    // This break leaves only the inner loop; each later picklist then breaks at
                    // its first item, so the run still reaches the final response.
                    if (isCancelled) {
                        break
                    }

                    val usageCount = database.countUsage(lookUpItem)
                    // Only unused items are removed, and prepareForDelete runs with filePathHelper
                    // before the DAO delete.
                    if (usageCount == 0) {
                        lookUpItem.prepareForDelete(filePathHelper)

                        try {
                            database.getDaoForClass(lookUpItem.javaClass).delete(lookUpItem)
                            numRemoved++
                        } catch (e: SQLException) {
                            e.printStackTrace()

                            mainThreadHandler.post {
                                val response = Response(
                                    true,
                                    -1,
                                    "Error while removing " + lookUpItem.displayName,
                                    null,
                                    isCancelled,
                                    numRemoved
                                )
                                listener.unusedLookupItemsDeleterDidEnd(this, response)
                            }

                            return@Runnable
                        }
                    }

                    // Counts every item that is inspected, whether it was deleted or kept.
                    progressCounter += 1

                    mainThreadHandler.post {
                        listener.unusedLookupItemsDeleterProgress(this, progressCounter, key.titlePlural)
                    }
                }
            }
            // Reached both after a full pass and after a cancel, so the listener always gets one
            // didEnd unless an error ended the run first.
            mainThreadHandler.post {
                val response = Response(false, -1, null, null, isCancelled, numRemoved)
                listener.unusedLookupItemsDeleterDidEnd(this, response)
            }
        }).start()
    }

    /**
     * Does not interrupt a database call already running; it takes effect at the worker's next
     * check.
     */
    fun cancel() {
        isCancelled = true
    }

    interface Listener {
        fun unusedLookupItemsDeleterWillStart(deleter: UnusedLookupItemsDeleter)

        fun unusedLookupItemsDeleterProgress(
            deleter: UnusedLookupItemsDeleter,
            progress: Int,
            modifiedFieldname: String?
        )

        fun unusedLookupItemsDeleterDidEnd(deleter: UnusedLookupItemsDeleter, clzResponse: Response)
    }

    /**
     * Adds the cancel flag and the removed count to the base response fields.
     */
    class Response(
        success: Boolean,
        errorCode: Int,
        message: String?,
        details: String?,
        val isCancelled: Boolean,
        val numRemoved: Int
    ) : CLZResponse(success, errorCode, message, details)
}
