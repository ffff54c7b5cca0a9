package com.renvinia.android.search

import android.content.Context
import com.renvinia.android.CLZApplication
import com.renvinia.android.CoreSearch
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One suggestion of the instant (search-as-you-type) search. Picking it loads the full Core
 * results for it.
 */
abstract class InstantSearchResult {

    interface ResultLoadListener {
        fun onLoading()
        fun onStopLoading()
        fun onComplete(list: List<CoreSearchResult>, response: CLZResponse)
    }

    abstract fun generateSearchParameters(baseParameters: CoreSearchParametersBase, prefs: Prefs): CoreSearchParameters

    abstract fun updateWithJSONObject(jsonObject: JSONObject?)

    /**
     * Searches Core for this suggestion. The listener hears of the start at once and of the
     * results (empty on an error) on the main thread.
     */
    fun getCoreSearchResult(context: Context, listener: ResultLoadListener?) {
        val application = CLZApplication.getInstance()
        val prefs = application.prefs
        val searchParameters = generateSearchParameters(CoreSearchParametersBase(context, application.iapHelper, prefs), prefs)

        listener?.onLoading()
        MainScope().launch {
            val response = QueryExecutor.mangledQuery(
                context,
                application.appConstants.connectUtilAppName,
                prefs,
                searchParameters.searchUrlString,
                searchParameters.xmlQueryString,
                CoreSearch.CoreSearchResponseParser()
            )
            val results: List<CoreSearchResult> =
                if (response.isError) emptyList() else searchParameters.parseSearchResultsFromXml(response.result ?: "")
            listener?.onStopLoading()
            listener?.onComplete(results, response)
        }
    }

    fun getCoreSearchResult(listener: ResultLoadListener?) {
        getCoreSearchResult(CLZApplication.getInstance(), listener)
    }
}
