/*
 * Fetches instant-search suggestions as JSON and caches them per query string. doSearchNew first
 * checks the cache, then builds a URL from the subclass's base URL, the query and optional
 * settings parameters, runs the request on the IO dispatcher, and turns each "suggest" entry into
 * a result object made by the subclass, plus an optional "autocomplete" string. Clearing is
 * deferred: setShouldClearCache only raises a flag, and the next doSearchNew acts on it. Failed or
 * unparseable replies return null and are not cached, so the same query is fetched again next
 * time.
 */
package com.renvinia.android.search

import android.net.Uri
import com.renvinia.android.add.InstantSearchHelper
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.JsonUtil
import com.renvinia.android.util.QueryExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URL

abstract class InstantSearchManager {

    /**
     * Set by setShouldClearCache and reset at the start of the next doSearchNew, which then
     * empties the cache.
     */
    private var shouldClearCache = false
    // Result sets per query; emptied on the next search after setShouldClearCache()
    private val cache = HashMap<String, InstantSearchResultSet>()

    /**
     * Optional; when it is null or returns null settings, getUrlForQuery adds only the query
     * parameter.
     */
    var instantSearchSettingsProvider: InstantSearchHelper.InstantSearchSettingsProvider? = null

    abstract val instantSearchUrlString: String?

    abstract fun applyAdditionalURLParameters(builder: Uri.Builder, settings: InstantSearchHelper.InstantSearchSettings)

    /**
     * Called once per suggestion entry, so it must return a fresh object each time; reusing one
     * instance would make every list entry the same object.
     */
    abstract fun getNewInstantSearchResult(): InstantSearchResult

    suspend fun doSearchNew(query: String): InstantSearchResultSet? {
        if (shouldClearCache) {
            shouldClearCache = false
            cache.clear()
        }

        // The cache key is the exact query string, so "Abc" and "abc" are fetched and cached
        // separately.
        var resultSet: InstantSearchResultSet? = cache[query]
        if (resultSet != null) {
            return resultSet
        }

        val url = getUrlForQuery(query)

        val response: CLZJsonResponse = doSearch(url)

        val results: JSONObject? = response.jsonObject
        if (!response.isError && results != null) {
            val instantSearchResultList = arrayListOf<InstantSearchResult>()

            val jsonArray: JSONArray? = JsonUtil.getJsonArray(results, "suggest")

            // A reply without a "suggest" array still produces a cached set with an empty list.
            if (jsonArray != null) {
                val length = jsonArray.length()
                for (i in 0 until length) {
                    val instantSearchResult = getNewInstantSearchResult()
                    instantSearchResult.updateWithJSONObject(jsonArray.getJSONObject(i))

                    instantSearchResultList.add(instantSearchResult)
                }
            }

            val autoComplete: String? = JsonUtil.getString(results, "autocomplete")

            resultSet = InstantSearchResultSet(instantSearchResultList, autoComplete)
            cache[query] = resultSet

            return resultSet
        }

        return null
    }

    private fun getUrlForQuery(query: String): URL {
        val uriBuilder: Uri.Builder = Uri.parse(instantSearchUrlString).buildUpon()
        uriBuilder.appendQueryParameter("query", query)

        val instantSearchSettings = instantSearchSettingsProvider?.getInstantSearchSettings()
        if (instantSearchSettings != null) {
            applyAdditionalURLParameters(uriBuilder, instantSearchSettings)
        }

        return URL(uriBuilder.build().toString())
    }

    fun setShouldClearCache() {
        shouldClearCache = true
    }

    companion object {
        /**
         * Never throws for network or parse problems: IO errors are printed, and an empty or
         * missing body or invalid JSON becomes an error response carrying a message.
         */
        private suspend fun doSearch(url: URL): CLZJsonResponse {
            return withContext(Dispatchers.IO) {
                var output: String? = null

                val request: Request = Request.Builder().url(url).build()

                var response: Response? = null
                try {
                    response = QueryExecutor.getOkHttpClient().newCall(request).execute()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                val body = response?.body
                if (body != null) {
                    try {
                        output = body.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                // Closed only after the body has been read into a string; closing earlier would
                // lose the body.
                response?.close()

                if (output == null || output.isEmpty()) {
                    return@withContext CLZJsonResponse(true, CLZResponse.CLZRESPONSE_DEFAULT, "Empty response", output, null)
                }

                try {
                    val jsonObject = JSONObject(output)
                    CLZJsonResponse(false, CLZResponse.CLZRESPONSE_DEFAULT, "", output, jsonObject)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    CLZJsonResponse(true, CLZResponse.CLZRESPONSE_DEFAULT, "Exception: " + e.localizedMessage, output, null)
                }
            }
        }
    }
}
