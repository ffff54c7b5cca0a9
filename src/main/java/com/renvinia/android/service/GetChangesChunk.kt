/*
 * Sends one chunk request of a sync and parses the reply into the caller's references: items with
 * meta, the next USN to request, and a flag cleared at the end. The raw response is stored in
 * mLastSyncResponse. It is replaced by an error response when the last received USN differs from
 * the chunk's high USN.
 */
package com.renvinia.android.service

import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.VTDHelp
import kotlin.jvm.internal.Ref

internal suspend fun CloudSyncService.getChangesChunk(requestXml: String,
                                           parameters: CloudSyncService.SyncParameters,
                                           chunkResponse: Ref.ObjectRef<CloudSyncService.ChunkResponse?>,
                                           requestFromUsn: Ref.IntRef,
                                           isPerformingRequest: Ref.BooleanRef) {
	val response = CloudSyncService.getResultXML(this,
			mAppConstants.connectUtilAppName, mPrefs,
			requestXml, parameters)


	mLastSyncResponse = response
	if (!response.isError && response.result != null) {
		val rootBookMark = VTDHelp.rootBookmarkForXMLString(response.result)
		rootBookMark?.let {
			// extract the items in the response.
			val syncItems = getSyncItemsForChunk(rootBookMark, parameters)

			// parse the meta from the syncResponse
			val syncMeta = CloudSyncService.SyncMeta.parseSyncMeta(rootBookMark)
			chunkResponse.element = CloudSyncService.ChunkResponse(syncItems, syncMeta)

			// An empty chunk leaves requestFromUsn at its previous value, so the check below
			// compares that older USN with chunkHighUSN.
			if (syncItems.isNotEmpty()) {
				requestFromUsn.element = syncItems.last().usn
			}

			// the last received USN has to match the chunk's high USN
			if (requestFromUsn.element != syncMeta.chunkHighUSN) {
				mLastSyncResponse = CLZResponse(true, -1, "There was a problem syncing with CLZ Cloud. Please contact support.", response.result)
			}
		}
	}

	isPerformingRequest.element = false
}
