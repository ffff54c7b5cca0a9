/*
 * Runs a two-way sync between the local collection and a cloud server, using XML requests and
 * responses, inside a bound Android service. start() fetches the server's sync state on a worker
 * thread. A GetChunk thread then pulls change chunks by USN while a ProcessChunk thread applies
 * each chunk through the data delegate, so downloading the next chunk overlaps with applying the
 * last. After downloading stops, updatesDone uploads locally changed items, their covers and local
 * deletions in chunks, then finishUp reports success, error or cancel to listeners on the main
 * thread and resets the per-run state. mLastSyncResponse and the volatile isCancelled are shared
 * by these threads and checked before each step, so one failed response or a cancel halts the
 * steps that remain.
 */
package com.renvinia.android.service

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.util.Log
import com.renvinia.CLZStringUtils
import com.renvinia.XMLStringBuilder
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.sync.CoverDownloadDelegate
import com.renvinia.android.sync.SyncItem
import com.renvinia.android.sync.SyncableItem
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.CoverUploader
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.google.inject.Inject
import com.google.inject.Injector
import com.ximpleware.BookMark
import com.ximpleware.NavException
import com.ximpleware.VTDNav
import jarjar.org.apache.commons.lang3.StringUtils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import kotlin.math.abs
import org.apache.commons.codec.jarjar.digest.DigestUtils
import org.apache.commons.collections4.ListUtils
import roboguice.service.RoboService

class CloudV2SyncService : RoboService() {

    /**
     * Result of getSyncStateAnalysis; the value returned is the first check that matches, in the
     * order that method tests them.
     */
    enum class SyncState { DIFFERENT_ACCOUNT, FIRST_TIME_SYNC, OLD_PROTOCOL, CLOUD_RESET, OK }

