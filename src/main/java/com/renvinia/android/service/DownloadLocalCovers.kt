/*
 * Downloads the images for an item that sync adds locally, running each wanted download as a child
 * coroutine and waiting for all of them. fetchCoversForAddLocal wraps the URLs and empty result
 * holders in Ref objects, opens a coroutine scope and calls downloadLocalCovers. That function
 * starts the front cover download whenever its URL is non-empty. The back cover download also
 * needs back cover downloads enabled in prefs. The backdrop download needs backdrops enabled and
 * the cover download delegate's approval for the item's bookmark. Each job writes into its own
 * Ref, and a skipped download leaves its Ref null.
 */
package com.renvinia.android.service

import com.renvinia.android.sync.SyncItem
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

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

	if (!backCoverToDownload.isNullOrEmpty() && service.mPrefs.downloadBackCoversEnabled()) {
		downloadJobs.add(launch {
			service.downloadBackCover(backCoverFile, backCoverToDownload)
		})
	}

	if (!coreBackdropMediumUrl.element.isNullOrEmpty() && service.mPrefs.backdropDownloadEnabled) {
		if (service.getCoverDownloadDelegate().shouldDownloadBackdropForSyncXML(syncItem.bookMark)) {
			downloadJobs.add(launch {
				service.downloadBackdrop(backdropFile, coreBackdropMediumUrl)
			})
		}
	}

	// Without this join, fetchCoversForAddLocal would build LocalCoverFiles before the children
	// finish, because coroutineScope waits for children only after its block has produced its
	// value.
	downloadJobs.joinAll()
}

/**
 * The image files downloaded for an item that sync adds locally; null where nothing was downloaded.
 */
internal class LocalCoverFiles(val frontCoverFile: File?, val backCoverFile: File?, val backDropFile: File?)

/**
 * Downloads the front cover, back cover and backdrop of a new item in parallel (see
 * downloadLocalCovers) and returns the files.
 */
internal suspend fun fetchCoversForAddLocal(frontCoverURL: String?,
											backCoverURL: String?,
											backdropURL: String?,
											syncItem: SyncItem,
											service: CloudSyncService): LocalCoverFiles = coroutineScope {
	val frontCoverFile = Ref.ObjectRef<File?>()
	val backCoverFile = Ref.ObjectRef<File?>()
	val backdropFile = Ref.ObjectRef<File?>()
	val backdropUrl = Ref.ObjectRef<String?>()
	backdropUrl.element = backdropURL

	downloadLocalCovers(service, frontCoverURL, backCoverURL, backdropUrl, syncItem, frontCoverFile, backCoverFile, backdropFile)

	LocalCoverFiles(frontCoverFile.element, backCoverFile.element, backdropFile.element)
}
