/*
 * Downloads the core front cover and, if a file comes back, sets it on the collectible together
 * with the core cover timestamp. The downloaded file is deleted afterwards, and a null download
 * changes nothing.
 */
package com.renvinia.android.service

import com.renvinia.android.entity.Collectible
import com.renvinia.android.util.CoverDownloaderKt

internal suspend fun updateLocalFrontCover(
    coreFrontCoverUrl: String,
    service: CloudSyncService,
    collectible: Collectible,
    coreFrontCoverTimestamp: Long
) {
    CoverDownloaderKt.downloadCover(coreFrontCoverUrl, service.mFilePathHelper)?.let { coverFile ->
        collectible.setFrontCoverFile(coverFile, true, coreFrontCoverTimestamp, service.mFilePathHelper)
        coverFile.delete()
    }
}
