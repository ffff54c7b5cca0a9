/*
 * Runs a Core submission as a coroutine in the fragment's lifecycle scope. The collectible is
 * loaded on the IO dispatcher, its data query is sent, and the id and url are read from the reply.
 * Each cover that has a path is then uploaded in turn, front before back, and the first failed
 * response ends the run with an error callback. Subclasses supply the collectible lookup and the
 * two query builders. The listener calls run inside that coroutine, so they stop if the fragment's
 * lifecycle cancels it.
 */
package com.renvinia.android.main

import android.webkit.MimeTypeMap
import androidx.lifecycle.lifecycleScope
import com.renvinia.android.AppConstants
import com.renvinia.android.entity.Collectible
import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.search.SubmitToCoreCoverType
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.workfragment.WorkFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Submits one collectible to Core: the collectible's data first, then its front and back covers
 * under the submit id the server returns. When done, the listener gets the URL the server returned
 * for finishing the submission in a browser.
 */
abstract class SubmitToCoreWorkFragment(
    val listener: Listener?,
    protected val appConstants: AppConstants,
    protected val prefs: Prefs
) : WorkFragment() {

    /**
     * Once willSubmitToCore has fired, exactly one of didSubmitToCore or
     * didEncounterErrorWhileSubmitting follows, unless the coroutine is cancelled or throws.
     */
    interface Listener {
        fun willSubmitToCore(workFragment: SubmitToCoreWorkFragment, collectible: Collectible)
        fun didSubmitToCore(workFragment: SubmitToCoreWorkFragment, submitUrl: String)
        fun didEncounterErrorWhileSubmitting(workFragment: SubmitToCoreWorkFragment, response: CLZResponse)
    }

    /**
     * Called on the IO dispatcher.
     */
    abstract fun getCollectibleFor(collectibleId: Int): Collectible
    abstract fun getCoreSubmitQuery(collectible: Collectible): CoreSearchParameters
    /**
     * Only the xmlQueryString of the result is used; the upload URL comes from appConstants.
     */
    abstract fun getUploadCoverQuery(submitId: String, coverType: SubmitToCoreCoverType): CoreSearchParameters

    /**
     * The fragment must be added (it needs a context) before this is called.
     */
    fun submitCollectibleToCore(collectibleId: Int) {
        // Taken before launching because requireContext throws once the fragment is detached; the
        // application context outlives the fragment.
        val context = requireContext().applicationContext

        lifecycleScope.launch {
            // Only the lookup leaves the main dispatcher of lifecycleScope; the listener calls
            // after it run back on the main thread.
            val collectible = withContext(Dispatchers.IO) { getCollectibleFor(collectibleId) }
            listener?.willSubmitToCore(this@SubmitToCoreWorkFragment, collectible)

            val submitQuery = getCoreSubmitQuery(collectible)
            val submitResponse = QueryExecutor.mangledQuery(
                context,
                appConstants.connectUtilAppName,
                prefs,
                submitQuery.searchUrlString,
                submitQuery.xmlQueryString,
                CLZResponse.DefaultParser()
            )
            // A failed data submission stops here: no covers are sent and didSubmitToCore is not
            // called.
            if (submitResponse.isError) {
                listener?.didEncounterErrorWhileSubmitting(this@SubmitToCoreWorkFragment, submitResponse)
                return@launch
            }

            val navigator = VTDHelp.navigatorInRootForXMLString(submitResponse.result)
            // When the navigator is null or a tag gives null, the value falls back to an empty
            // string.
            val submitId = navigator?.let { VTDHelp.textForTag(it, "id") } ?: ""
            val submitUrl = navigator?.let { VTDHelp.textForTag(it, "url") } ?: ""

            // With no id the covers are skipped, but didSubmitToCore still fires, possibly with an
            // empty URL.
            if (submitId.isNotEmpty()) {
                // The front uses the large cover path and the back the plain path; a cover the
                // collectible lacks becomes null.
                val covers = listOf(
                    SubmitToCoreCoverType.FRONT to (if (collectible.hasFrontCover()) collectible.frontCoverLargePath else null),
                    SubmitToCoreCoverType.BACK to (if (collectible.hasBackCover()) collectible.backCoverPath else null)
                )
                for ((coverType, path) in covers) {
                    // Null or empty paths are skipped; for example, a collectible with only a back
                    // cover makes a single upload.
                    if (path.isNullOrEmpty()) continue
                    val uploadResponse = uploadCover(context, submitId, coverType, path)
                    // The first failed upload ends the run; if the front fails, the back is never
                    // tried.
                    if (uploadResponse.isError) {
                        listener?.didEncounterErrorWhileSubmitting(this@SubmitToCoreWorkFragment, uploadResponse)
                        return@launch
                    }
                }
            }

            listener?.didSubmitToCore(this@SubmitToCoreWorkFragment, submitUrl)
        }
    }

    /**
     * Reads the whole file into memory on IO. The MIME type is guessed from the lowercased
     * extension ("cover.PNG" gives "png"), falling back to image/jpeg. The file is sent as
     * "picturefile" with its own name, alongside the subclass's upload XML.
     */
    private suspend fun uploadCover(context: android.content.Context, submitId: String, coverType: SubmitToCoreCoverType, path: String): CLZResponse {
        val file = File(path)
        val data = withContext(Dispatchers.IO) { file.readBytes() }
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "image/jpeg"
        val uploadQuery = getUploadCoverQuery(submitId, coverType)

        return QueryExecutor.mangledQuery(
            context,
            appConstants.connectUtilAppName,
            prefs,
            appConstants.submitToCoreUploadCoverUrlString,
            uploadQuery.xmlQueryString,
            CLZResponse.DefaultParser(),
            QueryExecutor.ImageUpload(data, mimeType, "picturefile", file.name)
        )
    }
}
