/*
 * Checks with a precheck service whether a barcode is partial, answering from local sets and
 * asking the server once per barcode in the background. getStatus is the entry point. A known
 * barcode gets its cached status at once. An unseen barcode is recorded, sent as a JSON POST
 * through checkForPartialBarcode, and reported NOT_SEARCHED. When a non-error reply arrives, it
 * fills one of the caches and the listener is notified on the main thread.
 */
package com.renvinia.android.add

import android.os.Handler
import android.os.Looper
import com.renvinia.android.util.JsonUtil
import com.renvinia.android.util.QueryExecutor
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class PartialBarcodeCache {
    interface Listener {
        fun didCheckBarcode(barcode: String, isPartial: Boolean)
    }

    /**
     * Every barcode getStatus has sent a request for. It is added before the request starts, so
     * repeated calls while the request is pending do not send it again. A barcode whose reply was
     * an error stays here, so later calls return NOT_SEARCHED without asking again.
     */
    private val searchedBarcodes = LinkedHashSet<String>()
    /**
     * Barcodes the server answered as partial. Together with nonPartialCache, it only ever holds
     * barcodes that got a non-error reply.
     */
    private val partialCache = LinkedHashSet<String>()
    private val nonPartialCache = ArrayList<String>()
    /**
     * SupervisorJob keeps one failed request from cancelling the scope and the other requests
     * launched in it.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Called only after a non-error reply. When this is null, results still fill the caches but
     * nobody is notified.
     */
    var listener: Listener? = null

    enum class Status {
        PARTIAL,
        NOT_PARTIAL,
        NOT_SEARCHED
    }

    /**
     * Returns NOT_SEARCHED for a new barcode, for one still pending and for one answered with an
     * error, so callers learn the real result through listener.
     */
    fun getStatus(barcode: String): Status {
        if (partialCache.contains(barcode)) {
            return Status.PARTIAL
        } else if (nonPartialCache.contains(barcode)) {
            return Status.NOT_PARTIAL
        } else if (searchedBarcodes.contains(barcode) == false) {
            searchedBarcodes.add(barcode)

            // Ask the server in the background; the listener is told on the main thread
            coroutineScope.async {
                val jsonObject = JSONObject()
                jsonObject.put("app", "comic")
                jsonObject.put("barcode", barcode)

                val response: IsPartialResponse =
                    checkForPartialBarcode(jsonObject, URL(PRECHECK_URL_STRING))

                // Error replies leave both caches untouched. These cover network failures,
                // unparsable or empty bodies and a server error flag.
                if (!response.isError) {
                    if (response.isPartial) {
                        partialCache.add(barcode)
                    } else {
                        nonPartialCache.add(barcode)
                    }

                    mainThreadHandler.post(
                        Runnable {
                            listener?.didCheckBarcode(barcode, response.isPartial)
                        }
                    )
                }
            }
        }

        return Status.NOT_SEARCHED
    }

    companion object {
        private const val PRECHECK_URL_STRING = "https://barcode-precheck.example/precheck.php"

        /**
         * Runs the POST synchronously on the IO dispatcher and turns each failure into
         * IsPartialResponse(true, false), so callers must check isError before trusting isPartial.
         */
        suspend fun checkForPartialBarcode(jsonObject: JSONObject, precheckUrl: URL): IsPartialResponse {
            return withContext(Dispatchers.IO) {
                val requestBody: RequestBody = jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val httpRequest: Request = Request.Builder()
                    .url(precheckUrl)
                    .post(requestBody)
                    .build()
                try {
                    val response: Response = QueryExecutor.getOkHttpClient().newCall(httpRequest).execute()
                    val responseString = response.body?.string()
                    response.close()
                    // A missing or empty body counts as an error.
                    if (responseString == null || responseString.length == 0) {
                        IsPartialResponse(true, false)
                    } else {
                        try {
                            val resultAsJson = JSONObject(responseString)
                            // Any value other than true, including an absent key, counts as false.
                            // For example, {"isPartial":true} gives error false and partial true.
                            IsPartialResponse(
                                JsonUtil.getBoolean(resultAsJson, "error") == true,
                                JsonUtil.getBoolean(resultAsJson, "isPartial") == true
                            )
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            IsPartialResponse(true, false)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    IsPartialResponse(true, false)
                }
            }
        }
    }
}
