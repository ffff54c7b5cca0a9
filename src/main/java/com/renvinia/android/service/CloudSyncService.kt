/*
 * Runs a two-phase cloud sync of the local collection as a bound Android service that exchanges
 * XML requests and responses with the sync server. start posts getChanges to the Worker thread,
 * which fetches the sync state and then polls every 100 ms. On each pass it pulls remote changes
 * in chunks on the GetChunk thread and applies them on the ProcessChunk thread through
 * SyncServiceDataDelegate. Once every remote USN up to the server's update count is applied,
 * updatesDone uploads dirty items with their covers and then sends local deletes, and finishUp
 * reports the outcome on the main thread. mLastSyncResponse and isCancelled are shared by all
 * three threads, so any error response or cancel stops each phase at its next check.
 */
package com.renvinia.android.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import com.renvinia.CLZStringUtils
import com.renvinia.XMLStringBuilder
import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.iap.License
import com.renvinia.android.search.CoreUpdateSettings
import com.renvinia.android.sync.CoverDownloadDelegate
import com.renvinia.android.sync.SyncItem
import com.renvinia.android.sync.SyncableItem
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.MimeUtil
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark
import com.ximpleware.NavException
import com.ximpleware.VTDNav
import jarjar.org.apache.commons.lang3.StringUtils
import java.io.File
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import org.apache.commons.collections4.ListUtils
import org.apache.commons.io.FileUtils
import kotlin.math.abs

/**
 * Abstract: a subclass supplies the cover download delegate, the core update settings and any
 * extra fields for the getsyncchunk request.
 */
abstract class CloudSyncService : Service() {
    /**
     * Result of getSyncStateAnalysis; the checks there run in the same order as these constants,
     * and the first one that matches is returned, with OK when none does.
     */
    enum class SyncState {
        DIFFERENT_ACCOUNT,
        FIRST_TIME_SYNC,
        OLD_PROTOCOL,
        CLOUD_RESET,
        OK
    }

    /**
     * Numeric codes the server puts in the response element; UNDEFINED is what responseForCode
     * gives for a code that matches no other entry.
     */
    enum class SyncResponseCode(val code: Int) {
        MAINTENANCE(0),
        INVALID_XML(101),
        INVALID_ACTION(102),
        INVALID_LOGIN(103),
        INVALID_SUBSCRIPTION(104),
        EXPIRED_SUBSCRIPTION(105),
        CLEANED_UP_SUBSCRIPTION(106),
        MISSING_PARAMETER(107),
        MISSING_DATA(108),
        USN_TOO_HIGH(109),
        LOGIN_SUCCESS(201),
        RESET_SUCCESS(202),
        STATE_SUCCESS(203),
        CHUNK_SUCCESS(204),
        INSERT_SUCCESS(205),
        UPDATE_SUCCESS(206),
        DELETE_SUCCESS(207),
        UPLOAD_SUCCESS(208),
        SYNC_ERROR(300),
        UPLOAD_ERROR(302),
        UNDEFINED(-1);

        companion object {
            /**
             * Linear scan that returns the first constant whose code matches, so 204 gives
             * CHUNK_SUCCESS and 999 gives UNDEFINED; -1 also ends at UNDEFINED because no other
             * entry uses it.
             */
            fun responseForCode(code: Int): SyncResponseCode {
                for (syncResponseCode in entries) {
                    if (syncResponseCode.code == code) {
                        return syncResponseCode
                    }
                }
                return UNDEFINED
            }
        }
    }

    enum class CoverUploadType(val displayString: String) {
        FRONT("Front"),
        BACK("Back"),
        BOXSET_FRONT("Box Set Front"),
        BOXSET_BACK("Box Set Back");
    }

    /**
     * Per-run settings passed from start to every request builder. mSyncURL is the endpoint, and
     * the three tag names locate items inside the data element of requests and responses.
     * mLastUpdateCount is the count the client last reached and is sent as afterusn; the analysis
     * treats -1 as a device that has never synced.
     */
    class SyncParameters(
        val mSyncURL: String,
        private val mLastSyncDate: Date?,
        val mLastUpdateCount: Int,
        val mXMLTagName: String,
        val mXMLListTagName: String,
        val mXMLInfoTagName: String,
        val mAppVersion: String,
        private val mLastClearCount: Int,
        val mDatasetVersion: Int,
        val mCoreDataRevision: Int
    ) {
        /**
         * Multi-line summary with one field per line, joined with newlines; the tag names, app
         * version and core data revision are not part of it.
         */
        val debugInfo: String
            get() {
                val debugStrings: MutableList<String> = ArrayList()

                debugStrings.add("Sync Parameters:")
                debugStrings.add("----------------")

                val url = if (mSyncURL != null) mSyncURL else "no url"
                debugStrings.add("URL: $url")
                debugStrings.add("Last sync date: " + if (mLastSyncDate != null) mLastSyncDate.toString() else "no date")
                debugStrings.add("Last update count: $mLastUpdateCount")
                debugStrings.add("Last clear count: $mLastClearCount")
                debugStrings.add("Dataset version: $mDatasetVersion")

                return StringUtils.join(debugStrings, "\n")
            }
    }

    /**
     * Values of the meta element of a server response. The setters are private, so only
     * parseSyncMeta fills them, and a response without a meta element leaves every field at null
     * or 0.
     */
    class SyncMeta {
        var action: String? = null
            private set
        var clearCount: Int = 0
            private set
        var updateCount: Int = 0
            private set
        var time: Date? = null
            private set
        var chunkHighUSN: Int = 0
            private set
        var userID: String? = null
            private set
        var userName: String? = null
            private set

        val description: String
            get() = "action: " + this.action + "updatecount: " + updateCount.toString() + " clearcount: " + clearCount.toString()

        companion object {
            // Parses a raw response string. With no parseable root, or no meta child under the
            // root, the defaults are kept. A NavException is printed, and values read before it
            // are kept. user is looked up as a child of meta, so userID and userName stay null
            // when it is absent.
            fun parseSyncMeta(xml: String?): SyncMeta {
                val syncMeta = SyncMeta()
                val rootNode = VTDHelp.rootBookmarkForXMLString(xml)
                if (rootNode != null) {
                    val nav = VTDHelp.getNavigatorAtBookMark(rootNode)
                    try {
                        if (nav.toElement(VTDNav.FIRST_CHILD, "meta")) {
                            syncMeta.action = VTDHelp.textForTag(nav, "action")
                            syncMeta.clearCount = VTDHelp.intForTag(nav, "clearcount")
                            syncMeta.updateCount = VTDHelp.intForTag(nav, "updatecount")
                            syncMeta.time = parseServerDate(VTDHelp.textForTag(nav, "time"))
                            syncMeta.chunkHighUSN = VTDHelp.intForTag(nav, "chunkhighusn")

                            if (nav.toElement(VTDNav.FIRST_CHILD, "user")) {
                                syncMeta.userID = VTDHelp.textForTag(nav, "id")
                                syncMeta.userName = VTDHelp.textForTag(nav, "name")
                            }
                        }
                    } catch (e: NavException) {
                        e.printStackTrace()
                    }
                }

                return syncMeta
            }


            // Same reads as the String overload, but from a root bookmark that has already been
            // parsed, so getChanges takes the items and the meta of one chunk from a single parse.
            fun parseSyncMeta(rootNode: BookMark): SyncMeta {
                val syncMeta = SyncMeta()
                val nav = VTDHelp.getNavigatorAtBookMark(rootNode)
                try {
                    if (nav.toElement(VTDNav.FIRST_CHILD, "meta")) {
                        syncMeta.action = VTDHelp.textForTag(nav, "action")
                        syncMeta.clearCount = VTDHelp.intForTag(nav, "clearcount")
                        syncMeta.updateCount = VTDHelp.intForTag(nav, "updatecount")
                        syncMeta.time = parseServerDate(VTDHelp.textForTag(nav, "time"))
                        syncMeta.chunkHighUSN = VTDHelp.intForTag(nav, "chunkhighusn")

                        if (nav.toElement(VTDNav.FIRST_CHILD, "user")) {
                            syncMeta.userID = VTDHelp.textForTag(nav, "id")
                            syncMeta.userName = VTDHelp.textForTag(nav, "name")
                        }
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                }

                return syncMeta
            }
        }
    }

    /**
     * Result of getsyncstate or getfastsyncstate; the meta element is read once during
     * construction. response is kept so callers still see an error when the XML could not be
     * parsed and every field stayed at its default.
     */
    open class FastSyncStateData(xml: String?, val response: CLZResponse) {
        var time: Date? = null
        var updateCount: Int = 0
        var fullSyncBefore: Date? = null
        var isCleared: Boolean = false
        var clearCount: Int = 0

        var downChunkSize: Int = 0
        var upChangeChunkSize: Int = 0
        var upDeleteChunkSize: Int = 0
        var userID: String? = null

