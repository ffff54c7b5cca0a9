package com.renvinia.android.service

import com.renvinia.android.sync.SyncItem
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Runs one download per requested image in parallel and suspends until all finish; each result
 * lands in its own Ref.
 */
suspend fun CoroutineScope.downloadLocalCovers(service: CloudSyncService,
										   frontCoverToDownload: String?,
										   backCoverToDownload: String?,
										   coreBackdropMediumUrl: Ref.ObjectRef<String?>,
										   syncItem: SyncItem,
										   frontCoverFile: Ref.ObjectRef<File?>,
										   backCoverFile: Ref.ObjectRef<File?>,
										   backdropFile: Ref.ObjectRef<File?>) {
	val downloadJobs = ArrayList<Job>()

	if (!frontCoverToDownload.isNullOrEmpty()) {
		downloadJobs.add(launch {
			service.downloadFrontCover(frontCoverFile, frontCoverToDownload)
		})

	}

	// Back covers also need the user preference; front covers only need a URL.
	if (!backCoverToDownload.isNullOrEmpty() && service.mPrefs.downloadBackCoversEnabled()) {
		downloadJobs.add(launch {
			service.downloadBackCover(backCoverFile, backCoverToDownload)
		})
	}

	if (!coreBackdropMediumUrl.element.isNullOrEmpty() && service.mPrefs.backdropDownloadEnabled) {
		if (service.coverDownloadDelegate.shouldDownloadBackdropForSyncXML(syncItem.getBookMark())) {
			downloadJobs.add(launch {
				service.downloadBackdrop(backdropFile, coreBackdropMediumUrl)
			})
		}
	}

	downloadJobs.joinAll()
}
