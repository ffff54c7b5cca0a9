/*
 * Downloads the back cover through downloadCover and writes the resulting file, or null, into the
 * caller's reference.
 */
package com.renvinia.android.service

import com.renvinia.android.util.downloadCover
import java.io.File
import kotlin.jvm.internal.Ref

suspend fun CloudSyncService.downloadBackCover(
		backCoverFile: Ref.ObjectRef<File?>, backCoverToDownload: String?) {

	backCoverFile.element = downloadCover(backCoverToDownload, mFilePathHelper)
}