        init {
            val rootNode = VTDHelp.rootBookmarkForXMLString(xml)
            if (rootNode != null) {
                val nav = VTDHelp.getNavigatorAtBookMark(rootNode)
                try {
                    if (nav.toElement(VTDNav.FIRST_CHILD, "meta")) {
                        this.time = parseServerDate(VTDHelp.textForTag(nav, "time"))
                        this.updateCount = VTDHelp.intForTag(nav, "updatecount")
                        this.fullSyncBefore = parseServerDate(VTDHelp.textForTag(nav, "fullsyncbefore"))
                        this.isCleared = VTDHelp.boolForTag(nav, "iscleared")
                        this.clearCount = VTDHelp.intForTag(nav, "clearcount")

                        // sizechunkdynamic is the max item count per getsyncchunk request; the two
                        // up sizes set how updatesDone partitions the dirty and deleted GUID
                        // lists.
                        this.downChunkSize = VTDHelp.intForTag(nav, "sizechunkdynamic")
                        this.upChangeChunkSize = VTDHelp.intForTag(nav, "sizeupdatesdynamic")
                        this.upDeleteChunkSize = VTDHelp.intForTag(nav, "sizedeletesdynamic")

                        if (nav.toElement(VTDNav.FIRST_CHILD, "user")) {
                            this.userID = VTDHelp.textForTag(nav, "id")
                        }
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Adds the change counts of the full sync state. Kotlin runs the superclass init first, so the
     * same XML is parsed twice, once per class. A missing meta element leaves total, updates and
     * deletes at 0.
     */
    class SyncStateData(xml: String?, response: CLZResponse) : FastSyncStateData(xml, response) {
        var total: Int = 0
        var updates: Int = 0
        var deletes: Int = 0

        init {
            val rootNode = VTDHelp.rootBookmarkForXMLString(xml)
            if (rootNode != null) {
                val nav = VTDHelp.getNavigatorAtBookMark(rootNode)
                try {
                    if (nav.toElement(VTDNav.FIRST_CHILD, "meta")) {
                        this.total = VTDHelp.intForTag(nav, "total")
                        this.updates = VTDHelp.intForTag(nav, "updates")
                        this.deletes = VTDHelp.intForTag(nav, "deletes")
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Remote updates plus remote deletes, for example 3 and 2 give 5; getSyncStateAnalysis
         * uses it to tell an account that has data from an empty one.
         */
        val totalRemoteChanges: Int
            get() = this.updates + this.deletes

        fun description(): String {
            val debugStrings: MutableList<String> = ArrayList()

            debugStrings.add("Sync state Data:")
            debugStrings.add("----------------")

            debugStrings.add("Server time: " + if (time != null) time.toString() else "empty")
            debugStrings.add("Update count: $updateCount")
            debugStrings.add("Full sync before: $fullSyncBefore")
            debugStrings.add("Total: $total")
            debugStrings.add("Updates: $updates")
            debugStrings.add("Deletes: $deletes")
            debugStrings.add("User ID: $userID")
            debugStrings.add("Clear count: $clearCount")
            debugStrings.add("Down chunk size: $downChunkSize")
            debugStrings.add("Up change chunk size: $upChangeChunkSize")
            debugStrings.add("Up delete chunk size: $upDeleteChunkSize")

            return StringUtils.join(debugStrings, "\n")
        }
    }

    /**
     * Empty defaults for the per-item and log callbacks, so a listener only has to implement the
     * five lifecycle and progress methods of SyncServiceListener.
     */
    abstract class SimpleSyncServiceListener : SyncServiceListener {
        override fun additionalLog(syncService: CloudSyncService, logMessage: String) {
        }

        override fun didAddLocal(syncService: CloudSyncService, collectible: Collectible) {
        }

        override fun didUpdateLocal(syncService: CloudSyncService, collectible: Collectible) {
        }

        override fun didDeleteLocal(syncService: CloudSyncService, collectibleInfo: String) {
        }

        override fun didAddRemote(syncService: CloudSyncService, collectible: Collectible) {
        }

        override fun didDeleteRemote(syncService: CloudSyncService, collectibleInfo: String) {
        }

        override fun didEncounterConflict(syncService: CloudSyncService, collectible: Collectible) {
        }

        override fun didUploadCover(syncService: CloudSyncService, collectible: Collectible, coverUploadType: CoverUploadType) {
        }

        override fun didFailOnUploadingCover(syncService: CloudSyncService, errorMessage: String?, collectible: Collectible) {
        }
    }

    /**
     * Callbacks registered through addSyncServiceListener. syncServiceWillSync is called directly
     * on the thread that calls start. The completion, error, cancel and progress calls in this
     * class are posted to the main thread handler.
     */
    interface SyncServiceListener {
        fun syncServiceWillSync(syncService: CloudSyncService?)

        fun syncServiceDidSync(syncService: CloudSyncService?)

        fun syncServiceDidCancel(syncService: CloudSyncService?)

        fun syncServiceDidStopWithError(syncService: CloudSyncService?, response: CLZResponse?)

        fun additionalLog(syncService: CloudSyncService, logMessage: String)

        fun syncServiceDidUpdateProgress(syncService: CloudSyncService?, description: String?, current: Int, max: Int)

        // remote changes
        fun didAddLocal(syncService: CloudSyncService, collectible: Collectible)

        fun didUpdateLocal(syncService: CloudSyncService, collectible: Collectible)

        fun didDeleteLocal(syncService: CloudSyncService, collectibleInfo: String)

        // local changes
        fun didAddRemote(syncService: CloudSyncService, collectible: Collectible)

        fun didDeleteRemote(syncService: CloudSyncService, collectibleInfo: String)

        fun didEncounterConflict(syncService: CloudSyncService, collectible: Collectible)

        fun didUploadCover(syncService: CloudSyncService, collectible: Collectible, coverUploadType: CoverUploadType)

        fun didFailOnUploadingCover(syncService: CloudSyncService, errorMessage: String?, collectible: Collectible)
    }

    interface FastSyncStateCallback {
        fun callback(data: FastSyncStateData?, response: CLZResponse?)
    }

    interface SyncStateCallback {
        fun callback(data: SyncStateData?, response: CLZResponse?)
    }

    /**
     * Returned by onBind. A client in the same process casts the IBinder to ServiceBinder and
     * calls getService to reach this instance directly.
     */
    inner class ServiceBinder : Binder() {
        fun getService(): CloudSyncService {
            return this@CloudSyncService
        }
    }

    interface SyncQueryCallback {
        fun callback(xml: String?, response: CLZResponse?)
    }

    /**
     * One fetched chunk handed from the GetChunk thread to the ProcessChunk thread through an
     * AtomicReference in getChanges; it holds the parsed items and the meta of the same response.
     */
    internal class ChunkResponse(val syncItems: List<SyncItem>, val syncMeta: SyncMeta)

    /**
     * Turns raw server XML into a CLZResponse for QueryExecutor. It starts from an error result
     * with code -1, and only a response element under the root overwrites iserror, code and
     * message.
     */
    private class SyncResponseParser : QueryExecutor.ResponseParser {
        override fun getResponseFromXml(xml: String): CLZResponse {
            var isError = true
            var code = -1
            var message = "Invalid XML Received"

            val rootNode = VTDHelp.rootBookmarkForXMLString(xml)
            if (rootNode != null) {
                val nav = VTDHelp.getNavigatorAtBookMark(rootNode)
                try {
                    if (nav.toElement(VTDNav.FIRST_CHILD, "response")) {
                        isError = VTDHelp.boolForTag(nav, "iserror")
                        code = VTDHelp.intForTag(nav, "code")
                        message = VTDHelp.textForTag(nav, "message")
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                }
            } else {
                // With no parseable root, an empty body is reported as a server timeout, and any
                // other body is copied into the message so the received text shows in the error.
                message =
                    if (StringUtils.isNotEmpty(xml)) "Invalid XML Received: $xml" else "Server timeout: No data received from server"
            }

            // The raw xml becomes the result even for error responses; SyncMeta and the item
            // parsers read it from there.
            return CLZResponse(isError, code, message, xml)
        }
    }

    /**
     * Applies the sync decisions to the local store: the service decides per item and the delegate
     * writes. Its GUID lists are read several times in a run, so what they return at each read
     * decides which items are uploaded, skipped or deleted.
     */
    interface SyncServiceDataDelegate {
        /**
         * GUIDs deleted locally; processSyncItems skips remote changes for them, and updatesDone
         * sends them as delete requests.
         */
        val deletedGUIDs: List<String>

        /**
         * GUIDs changed locally; their count goes into the progress maximum in start, and
         * updatesDone uploads them in chunks.
         */
        val dirtyGUIDs: List<String>

        fun getSyncableItemForGUID(guid: String?): SyncableItem?

        // Begin sync events
        // Called when an item of the local database is about to be sent to the server.
        fun willSendAddEditToServer(syncableItem: SyncableItem)

        // When the server updates an item due to a add edit request
        // this function is called.
        fun serverDidUpdate(syncableItem: SyncableItem, syncMeta: SyncMeta)

        // Same as above only for cover update of an item
        fun serverDidReceiveCover(coverUploadType: CoverUploadType, syncableItem: SyncableItem, syncMeta: SyncMeta)

        // Alert delegate of error with cover upload
        fun didReceiveErrorWhileUploadingCover(syncableItem: SyncableItem, errorMessage: String?)

        // When the server deletes an item due to a delete item request
        // this function is called.
        fun serverDidDelete(guid: String, syncMeta: SyncMeta)

        // Server has newer version of item, copy to local database.
        fun updateLocal(syncItem: SyncItem, syncMeta: SyncMeta, syncParameters: SyncParameters)

        // Server added new item, copy to local database.
        fun addLocal(syncItem: SyncItem, syncMeta: SyncMeta, syncParameters: SyncParameters)

        // Server deleted this item. Delete from local database.
        fun deleteLocal(syncItem: SyncItem, syncMeta: SyncMeta)

        // Conflict on local item has been found.
        fun conflictLocal(syncItem: SyncItem, meta: SyncMeta)
    }

    /**
     * Progress sent to listeners. mMaxProgress starts as the dirty count plus the deleted count,
     * and getChanges adds the remote updates and deletes. mProgress counts remote items handled
     * and delete GUIDs sent.
     */
    private var mProgress = 0
    private var mMaxProgress = 0
    /**
     * Reset to 0 by start; only code in this module can write them.
     */
    var localChangesProcessed: Int = 0
        internal set
    var remoteChangesProcessed: Int = 0
        internal set
    /**
     * Volatile because cancel runs on the caller's thread while the Worker, GetChunk and
     * ProcessChunk threads read the flag at each check.
     */
    @Volatile
    var isCancelled = false // set to true while processing thread should stop
        private set

    /**
     * Guards start against a second run. start sets it and the end of finishUp clears it, so a new
     * run can begin only after finishUp has run.
     */
    private var isRunning = false

    /**
     * Set by every start call; processSyncItems reads it to apply the free mode item limit.
     */
    private lateinit var license: License

    /**
     * Worker runs getChanges and updatesDone, GetChunk downloads chunks and ProcessChunk applies
     * them, so one chunk can download while the previous one is being applied.
     */
    private val mWorkerThread = HandlerThread("Worker")
    private val mGetChunkThread = HandlerThread("GetChunk")
    private val mProcessChunkThread = HandlerThread("ProcessChunk")

    /**
     * Built in onCreate on the loopers of the three threads.
     */
    private lateinit var mWorkerHandler: Handler
    private lateinit var mGetChunkHandler: Handler
    private lateinit var mProcessChunkHandler: Handler
    /**
     * Built when the service object is constructed, which Android does on the main thread, so
     * listener and cancel callbacks posted through it run there.
     */
    internal val mMainThreadHandler: Handler = Handler()

    /**
     * Last server result of the run, written from all three worker threads. Any error stored here
     * stops fetching, processing and uploading at their next check, and finishUp reports it before
     * putting back a generic success.
     */
    @Volatile
    internal var mLastSyncResponse: CLZResponse = CLZResponse.genericSuccessfulResponse()
    /**
     * When true, finishUp skips the did-sync, did-cancel and error callbacks but still runs the
     * queued cancel callbacks; start resets it to false.
     */
    private var mCancelsSilently = false

    /**
     * A HashSet, so a listener added twice is notified once, and the order of notification is not
     * defined.
     */
    internal val mSyncServiceListeners: MutableSet<SyncServiceListener> = HashSet()
    /**
     * Filled by cancel while a run is active; finishUp removes and runs the entries in FIFO order
     * on the main thread.
     */
    private val mSyncCancelCallbacks: Queue<SyncCancelCallback?> = LinkedList()

    private val mBinder: IBinder = ServiceBinder()
    private val mSyncServiceDataDelegate: SyncServiceDataDelegate?

    private var mIncrementalSyncFromUSN = -1

    private var mUpdateCount = 0

    /**
     * State from getsyncstate for the current run; updatesDone reads its up chunk sizes from it,
     * and finishUp sets it back to null.
     */
    private var mLastSycStateData: SyncStateData? = null

    /**
     * These are set in onCreate from the application object, so none of them may be used before
     * the service has been created.
     */
    internal lateinit var mDatabase: Database

    internal lateinit var mPrefs: Prefs
    internal lateinit var mIapHelper: IapHelper
    internal lateinit var mFilePathHelper: FilePathHelper
    internal lateinit var mAppConstants: AppConstants

    init {
        Log.d("Sync", "Service init: $this")

        // The delegate applies every sync step to the local database and the sync prefs.
        this.mSyncServiceDataDelegate = CloudSyncServiceDataDelegate(this)
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    fun isRunning(): Boolean {
        return isRunning
    }

    override fun onCreate() {
        super.onCreate()

        // Each !! requires the application singleton to exist before the service is created.
        mDatabase = CLZApplication.instance!!.database
        mPrefs = CLZApplication.instance!!.prefs
        mIapHelper = CLZApplication.instance!!.iapHelper
        mFilePathHelper = CLZApplication.instance!!.filePathHelper
        mAppConstants = CLZApplication.instance!!.appConstants

        initCoverDownloadDelegate()

        // The threads are started before their handlers are built, because HandlerThread.getLooper
        // returns null for a thread that is not yet alive.
        mWorkerThread.start()
        mGetChunkThread.start()
        mProcessChunkThread.start()

        mWorkerHandler = Handler(mWorkerThread.looper)
        mGetChunkHandler = Handler(mGetChunkThread.looper)
        mProcessChunkHandler = Handler(mProcessChunkThread.looper)
    }

    override fun onDestroy() {
        // Queued behind a running sync, whose loop waits on the other two threads.
        mWorkerHandler.post {
            mGetChunkThread.quit()
            mProcessChunkThread.quit()
            mWorkerThread.quit()
        }
        super.onDestroy()
    }

    /**
     * Subclass hook run in onCreate before the threads start; getCoverDownloadDelegate returns
     * what this hook set up.
     */
    abstract fun initCoverDownloadDelegate()

    abstract fun getCoverDownloadDelegate(): CoverDownloadDelegate

    /**
     * Begins a run unless one is already active or no delegate exists; in both of those cases it
     * returns without any callback. Otherwise it resets the per-run counters and flags and sets
     * the progress maximum from local changes. It then notifies listeners synchronously, turns on
     * the database lookup cache that finishUp turns off again, and queues getChanges on the Worker
     * thread.
     */
    fun start(syncParameters: SyncParameters, resetCloud: Boolean, license: License) {
        if (mSyncServiceDataDelegate == null) {
            return
        }

        if (isRunning) {
            return
        }

        /*
         * Reset everything.
         */
        this.license = license
        localChangesProcessed = 0
        remoteChangesProcessed = 0
        isCancelled = false
        mCancelsSilently = false

        isRunning = true
        mMaxProgress = 0
        mMaxProgress = mSyncServiceDataDelegate.dirtyGUIDs.size + mSyncServiceDataDelegate.deletedGUIDs.size

        mLastSyncResponse = CLZResponse.genericSuccessfulResponse()

        for (syncServiceListener in mSyncServiceListeners) {
            syncServiceListener.syncServiceWillSync(this)
        }

        mDatabase.enableLookupItemGetOrInsertCache()

        // runBlocking holds the Worker thread until getChanges returns, and getChanges runs
        // updatesDone and finishUp before returning; a start call in that time returns early on
        // isRunning.
        mWorkerHandler.post {
            runBlocking {
                getChanges(mAppConstants.connectUtilAppName, mPrefs, syncParameters, resetCloud)
            }
        }
    }

    fun addSyncServiceListener(listener: SyncServiceListener) {
        mSyncServiceListeners.add(listener)
    }

    fun removeSyncServiceListener(listener: SyncServiceListener?) {
        mSyncServiceListeners.remove(listener)
    }

    // phase 2
    private suspend fun updatesDone(parameters: SyncParameters, resetCloud: Boolean) {
        // update part
        if (!mLastSyncResponse.isError && !isCancelled) {
            // Phase 2 splits the dirty GUIDs into chunks and sends each chunk as one update
            // request. For every item the server echoes back, up to four covers are checked and
            // uploaded in separate requests, and then deletes are sent. With resetCloud each chunk
            // holds one GUID, so 7 dirty items give 7 requests. Otherwise chunks hold
            // upChangeChunkSize items, so 7 items with size 3 give chunks of 3, 3 and 1.
            val chunks = ListUtils.partition(mSyncServiceDataDelegate!!.dirtyGUIDs, if (resetCloud) 1 else mLastSycStateData!!.upChangeChunkSize)

            for (chunk in chunks) {
                // Checked before each chunk, so an error from the previous request or a cancel
                // stops further uploads; the check before the delete part then ends the run.
                if (isCancelled || mLastSyncResponse.isError) {
                    break
                }

                val sb = xmlMeta("update", parameters)

                sb.appendOpenTag("updates")
                    .appendOpenTag(parameters.mXMLInfoTagName)
                    .appendOpenTag(parameters.mXMLListTagName)

                // A GUID that no longer resolves to an item is left out of the request.
                // willSendAddEditToServer runs before sending, even if the request later fails.
                for (guid in chunk) {
                    val item = mSyncServiceDataDelegate.getSyncableItemForGUID(guid)
                    if (item != null) {
                        sb.append(item.getCloudV2XML(mFilePathHelper))

                        mSyncServiceDataDelegate.willSendAddEditToServer(item)
                    }
                }

                sb.appendCloseTag(parameters.mXMLListTagName)
                    .appendCloseTag(parameters.mXMLInfoTagName)
                    .appendCloseTag("updates")

                mUpdateCount += chunk.size
                val expectedUpdateCount = mUpdateCount

                val xml = closeXML(sb)

                // An error response replaces mLastSyncResponse, skips the cover handling below and
                // ends the chunk loop on its next pass.
                mLastSyncResponse = getResultXML(this, mAppConstants.connectUtilAppName, mPrefs, xml, parameters)

                if (!mLastSyncResponse.isError) {
                    writeToLog("Update sent for: " + CLZStringUtils.concat(chunk, ", "))

                    val syncMeta = SyncMeta.parseSyncMeta(mLastSyncResponse.result)

                    mUpdateCount = syncMeta.updateCount

                    if ((syncMeta.updateCount != expectedUpdateCount) && mIncrementalSyncFromUSN == -1) {
                        mIncrementalSyncFromUSN = expectedUpdateCount - (chunk.size + 1)

                        writeToLog("Expected update count mismatch, getting items from USN: $mIncrementalSyncFromUSN")
                    }

                    // Box set cover paths, front and back alike, uploaded while handling this one
                    // update response. Items that share a box set file trigger only one upload of
                    // it per response.
                    val uploadedBoxSetFrontCovers: MutableSet<String> = LinkedHashSet()

                    // cover part
                    val nav = VTDHelp.navigatorInRootForXMLString(mLastSyncResponse.result)
                    // Walks every item the server echoes back under data, then the info tag, the
                    // list tag and the item tag; if any level is missing, no covers are checked.
                    if (VTDHelp.toFC(nav, "data")) {
                        if (VTDHelp.toFC(nav, parameters.mXMLInfoTagName)) {
                            if (VTDHelp.toFC(nav, parameters.mXMLListTagName)) {
                                if (VTDHelp.toFC(nav, parameters.mXMLTagName)) {
                                    do {
                                        // Bookmark on the item element. The box set reads descend
                                        // into a child element, so the cursor is put back here
                                        // before and after them and before toNextSibling.
                                        val syncItemStartBookMark = BookMark(nav)

                                        val uuid = VTDHelp.textForTag(nav, "hash")

                                        // The !! requires every hash in the response to resolve to
                                        // a local item, and the cast requires that item to be a
                                        // Collectible.
                                        val syncableItem = mSyncServiceDataDelegate.getSyncableItemForGUID(uuid)!!
                                        val item = syncableItem as Collectible

                                        // The delegate records the server's answer before the
                                        // cover checks, which read the cover flags and paths from
                                        // the same item object.
                                        mSyncServiceDataDelegate.serverDidUpdate(syncableItem, syncMeta)

                                        // handle the front cover
                                        val coverFrontFileSize = FilePathHelper.fileSize(item.cloudV2CoverPath)
                                        val coverFrontFileSizeLarge = VTDHelp.intForTag(nav, "coverfrontfilesizelarge").toLong()
                                        val coverFrontFileSizeSmall = VTDHelp.intForTag(nav, "coverfrontfilesize").toLong()
                                        val coverFrontDefaultEmpty = TextUtils.isEmpty(VTDHelp.textForTag(nav, "coverfrontdefault"))

                                        // The front cover is sent only when the item is marked
                                        // custom, the local file is not empty, and its size is
                                        // more than 2 bytes away from both sizes the server
                                        // reports. Local 50,000 against server large 50,001 is
                                        // skipped because the difference is 1. Local 50,000
                                        // against 48,000 and 12,000 is uploaded.
                                        val hasToUploadFront = (item.cloudV2HasCustomCover
                                                && (coverFrontFileSize > 0)
                                                && abs(coverFrontFileSize - coverFrontFileSizeLarge) > 2
                                                && abs(coverFrontFileSize - coverFrontFileSizeSmall) > 2)

                                        if (hasToUploadFront) {
                                            val expectedCoverUpdateCount = mUpdateCount + 1

                                            val path = item.frontCoverLargePath!!

                                            // An uploadcover request names the item by hash and
                                            // gives the cover side; the image bytes go along as a
                                            // QueryExecutor.ImageUpload under the field name
                                            // picturefile, not inside the XML.
                                            val sbc = xmlMeta("uploadcover", parameters)
                                            sbc.appendOpenTag(parameters.mXMLInfoTagName)
                                            sbc.appendOpenTag(parameters.mXMLListTagName)
                                            sbc.appendOpenTag(parameters.mXMLTagName)
                                            sbc.appendWithTagName("front", "covertype")
                                            sbc.appendWithTagName(uuid, "hash")
                                            sbc.appendCloseTag(parameters.mXMLTagName)
                                            sbc.appendCloseTag(parameters.mXMLListTagName)
                                            sbc.appendCloseTag(parameters.mXMLInfoTagName)

                                            val data = File(path).readBytes()
                                            val mimeType = MimeUtil.getMimeTypeForFilePath(path)

                                            val rc: CLZResponse = QueryExecutor.mangledQuery(
                                                this,
                                                mAppConstants.connectUtilAppName,
                                                mPrefs,
                                                parameters.mSyncURL,
                                                closeXML(sbc),
                                                SyncResponseParser(),
                                                QueryExecutor.ImageUpload(
                                                    data,
                                                    mimeType,
                                                    "picturefile",
                                                    "filenme"
                                                )
                                            )

                                            // A failed cover upload only informs the delegate.
                                            // mLastSyncResponse is left untouched, so the
                                            // remaining covers and items are still handled.
                                            if (!rc.isError) {
                                                val coverUpdateSyncMeta =
                                                    SyncMeta.Companion.parseSyncMeta(
                                                        rc.result
                                                    )

                                                writeToLog("Cover sent for: $uuid")

                                                mUpdateCount = coverUpdateSyncMeta.updateCount

                                                if ((expectedCoverUpdateCount != coverUpdateSyncMeta.updateCount) && mIncrementalSyncFromUSN == -1) {
                                                    mIncrementalSyncFromUSN = expectedCoverUpdateCount - 2

                                                    writeToLog("Expected update count mismatch, getting items from USN: $mIncrementalSyncFromUSN")
                                                }

                                                // The delegate gets the meta from the cover
                                                // response, not the meta of the update request.
                                                mSyncServiceDataDelegate.serverDidReceiveCover(
                                                    CoverUploadType.FRONT,
                                                    syncableItem,
                                                    coverUpdateSyncMeta
                                                )
                                            } else {
                                                mSyncServiceDataDelegate.didReceiveErrorWhileUploadingCover(
                                                    syncableItem,
                                                    rc.responseMessage
                                                )
                                            }
                                        }


                                        // handle the back cover
                                        val coverBackFileSize = FilePathHelper.fileSize(item.cloudV2BackCoverPath)
                                        val coverBackFileSizeLarge = VTDHelp.intForTag(nav, "coverbackfilesizelarge").toLong()
                                        val coverBackFileSizeSmall = VTDHelp.intForTag(nav, "coverbackfilesize").toLong()
                                        val coverBackDefaultEmpty = TextUtils.isEmpty(VTDHelp.textForTag(nav, "coverbackdefault"))

                                        // Same size rule as the front cover, using the back sizes
                                        // from the response: local 20,480 against server 20,479
                                        // and 6,000 is skipped.
                                        val hasToUploadBack = (item.cloudV2HasCustomBackCover
                                                && (coverBackFileSize > 0)
                                                && abs(coverBackFileSize - coverBackFileSizeLarge) > 2
                                                && abs(coverBackFileSize - coverBackFileSizeSmall) > 2)

                                        if (hasToUploadBack) {
                                            val expectedCoverUpdateCount = mUpdateCount + 1

                                            val path = item.backCoverPath!!

                                            val sbc = xmlMeta("uploadcover", parameters)
                                            sbc.appendOpenTag(parameters.mXMLInfoTagName)
                                            sbc.appendOpenTag(parameters.mXMLListTagName)
                                            sbc.appendOpenTag(parameters.mXMLTagName)
                                            sbc.appendWithTagName("back", "covertype")
                                            sbc.appendWithTagName(uuid, "hash")
                                            sbc.appendCloseTag(parameters.mXMLTagName)
                                            sbc.appendCloseTag(parameters.mXMLListTagName)
                                            sbc.appendCloseTag(parameters.mXMLInfoTagName)

                                            val data = File(path).readBytes()
                                            val mimeType = MimeUtil.getMimeTypeForFilePath(path)
                                            val rc: CLZResponse = QueryExecutor.mangledQuery(
                                                this,
                                                mAppConstants.connectUtilAppName,
                                                mPrefs,
                                                parameters.mSyncURL,
                                                closeXML(sbc),
                                                SyncResponseParser(),
                                                QueryExecutor.ImageUpload(
                                                    data,
                                                    mimeType,
                                                    "picturefile",
                                                    "filenme"
                                                )
                                            )

                                            if (!rc.isError) {
                                                val coverUpdateSyncMeta =
                                                    SyncMeta.Companion.parseSyncMeta(
                                                        rc.result
                                                    )

                                                writeToLog("Cover sent for: $uuid")

                                                mUpdateCount = coverUpdateSyncMeta.updateCount

                                                if ((expectedCoverUpdateCount != coverUpdateSyncMeta.updateCount) && mIncrementalSyncFromUSN == -1) {
                                                    mIncrementalSyncFromUSN = expectedCoverUpdateCount - 2

                                                    writeToLog("Expected update count mismatch, getting items from USN: $mIncrementalSyncFromUSN")
                                                }

                                                mSyncServiceDataDelegate.serverDidReceiveCover(
                                                    CoverUploadType.BACK,
                                                    syncableItem,
                                                    coverUpdateSyncMeta
                                                )
                                            } else {
                                                mSyncServiceDataDelegate.didReceiveErrorWhileUploadingCover(
                                                    syncableItem,
                                                    rc.responseMessage
                                                )
                                            }
                                        }

                                        // Front of Box Set
                                        syncItemStartBookMark.setCursorPosition()

                                        var boxSetCoverFrontFileSize = 0L
                                        var boxSetCoverFrontFileSizeSmall = 0L
                                        var boxSetCoverFrontFileSizeLarge = 0L

                                        // Box set sizes come from a boxset child of the item.
                                        // Without one, both server sizes stay 0, so any non-empty
                                        // local file counts as changed: 30,000 bytes against 0 and
                                        // 0 is uploaded.
                                        if (VTDHelp.toFC(nav, "boxset")) {
                                            boxSetCoverFrontFileSizeSmall = VTDHelp.intForTag(nav, "coverfrontfilesize").toLong()
                                            boxSetCoverFrontFileSizeLarge = VTDHelp.intForTag(nav, "coverfrontfilesizelarge").toLong()
                                        }

                                        // Moves the cursor back to the item element, so the
                                        // following reads and the next sibling step start from the
                                        // item rather than from inside boxset.
                                        syncItemStartBookMark.setCursorPosition()

                                        val boxSetFrontCoverFilePath = item.getBoxSetFrontCoverPath(mFilePathHelper)

                                        // get the file size
                                        boxSetCoverFrontFileSize = if (boxSetFrontCoverFilePath != null) {
                                            // A null path or a missing file gives size 0, which
                                            // makes boxSetFrontCoverExists false and skips the
                                            // upload.
                                            val boxSetFrontCoverFile = File(boxSetFrontCoverFilePath)
                                            if (boxSetFrontCoverFile.exists()) {
                                                FileUtils.sizeOf(boxSetFrontCoverFile)
                                            } else {
                                                0
                                            }
                                        } else {
                                            0
                                        }

                                        val boxSetFrontCoverExists = boxSetCoverFrontFileSize > 0
                                        val boxSetFrontShouldBeUploaded = (abs(boxSetCoverFrontFileSize - boxSetCoverFrontFileSizeSmall) > 2) && (abs(boxSetCoverFrontFileSize - boxSetCoverFrontFileSizeLarge) > 2)
                                        // The size test alone would pass a missing file against
                                        // two zero sizes, so the existence flag is what keeps a
                                        // 0-byte size from being uploaded.
                                        val hasCustomBoxSetCover = item.cloudV2HasCustomBoxSetCover && boxSetFrontCoverExists && boxSetFrontShouldBeUploaded

                                        if (hasCustomBoxSetCover) {
                                            // make sure we haven't uploaded it already just now
                                            if (!uploadedBoxSetFrontCovers.contains(boxSetFrontCoverFilePath)) {
                                                val expectedCoverUpdateCount = mUpdateCount + 1
                                                val sbc = xmlMeta("uploadcover", parameters)
                                                sbc.appendOpenTag(parameters.mXMLInfoTagName)
                                                sbc.appendOpenTag(parameters.mXMLListTagName)
                                                sbc.appendOpenTag(parameters.mXMLTagName)
                                                sbc.appendWithTagName(uuid, "hash")
                                                sbc.appendWithTagName("boxsetfront", "covertype")
                                                sbc.appendCloseTag(parameters.mXMLTagName)
                                                sbc.appendCloseTag(parameters.mXMLListTagName)
                                                sbc.appendCloseTag(parameters.mXMLInfoTagName)

                                                // The !! holds here because hasCustomBoxSetCover can
                                                // only be true when the path was not null.
                                                val data = File(boxSetFrontCoverFilePath!!).readBytes()
                                                val mimeType = MimeUtil.getMimeTypeForFilePath(boxSetFrontCoverFilePath)
                                                val rc: CLZResponse = QueryExecutor.mangledQuery(
                                                    this,
                                                    mAppConstants.connectUtilAppName,
                                                    mPrefs,
                                                    parameters.mSyncURL,
                                                    closeXML(sbc),
                                                    SyncResponseParser(),
                                                    QueryExecutor.ImageUpload(
                                                        data,
                                                        mimeType,
                                                        "picturefile",
                                                        "filenme"
                                                    )
                                                )

                                                if (!rc.isError) {
                                                    val coverUpdateSyncMeta = SyncMeta.parseSyncMeta(
                                                        rc.result
                                                    )

                                                    writeToLog("Cover sent for: $uuid")

                                                    mUpdateCount = coverUpdateSyncMeta.updateCount

                                                    if ((expectedCoverUpdateCount != coverUpdateSyncMeta.updateCount) && mIncrementalSyncFromUSN == -1) {
                                                        mIncrementalSyncFromUSN = expectedCoverUpdateCount - 2
                                                        writeToLog("Expected update count mismatch, getting items from USN: $mIncrementalSyncFromUSN")
                                                    }

                                                    mSyncServiceDataDelegate.serverDidReceiveCover(
                                                        CoverUploadType.BOXSET_FRONT,
                                                        syncableItem,
                                                        coverUpdateSyncMeta
                                                    )
                                                } else {
                                                    mSyncServiceDataDelegate.didReceiveErrorWhileUploadingCover(
                                                        syncableItem,
                                                        rc.responseMessage
                                                    )
                                                }

                                                // The path is recorded after the attempt, whether it
                                                // succeeded or not, so a failed box set upload is
                                                // not tried again for other items in the same
                                                // response.
                                                uploadedBoxSetFrontCovers.add(item.getBoxSetFrontCoverPath(mFilePathHelper)!!)
                                            }
                                        }

                                        // Back of Box Set
                                        syncItemStartBookMark.setCursorPosition()

                                        var boxSetCoverBackFileSize = 0L
                                        var boxSetCoverBackFileSizeSmall = 0L
                                        var boxSetCoverBackFileSizeLarge = 0L

                                        if (VTDHelp.toFC(nav, "boxset")) {
                                            boxSetCoverBackFileSizeSmall = VTDHelp.intForTag(nav, "coverbackfilesize").toLong()
                                            boxSetCoverBackFileSizeLarge = VTDHelp.intForTag(nav, "coverbackfilesizelarge").toLong()
                                        }

                                        syncItemStartBookMark.setCursorPosition()

                                        val boxSetCoverBackFilePath = item.getBoxSetBackCoverPath(mFilePathHelper)

                                        // get the file size
                                        boxSetCoverBackFileSize = if (boxSetCoverBackFilePath != null) {
                                            val boxSetCoverBackFile = File(boxSetCoverBackFilePath)
                                            if (boxSetCoverBackFile.exists()) {
                                                FileUtils.sizeOf(boxSetCoverBackFile)
                                            } else {
                                                0
                                            }
                                        } else {
                                            0
                                        }

                                        val boxSetBackCoverExists = boxSetCoverBackFileSize > 0
                                        val boxSetBackShouldBeUploaded = (abs(boxSetCoverBackFileSize - boxSetCoverBackFileSizeSmall) > 2) && (abs(boxSetCoverBackFileSize - boxSetCoverBackFileSizeLarge) > 2)
                                        val hasCustomBoxSetBackCover = item.cloudV2HasCustomBoxSetBackCover && boxSetBackCoverExists && boxSetBackShouldBeUploaded

                                        if (hasCustomBoxSetBackCover) {
                                            // make sure we haven't uploaded it already just now
                                            if (!uploadedBoxSetFrontCovers.contains(boxSetCoverBackFilePath)) {
                                                val expectedCoverUpdateCount = mUpdateCount + 1
                                                val sbc = xmlMeta("uploadcover", parameters)
                                                sbc.appendOpenTag(parameters.mXMLInfoTagName)
                                                sbc.appendOpenTag(parameters.mXMLListTagName)
                                                sbc.appendOpenTag(parameters.mXMLTagName)
                                                sbc.appendWithTagName(uuid, "hash")
                                                sbc.appendWithTagName("boxsetback", "covertype")
                                                sbc.appendCloseTag(parameters.mXMLTagName)
                                                sbc.appendCloseTag(parameters.mXMLListTagName)
                                                sbc.appendCloseTag(parameters.mXMLInfoTagName)

                                                // The !! holds for the same reason as on the front
                                                // side: hasCustomBoxSetBackCover requires a non-null
                                                // path.
                                                val data = File(boxSetCoverBackFilePath!!).readBytes()
                                                val mimeType = MimeUtil.getMimeTypeForFilePath(boxSetCoverBackFilePath)
                                                val rc: CLZResponse = QueryExecutor.mangledQuery(
                                                    this,
                                                    mAppConstants.connectUtilAppName,
                                                    mPrefs,
                                                    parameters.mSyncURL,
                                                    closeXML(sbc),
                                                    SyncResponseParser(),
                                                    QueryExecutor.ImageUpload(
                                                        data,
                                                        mimeType,
                                                        "picturefile",
                                                        "filenme"
                                                    )
                                                )

                                                if (!rc.isError) {
                                                    val coverUpdateSyncMeta = SyncMeta.parseSyncMeta(
                                                        rc.result
                                                    )

                                                    writeToLog("Cover sent for: $uuid")

                                                    mUpdateCount = coverUpdateSyncMeta.updateCount

                                                    if ((expectedCoverUpdateCount != coverUpdateSyncMeta.updateCount) && mIncrementalSyncFromUSN == -1) {
                                                        mIncrementalSyncFromUSN = expectedCoverUpdateCount - 2
                                                        writeToLog("Expected update count mismatch, getting items from USN: $mIncrementalSyncFromUSN")
                                                    }

                                                    mSyncServiceDataDelegate.serverDidReceiveCover(
                                                        CoverUploadType.BOXSET_BACK,
                                                        syncableItem,
                                                        coverUpdateSyncMeta
                                                    )
                                                } else {
                                                    mSyncServiceDataDelegate.didReceiveErrorWhileUploadingCover(
                                                        syncableItem,
                                                        rc.responseMessage
                                                    )
                                                }

                                                // Back paths go into the same set as front paths, so
                                                // a later item in this response with the same back
                                                // file is skipped too.
                                                uploadedBoxSetFrontCovers.add(
                                                    item.getBoxSetBackCoverPath(
                                                        mFilePathHelper
                                                    )!!
                                                )
                                            }
                                        }

                                        // Puts the cursor back on the item element so that
                                        // toNextSibling moves to the next item.
                                        syncItemStartBookMark.setCursorPosition()
                                    } while (VTDHelp.toNextSibling(nav))
                                }
                            }
                        }
                    }
                } else {
                    // On an error response the request XML is logged, and the chunk loop stops at
                    // its next check.
                    Log.d(LOG, "Error for request:\n$xml")
                }
            }
        }

        // An error or cancel from the update part ends the run before any delete is sent.
        if (mLastSyncResponse.isError || isCancelled) {
            finishUp()
            return
        }

        // delete part
        val deletedGUIDs = mSyncServiceDataDelegate!!.deletedGUIDs
        // With no local deletes, the run ends here with the outcome of the update part.
        if (deletedGUIDs.isEmpty()) {
            finishUp()
            return
        }

        // Delete chunks use upDeleteChunkSize, or 1 when resetCloud is set: 5 deletes with size 2
        // go out as 2, 2 and 1.
        val chunks = ListUtils.partition(
            deletedGUIDs,
            if (resetCloud) 1 else mLastSycStateData!!.upDeleteChunkSize
        )
        for (chunk in chunks) {
            // Checked before every delete chunk, so a failed chunk ends the run without sending
            // the rest.
            if (isCancelled || mLastSyncResponse.isError) {
                finishUp()
                return
            }

            sendProgressUpdate()

            val sb = xmlMeta("delete", parameters)

            sb.appendOpenTag("deletes")
                .appendOpenTag(parameters.mXMLInfoTagName)
                .appendOpenTag(parameters.mXMLListTagName)

            for (guid in chunk) {
                sb.appendOpenTag(parameters.mXMLTagName)
                    .appendOpenTag("hash")
                    .append(guid)
                    .appendCloseTag("hash")
                    .appendCloseTag(parameters.mXMLTagName)
            }

            sb.appendCloseTag(parameters.mXMLListTagName)
                .appendCloseTag(parameters.mXMLInfoTagName)
                .appendCloseTag("deletes")

            val xml = closeXML(sb)

            mLastSyncResponse = getResultXML(this, mAppConstants.connectUtilAppName, mPrefs, xml, parameters)

            writeToLog("Deletes sent for: " + StringUtils.join(chunk, ", "))

            // serverDidDelete is called only after a successful response; after an error no GUID
            // of the chunk is reported to the delegate.
            if (!mLastSyncResponse.isError) {
                val syncMeta = SyncMeta.parseSyncMeta(mLastSyncResponse.result)

                for (guid in chunk) {
                    // Every GUID in the chunk gets the same meta, taken from the single response.
                    mSyncServiceDataDelegate.serverDidDelete(guid ?: "", syncMeta)
                }
            } else {
                Log.d(LOG, "Error for request:\n$xml")
            }

            // Progress counts the GUIDs sent, whether the chunk succeeded or failed.
            mProgress += chunk.size
        }

        finishUp()
    }

    /**
     * Ends every run, on whichever thread ran updatesDone. Unless the cancel was silent, it posts
     * one listener callback, with cancel taking priority over error and error over success. It
     * always drains the queued cancel callbacks, turns off the lookup cache and resets the per-run
     * state so that start can run again.
     */
    private fun finishUp() {
        if (!isRunning) {
            Log.d("Error", "stop maar")
        }

        if (!mCancelsSilently) {
            if (isCancelled) {
                mMainThreadHandler.post {
                    for (syncServiceListener in mSyncServiceListeners) {
                        syncServiceListener.syncServiceDidCancel(this@CloudSyncService)
                    }
                }
            } else if (mLastSyncResponse.isError) {
                // Copied before posting because the reset at the end of finishUp can replace
                // mLastSyncResponse before the main thread runs the lambda.
                val lastSyncResponse = mLastSyncResponse
                mMainThreadHandler.post {
                    for (syncServiceListener in mSyncServiceListeners) {
                        syncServiceListener.syncServiceDidStopWithError(
                            this@CloudSyncService,
                            lastSyncResponse
                        )
                    }
                }
            } else {
                mMainThreadHandler.post {
                    for (syncServiceListener in mSyncServiceListeners) {
                        syncServiceListener.syncServiceDidSync(this@CloudSyncService)
                    }
                }
            }
        }
        // The main looper runs posts in order, so these cancel callbacks run after the listener
        // notifications posted above.
        mMainThreadHandler.post {
            var callback: SyncCancelCallback?
            while ((mSyncCancelCallbacks.poll().also { callback = it }) != null) {
                (callback)!!.callback()
            }
        }

        // Pairs with the enable call in start, so the cache is active only during a run.
        mDatabase.disableLookupItemGetOrInsertCache()

        /*
         * Reset everything.
         */
        isRunning = false
        mLastSyncResponse = CLZResponse.genericSuccessfulResponse()
        mLastSycStateData = null
        mIncrementalSyncFromUSN = -1
    }

    /**
     * Runs on the main thread once a cancelled run has finished, or right away on the caller's
     * thread when no run is active.
     */
    abstract class SyncCancelCallback {
        abstract fun callback()
    }

    /**
     * Queues the callback and sets the flag. The run stops at its next check of isCancelled: once
     * per item in processSyncItems and once per chunk in the upload loops. With no run active, the
     * callback runs at once and cancelsSilently is ignored.
     */
    fun cancel(cancelsSilently: Boolean, callback: SyncCancelCallback?) {
        if (isRunning) {
            mSyncCancelCallbacks.add(callback)
            mCancelsSilently = cancelsSilently

            this.cancel()
        } else {
            callback?.callback()
        }
    }

    /**
     * Only sets the flag; no callback is queued, and mCancelsSilently keeps whatever value it had.
     */
    fun cancel() {
        isCancelled = true
    }

    /**
     * Clears the flag without resetting anything else; start also clears it at the beginning of
     * each run.
     */
    fun resetCancelled() {
        isCancelled = false
    }

    // phase 1 get changes
    internal suspend fun getChanges(authToken: String?, prefs: Prefs, parameters: SyncParameters, resetCloud: Boolean) {
        // Phase 1 fetches the sync state, downloads and applies remote changes after
        // mLastUpdateCount up to the server's updateCount, and always hands over to updatesDone.
        // At most one fetched chunk waits in syncChunk, so a new fetch starts only once
        // ProcessChunk has taken the previous chunk. With mLastUpdateCount 100, server count 250,
        // chunk size 50 and USNs sent in order, fetches ask after 100, 150 and 200.
        val data = getSyncState(this, authToken, prefs, parameters)

        mLastSyncResponse = data.response
        mLastSycStateData = data

        // An error or cancel skips the download, but updatesDone still runs, so finishUp reports
        // the outcome.
        if (mLastSyncResponse.isError || isCancelled) {
            updatesDone(parameters, resetCloud)
            return
        }

        mMaxProgress += data.updates + data.deletes

        // Nothing new on the server, so the run goes straight to uploading local changes.
        if (data.updateCount == parameters.mLastUpdateCount) {
            updatesDone(parameters, resetCloud)
            return
        }

        // requested is the afterusn for the next fetch, and processed is the highest USN applied.
        // The loop exits on processed, so in the normal path every fetched chunk is applied before
        // updatesDone runs.
        val highestUpdateCountRequested = AtomicInteger(parameters.mLastUpdateCount)
        mUpdateCount = parameters.mLastUpdateCount
        val highestUpdateCountProcessed = AtomicInteger(mUpdateCount)

        // Each flag is true while its background task is in flight. The flags are read by this
        // loop and written from the GetChunk and ProcessChunk threads.
        val thisFetching = AtomicBoolean(false)
        val thisProcessing = AtomicBoolean(false)

        val syncChunk = AtomicReference<ChunkResponse?>(null)

        while (true) {
            // A fetch starts when none is running, the single slot is empty and USNs remain; the
            // request is built here and sent on the GetChunk thread.
            if (!isCancelled && !mLastSyncResponse.isError &&
                !thisFetching.get() && (syncChunk.get() == null) && (highestUpdateCountRequested.get() < data.updateCount)
            ) {
                thisFetching.set(true)

                val sb = xmlMeta("getsyncchunk", parameters)

                sb.appendWithTagName(highestUpdateCountRequested.get(), "afterusn")
                // resetCloud caps a chunk at 10 items; otherwise the server's sizechunkdynamic
                // value is used.
                sb.appendWithTagName(if (resetCloud) 10 else data.downChunkSize, "max")
                sb.appendWithTagName(prefs.currentClzCurrency.currencyCode, "currency")

                // Subclass hook that adds fields to the getsyncchunk request before the envelope
                // is closed.
                appendAdditionalGetChunkXml(sb)

                val xml = closeXML(sb)

                mGetChunkHandler.post {
                    runBlocking {
                        val response = getResultXML(
                            this@CloudSyncService,
                            mAppConstants.connectUtilAppName,
                            mPrefs,
                            xml,
                            parameters
                        )
                        // An error is published through mLastSyncResponse, which blocks new
                        // fetches and new processing and lets the loop end once no task is in
                        // flight.
                        if (response.isError) {
                            mLastSyncResponse = response
                        }

                        if (!response.isError) {
                            val rootBookMark = VTDHelp.rootBookmarkForXMLString(response.result)
                            if (rootBookMark != null) {
                                val syncItems = getSyncItemsForChunk(rootBookMark, parameters)
                                val tmp = ChunkResponse(syncItems, SyncMeta.parseSyncMeta(rootBookMark))

                                // The chunk is set only after the whole response is parsed, so the
                                // ProcessChunk thread never sees a partial chunk.
                                syncChunk.set(tmp)
                                if (tmp.syncItems.isNotEmpty()) {
                                    // The last item's USN becomes the next "afterusn", so items
                                    // are expected in ascending USN order. An empty chunk means
                                    // the server has nothing more to send.
                                    highestUpdateCountRequested.set(tmp.syncItems.last().usn)
                                } else {
                                    highestUpdateCountRequested.set(data.updateCount)
                                }
                            }
                        }
                        // Cleared last, after syncChunk and the requested USN are set, so the
                        // loop's next pass sees the new chunk together with the idle fetch flag.
                        thisFetching.set(false)
                    }
                }
            }
            // Processing starts when a chunk is waiting and none is being applied. The
            // ProcessChunk thread takes the chunk out with getAndSet, which frees the slot for the
            // next fetch while this chunk is applied.
            if (!isCancelled && !mLastSyncResponse.isError && syncChunk.get() != null && !thisProcessing.get()) {
                thisProcessing.set(true)
                mProcessChunkHandler.post {
                    val syncChunk_ = syncChunk.getAndSet(null)
                    if (syncChunk_ != null) {
                        processSyncItems(syncChunk_.syncItems, syncChunk_.syncMeta, parameters)

                        // Mirrors the fetch side: the last item's USN, or the server count for an
                        // empty chunk, is what the exit test compares against updateCount.
                        if (syncChunk_.syncItems.isNotEmpty()) {
                            highestUpdateCountProcessed.set(syncChunk_.syncItems.last().usn)
                        } else {
                            highestUpdateCountProcessed.set(data.updateCount)
                        }
                    }
                    thisProcessing.set(false)
                }
            }

            // The loop is left only when no fetch or processing task is running, so updatesDone
            // never overlaps with chunk work; cancel, an error, or all USNs up to updateCount
            // applied each end it.
            if ((isCancelled && !thisFetching.get() && !thisProcessing.get()) ||
                (mLastSyncResponse.isError && !thisFetching.get() && !thisProcessing.get()) ||
                (!thisFetching.get() && !thisProcessing.get() && (highestUpdateCountProcessed.get() >= data.updateCount))
            ) {
                updatesDone(parameters, resetCloud)
                break
            }

            // The Worker thread blocks here, so anything else posted to Worker waits until the run
            // has ended.
            Thread.sleep(SYNC_LOOP_SLEEP_TIME)
        }
    }

    /**
     * Collects the items under data, the info tag and the list tag of a chunk response, in
     * document order. A missing level gives an empty list, which getChanges treats as the end of
     * remote changes. The cursor goes back to each item element after parsing so that
     * toNextSibling reaches the next item.
     */
    internal fun getSyncItemsForChunk(bookMark: BookMark, syncParameters: SyncParameters): List<SyncItem> {
        val syncItems: MutableList<SyncItem> = ArrayList()

        val nav = VTDHelp.getNavigatorAtBookMark(bookMark)
        if (VTDHelp.toFC(nav, "data")) {
            if (VTDHelp.toFC(nav, syncParameters.mXMLInfoTagName)) {
                if (VTDHelp.toFC(nav, syncParameters.mXMLListTagName)) {
                    if (VTDHelp.toFC(nav, syncParameters.mXMLTagName)) {
                        do {
                            val syncItemStartBookMark = BookMark(nav)
                            val syncItem = SyncItem.parseSyncItem(syncItemStartBookMark)
                            syncItems.add(syncItem)
                            syncItemStartBookMark.setCursorPosition()
                        } while (VTDHelp.toNextSibling(nav))
                    }
                }
            }
        }

        return syncItems
    }

    abstract fun getCoreUpdateSettings(
        updateFromCoreType: Collectible.UpdateFromCoreType,
        replaceLowerResCoverWithHighRes: Boolean
    ): CoreUpdateSettings?

    abstract fun appendAdditionalGetChunkXml(sb: XMLStringBuilder)

    /**
     * Applies one chunk on the ProcessChunk thread, in item order. A locally deleted GUID is
     * skipped. An item unknown locally is deleted or added, a known clean item is deleted or
     * updated, and a known dirty item goes to conflictLocal. deletedGUIDs is read once per chunk.
     */
    private fun processSyncItems(syncItems: List<SyncItem>, syncMeta: SyncMeta, parameters: SyncParameters) {
        val deletedGUIDs = mSyncServiceDataDelegate!!.deletedGUIDs
        if (!mLastSyncResponse.isError && !isCancelled) {
            mUpdateCount = syncMeta.chunkHighUSN

            for (item in syncItems) {
                mProgress++

                if (isCancelled) {
                    // Cancel returns in the middle of a chunk; getChanges still marks the chunk's
                    // last USN as processed afterwards.
                    return
                }

                // A local delete wins over any remote change: the remote version is not applied,
                // and the delete goes out in updatesDone.
                if (deletedGUIDs.contains(item.guid)) {
                    writeToLog("Skipping: " + item.guid + " has been deleted locally")
                    continue
                }

                sendProgressUpdate()

                val localSyncItem = mSyncServiceDataDelegate.getSyncableItemForGUID(item.guid)

                if (localSyncItem == null) {
                    // does not exist in database.
                    if (item.isDeleted) {
                        writeToLog("Delete locally: " + item.guid)

                        // A remote delete for an item that is not stored locally is still passed
                        // to the delegate.
                        mSyncServiceDataDelegate.deleteLocal(item, syncMeta)
                    } else {
                        // add
                        val database: Database = mDatabase
                        val totalNumberOfCollectibles = database.totalNumberOfCollectibles
                        // In free mode an add is refused once the stored count reaches the limit,
                        // for example 100 stored against a limit of 100. The error response stops
                        // this chunk, getChanges then ends its loop, and finishUp reports the
                        // error.
                        if (license.isInFreeMode()) {
                            if (totalNumberOfCollectibles >= mAppConstants.freeModeMaxCollectibles) {
                                mLastSyncResponse = CLZResponse(
                                    true,
                                    -1,
                                    "Free trial limit reached",
                                    null
                                )
                                return
                            }
                        }
                        writeToLog("Add locally: " + item.guid)

                        mSyncServiceDataDelegate.addLocal(item, syncMeta, parameters)
                    }
                } else {
                    // A clean local copy takes the server version; a dirty one is not overwritten
                    // here but handed to conflictLocal.
                    if (!localSyncItem.isDirty) {
                        if (item.isDeleted) {
                            writeToLog("Delete locally: " + item.guid)

                            mSyncServiceDataDelegate.deleteLocal(item, syncMeta)
                        } else {
                            writeToLog("Update locally: " + item.guid)

                            mSyncServiceDataDelegate.updateLocal(item, syncMeta, parameters)
                        }
                    } else {
                        // dirty so conflict
                        writeToLog("Conflict: " + item.guid)

                        mSyncServiceDataDelegate.conflictLocal(item, syncMeta)
                    }
                }
            }
        }
    }

    private fun writeToLog(string: String?) {
    }

    /**
     * mProgress and mMaxProgress are read when the main thread runs the lambda, not when it is
     * posted, so listeners may see later values than at the call.
     */
    private fun sendProgressUpdate() {
        mMainThreadHandler.post {
            for (syncServiceListener in mSyncServiceListeners) {
                syncServiceListener.syncServiceDidUpdateProgress(
                    this@CloudSyncService, "",
                    mProgress, mMaxProgress
                )
            }
        }
    }

    /**
     * Returns a bookmark on the first item element under coredata, then the info tag and the list
     * tag, starting from startBookMark, or null when any level is missing; it is open so a
     * subclass may override it.
     */
    open fun getCoreDataBookMark(startBookMark: BookMark, parameters: SyncParameters): BookMark? {
        val nav = VTDHelp.getNavigatorAtBookMark(startBookMark)
        if (VTDHelp.toFC(nav, "coredata")) {
            if (VTDHelp.toFC(nav, parameters.mXMLInfoTagName)) {
                if (VTDHelp.toFC(nav, parameters.mXMLListTagName)) {
                    if (VTDHelp.toFC(nav, parameters.mXMLTagName)) {
                        return BookMark(nav)
                    }
                }
            }
        }
        return null
    }

    companion object {
        private const val LOG = "CloudV2SyncService"
        /**
         * Pause in milliseconds between passes of the getChanges polling loop.
         */
        private const val SYNC_LOOP_SLEEP_TIME = 100L

        /**
         * Checks run in order, and the first match wins. A stored user ID that differs
         * case-insensitively from the server's gives DIFFERENT_ACCOUNT only if the account has
         * data. lastUpdateCount -1 gives FIRST_TIME_SYNC with no remote changes and OLD_PROTOCOL
         * otherwise. A stored clear count below the server's, such as 2 against 3, gives
         * CLOUD_RESET; a stored 0 skips that test.
         */
        fun getSyncStateAnalysis(
            lastSyncUserID: String?,
            lastUpdateCount: Int,
            currentCloudClearCount: Int,
            syncStateData: SyncStateData
        ): SyncState {
            if (StringUtils.isNotEmpty(lastSyncUserID)) {
                if (!CLZStringUtils.equalsCaseInsensitive(lastSyncUserID, syncStateData.userID)) {
                    if ((syncStateData.updateCount > 0) || (syncStateData.totalRemoteChanges > 0)) {
                        return SyncState.DIFFERENT_ACCOUNT
                    }
                }
            }

            if (lastUpdateCount == -1 && syncStateData.totalRemoteChanges == 0) {
                return SyncState.FIRST_TIME_SYNC
            } else if (lastUpdateCount == -1 && syncStateData.totalRemoteChanges > 0) {
                return SyncState.OLD_PROTOCOL
            }

            if (currentCloudClearCount > 0 && currentCloudClearCount < syncStateData.clearCount) {
                return SyncState.CLOUD_RESET
            }

            return SyncState.OK
        }

        /**
         * Same order as the SyncStateData overload, but with no change totals it relies on the
         * server updateCount alone. Last user A against server user B with updateCount 0 is not
         * another account. lastUpdateCount -1 with updateCount 12 gives OLD_PROTOCOL.
         */
        @JvmStatic
        fun getSyncStateAnalysis(
            lastSyncUserID: String?,
            lastUpdateCount: Int,
            currentCloudClearCount: Int,
            syncStateData: FastSyncStateData
        ): SyncState {
            if (StringUtils.isNotEmpty(lastSyncUserID)) {
                if (!CLZStringUtils.equalsCaseInsensitive(lastSyncUserID, syncStateData.userID)) {
                    if (syncStateData.updateCount > 0) {
                        return SyncState.DIFFERENT_ACCOUNT
                    }
                }
            }

            if (lastUpdateCount == -1 && syncStateData.updateCount == 0) {
                return SyncState.FIRST_TIME_SYNC
            } else if (lastUpdateCount == -1 && syncStateData.updateCount > 0) {
                return SyncState.OLD_PROTOCOL
            }

            if (currentCloudClearCount > 0 && currentCloudClearCount < syncStateData.clearCount) {
                return SyncState.CLOUD_RESET
            }

            return SyncState.OK
        }

        /**
         * Starts a request envelope: the XML declaration, the renvinia root, and a meta element
         * with action, app version, dataset version, core data revision, os android and an empty
         * user element. It ends with an opened data element for the caller's payload.
         */
        fun xmlMeta(action: String?, parameters: SyncParameters?): XMLStringBuilder {

            // The builder is returned with renvinia and data still open. Exactly one closeXML
            // call must finish it. parameters must not be null.
            val sb = XMLStringBuilder()
            sb.appendDeclaration()

            sb.append("<renvinia>")
            sb.append("<meta>")

            sb.appendWithTagName(action, "action")
            sb.appendWithTagName(parameters!!.mAppVersion, "appversion")
            sb.appendWithTagName(parameters.mDatasetVersion, "datasetversion")
            sb.appendWithTagName(parameters.mCoreDataRevision, "coredatarevision")
            sb.appendWithTagName("android", "os")

            sb.append("<user>")
            sb.append("</user>")

            sb.append("</meta>")

            sb.append("<data>")

            return sb
        }

        /**
         * Appends the closing data and renvinia tags to the builder and returns the full request
         * text.
         */
        fun closeXML(sb: XMLStringBuilder): String {
            return sb.append("</data></renvinia>").toString()
        }

        /**
         * Parses server times in the pattern yyyy-MM-dd HH:mm:ss with the English locale and the
         * device's default time zone. On a ParseException it prints the trace and returns null. A
         * new formatter is built per call, so no SimpleDateFormat instance is shared between
         * threads.
         */
        private fun parseServerDate(dateString: String?): Date? {
            val dateFormat: DateFormat =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            try {
                return dateFormat.parse(dateString)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return null
        }

        private fun timeToString(date: Date?): String {
            return if (date != null) date.toString() else ""
        }

        /**
         * Sends getsyncstate with afterusn set to the last update count and wraps whatever comes
         * back. On an error response the fields keep their defaults, and response carries the
         * error.
         */
        @JvmStatic
        suspend fun getSyncState(
            context: Context,
            authToken: String?,
            prefs: Prefs,
            parameters: SyncParameters
        ): SyncStateData {
            val sb = xmlMeta("getsyncstate", parameters)

            sb.appendWithTagName(parameters.mLastUpdateCount, "afterusn")

            val xml = closeXML(sb)

            val response: CLZResponse = getResultXML(context, authToken, prefs, xml, parameters)
            return SyncStateData(response.result, response)
        }

        /**
         * Same as getSyncState but with the getfastsyncstate action; the result has no total,
         * updates or deletes.
         */
        @JvmStatic
        suspend fun getFastSyncState(
            context: Context,
            authToken: String?,
            prefs: Prefs,
            parameters: SyncParameters
        ): FastSyncStateData {
            val sb = xmlMeta("getfastsyncstate", parameters)

            sb.appendWithTagName(parameters.mLastUpdateCount, "afterusn")

            val xml = closeXML(sb)

            val response: CLZResponse = getResultXML(context, authToken, prefs, xml, parameters)
            return FastSyncStateData(response.result, response)
        }

        /**
         * Sends a reset request with an empty data element and returns the response as
         * SyncResponseParser built it.
         */
        @JvmStatic
        suspend fun resetCLZCloudDBWithParameters(
            context: Context,
            authToken: String?,
            prefs: Prefs,
            parameters: SyncParameters
        ): CLZResponse {
            val sb = xmlMeta("reset", parameters)

            val xml = closeXML(sb)

            return getResultXML(context, authToken, prefs, xml, parameters)
        }

        /**
         * Shared path for every sync request except cover uploads, which call QueryExecutor
         * directly. It strips characters that XML 1.0 forbids from the request, then sends it to
         * mSyncURL with SyncResponseParser.
         */
        internal suspend fun getResultXML(
            context: Context,
            authToken: String?,
            prefs: Prefs,
            requestXML: String,
            parameters: SyncParameters
        ): CLZResponse {

            val cleanRequestXML = CLZStringUtils.stripIllegalCharactersForXml10(requestXML)

            return QueryExecutor.mangledQuery(context, authToken, prefs, parameters.mSyncURL, cleanRequestXML!!, SyncResponseParser())
        }
    }
}