    /**
     * Names each numeric code the server puts in a response's code element; responseForCode maps
     * the number back to an entry.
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
             * Scans every entry in declaration order; a code with no entry, e.g. 999, yields
             * UNDEFINED (code -1) rather than throwing.
             */
            fun responseForCode(responseCode: Int): SyncResponseCode {
                for (entry in SyncResponseCode.values()) {
                    if (entry.code == responseCode) {
                        return entry
                    }
                }

                return UNDEFINED
            }
        }
    }

    /**
     * Source of local state for a sync run (dirty and deleted GUIDs, item lookup) and sink for
     * every per-item outcome the server or the downloaded chunks produce.
     */
    interface SyncServiceDataDelegate {
        val deletedGUIDs: List<String>
        val dirtyGUIDs: List<String>

        /**
         * Called right after an item's XML is appended to an update request, before that request
         * is sent.
         */
        fun willSendAddEditToServer(syncableItem: SyncableItem)
        /**
         * A null result means no local copy; processSyncItems then chooses between a local add and
         * a local delete.
         */
        fun getSyncableItemForGUID(guid: String): SyncableItem?
        fun serverDidReceiveCover(syncableItem: SyncableItem, meta: SyncMeta)
        fun serverDidUpdate(syncableItem: SyncableItem, meta: SyncMeta)
        fun serverDidDelete(guid: String, meta: SyncMeta)
        fun didReceiveErrorWhileUploadingCover(syncableItem: SyncableItem, meta: SyncMeta, errorMessage: String)
        /**
         * Unlike the other local hooks, addLocal also receives the run's parameters.
         */
        fun addLocal(item: SyncItem, meta: SyncMeta, parameters: SyncParameters)
        fun updateLocal(item: SyncItem, meta: SyncMeta)
        fun deleteLocal(item: SyncItem, meta: SyncMeta)
        /**
         * Called when the server changed an item that is still dirty locally; processSyncItems
         * calls it whether or not the remote change is a deletion.
         */
        fun conflictLocal(item: SyncItem, meta: SyncMeta)
    }

    /**
     * Of the calls this class makes, syncServiceWillSync runs on the thread that called start();
     * every other one is posted to mMainThreadHandler.
     */
    interface SyncServiceListener {
        fun didEncounterConflict(syncService: CloudV2SyncService, collectible: Collectible)
        fun didAddRemote(syncService: CloudV2SyncService, collectible: Collectible)
        fun didAddLocal(syncService: CloudV2SyncService, collectible: Collectible)
        fun didUpdateLocal(syncService: CloudV2SyncService, collectible: Collectible)
        fun didUploadCover(syncService: CloudV2SyncService, collectible: Collectible)
        fun didFailOnUploadingCover(syncService: CloudV2SyncService, errorMessage: String?, collectible: Collectible)
        fun didDeleteRemote(syncService: CloudV2SyncService, collectibleInfo: String)
        fun didDeleteLocal(syncService: CloudV2SyncService, collectibleInfo: String)
        fun syncServiceWillSync(syncService: CloudV2SyncService)
        fun syncServiceDidUpdateProgress(syncService: CloudV2SyncService, progressMessage: String, progress: Int, maxProgress: Int)
        fun syncServiceDidSync(syncService: CloudV2SyncService)
        fun syncServiceDidStopWithError(syncService: CloudV2SyncService, response: CLZResponse)
        fun syncServiceDidCancel(syncService: CloudV2SyncService)
    }

    /**
     * Gives no-op bodies to the eight per-item callbacks, so a subclass still has to implement the
     * five lifecycle ones: will sync, progress, did sync, stopped with error and cancel.
     * additionalLog is an extra overridable no-op.
     */
    abstract class SimpleSyncServiceListener : SyncServiceListener {
        override fun didEncounterConflict(syncService: CloudV2SyncService, collectible: Collectible) {}
        override fun didAddLocal(syncService: CloudV2SyncService, collectible: Collectible) {}
        override fun didUpdateLocal(syncService: CloudV2SyncService, collectible: Collectible) {}
        override fun didAddRemote(syncService: CloudV2SyncService, collectible: Collectible) {}
        override fun didDeleteRemote(syncService: CloudV2SyncService, collectibleInfo: String) {}
        override fun didDeleteLocal(syncService: CloudV2SyncService, collectibleInfo: String) {}
        override fun didUploadCover(syncService: CloudV2SyncService, collectible: Collectible) {}
        override fun didFailOnUploadingCover(syncService: CloudV2SyncService, errorMessage: String?, collectible: Collectible) {}
        open fun additionalLog(syncService: CloudV2SyncService, logMessage: String) {}
    }

    /**
     * Fixed inputs for one run. Every request envelope reads user, app version and dataset version
     * from it, and the three tag names locate the item list inside a data element.
     * mLastUpdateCount is the USN after which changes are requested; getSyncStateAnalysis treats
     * -1 as never synced.
     */
    class SyncParameters(
        val mSyncURL: String?,
        val mUsername: String,
        val mPassword: String,
        private val mLastSyncDate: Date?,
        val mLastUpdateCount: Int,
        val mXMLTagName: String,
        val mXMLListTagName: String,
        val mXMLInfoTagName: String,
        val mAppVersion: String,
        private val mLastClearCount: Int,
        val mDatasetVersion: Int
    ) {

        /**
         * Multi-line dump for logging; it lists the user name but leaves out the password and the
         * tag names, and prints placeholders for a null URL or date.
         */
        val debugInfo: String
            get() {
                val strings: MutableList<String> = ArrayList()
                strings.add("Sync Parameters:")
                strings.add("----------------")
                strings.add("URL: " + (mSyncURL ?: "no url"))
                strings.add("User name: $mUsername")
                strings.add("Last sync date: " + (mLastSyncDate?.toString() ?: "no date"))
                strings.add("Last update count: $mLastUpdateCount")
                strings.add("Last clear count: $mLastClearCount")
                strings.add("Dataset version: $mDatasetVersion")

                return StringUtils.join(strings, "\n")
            }
    }

    /**
     * Parses the meta block of a state response. Fields keep their defaults (0, false, null) when
     * the string doesn't parse or has no meta element, and a NavException part way through keeps
     * the fields already read.
     */
    open class FastSyncStateData(states: String?) {
        var time: Date? = null
        var updateCount = 0
        /**
         * Parsed by parseServerDate, so null when the tag is absent or not in the server date
         * format.
         */
        var fullSyncBefore: Date? = null
        var isCleared = false
        var clearCount = 0
        /**
         * Chunk sizes sent by the server; updatesDone partitions uploads by upChangeChunkSize and
         * upDeleteChunkSize.
         */
        var downChunkSize = 0
        var upChangeChunkSize = 0
        var upDeleteChunkSize = 0
        var userID: String? = null

        init {
            val bookMark = VTDHelp.rootBookmarkForXMLString(states)
            if (bookMark != null) {
                val navigator = VTDHelp.getNavigatorAtBookMark(bookMark)
                try {
                    // Moving into meta makes the following tag reads relative to it.
                    if (navigator.toElement(VTDNav.FIRST_CHILD, "meta")) {
                        time = parseServerDate(VTDHelp.textForTag(navigator, "time"))
                        updateCount = VTDHelp.intForTag(navigator, "updatecount")
                        fullSyncBefore = parseServerDate(VTDHelp.textForTag(navigator, "fullsyncbefore"))
                        isCleared = VTDHelp.boolForTag(navigator, "iscleared")
                        clearCount = VTDHelp.intForTag(navigator, "clearcount")
                        downChunkSize = VTDHelp.intForTag(navigator, "sizechunkdynamic")
                        upChangeChunkSize = VTDHelp.intForTag(navigator, "sizeupdatesdynamic")
                        upDeleteChunkSize = VTDHelp.intForTag(navigator, "sizedeletesdynamic")
                        // user is looked up as a child of meta, so userID stays null if the
                        // response puts it anywhere else.
                        if (navigator.toElement(VTDNav.FIRST_CHILD, "user")) {
                            userID = VTDHelp.textForTag(navigator, "id")
                        }
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The superclass init runs first and parses the same string; this init then parses it again
     * from the root to read three more tags from meta.
     */
    class SyncStateData(states: String?) : FastSyncStateData(states) {
        var total = 0
        var updates = 0
        var deletes = 0

        /**
         * For example 30 updates and 5 deletes give 35; getChangesFromState adds this to the
         * maximum progress and getSyncStateAnalysis tests it.
         */
        val totalRemoteChanges: Int
            get() = updates + deletes

        /**
         * Multi-line dump of every parsed field for logging.
         */
        fun description(): String {
            val strings: MutableList<String> = ArrayList()
            strings.add("Sync state Data:")
            strings.add("----------------")
            strings.add("Server time: " + (time?.toString() ?: "empty"))
            strings.add("Update count: $updateCount")
            strings.add("Full sync before: $fullSyncBefore")
            strings.add("Total: $total")
            strings.add("Updates: $updates")
            strings.add("Deletes: $deletes")
            strings.add("User ID: $userID")
            strings.add("Clear count: $clearCount")
            strings.add("Down chunk size: $downChunkSize")
            strings.add("Up change chunk size: $upChangeChunkSize")
            strings.add("Up delete chunk size: $upDeleteChunkSize")

            return StringUtils.join(strings, "\n")
        }

        init {
            val bookMark = VTDHelp.rootBookmarkForXMLString(states)
            if (bookMark != null) {
                val navigator = VTDHelp.getNavigatorAtBookMark(bookMark)
                try {
                    if (navigator.toElement(VTDNav.FIRST_CHILD, "meta")) {
                        total = VTDHelp.intForTag(navigator, "total")
                        updates = VTDHelp.intForTag(navigator, "updates")
                        deletes = VTDHelp.intForTag(navigator, "deletes")
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Meta block of a single server response; the setters are private, so only the parse functions
     * below fill it.
     */
    class SyncMeta {
        var action: String? = null
            private set
        var clearCount = 0
            private set
        var updateCount = 0
            private set
        var time: Date? = null
            private set
        var userID: String? = null
            private set
        var userName: String? = null
            private set
        /**
         * Highest USN in a returned chunk: getSyncStateAndChanges uses it as the next afterusn,
         * and processSyncItems copies it into mUpdateCount.
         */
        var chunkHighUSN = 0
            private set

        val description: String
            get() = "action: $action" + " updatecount: " + Integer.toString(updateCount) + " clearcount: " + Integer.toString(clearCount)

        companion object {
            // Parses from raw text; a null or unparseable string gives a meta with null action and
            // zero counts.
            fun parseSyncMeta(server: String?): SyncMeta {
                val meta = SyncMeta()

                val bookMark = VTDHelp.rootBookmarkForXMLString(server)

                if (bookMark != null) {
                    val navigator = VTDHelp.getNavigatorAtBookMark(bookMark)

                    try {
                        if (navigator.toElement(VTDNav.FIRST_CHILD, "meta")) {
                            meta.action = VTDHelp.textForTag(navigator, "action")
                            meta.clearCount = VTDHelp.intForTag(navigator, "clearcount")
                            meta.updateCount = VTDHelp.intForTag(navigator, "updatecount")
                            meta.time = parseServerDate(VTDHelp.textForTag(navigator, "time"))
                            meta.chunkHighUSN = VTDHelp.intForTag(navigator, "chunkhighusn")

                            if (navigator.toElement(VTDNav.FIRST_CHILD, "user")) {
                                meta.userID = VTDHelp.textForTag(navigator, "id")
                                meta.userName = VTDHelp.textForTag(navigator, "name")
                            }
                        }
                    } catch (e: NavException) {
                        e.printStackTrace()
                    }
                }

                return meta
            }

            // Same reads as the string overload but from an existing bookmark, so one parsed chunk
            // response gives both its items and its meta without parsing again.
            fun parseSyncMeta(starting: BookMark): SyncMeta {
                val meta = SyncMeta()

                val navigator = VTDHelp.getNavigatorAtBookMark(starting)

                try {
                    if (navigator.toElement(VTDNav.FIRST_CHILD, "meta")) {
                        meta.action = VTDHelp.textForTag(navigator, "action")
                        meta.clearCount = VTDHelp.intForTag(navigator, "clearcount")
                        meta.updateCount = VTDHelp.intForTag(navigator, "updatecount")
                        meta.time = parseServerDate(VTDHelp.textForTag(navigator, "time"))
                        meta.chunkHighUSN = VTDHelp.intForTag(navigator, "chunkhighusn")

                        if (navigator.toElement(VTDNav.FIRST_CHILD, "user")) {
                            meta.userID = VTDHelp.textForTag(navigator, "id")
                            meta.userName = VTDHelp.textForTag(navigator, "name")
                        }
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                }

                return meta
            }
        }
    }

    /**
     * Turns a server body into a CLZResponse. It starts as an error with UNDEFINED, so a body that
     * parses but has no response element still reports an error.
     */
    private class SyncResponseParser : QueryExecutor.ResponseParser {
        override fun getResponseFromXml(xml: String): CLZResponse {
            var isError = true
            var responseCode = SyncResponseCode.UNDEFINED
            var responseMessage = "Invalid XML Received"

            val bookMark = VTDHelp.rootBookmarkForXMLString(xml)

            if (bookMark != null) {
                val navigator = VTDHelp.getNavigatorAtBookMark(bookMark)

                try {
                    if (navigator.toElement(VTDNav.FIRST_CHILD, "response")) {
                        // When a response element is present, its values replace the defaults,
                        // including the default error flag.
                        isError = VTDHelp.boolForTag(navigator, "iserror")
                        responseCode = SyncResponseCode.responseForCode(VTDHelp.intForTag(navigator, "code"))
                        responseMessage = VTDHelp.textForTag(navigator, "message")
                    }
                } catch (e: NavException) {
                    e.printStackTrace()
                }
            } else {
                // An unparseable body is quoted in the message, while an empty one is reported as
                // a server timeout.
                responseMessage = if (StringUtils.isNotEmpty(xml)) {
                    "Invalid XML Received: $xml"
                } else {
                    "Server timeout: No data received from server"
                }
            }

            return CLZResponse(isError, responseCode.code, responseMessage)
        }
    }

    /**
     * Server state for the current run: set in getChangesFromState and cleared in finishUp.
     * updatesDone reads chunk sizes from it, and getSyncStateAndChanges stops paging when it is
     * null.
     */
    private var mLastSycStateData: SyncStateData? = null

    /**
     * A set, so registering the same listener twice still yields one callback per event.
     */
    private val mSyncServiceListeners: HashSet<SyncServiceListener> = HashSet()
    /**
     * Callbacks queued by cancel(); finishUp drains them on the main thread after it has posted
     * the listener notification, so they run after it.
     */
    private val mSyncCancelCallbacks: Queue<SyncCancelCallback?> = LinkedList()
    /**
     * Each thread runs its posts in order: Worker fetches the sync state, GetChunk downloads
     * chunks one after another, and ProcessChunk applies them and then runs updatesDone.
     */
    private val mWorkerThread = HandlerThread("Worker")
    private val mGetChunkThread = HandlerThread("GetChunk")
    private val mProcessChunkThread = HandlerThread("ProcessChunk")

    private lateinit var mWorkerHandler: Handler
    private lateinit var mGetChunkHandler: Handler
    private lateinit var mProcessChunkHandler: Handler

    /**
     * Counts server acknowledgements of local updates and deletions, incremented by the delegate
     * from background threads; reset in start.
     */
    var localChangesProcessed = 0
        private set

    /**
     * Counts downloaded items handed to the delegate's add, update, delete or conflict hooks;
     * reset in start.
     */
    var remoteChangesProcessed = 0
        private set
    private var isRunning = false
    /**
     * Volatile because cancel() may be called from any thread while the sync threads read the flag
     * between steps.
     */
    @Volatile
    var isCancelled = false
        private set
    /**
     * When true, finishUp skips the cancel, error and success listener calls; it is set only by
     * cancel(Boolean, callback) during a run and cleared in start.
     */
    private var mCancelsSilently = false

    /**
     * Maximum progress is local dirty plus deleted GUIDs plus the server's total remote changes;
     * mProgress counts processed downloaded items and sent deletions.
     */
    private var mMaxProgress = 0
    /**
     * USN the client believes the server is at: set from each chunk's chunkHighUSN, advanced by
     * the number of items sent, then replaced by the count the server reports back.
     */
    private var mUpdateCount = 0
    private var mProgress = 0

    /**
     * Last response from any stage; each stage checks isError before going on, and start and
     * finishUp reset it to a generic success.
     */
    private var mLastSyncResponse: CLZResponse = CLZResponse.genericSuccessfulResponse()

    /**
     * -1 means no USN mismatch has been seen; the first mismatch stores a USN to fetch from again,
     * later ones leave it alone, and finishUp resets it.
     */
    private var mIncrementalSyncFromUSN = -1

    @Inject
    private lateinit var mPrefs: Prefs

    @Inject
    private lateinit var mInjector: Injector

    @Inject
    private lateinit var mDatabase: Database

    @Inject
    private lateinit var mCoverDownloadDelegate: CoverDownloadDelegate

    @Inject
    private lateinit var mIapHelper: IapHelper

    /**
     * Handler() binds to the looper of the thread that constructs the service, the main thread for
     * an Android service, so listener callbacks posted here run on the main thread.
     */
    private val mMainThreadHandler: Handler = Handler()

    private val mBinder: IBinder = ServiceBinder()
    /**
     * Returns empty GUID lists and no items; its hooks count outcomes into the two progress
     * counters and forward cover and deletion events to listeners through the main-thread handler.
     */
    private val mSyncServiceDataDelegate: SyncServiceDataDelegate? = object : SyncServiceDataDelegate {
        override val deletedGUIDs: List<String>
            get() = emptyList()
        override val dirtyGUIDs: List<String>
            get() = emptyList()

        override fun willSendAddEditToServer(syncableItem: SyncableItem) {}

        override fun getSyncableItemForGUID(guid: String): SyncableItem? = null

        override fun serverDidReceiveCover(syncableItem: SyncableItem, meta: SyncMeta) {
            // Items that are not a Collectible are ignored, because the listener callbacks take a
            // Collectible.
            val collectible = syncableItem as? Collectible ?: return
            mMainThreadHandler.post {
                for (listener in mSyncServiceListeners) {
                    listener.didUploadCover(this@CloudV2SyncService, collectible)
                }
            }
        }

        override fun serverDidUpdate(syncableItem: SyncableItem, meta: SyncMeta) {
            localChangesProcessed++
        }

        override fun serverDidDelete(guid: String, meta: SyncMeta) {
            localChangesProcessed++
            mMainThreadHandler.post {
                for (listener in mSyncServiceListeners) {
                    listener.didDeleteRemote(this@CloudV2SyncService, guid)
                }
            }
        }

        override fun didReceiveErrorWhileUploadingCover(syncableItem: SyncableItem, meta: SyncMeta, errorMessage: String) {
            val collectible = syncableItem as? Collectible ?: return
            mMainThreadHandler.post {
                for (listener in mSyncServiceListeners) {
                    listener.didFailOnUploadingCover(this@CloudV2SyncService, errorMessage, collectible)
                }
            }
        }

        override fun addLocal(item: SyncItem, meta: SyncMeta, parameters: SyncParameters) {
            remoteChangesProcessed++
        }

        override fun updateLocal(item: SyncItem, meta: SyncMeta) {
            remoteChangesProcessed++
        }

        override fun deleteLocal(item: SyncItem, meta: SyncMeta) {
            remoteChangesProcessed++
            val guid = item.getGUID() ?: ""
            mMainThreadHandler.post {
                for (listener in mSyncServiceListeners) {
                    listener.didDeleteLocal(this@CloudV2SyncService, guid)
                }
            }
        }

        override fun conflictLocal(item: SyncItem, meta: SyncMeta) {
            remoteChangesProcessed++
        }
    }

    /**
     * True from start() until finishUp ends the run.
     */
    fun isRunning(): Boolean {
        return isRunning
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * Each HandlerThread is started before its looper is read, since a thread that has not been
     * started has no looper to give; the handlers are lateinit, so start() before onCreate would
     * fail.
     */
    override fun onCreate() {
        super.onCreate()

        mWorkerThread.start()
        mGetChunkThread.start()
        mProcessChunkThread.start()

        mWorkerHandler = Handler(mWorkerThread.looper)
        mGetChunkHandler = Handler(mGetChunkThread.looper)
        mProcessChunkHandler = Handler(mProcessChunkThread.looper)
    }

    /**
     * Quitting a looper discards messages still queued, so any sync steps not yet run, including a
     * pending updatesDone, never execute.
     */
    override fun onDestroy() {
        mWorkerThread.quit()
        mGetChunkThread.quit()
        mProcessChunkThread.quit()
        super.onDestroy()
    }

    /**
     * Ignored while a run is active or when there is no delegate. Otherwise it resets per-run
     * counters and flags, tells listeners, turns the database lookup cache on (finishUp turns it
     * off), and posts getChanges to the worker thread.
     */
    fun start(syncParameters: SyncParameters, shortChunks: Boolean) {
        val delegate = mSyncServiceDataDelegate ?: return

        if (isRunning) {
            return
        }

        localChangesProcessed = 0
        remoteChangesProcessed = 0
        isCancelled = false
        mCancelsSilently = false
        isRunning = true
        mMaxProgress = 0
        // For example 4 dirty and 2 deleted GUIDs give 6; getChangesFromState later adds the
        // server's remote change total.
        mMaxProgress = delegate.dirtyGUIDs.size + delegate.deletedGUIDs.size
        mLastSyncResponse = CLZResponse.genericSuccessfulResponse()

        for (listener in mSyncServiceListeners) {
            listener.syncServiceWillSync(this)
        }

        mDatabase.clearCaches()
        mDatabase.enableLookupItemGetOrInsertCache()
        mWorkerHandler.post { getChanges(syncParameters, shortChunks) }
    }

    fun addSyncServiceListener(listener: SyncServiceListener) {
        mSyncServiceListeners.add(listener)
    }

    fun removeSyncServiceListener(listener: SyncServiceListener?) {
        mSyncServiceListeners.remove(listener)
    }

    /**
     * Upload phase, reached once downloading ends or fails: it sends dirty items, then local
     * deletions, each in chunks, and always ends in finishUp even when nothing was sent.
     */
    fun updatesDone(parameters: SyncParameters, singleChunk: Boolean) {
        val delegate = mSyncServiceDataDelegate

        // send updates
        if (!(mLastSyncResponse.isError || isCancelled)) {
            val dirtyGUIDs: List<String> = delegate!!.dirtyGUIDs
            // singleChunk forces one item per request; otherwise the server's size is used.
            // ListUtils.partition splits 25 GUIDs with size 10 into 10, 10 and 5, and rejects a
            // size below 1.
            val chunkSize = if (singleChunk) {
                1
            } else {
                mLastSycStateData!!.upChangeChunkSize
            }
            val chunks = ListUtils.partition(dirtyGUIDs, chunkSize)
            for (guids in chunks) {
                // Checked again before every chunk, so a failed response or a cancel stops the
                // chunks that remain.
                if (isCancelled || mLastSyncResponse.isError) {
                    break
                } else {
                    val xml = xmlMeta("update", parameters)
                    xml.appendOpenTag("updates")
                    xml.appendOpenTag(parameters.mXMLInfoTagName)
                    xml.appendOpenTag(parameters.mXMLListTagName)
                    for (guid in guids) {
                        // GUIDs with no local item are left out of the request but still count in
                        // guids.size when mUpdateCount is advanced below.
                        val item: SyncableItem? = delegate.getSyncableItemForGUID(guid)
                        if (item != null) {
                            xml.append(item.getCloudV2XML())
                            delegate.willSendAddEditToServer(item)
                        }
                    }

                    xml.appendCloseTag(parameters.mXMLListTagName)
                    xml.appendCloseTag(parameters.mXMLInfoTagName)
                    xml.appendCloseTag("updates")
                    // Each item sent should raise the server count by one: with mUpdateCount 50
                    // and 10 items, the expected count is 60.
                    mUpdateCount += guids.size
                    val expectedUpdateUsn = mUpdateCount
                    val query = closeXML(xml)

                    // Passing true keeps the request on this thread instead of starting a
                    // background HandlerThread.
                    getResultXML(this, query, true, parameters, object : SyncQueryCallback {
                        override fun callback(responseXml: String?, syncResponse: CLZResponse) {
                            mLastSyncResponse = syncResponse

                            if (!mLastSyncResponse.isError) {
                                writeToLog("Update sent for: " + CLZStringUtils.concat(guids, ", "))

                                val meta = SyncMeta.parseSyncMeta(responseXml)
                                mUpdateCount = meta.updateCount

                                // A different count means other changes reached the server in
                                // between; expecting 60 and getting 63 stores 60 - (10 + 1) = 49,
                                // one below the chunk's first USN, as the point to fetch from
                                // again.
                                if (mUpdateCount != expectedUpdateUsn && mIncrementalSyncFromUSN == -1) {
                                    mIncrementalSyncFromUSN = expectedUpdateUsn - (guids.size + 1)

                                    writeToLog("Expected update count mismatch, getting items from USN: $mIncrementalSyncFromUSN")
                                }

                                val navigator = VTDHelp.navigatorInRootForXMLString(responseXml)
                                // Walks data, info tag, list tag, then the first item tag; if any
                                // level is missing, no covers are checked.
                                if (VTDHelp.toFC(navigator, "data") &&
                                    VTDHelp.toFC(navigator, parameters.mXMLInfoTagName) &&
                                    VTDHelp.toFC(navigator, parameters.mXMLListTagName) &&
                                    VTDHelp.toFC(navigator, parameters.mXMLTagName)) {

                                    do {
                                        // Tag reads below move the cursor inside the entry, so the
                                        // bookmark is restored at the end of the loop body to let
                                        // toNextSibling step from the entry itself.
                                        val entryBookMark = BookMark(navigator)
                                        val hash = VTDHelp.textForTag(navigator, "hash")
                                        // Every hash the server returns must resolve to a local
                                        // item here; the item is reported to serverDidUpdate
                                        // before its cover is checked.
                                        val item: SyncableItem = delegate.getSyncableItemForGUID(hash)!!
                                        delegate.serverDidUpdate(item, meta)

                                        val coverFilePath = item.getCloudV2CoverPath()
                                        val coverFileSize: Long = FilePathHelper.fileSize(coverFilePath)
                                        val coverFrontFileSizeLarge = VTDHelp.intForTag(navigator, "coverfrontfilesizelarge").toLong()
                                        val coverFrontFileSize = VTDHelp.intForTag(navigator, "coverfrontfilesize").toLong()
                                        val defaultCoverPath = VTDHelp.textForTag(navigator, "coverfrontdefault")
                                        val hasDefaultCover = !TextUtils.isEmpty(defaultCoverPath)
                                        val hasCoverFile = coverFileSize > 0
                                        val hasCustomCover = item.getCloudV2HasCustomCover()
                                        // Sizes within 2 bytes count as equal: a local file of
                                        // 10000 bytes against server sizes 10001 (large) and 3000
                                        // (small) differs from the large one by only 1, so a
                                        // custom cover is not uploaded.
                                        val coverSizeRoundingAllowance: Long = 2

                                        val fileSizeMismatchWithServerLargeCover = abs(coverFileSize - coverFrontFileSizeLarge) > coverSizeRoundingAllowance
                                        val fileSizeMismatchWithServerSmallCover = abs(coverFileSize - coverFrontFileSize) > coverSizeRoundingAllowance

                                        // upload a custom cover whose size matches neither cover on the server,
                                        // or the local cover of a linked item that has no default cover
                                        if ((hasCustomCover &&
                                                hasCoverFile &&
                                                fileSizeMismatchWithServerLargeCover &&
                                                fileSizeMismatchWithServerSmallCover) ||
                                            (hasCoverFile &&
                                                !hasDefaultCover &&
                                                item.syncableItemIsLinked())
                                        ) {
                                            // The upload request names the item only by its hash;
                                            // the cover file is handed to the uploader along with
                                            // it.
                                            val uploader = mInjector.getInstance(CoverUploader::class.java)
                                            val updates = xmlMeta("uploadcover", parameters)
                                            updates.appendOpenTag(parameters.mXMLInfoTagName)
                                            updates.appendOpenTag(parameters.mXMLListTagName)
                                            updates.appendOpenTag(parameters.mXMLTagName)
                                            updates.appendWithTagName(hash, "hash")
                                            updates.appendCloseTag(parameters.mXMLTagName)
                                            updates.appendCloseTag(parameters.mXMLListTagName)
                                            updates.appendCloseTag(parameters.mXMLInfoTagName)
                                            // An upload should raise the server count by one: with
                                            // mUpdateCount 60 it expects 61, and a reply of 62
                                            // stores 61 - 2 = 59 as the USN to fetch from again.
                                            val expectedCoverUsn = mUpdateCount + 1

                                            // Runs on this thread and needs the item to be a
                                            // Collectible; the result is parsed twice, once for
                                            // the error flag and once for the meta counts.
                                            val uploadResult = uploader.uploadCoverSynchronously(this@CloudV2SyncService, item as Collectible, closeXML(updates), parameters.mSyncURL)
                                            val parser = SyncResponseParser()
                                            val response = parser.getResponseFromXml(uploadResult.resultXML)
                                            val uploadCoverMeta = SyncMeta.parseSyncMeta(uploadResult.resultXML)

                                            if (!response.isError) {
                                                writeToLog("Cover sent for: $hash")
                                                // Following the server's count keeps the next
                                                // chunk's expected number based on what the server
                                                // really holds.
                                                mUpdateCount = uploadCoverMeta.updateCount

                                                if (mUpdateCount != expectedCoverUsn && mIncrementalSyncFromUSN == -1) {
                                                    mIncrementalSyncFromUSN = expectedCoverUsn - 2

                                                    writeToLog("Expected update count mismatch, getting items from USN: $mIncrementalSyncFromUSN")
                                                }

                                                delegate.serverDidReceiveCover(item, uploadCoverMeta)
                                            } else {
                                                delegate.didReceiveErrorWhileUploadingCover(item, uploadCoverMeta, response.responseMessage)
                                            }
                                        }

                                        entryBookMark.setCursorPosition()
                                    } while (VTDHelp.toNextSibling(navigator))
                                }
                            } else {
                                Log.d(LOG, "Error for request: " + syncResponse.responseMessage)
                            }
                        }
                    })
                }
            }
        }

        // Deletions go out only after all update chunks, and only if none of them failed and the
        // run was not cancelled.
        if (!(mLastSyncResponse.isError || isCancelled)) {
            // send deletions
            val deletedGUIDs = delegate!!.deletedGUIDs
            if (!deletedGUIDs.isEmpty()) {
                val deletedChunkSize = if (singleChunk) {
                    1
                } else {
                    mLastSycStateData!!.upDeleteChunkSize
                }
                val deletedChunks: List<List<String>> = ListUtils.partition(deletedGUIDs, deletedChunkSize)
                for (deletedGUIDsChunks in deletedChunks) {
                    if (isCancelled || mLastSyncResponse.isError) {
                        break
                    } else {
                        // Progress is posted before the request, while mProgress is raised after
                        // it, so listeners see the count from before this chunk unless the post
                        // runs later.
                        sendProgressUpdate()
                        val xml = xmlMeta("delete", parameters)

                        xml.appendOpenTag("deletes")
                        xml.appendOpenTag(parameters.mXMLInfoTagName)
                        xml.appendOpenTag(parameters.mXMLListTagName)
                        for (guid in deletedGUIDsChunks) {
                            xml.appendOpenTag(parameters.mXMLTagName)
                                .appendOpenTag("hash")
                                .append(guid)
                                .appendCloseTag("hash")
                                .appendCloseTag(parameters.mXMLTagName)
                        }

                        xml.appendCloseTag(parameters.mXMLListTagName)
                        xml.appendCloseTag(parameters.mXMLInfoTagName)
                        xml.appendCloseTag("deletes")
                        val query = closeXML(xml)

                        getResultXML(this, query, true, parameters, object : SyncQueryCallback {
                            override fun callback(responseXml: String?, syncResponse: CLZResponse) {
                                mLastSyncResponse = syncResponse
                                // Logged whether or not the server reported an error.
                                writeToLog("Deletes sent for: " + StringUtils.join(deletedGUIDsChunks, ", "))
                                if (!mLastSyncResponse.isError) {
                                    val meta = SyncMeta.parseSyncMeta(responseXml)
                                    for (guid in deletedGUIDsChunks) {
                                        // Every GUID in the chunk is reported with the same meta,
                                        // since the server answers once per request.
                                        delegate.serverDidDelete(guid ?: "", meta)
                                    }
                                } else {
                                    Log.d(LOG, "Error for request: " + syncResponse.responseMessage)
                                }
                            }
                        })

                        mProgress += deletedGUIDsChunks.size
                    }
                }
            }
        }

        finishUp()
    }

    /**
     * Unless the cancel was silent, listeners get exactly one of cancel, error or success, with
     * cancel taking priority over an error. Cancel callbacks are posted after that, the lookup
     * cache is turned off, and the per-run state is cleared so start() can run again.
     */
    private fun finishUp() {
        if (!isRunning) {
            Log.d("Error", "stop maar")
        }

        if (!mCancelsSilently) {
            if (isCancelled) {
                mMainThreadHandler.post {
                    for (listener in mSyncServiceListeners) {
                        listener.syncServiceDidCancel(this@CloudV2SyncService)
                    }
                }
            } else if (mLastSyncResponse.isError) {
                val response = mLastSyncResponse
                mMainThreadHandler.post {
                    for (listener in mSyncServiceListeners) {
                        listener.syncServiceDidStopWithError(this@CloudV2SyncService, response)
                    }
                }
            } else {
                mMainThreadHandler.post {
                    for (listener in mSyncServiceListeners) {
                        listener.syncServiceDidSync(this@CloudV2SyncService)
                    }
                }
            }
        }

        mMainThreadHandler.post {
            var callback: SyncCancelCallback?

            while (mSyncCancelCallbacks.poll().also { callback = it } != null) {
                callback!!.callback()
            }
        }

        mDatabase.clearCaches()
        mDatabase.disableLookupItemGetOrInsertCache()

        isRunning = false
        mLastSyncResponse = CLZResponse.genericSuccessfulResponse()
        mLastSycStateData = null
        mIncrementalSyncFromUSN = -1
    }

    // mCancelsSilently suppresses the listener callbacks when the running sync stops
    fun cancel(cancelSilently: Boolean, callback: SyncCancelCallback?) {
        // During a run the callback is queued and runs on the main thread once finishUp completes;
        // with no run active it runs at once on the caller's thread, and the silent flag is left
        // unchanged.
        if (isRunning) {
            mSyncCancelCallbacks.add(callback)
            mCancelsSilently = cancelSilently
            cancel()
        } else {
            callback?.callback()
        }
    }

    // cancels by setting isCancelled to true
    fun cancel() {
        // Only sets the flag: a request already in progress completes, and each stage stops at its
        // next check, after which finishUp reports the cancel.
        isCancelled = true
    }

    /**
     * Clears the flag without touching a run in progress.
     */
    fun resetCancelled() {
        isCancelled = false
    }

    private fun getChanges(parameters: SyncParameters, singleChunk: Boolean) {
        // Passing true makes the state request run on the worker thread itself; GetChangesCallback
        // passes the parsed state on to getChangesFromState.
        getSyncState(this, parameters, true, GetChangesCallback(this, parameters, singleChunk))
    }

    // called after getChanges
    private fun getChangesFromState(state: SyncStateData, response: CLZResponse, parameters: SyncParameters, singleChunk: Boolean) {
        // Stored first so every later stage sees a failed state request.
        mLastSyncResponse = response
        if (response.isError || isCancelled) {
            updatesDone(parameters, singleChunk)
            return
        }

        mLastSycStateData = state
        mProgress = 0
        mMaxProgress += state.totalRemoteChanges

        // Paging starts after the USN saved from the previous run and continues on the GetChunk
        // thread.
        mGetChunkHandler.post { getSyncStateAndChanges(parameters, singleChunk, parameters.mLastUpdateCount) }
    }

    // fetches the chunk after the given USN and queues it for processing
    private fun getSyncStateAndChanges(parameters: SyncParameters, singleChunk: Boolean, afterusn: Int) {
        // updatesDone is posted to ProcessChunk rather than called here, so it runs after any
        // chunks already queued there.
        if (isCancelled || mLastSyncResponse.isError) {
            mProcessChunkHandler.post { updatesDone(parameters, singleChunk) }
            return
        }

        val xml = xmlMeta("getchanges", parameters)
        xml.appendWithTagName(afterusn, "afterusn")
        getResultXML(this, closeXML(xml), true, parameters, object : SyncQueryCallback {
            override fun callback(responseXml: String?, syncResponse: CLZResponse) {
                mLastSyncResponse = syncResponse

                val startingBookMark = VTDHelp.rootBookmarkForXMLString(responseXml)
                if (syncResponse.isError || startingBookMark == null) {
                    mProcessChunkHandler.post { updatesDone(parameters, singleChunk) }
                    return
                }

                // Items and meta are both read from the same parsed document through one bookmark.
                val changesResponse = ChunkResponse(getSyncItemsForChunk(startingBookMark, parameters), SyncMeta.parseSyncMeta(startingBookMark))
                // Processing is queued before the next fetch is started, so applying this chunk
                // overlaps with downloading the next, and the ProcessChunk queue keeps the chunks
                // in order.
                mProcessChunkHandler.post { processSyncItems(changesResponse.syncItems, changesResponse.syncMeta, parameters) }

                val serverData = mLastSycStateData
                val nextUSN = changesResponse.syncMeta.chunkHighUSN
                // Paging stops on an empty chunk, a cleared state or reaching the server's count:
                // with updateCount 500, a chunk ending at USN 200 fetches after 200, while one
                // ending at 500 ends the download.
                if (changesResponse.syncItems.isEmpty() || serverData == null || nextUSN >= serverData.updateCount) {
                    mProcessChunkHandler.post { updatesDone(parameters, singleChunk) }
                } else {
                    mGetChunkHandler.post { getSyncStateAndChanges(parameters, singleChunk, nextUSN) }
                }
            }
        })
    }

    // collects the items below data/info/list of a chunk response
    fun getSyncItemsForChunk(starting: BookMark, parameters: SyncParameters): List<SyncItem> {
        val items: MutableList<SyncItem> = ArrayList()
        val navigator = VTDHelp.getNavigatorAtBookMark(starting)
        if (VTDHelp.toFC(navigator, "data")) {
            if (VTDHelp.toFC(navigator, parameters.mXMLInfoTagName)) {
                if (VTDHelp.toFC(navigator, parameters.mXMLListTagName)) {
                    if (VTDHelp.toFC(navigator, parameters.mXMLTagName)) {
                        do {
                            val entryBM = BookMark(navigator)
                            items.add(SyncItem.parseSyncItem(entryBM))
                            entryBM.setCursorPosition()
                        } while (VTDHelp.toNextSibling(navigator))
                    }
                }
            }
        }

        return items
    }

    /**
     * Runs on the ProcessChunk thread and decides, for each downloaded item, whether it is
     * skipped, added, updated, deleted locally or treated as a conflict.
     */
    fun processSyncItems(items: List<SyncItem>, meta: SyncMeta, parameters: SyncParameters) {
        val deletedGUIDs = mSyncServiceDataDelegate!!.deletedGUIDs

        // Chunks queued before a failure or cancel still arrive here and are dropped whole.
        if (mLastSyncResponse.isError || isCancelled) {
            return
        }
        // Set to the chunk's high USN before its items are applied; updatesDone later builds its
        // expected counts from this value.
        mUpdateCount = meta.chunkHighUSN
        for (item in items) {
            // Raised for skipped items too, and for the item at which a cancel is noticed.
            mProgress++

            if (isCancelled) {
                break
            } else if (deletedGUIDs.contains(item.getGUID())) {
                writeToLog("Skipping: " + item.getGUID() + " has been deleted locally")
            } else {
                sendProgressUpdate()
                // With no local copy, a remote deletion becomes deleteLocal and anything else
                // addLocal; a dirty local copy is always a conflict; a clean one follows the
                // remote item as a delete or an update.
                val local: SyncableItem? = mSyncServiceDataDelegate.getSyncableItemForGUID(item.getGUID())
                if (local == null) {
                    if (item.isDeleted()) {
                        writeToLog("Delete locally: " + item.getGUID())
                        mSyncServiceDataDelegate.deleteLocal(item, meta)
                    } else {
                        writeToLog("Add locally: " + item.getGUID())
                        mSyncServiceDataDelegate.addLocal(item, meta, parameters)
                    }
                } else {
                    if (local.isDirty()) {
                        writeToLog("Conflict: " + item.getGUID())
                        mSyncServiceDataDelegate.conflictLocal(item, meta)
                    } else {
                        if (item.isDeleted()) {
                            writeToLog("Delete locally: " + item.getGUID())
                            mSyncServiceDataDelegate.deleteLocal(item, meta)
                        } else {
                            writeToLog("Update locally: " + item.getGUID())
                            mSyncServiceDataDelegate.updateLocal(item, meta)
                        }
                    }
                }
            }
        }
    }

    /**
     * The posted lambda reads mProgress and mMaxProgress when it runs on the main thread, not when
     * it is posted, so it may report a later value.
     */
    private fun sendProgressUpdate() {
        mMainThreadHandler.post {
            for (listener in mSyncServiceListeners) {
                listener.syncServiceDidUpdateProgress(this@CloudV2SyncService, "", mProgress, mMaxProgress)
            }
        }
    }

    // logging is disabled
    private fun writeToLog(message: String) {}

    /**
     * Returned from onBind; getService hands bound clients this service instance directly.
     */
    inner class ServiceBinder : Binder() {
        fun getService(): CloudV2SyncService {
            return this@CloudV2SyncService
        }
    }

    /**
     * Builds a SyncStateData even from an error or null body, so the callback gets default values
     * on failure and has to check the response first.
     */
    private class SyncStateCallbackWrapper(private val callback: SyncStateCallback) : SyncQueryCallback {
        override fun callback(responseXml: String?, syncResponse: CLZResponse) {
            val data = SyncStateData(responseXml)
            callback.callback(data, syncResponse)
        }
    }

    /**
     * Same as SyncStateCallbackWrapper but builds the lighter FastSyncStateData.
     */
    private class FastSyncStateCallbackWrapper(private val callback: FastSyncStateCallback) : SyncQueryCallback {
        override fun callback(responseXml: String?, syncResponse: CLZResponse) {
            val data = FastSyncStateData(responseXml)
            callback.callback(data, syncResponse)
        }
    }

    /**
     * Lets the companion's getSyncState return into the private getChangesFromState of this
     * service instance.
     */
    private class GetChangesCallback(
        private val service: CloudV2SyncService,
        private val parameters: SyncParameters,
        private val singleChunk: Boolean
    ) : SyncStateCallback {
        override fun callback(syncStateData: SyncStateData, response: CLZResponse) =
            service.getChangesFromState(syncStateData, response, parameters, singleChunk)
    }

    /**
     * Queued by cancel(Boolean, callback) and run once a cancelled run has finished.
     */
    abstract class SyncCancelCallback {
        abstract fun callback()
    }

    /**
     * Pairs the items of one downloaded chunk with that chunk's meta for processSyncItems.
     */
    private class ChunkResponse(syncItems: List<SyncItem>, syncMeta: SyncMeta) {
        val syncItems: List<SyncItem>
        val syncMeta: SyncMeta

        init {
            this.syncItems = syncItems
            this.syncMeta = syncMeta
        }
    }

    // runs the query on a background thread and hands the result to the main thread
    private class ResultXmlRunnable(
        private val context: Context,
        private val xml: String,
        private val parameters: SyncParameters?,
        private val handler: Handler,
        private val callback: SyncQueryCallback
    ) : Runnable {
        /**
         * Runs the query on whatever thread executes this runnable, then posts the result to the
         * given handler, which getResultXML binds to the main looper.
         */
        override fun run() {
            getResultXML(context, xml, parameters, object : SyncQueryCallback {
                override fun callback(responseXml: String?, syncResponse: CLZResponse) {
                    handler.post { callback.callback(responseXml, syncResponse) }
                }
            })
        }
    }

    /**
     * Adapts the query executor's callback type to SyncQueryCallback without changing the
     * arguments.
     */
    private class ResultXmlResponseCallback(private val callback: SyncQueryCallback) : QueryExecutor.ResponseCallback {
        override fun callback(responseXml: String?, response: CLZResponse) = callback.callback(responseXml, response)
    }

    interface SyncStateCallback {
        fun callback(syncStateData: SyncStateData, response: CLZResponse)
    }

    interface FastSyncStateCallback {
        fun callback(fastSyncStateData: FastSyncStateData, response: CLZResponse)
    }

    interface SyncQueryCallback {
        fun callback(responseXml: String?, syncResponse: CLZResponse)
    }

    companion object {
        private const val LOG = "CloudV2SyncService"

        private const val SYNC_LOOP_SLEEP_TIME = 100L

        /**
         * Order matters: for example, a stored user key differing from the server's while the
         * server has updates gives DIFFERENT_ACCOUNT even if lastUpdateCount is -1.
         */
        fun getSyncStateAnalysis(userId: String?, lastUpdateCount: Int, lastClearCount: Int, syncStateData: SyncStateData): SyncState {
            val differentAccountKey = StringUtils.isNotEmpty(userId) && !CLZStringUtils.equalsCaseInsensitive(userId, syncStateData.userID)
            // User keys are compared case-insensitively, and an empty stored key never counts as
            // different; a different account matters only when the server already holds data.
            if (differentAccountKey && (syncStateData.updateCount > 0 || syncStateData.totalRemoteChanges > 0)) {
                return SyncState.DIFFERENT_ACCOUNT
            }
            // lastUpdateCount -1 means no earlier sync: an empty server makes it a first sync, and
            // a server with changes makes it OLD_PROTOCOL.
            if (lastUpdateCount == -1 && syncStateData.totalRemoteChanges == 0) {
                return SyncState.FIRST_TIME_SYNC
            }

            if (lastUpdateCount == -1 && syncStateData.totalRemoteChanges > 0) {
                return SyncState.OLD_PROTOCOL
            }

            // only when a clear count was stored before
            if (lastClearCount > 0 && lastClearCount < syncStateData.clearCount) {
                return SyncState.CLOUD_RESET
            }

            // in all regular cases
            return SyncState.OK
        }

        /**
         * Same checks for the fast state, which carries no update and delete totals, so the
         * server's updateCount stands in for them.
         */
        @JvmStatic
        fun getSyncStateAnalysis(userId: String?, lastUpdateCount: Int, lastClearCount: Int, syncStateData: FastSyncStateData): SyncState {
            val differentAccountKey = StringUtils.isNotEmpty(userId) && !CLZStringUtils.equalsCaseInsensitive(userId, syncStateData.userID)
            if (differentAccountKey && syncStateData.updateCount > 0) {
                return SyncState.DIFFERENT_ACCOUNT
            }
            if (lastUpdateCount == -1 && syncStateData.updateCount == 0) {
                return SyncState.FIRST_TIME_SYNC
            }

            if (lastUpdateCount == -1 && syncStateData.updateCount > 0) {
                return SyncState.OLD_PROTOCOL
            }

            // only when a clear count was stored before
            if (lastClearCount > 0 && lastClearCount < syncStateData.clearCount) {
                return SyncState.CLOUD_RESET
            }

            // in all regular cases
            return SyncState.OK
        }

        /**
         * Opens a request envelope with the action, app and dataset version, fixed os value and
         * user; callers append their body inside data and finish with closeXML. parameters must be
         * non-null.
         */
        fun xmlMeta(action: String?, parameters: SyncParameters?): XMLStringBuilder {
            val xml = XMLStringBuilder()

            xml.appendDeclaration()
            xml.append("<renvinia>")
            xml.append("<meta>")
            xml.appendWithTagName(action, "action")

            xml.appendWithTagName(parameters!!.mAppVersion, "appversion")
            xml.appendWithTagName(parameters.mDatasetVersion, "datasetversion")
            xml.appendWithTagName("android", "os")

            xml.append("<user>")
            xml.appendWithTagName(parameters.mUsername, "name")
            // The password is sent as its MD5 hex digest rather than as entered.
            xml.appendWithTagName(DigestUtils.md5Hex(parameters.mPassword), "password")
            xml.append("</user>")
            xml.append("</meta>")
            xml.append("<data>")

            return xml
        }

        /**
         * Appends the fixed closing tags after the body and returns the finished text, so every
         * tag a caller opened inside data must already be closed.
         */
        fun closeXML(sb: XMLStringBuilder): String {
            sb.append("</data></collectorz>")
            return sb.toString()
        }

        // parses server timestamps in the form yyyy-MM-dd HH:mm:ss
        private fun parseServerDate(pare: String?): Date? {
            // A new format per call, since SimpleDateFormat is not safe to share and this is
            // called from several sync threads; the fixed English locale keeps the device locale
            // out of parsing, and text that doesn't parse gives null.
            val SIMPLE_DATE_FORMAT: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            var date: Date? = null

            try {
                date = SIMPLE_DATE_FORMAT.parse(pare)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return date
        }

        private fun timeToString(date: Date?): String {
            return if (date != null) {
                date.toString()
            } else {
                ""
            }
        }

        /**
         * Asks for the full sync state after the stored USN; the raw reply is turned into
         * SyncStateData before the callback sees it.
         */
        @JvmStatic
        fun getSyncState(context: Context, parameters: SyncParameters, inCurrentThread: Boolean, callback: SyncStateCallback) {
            val xml = xmlMeta("getsyncstate", parameters)
            xml.appendWithTagName(parameters.mLastUpdateCount, "afterusn")
            getResultXML(context, closeXML(xml), inCurrentThread, parameters, SyncStateCallbackWrapper(callback))
        }

        /**
         * Same request with the getfastsyncstate action, returning the lighter FastSyncStateData.
         */
        @JvmStatic
        fun getFastSyncState(context: Context, parameters: SyncParameters, inCurrentThread: Boolean, callback: FastSyncStateCallback) {
            val xml = xmlMeta("getfastsyncstate", parameters)
            xml.appendWithTagName(parameters.mLastUpdateCount, "afterusn")
            getResultXML(context, closeXML(xml), inCurrentThread, parameters, FastSyncStateCallbackWrapper(callback))
        }

        /**
         * With inCurrentThread the query runs on the caller's thread; otherwise a new background
         * HandlerThread runs it and the callback is posted to the main looper.
         */
        fun getResultXML(context: Context, xml: String, inCurrentThread: Boolean, parameters: SyncParameters?, callback: SyncQueryCallback) {
            if (!inCurrentThread) {
                val mainThreadHandler = Handler(Looper.getMainLooper())
                val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
                thread.start()

                val looper: Looper = thread.looper
                val handler = Handler(looper)
                // The query is posted before quit, and the looper runs posts in order, so the
                // query runs first and the thread then ends.
                handler.post(ResultXmlRunnable(context, xml, parameters, mainThreadHandler, callback))
                handler.post { thread.quit() }
            } else {
                getResultXML(context, xml, parameters, callback)
            }
        }

        fun getResultXML(context: Context, xml: String, parameters: SyncParameters?, callback: SyncQueryCallback) {
            // Characters not allowed in XML 1.0 are removed before sending.
            val preparedXML = CLZStringUtils.stripIllegalCharactersForXml10(xml)

            // parameters must be non-null; the body is POSTed to mSyncURL, and SyncResponseParser
            // turns the reply into the CLZResponse the callback receives.
            QueryExecutor.executeQuery(context, parameters!!.mSyncURL, preparedXML, QueryExecutor.QueryType.POST, false, SyncResponseParser(), ResultXmlResponseCallback(callback))
        }
    }
}
