/*
 * Downloads the cloud cover, sets it as the front cover, then deletes the downloaded file; a null
 * download changes nothing.
 */
package com.renvinia.android.service

import com.renvinia.android.entity.Collectible
import com.renvinia.android.util.downloadCover

suspend fun Collectible.updateLocalCover(cloudCoverUrl: String, service: CloudSyncService) {
	val downloadFile = downloadCover(cloudCoverUrl, service.mFilePathHelper)

	if (downloadFile != null) {
		setFrontCoverFile(downloadFile, true, 0L, service.mFilePathHelper)
		downloadFile.delete()
	}
}
