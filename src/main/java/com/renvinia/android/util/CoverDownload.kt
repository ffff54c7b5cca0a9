package com.renvinia.android.util

import java.io.File

/**
 * CoverDownloaderKt.downloadCover for a URL that may be missing; no URL gives no file.
 */
suspend fun downloadCover(coverURL: String?, filePathHelper: FilePathHelper): File? {
    if (coverURL == null) {
        return null
    }
    return CoverDownloaderKt.downloadCover(coverURL, filePathHelper)
}
