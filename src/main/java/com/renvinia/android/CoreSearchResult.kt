package com.renvinia.android

import android.content.Context

import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark
import com.ximpleware.VTDNav

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import java.io.Externalizable
import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectOutput

/**
 * One result of a Core search. A search result may hold sub results (e.g. the editions of a
 * movie); the details XML is fetched lazily by searchDetails and kept in resultXML.
 */
abstract class CoreSearchResult : Externalizable {

    interface CoreSearchResultDetailListener {
        fun coreDetailSearchDidStart(result: CoreSearchResult)
        fun coreDetailSearchDidFinish(result: CoreSearchResult, response: CLZResponse)
    }

    var resultXML: String? = null
        set(value) {
            field = value
            mXMLNav = null
        }

    var isDetail: Boolean = false
        private set

    var isLoaded: Boolean = false
        private set

    var isSelected: Boolean = false

    var thumbURLString: String? = null

    var coverLargeUrl: String? = null

    var subResults: ArrayList<CoreSearchResult> = ArrayList()

    /** A barcode that replaces the one of the found collectible, e.g. the barcode the user scanned. */
    var overrideBarcode: String? = null
        private set

    /**
     * The search this result was picked for. Subclasses take the search's barcode as override
     * barcode in their setter.
     */
    open var overrideBarcodeWithSearch: CoreSearch? = null

    @Transient
    private var mXMLNav: VTDNav? = null

    @Transient
    private var mExistIds: Database.ExistIds? = null

    @Transient
    private var mExistIdsMedia: Database.ExistIds? = null

    // -----------------------------------------------------------------------------------------
    // What subclasses tell

    abstract fun getXMLListTagName(): String

    abstract fun getXMLCollectibleTagName(): String

    abstract fun getPrimaryDetailsString(): String?

    abstract fun getSecondaryDetailsString(): String?

    abstract val addAutoProgressString: String?

    abstract fun generateCoreSearchParametersForDetails(context: Context, iapHelper: IapHelper, prefs: Prefs): CoreSearchParameters

    /** Called after searchDetails stored new details XML. */
    protected abstract fun updateAfterDetailSearch()

    /** How many collectibles adding this result creates. */
    open val numberOfCollectiblesToAdd: Int
        get() = 1

    /** Last changes to a collectible made from this result, before it is saved. */
    open fun postProcessCollectible(collectible: Collectible, fph: FilePathHelper) {
    }

    // -----------------------------------------------------------------------------------------

    fun setIsDetail(isDetail: Boolean) {
        this.isDetail = isDetail
    }

    fun setIsLoaded(isLoaded: Boolean) {
        this.isLoaded = isLoaded
    }

    fun setIsSelected(isSelected: Boolean) {
        this.isSelected = isSelected
    }

    fun setOverrideBarcodeWithSearch(barcode: String?) {
        overrideBarcode = barcode
    }

    fun getNumberOfSubResults(): Int {
        return subResults.size
    }

    fun addSubResult(subResult: CoreSearchResult) {
        subResults.add(subResult)
    }

    fun deSelectAll() {
        isSelected = false
        for (subResult in subResults) {
            subResult.deSelectAll()
        }
    }

    /** This result when it is selected, followed by the checked results of its sub results. */
    val checkedSearchResults: List<CoreSearchResult>
        get() {
            val results = ArrayList<CoreSearchResult>()
            if (isSelected) {
                results.add(this)
            }
            for (subResult in subResults) {
                results.addAll(subResult.checkedSearchResults)
            }
            return results
        }

    fun doesContainResult(coreSearchResult: CoreSearchResult?): Boolean {
        if (coreSearchResult == null) {
            return false
        }
        if (coreSearchResult === this) {
            return true
        }
        return subResults.any { it.doesContainResult(coreSearchResult) }
    }

    /** A navigator on resultXML, at its root; null without XML. */
    fun getXMLNav(): VTDNav? {
        if (mXMLNav == null && !resultXML.isNullOrEmpty()) {
            mXMLNav = VTDHelp.navigatorInRootForXMLString(resultXML)
        }
        return mXMLNav
    }

