/*
 * Keeps an in-memory list of audience rating regions parsed from an XML file on device storage. On
 * first run that file is seeded from a bundled raw resource, and it is refreshed from a server
 * when it is stale. init suspends on the IO dispatcher and must finish before the list holds
 * anything. Until then, lookups fall back to a built-in United States region. parseFile always
 * reads whatever is at the stored path, so the list reflects the local copy first and changes
 * again only after a download has been written over it.
 */
package com.renvinia.android.util

import android.content.Context

import com.renvinia.android.MoviePrefs
import com.renvinia.javamobile.android.movies.R
import com.ximpleware.BookMark
import com.ximpleware.VTDNav

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.apache.commons.io.IOUtils

class AudienceRatingRegionManager(val context: Context, val prefs: MoviePrefs, val filePathHelper: FilePathHelperMovies) {

    companion object {
        /**
         * 24 hours × 60 minutes × 60 seconds × 1000 ms.
         */
        private const val NR_OF_MILLISECS_IN_A_DAY: Long = 86400000
        private const val AUDIENCE_RATING_REGION_URL = "https://data.example/audienceratingregionlist.php"
    }

    /**
     * Empty until init runs; each parse replaces the whole list rather than merging into it.
     */
    var audienceRatingRegionList: List<AudienceRatingRegion> = listOf()
        private set

    /**
     * A null or unknown code falls back to the default region, for example "XX" gives the "US"
     * entry if the list has one.
     */
    fun getAudienceRatingForCode(code: String?): AudienceRatingRegion {
        return audienceRatingRegionList.firstOrNull { it.code == code } ?: getDefaultAudienceRatingRegion()
    }

    fun getDefaultAudienceRatingRegion(): AudienceRatingRegion {
        // The hard-coded region covers an empty list or a list without "US", so callers never
        // receive null.
        return  audienceRatingRegionList.firstOrNull { it.code == "US" } ?: AudienceRatingRegion("United States", "US")
    }

    suspend fun init() {
        withContext(Dispatchers.IO) {
            // Set when the file was just copied: its modification time is then now, so without
            // this flag the age check would skip the first download.
            var adjustTimestamp = false
            if (!filePathHelper.doesAudienceRatingRegionListPathExist()) {
                adjustTimestamp = true

                var inputStream: InputStream? = null
                var fileOutputStream: FileOutputStream? = null

                try {
                    inputStream = context.applicationContext.resources.openRawResource(R.raw.audienceratingregionlist)

                    fileOutputStream = FileOutputStream(File(filePathHelper.getAudienceRatingRegionListPath()))

                    val buffer = ByteArray(1024)

                    var bytesRead: Int
                    // read returns -1 at the end of the stream, which ends the loop. A 2500-byte
                    // resource is written as 1024, 1024 and 452 bytes.
                    while ((inputStream.read(buffer).also { bytesRead = it }) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead)
                    }

                    fileOutputStream.close()
                    inputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // These close both streams on the exception path as well; on the normal path
                    // they follow the explicit closes above.
                    IOUtils.closeQuietly(inputStream)
                    IOUtils.closeQuietly(fileOutputStream)
                }
            }

            // Parsing before any network call gives callers a list even when offline or when the
            // download fails.
            audienceRatingRegionList = parseFile()

            val lastModified: Long = File(filePathHelper.getAudienceRatingRegionListPath()).lastModified()
            val currentTimestamp = System.currentTimeMillis()

            // For a file written 30 hours ago, timeDiff is 108,000,000 ms, which is at least a
            // day, so a download follows.
            val timeDiff = currentTimestamp - lastModified

            // Only download a fresh list when the bundled copy was just installed or the file is a day old
            if (!adjustTimestamp && timeDiff < NR_OF_MILLISECS_IN_A_DAY) {
                return@withContext
            }

            val request: Request = Request.Builder().url(AUDIENCE_RATING_REGION_URL).build()

            val client: OkHttpClient = QueryExecutor.getOkHttpClient()
            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A null body leaves the use block, keeping the list parsed from the local
                        // file.
                        val responseBodyString: String = response.body?.string() ?: return@use

                        var writer: BufferedWriter? = null

                        try {
                            // FileWriter replaces the whole file, and the list is re-parsed only
                            // after the write has finished.
                            writer = BufferedWriter(FileWriter(filePathHelper.getAudienceRatingRegionListPath()))
                            writer.write(responseBodyString)
                            writer.close()

                            audienceRatingRegionList = parseFile()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            IOUtils.closeQuietly(writer)
                        }
                    }
                }
            } catch (e: IOException) {
                // Network failures are only logged, so the earlier list stays in place.
                e.printStackTrace()
            }
        }
    }

    private fun parseFile(): List<AudienceRatingRegion> {
        val filePath = filePathHelper.getAudienceRatingRegionListPath()
        // A missing bookmark or navigator yields an empty list rather than an exception.
        val rootBookMark: BookMark = VTDHelp.rootBookMarkForXmlFile(File(filePath)) ?: return listOf()
        val nav: VTDNav = rootBookMark.nav ?: return listOf()

        val foundAudienceRatingList: MutableList<AudienceRatingRegion> = mutableListOf()

        // Starts at the first "region" child and walks its siblings. A missing tag becomes an
        // empty string, so each visited element still adds one entry.
        if (VTDHelp.toFC(nav, "region")) {
            do {
                val displayName: String = VTDHelp.textForTag(nav, "displayname") ?: ""
                val regionCode: String = VTDHelp.textForTag(nav, "regioncode") ?: ""

                foundAudienceRatingList.add(AudienceRatingRegion(displayName, regionCode))
            } while (VTDHelp.toNextSibling(nav))
        }

        return foundAudienceRatingList
    }
}
