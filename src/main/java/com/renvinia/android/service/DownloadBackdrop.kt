/*
 * Downloads the backdrop whose URL sits in a shared reference and stores the file in the caller's
 * reference.
 */
package com.renvinia.android.service

import com.renvinia.android.util.downloadCover
import java.io.File
import kotlin.jvm.internal.Ref

suspend fun CloudSyncService.downloadBackdrop(
		backdropFile: Ref.ObjectRef<File?>, coreBackdropMediumUrl: Ref.ObjectRef<String?>) {

	backdropFile.element = downloadCover(coreBackdropMediumUrl.element, mFilePathHelper)
}