    /**
     * One bookmark per collectible element (list tag / collectible tag) of the details XML, in
     * document order.
     */
    val collectibleBookMarks: List<BookMark>
        get() {
            val bookMarks = ArrayList<BookMark>()
            val nav = VTDHelp.navigatorInRootForXMLString(resultXML) ?: return bookMarks
            if (VTDHelp.toFC(nav, getXMLListTagName()) && VTDHelp.toFC(nav, getXMLCollectibleTagName())) {
                do {
                    bookMarks.add(BookMark(nav))
                } while (VTDHelp.toNextSibling(nav))
            }
            return bookMarks
        }

    /**
     * Fetches the details XML from Core. On success the XML is stored and the result counts as
     * loaded.
     */
    suspend fun searchDetails(context: Context, iapHelper: IapHelper, prefs: Prefs, appConstants: AppConstants): CLZResponse {
        val searchParameters = generateCoreSearchParametersForDetails(context, iapHelper, prefs)
        val response = QueryExecutor.mangledQuery(
            context,
            appConstants.connectUtilAppName,
            prefs,
            searchParameters.searchUrlString,
            searchParameters.xmlQueryString,
            CoreSearch.CoreSearchResponseParser()
        )
        if (!response.isError) {
            resultXML = response.result
            isDetail = true
            isLoaded = true
            updateAfterDetailSearch()
        }
        return response
    }

    /**
     * searchDetails for callers without coroutines: the listener hears of the start at once and
     * of the end on the main thread.
     */
    fun searchDetails(context: Context, iapHelper: IapHelper, prefs: Prefs, listener: CoreSearchResultDetailListener?) {
        listener?.coreDetailSearchDidStart(this)
        val appConstants = CLZApplication.getInstance().appConstants
        MainScope().launch {
            val response = searchDetails(context, iapHelper, prefs, appConstants)
            listener?.coreDetailSearchDidFinish(this@CoreSearchResult, response)
        }
    }

    // -----------------------------------------------------------------------------------------
    // Whether the result is already in the database

    /** Looks the result up in the given collection; forceMedia also matches the media id. */
    fun updateAllExistInformation(database: Database, forceMedia: Boolean, collectionHash: String?) {
        val existIds = database.getExistingCollectibleIds(this, forceMedia, collectionHash)
        if (forceMedia) {
            mExistIdsMedia = existIds
        } else {
            mExistIds = existIds
        }
    }

    fun getExistIds(forceMedia: Boolean): Database.ExistIds? {
        return if (forceMedia) mExistIdsMedia else mExistIds
    }

    /** The status of the collectibles this result matches, or null when it is not in the database. */
    fun getExistsStatus(database: Database, forceMedia: Boolean, collectionHash: String?): CollectionStatus? {
        if (getExistIds(forceMedia) == null) {
            updateAllExistInformation(database, forceMedia, collectionHash)
        }
        return getExistIds(forceMedia)?.existCollectionStatus
    }

    fun getAllExistingCollectibleIds(forceMedia: Boolean): List<Int>? {
        return getExistIds(forceMedia)?.allExistingIds
    }

    fun clearExistStatus() {
        mExistIds = null
        mExistIdsMedia = null
    }

    /** Drops what was only kept for adding (parsed XML, exist information). */
    open fun cleanUp() {
        mXMLNav = null
        clearExistStatus()
    }

    // -----------------------------------------------------------------------------------------

    @Throws(IOException::class)
    override fun writeExternal(out: ObjectOutput) {
        out.writeInt(SERIALIZED_VERSION)
        out.writeObject(resultXML)
        out.writeBoolean(isDetail)
        out.writeBoolean(isLoaded)
        out.writeBoolean(isSelected)
        out.writeObject(thumbURLString)
        out.writeObject(coverLargeUrl)
        out.writeObject(overrideBarcode)
        out.writeObject(subResults)
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class, ClassNotFoundException::class)
    override fun readExternal(`in`: ObjectInput) {
        `in`.readInt()
        resultXML = `in`.readObject() as String?
        isDetail = `in`.readBoolean()
        isLoaded = `in`.readBoolean()
        isSelected = `in`.readBoolean()
        thumbURLString = `in`.readObject() as String?
        coverLargeUrl = `in`.readObject() as String?
        overrideBarcode = `in`.readObject() as String?
        subResults = (`in`.readObject() as ArrayList<CoreSearchResult>?) ?: ArrayList()
    }

    companion object {
        private const val SERIALIZED_VERSION = 1
        private const val serialVersionUID = 1934550203485214551L
    }
}
