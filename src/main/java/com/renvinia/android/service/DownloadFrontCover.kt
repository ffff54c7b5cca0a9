/*
 * Downloads the front cover through downloadCover and puts the resulting file, or null, into the
 * caller's reference.
 */
package com.renvinia.android.service

import com.renvinia.android.util.downloadCover
import java.io.File
import kotlin.jvm.internal.Ref

suspend fun CloudSyncService.downloadFrontCover(
	frontCoverFile: Ref.ObjectRef<File?>, frontCoverToDownload: String?) {

	frontCoverFile.element = downloadCover(frontCoverToDownload, mFilePathHelper)
}
