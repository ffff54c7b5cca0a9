/*
 * Downloads one cover image through the shared OkHttp client on the IO dispatcher and saves it in
 * the temp directory under a random UUID name with the URL's extension. Errors are printed, not
 * thrown. The function returns null when the request fails or is unsuccessful, and otherwise
 * returns the File, even if writing it failed.
 */
package com.renvinia.android.util

import android.util.Log
import com.renvinia.android.CLZApplication
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.apache.commons.io.FilenameUtils

object CoverDownloaderKt {
  private val LOG = "CoverDownloaderKt"

  suspend fun downloadCover(coverURL: String, filePathHelper: FilePathHelper): File? = withContext(Dispatchers.IO) {
    if (CLZApplication.DEBUG) {
      Log.d(LOG, "About to download: " + coverURL)
    }

    var file: File? = null

    var response: Response? = null
    var responseBody: ResponseBody? = null
    var downloadTime: Long = 0

    try {
      downloadTime = System.currentTimeMillis()

      val request = Request.Builder()
        .url(coverURL)
        .build()

      response = QueryExecutor.okHttpClient.newCall(request).execute()
      // A non-2xx response leaves responseBody null, so no file is created and null is returned.
      responseBody = if (response.isSuccessful) response.body else null
    } catch (e: IOException) {
      if (CLZApplication.DEBUG) {
        Log.d(LOG, "Error downloading cover: " + coverURL)
      }
      e.printStackTrace()
    } catch (e: IllegalArgumentException) {
      // Request.Builder.url throws this for a malformed URL.
      e.printStackTrace()
    }

    if (responseBody != null) {
      if (CLZApplication.DEBUG) {
        Log.d(LOG, "Cover downloaded in: " + (System.currentTimeMillis() - downloadTime) + "ms " + coverURL)
      }

      val uuid = UUID.randomUUID()
      val extension = FilenameUtils.getExtension(coverURL)
      val filename = uuid.toString() + "." + extension

      file = File(filePathHelper.getTempPath() + filename)

      if (file.exists()) {
        file.delete()
      }

      try {
        file.createNewFile()
      } catch (e: IOException) {
        e.printStackTrace()
      }

      try {
        FileOutputStream(file).buffered().use { outputStream -> responseBody!!.byteStream().copyTo(outputStream) }
      } catch (e: FileNotFoundException) {
        e.printStackTrace()
      } catch (e: SocketTimeoutException) {
        e.printStackTrace()
      } catch (e: IOException) {
        e.printStackTrace()
      }

    }

    // Closing the response also releases the body stream read above.
    response?.close()

    file
  }
}
