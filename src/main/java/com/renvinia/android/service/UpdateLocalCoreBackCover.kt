/*
 * Fetches the core back cover from its URL and hands any downloaded file to the collectible as its
 * back cover. It then removes the downloaded file, and does nothing when the download returns
 * null.
 */
package com.renvinia.android.service

import com.renvinia.android.entity.Collectible
import com.renvinia.android.util.CoverDownloaderKt

internal suspend fun updateLocalCoreBackCover(
    coreBackCoverUrl: String,
    service: CloudSyncService,
    collectible: Collectible
) {
    CoverDownloaderKt.downloadCover(coreBackCoverUrl, service.mFilePathHelper)?.let { coverFile ->
        collectible.setBackCoverFile(coverFile, true, service.mFilePathHelper)
        coverFile.delete()
    }
}
