/*
 * Handles the server's sync state reply by fetching all changed items in chunks and applying them,
 * then calls updatesDone on the service in every path. The reply and state are stored on the
 * service first, and with no error or cancel, the update and delete counts are added to the
 * progress maximum. A polling loop on the calling thread posts chunk fetches to mGetChunkHandler
 * and chunk processing to mProcessChunkHandler, so the next chunk downloads while the previous one
 * is applied. The loop blocks its thread until every item up to the state's updateCount is
 * processed, the sync is cancelled or a response reports an error.
 */
package com.renvinia.android.service

import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.VTDHelp
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ChangesSyncStateCallback(
    private val service: CloudV2SyncService,
    private val parameters: CloudV2SyncService.SyncParameters,
    private val shortChunks: Boolean
) : CloudV2SyncService.SyncStateCallback {
    override fun callback(syncStateData: CloudV2SyncService.SyncStateData, syncResponse: CLZResponse) {
        service.mLastSyncResponse = syncResponse
        service.mLastSycStateData = syncStateData

        if (!service.mLastSyncResponse.isError && !service.isCancelled) {
            service.mMaxProgress = service.mMaxProgress + syncStateData.updates
            service.mMaxProgress = service.mMaxProgress + syncStateData.deletes

            // The server's update count equals the one from the last sync, so there is nothing to
            // fetch and the chunk loop is skipped.
            if (syncStateData.updateCount == parameters.mLastUpdateCount) {
                service.updatesDone(parameters, shortChunks)
                return
            }

            service.mUpdateCount = parameters.mLastUpdateCount

            // Atomic, as the handler threads write what this loop reads.
            val performingRequest = AtomicBoolean(false)
            val chunkResponse = AtomicReference<CloudV2SyncService.ChunkResponse?>(null)
            val processingResult = AtomicBoolean(false)

            // Example: last update count 0, server updateCount 250, chunk size 100. Requests go
            // out after usn 0, then after the last usn of each chunk (say 100, then 200), and the
            // loop ends once a processed chunk's last usn reaches 250.
            val lastProcessedUsn = AtomicInteger(service.mUpdateCount)
            val startingUsn = AtomicInteger(service.mUpdateCount)

            // Polls every 100 ms: fetches the next chunk on one handler while the previous one is processed on another
            while (true) {
                if (!service.isCancelled && !service.mLastSyncResponse.isError) {
                    // A fetch starts only when none is in flight and no fetched chunk is waiting
                    // to be processed, so at most one chunk is buffered at a time.
                    if (!performingRequest.get() && chunkResponse.get() == null) {
                        if (startingUsn.get() < syncStateData.updateCount) {
                            performingRequest.set(true)
                            val xmlBuilder = CloudV2SyncService.xmlMeta("getsyncchunk", parameters)
                            xmlBuilder.appendWithTagName(startingUsn.get(), "afterusn")
                            // shortChunks caps each request at 10 items instead of the server's
                            // downChunkSize.
                            xmlBuilder.appendWithTagName(if (shortChunks) 10 else syncStateData.downChunkSize, "max")
                            val query = CloudV2SyncService.closeXML(xmlBuilder)
                            val syncService = service
                            service.mGetChunkHandler.post(object : Runnable {
                                override fun run() {
                                    CloudV2SyncService.getResultXML(
                                        syncService,
                                        query,
                                        true,
                                        parameters,
                                        object : CloudV2SyncService.SyncQueryCallback {
                                            override fun callback(resultXML: String?, syncResponse: CLZResponse) {
                                                service.mLastSyncResponse = syncResponse
                                                if (!syncResponse.isError && resultXML != null) {
                                                    val bookmark = VTDHelp.rootBookmarkForXMLString(resultXML)
                                                    // If the reply cannot be parsed, startingUsn stays
                                                    // where it was and the same range is requested again
                                                    // on a later pass.
                                                    if (bookmark != null) {
                                                        val parsedSyncItems = service.getSyncItemsForChunk(bookmark, parameters)
                                                        val syncMeta = CloudV2SyncService.SyncMeta.parseSyncMeta(bookmark)
                                                        chunkResponse.set(CloudV2SyncService.ChunkResponse(parsedSyncItems, syncMeta))
                                                        if (parsedSyncItems.isNotEmpty()) {
                                                            startingUsn.set(parsedSyncItems.last().usn)
                                                        } else {
                                                            // An empty chunk: the server has nothing more to send.
                                                            startingUsn.set(syncStateData.updateCount)
                                                        }
                                                    }
                                                }
                                                // Cleared in every outcome, errors included, so the
                                                // exit check below can see that the request has
                                                // finished.
                                                performingRequest.set(false)
                                            }
                                        })
                                }
                            })
                        }
                    }
                }

                if (!service.isCancelled && !service.mLastSyncResponse.isError) {
                    if (chunkResponse.get() != null && !processingResult.get()) {
                        processingResult.set(true)
                        service.mProcessChunkHandler.post(object : Runnable {
                            override fun run() {
                                // getAndSet takes the chunk and frees the slot in one step,
                                // letting the loop start the next fetch while this chunk is
                                // processed.
                                val _chunkResponse = chunkResponse.getAndSet(null)
                                if (_chunkResponse != null) {
                                    service.processSyncItems(_chunkResponse.syncItems, _chunkResponse.syncMeta, parameters)
                                    if (_chunkResponse.syncItems.isNotEmpty()) {
                                        lastProcessedUsn.set(_chunkResponse.syncItems.last().usn)
                                    } else {
                                        lastProcessedUsn.set(syncStateData.updateCount)
                                    }
                                }
                                processingResult.set(false)
                            }
                        })
                    }
                }

                // Exits only when nothing is fetching or processing, so no handler is still
                // writing the shared state. On cancel or error, a fetched chunk that was never
                // processed is left unapplied.
                if (service.isCancelled && !performingRequest.get() && !processingResult.get() ||
                    service.mLastSyncResponse.isError && !performingRequest.get() && !processingResult.get() ||
                    !performingRequest.get() && !processingResult.get() && lastProcessedUsn.get() >= syncStateData.updateCount
                ) {
                    break
                }
                Thread.sleep(100L)
            }

            service.updatesDone(parameters, shortChunks)
            return
        }

        service.updatesDone(parameters, shortChunks)
    }
}
