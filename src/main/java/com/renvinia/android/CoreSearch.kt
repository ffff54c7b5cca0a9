/*
 * Runs one remote search, keeps its parsed results and can be written to and read from a stream.
 * startSearchingInBackground sets isSearching and calls the start hook. It then launches a
 * coroutine on a new MainScope that sends the parameters' URL and XML through
 * QueryExecutor.mangledQuery, and CoreSearchResponseParser turns the reply into a CLZResponse. On
 * a non-error reply, coreSearchParameters parses the XML into coreSearchResults, which the first,
 * checked and thumbnail getters all read. writeExternal and readExternal must keep the same field
 * order.
 */
package com.renvinia.android

import android.content.Context
import android.text.TextUtils

import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp

import java.io.Externalizable
import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectOutput

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.collections4.ListUtils

abstract class CoreSearch : Externalizable {

    /**
     * coreSearchDidStart fires on the caller's thread before the query. coreSearchDidEnd fires for
     * error replies too, but not when the cancel flag is set by the time the reply arrives.
     */
    interface CoreSearchListener {
        fun coreSearchDidStart(search: CoreSearch)
        fun coreSearchDidEnd(search: CoreSearch, response: CLZResponse)
    }

    var coreSearchParameters: CoreSearchParameters? = null
    /**
     * Reset by every start and read only after the query returns, so cancelling does not stop the
     * request itself.
     */
    private var mIsCancelled: Boolean = false
    var isSelected: Boolean = false
    var isSearching: Boolean = false
        private set
    var coreSearchResults: ArrayList<CoreSearchResult> = ArrayList()
    @JvmField
    var resultXml: String? = null

    abstract val isDetailSearch: Boolean

    open fun canSubmit(): Boolean {
        return false
    }

    fun setIsSearching(isSearching: Boolean) {
        this.isSearching = isSearching
    }

    val searchResult: CoreSearchResult?
        get() = if (this.coreSearchResults.size > 0) {
            this.coreSearchResults[0]
        } else
            null

    /**
     * Prefers the first checked result with a thumbnail, then the first top-level one. It returns
     * null when there are no top-level results.
     */
    val thumbURLString: String?
        get() {
            if (CollectionUtils.isEmpty(this.coreSearchResults)) {
                return null
            }

            for (searchResult in this.checkedSearchResults) {
                if (!TextUtils.isEmpty(searchResult.thumbURLString)) {
                    return searchResult.thumbURLString
                }
            }

            for (searchResult in this.coreSearchResults) {
                if (!TextUtils.isEmpty(searchResult.thumbURLString)) {
                    return searchResult.thumbURLString
                }
            }

            return null
        }

    /**
     * Rebuilt on every read by appending each top-level result's own checked results in order, so
     * firstCheckedSearchResult builds it twice.
     */
    val checkedSearchResults: List<CoreSearchResult>
        get() {
            val results = ArrayList<CoreSearchResult>()
            val searchResults = this.coreSearchResults
            for (searchResult in searchResults) {
                results.addAll(searchResult.checkedSearchResults)
            }

            return results
        }

    val firstCheckedSearchResult: CoreSearchResult?
        get() = if (ListUtils.emptyIfNull(this.checkedSearchResults).size > 0)
            this.checkedSearchResults[0]
        else
            null

    val numberOfCheckedSearchResults: Int
        get() = this.checkedSearchResults.size

    /**
     * Matches by identity (===), either at the top level or through each result's own
     * doesContainResult.
     */
    fun doesContainResult(coreSearchResult: CoreSearchResult?): Boolean {
        return this.coreSearchResults.find {
            it === coreSearchResult || it.doesContainResult(coreSearchResult)
        } != null
    }

    fun doesContainResults(searchResults: List<CoreSearchResult>?): Boolean {
        return ListUtils.emptyIfNull(searchResults).find {
            this.doesContainResult(it)
        } != null
    }

    /**
     * Runs the search with the coreSearchParameters set on it. The listener hears of the start at
     * once and of the end on the main thread; the results are in coreSearchResults by then. Nothing
     * is done without parameters.
     */
    fun startSearchingInBackground(context: Context, listener: CoreSearchListener?) {
        // Copied to a local so the running search keeps these parameters even if
        // coreSearchParameters changes meanwhile.
        val searchParameters = coreSearchParameters ?: return
        val appConstants = CLZApplication.getInstance().appConstants
        val prefs = CLZApplication.getInstance().prefs

        mIsCancelled = false
        setIsSearching(true)
        listener?.coreSearchDidStart(this)

        // MainScope() makes a new scope that is not kept anywhere, so the cancel flag is the only
        // way to stop this search.
        MainScope().launch {
            val response: CLZResponse = QueryExecutor.mangledQuery(
                context,
                appConstants.connectUtilAppName,
                prefs,
                searchParameters.searchUrlString,
                searchParameters.xmlQueryString,
                CoreSearchResponseParser()
            )
            // A cancelled search drops its answer and tells nobody.
            if (mIsCancelled) {
                setIsSearching(false)
                return@launch
            }
            if (!response.isError) {
                val xml = response.result ?: ""
                coreSearchResults = searchParameters.parseSearchResultsFromXml(xml)
                resultXml = xml
            }
            setIsSearching(false)
            // Inside launch, this is the CoroutineScope, so the search is named with
            // this@CoreSearch.
            listener?.coreSearchDidEnd(this@CoreSearch, response)
        }
    }

    fun startSearchingInBackground(listener: CoreSearchListener?) {
        startSearchingInBackground(CLZApplication.getInstance(), listener)
    }

    fun cancelSearching() {
        mIsCancelled = true
    }

    @Throws(IOException::class)
    override fun writeExternal(out: ObjectOutput) {
        // The layout is the version, then a placeholder int, boolean and string, then resultXml
        // and the results list. readExternal reads the same slots in the same order and discards
        // the version without comparing it.
        out.writeInt(SERIALIZED_VERSION)
        out.writeInt(0)
        out.writeBoolean(false)
        out.writeObject("")
        out.writeObject(this.resultXml)

        out.writeObject(this.coreSearchResults)
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class, ClassNotFoundException::class)
    override fun readExternal(`in`: ObjectInput) {
        `in`.readInt()
        `in`.readInt()
        `in`.readBoolean()
        `in`.readObject() as String?
        this.resultXml = `in`.readObject() as String?
        this.coreSearchResults = `in`.readObject() as ArrayList<CoreSearchResult>
    }

    class CoreSearchResponseParser : QueryExecutor.ResponseParser {
        override fun getResponseFromXml(xml: String): CLZResponse {
            // These defaults stand when parsed XML has no response element for toFC to find: not
            // an error, code 0 and an empty message.
            var isError = false
            var errors: String? = ""
            val response = VTDHelp.navigatorInRootForXMLString(xml)
            var errorCode = 0
            if (response != null) {
                VTDHelp.toRoot(response)

                if (VTDHelp.toFC(response, "response")) {
                    isError = VTDHelp.boolForTag(response, "iserror")
                    errorCode = VTDHelp.intForTag(response, "code")
                    errors = VTDHelp.textForTag(response, "message")
                }
            } else {
                // XML the navigator can't read becomes an error with code -1, and the raw text is
                // still kept as the result.
                isError = true
                errors = "Invalid XML received."
                errorCode = -1
            }

            return CLZResponse(isError, errorCode, errors, xml)
        }
    }

    companion object {
        private const val SERIALIZED_VERSION = 1
        /**
         * A const in the companion compiles to a static field on CoreSearch, which is where Java
         * serialization looks for it.
         */
        private const val serialVersionUID = 458880173313412617L
    }
}
