/*
 * Produces a list of formats by seeding a local XML file from a bundled raw resource when it is
 * missing, then refreshing that file from the server if it was just copied or is at least a day
 * old. backgroundAction then parses the format elements of the file into FormatInfo objects,
 * caches the list and posts it to the listener on the main thread. The mIsRunning flag makes
 * overlapping runs return at once. Once a list is cached, later runs skip the disk and network
 * work and only redeliver the cached list.
 */
package com.renvinia.android.add

import android.util.Log
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.service.BackgroundRoboService
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.ContextUtils
import com.renvinia.android.util.FilePathHelperMovies
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.util.XMLQueryBuilder
import com.renvinia.javamobile.android.movies.R
import com.ximpleware.VTDGen
import com.ximpleware.VTDNav
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.apache.commons.io.IOUtils

class FormatSyncService : BackgroundRoboService() {

    private lateinit var mAppConstantsMovies: AppConstantsMovies
    private lateinit var mFilePathHelper: FilePathHelperMovies
    private lateinit var mPrefs: Prefs

    private var mIsRunning = false
    /**
     * Cached result; once non-null, backgroundAction only redelivers it.
     */
    private var mFormatInfoList: List<FormatInfo>? = null
    private var mFormatSyncServiceListener: FormatSyncServiceListener? = null

    /**
     * The posted runnable reads this field when it runs, so the listener set at that moment
     * receives the list.
     */
    fun setFormatSyncServiceListener(mFormatSyncServiceListener: FormatSyncServiceListener?) {
        this.mFormatSyncServiceListener = mFormatSyncServiceListener
    }

    /**
     * Fills the lateinit fields that backgroundAction reads; touching them before this throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        mFilePathHelper = CLZApplicationMovies.instance.filePathHelper
        mAppConstantsMovies = CLZApplicationMovies.instance.appConstants
        mPrefs = CLZApplicationMovies.instance.prefs
        super.onCreate()
    }

    override fun backgroundAction() {
        if (mIsRunning) {
            return
        }

        if (mFormatInfoList != null) {
            returnFormatstoListener()
            return
        }

        mIsRunning = true

        var didCopyFormatXMLFile = false
        // Seeding from the bundled copy gives the parser a file to read even if the network
        // refresh below fails.
        if (!mFilePathHelper.doesSubmitFormatXMLExist()) {
            var inputStream: InputStream? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                val resources = applicationContext.resources
                inputStream = resources.openRawResource(R.raw.submit_formats)
                fileOutputStream = FileOutputStream(File(mFilePathHelper.submitFormatXMLPath))
                var counter = 0
                var len: Int
                val buf = ByteArray(1024)
                // read returns -1 at end of stream, which ends the loop; counter totals the bytes
                // copied for the log line.
                do {
                    len = inputStream.read(buf)
                    if (len > 0) {
                        counter += len
                        fileOutputStream.write(buf, 0, len)
                    }
                } while (len > 0)
                fileOutputStream.close()
                inputStream.close()
                didCopyFormatXMLFile = true
                Log.d("LOG", "Copied submit_formats.xml $counter bytes")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // closeQuietly covers the exception path, where the explicit close calls above
                // were skipped.
                IOUtils.closeQuietly(inputStream)
                IOUtils.closeQuietly(fileOutputStream)
            }
        }

        val formatXmlFile = File(mFilePathHelper.submitFormatXMLPath)
        val xmlFormatFileLastUpdatedAt = formatXmlFile.lastModified()
        val nowMS = System.currentTimeMillis()

        // Example: a file modified 25 hours ago gives 90,000,000 ms, which is at least 86,400,000,
        // so it refreshes; at 23 hours it does not.
        if (didCopyFormatXMLFile || nowMS - xmlFormatFileLastUpdatedAt >= NR_OF_MILLISECS_IN_A_DAY) {
            val appInfo = XMLQueryBuilder.XMLQueryBuilderVars(
                "formats",
                mAppConstantsMovies.connectUtilAppName,
                ContextUtils.threeNumberAppVersionString(baseContext),
                ContextUtils.getDeviceSizeForContext(baseContext).xmlString
            )
            val queryBuilder = XMLQueryBuilder(appInfo)

            // The background thread blocks here until the query finishes. return@runBlocking
            // leaves only this block, so parsing still runs on the existing file.
            runBlocking {
                val response = QueryExecutor.mangledQuery(
                    baseContext,
                    AppConstantsMovies.CONNECT_UTIL_APP_NAME,
                    mPrefs,
                    API_URLSTRING,
                    queryBuilder.queryString(),
                    CLZResponse.DefaultParser()
                )
                if (response.isError) return@runBlocking

                val result = response.result
                // A null or empty response leaves the previous file untouched instead of blanking
                // it.
                if (result == null || result.isEmpty()) return@runBlocking

                // Write output (=result) to file
                var output: FileOutputStream? = null
                try {
                    // Overwriting also updates lastModified, which restarts the one-day window.
                    output = FileOutputStream(formatXmlFile)
                    IOUtils.write(result, output)
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    IOUtils.closeQuietly(output)
                }
            }
        }

        val newFormatInfoList = ArrayList<FormatInfo>()
        try {
            val vg = VTDGen()
            vg.parseFile(formatXmlFile.absolutePath, false)
            val vn = vg.nav

            // Expects data > formats > format. Each format's id attribute and text become one
            // FormatInfo, and NS steps to the next sibling format.
            if (vn.toElement(VTDNav.FC, "data") && vn.toElement(VTDNav.FC, "formats") && vn.toElement(VTDNav.FC, "format")) {
                do {
                    val id = VTDHelp.attributeForNameAtCurrentPosition(vn, "id")
                    val name = VTDHelp.text(vn)
                    newFormatInfoList.add(FormatInfo(id, name))
                } while (vn.toElement(VTDNav.NS))
            }
        } catch (e: Exception) {
            // On a parse error, the entries read so far, possibly none, are still cached and
            // delivered.
            e.printStackTrace()
        }

        // Even an empty list is cached, so later runs on this instance do not retry.
        mFormatInfoList = newFormatInfoList
        mIsRunning = false
        returnFormatstoListener()
    }

    /**
     * With no listener, nothing is queued; the list is delivered only if backgroundAction runs
     * again.
     */
    private fun returnFormatstoListener() {
        if (mFormatSyncServiceListener != null) {
            mMainThreadHandler.post {
                mFormatSyncServiceListener?.didFetchFormats(mFormatInfoList)
            }
        }
    }

    class FormatInfo(private val mId: String?, private val mName: String?) {
        val name: String?
            get() = mName

        val id: String?
            get() = mId

        /**
         * Case-insensitive match; a null name yields false.
         */
        fun isOther(): Boolean {
            return "other".equals(name, ignoreCase = true)
        }
    }

    interface FormatSyncServiceListener {
        fun didFetchFormats(formats: List<FormatInfo>?)
    }

    companion object {
        private const val API_URLSTRING = "https://core.catalog-service.example/xml/movies/formats.php"
        /**
         * 24 × 60 × 60 × 1000.
         */
        private const val NR_OF_MILLISECS_IN_A_DAY = 86400000L
    }
}
