/*
 * Adds a queue of core search results to the local database one at a time on a background handler,
 * and reports start, progress, dialog requests and the finish to a listener through the
 * main-thread handler. startWithSearchResults seeds the queue and state, then processNextResult
 * takes the head result, fetches its details if they are missing, and calls addResult; each step
 * posts the next one instead of looping. When a result already exists, a dialog fragment goes to
 * the listener and the queue pauses until onMoveToStatusDialogClicked moves the existing
 * collectibles or adds a new one, which resumes it. Subclasses supply the image and core-update
 * settings and may take over the ending through doPostProcessing.
 */
package com.renvinia.android.add

import androidx.fragment.app.DialogFragment

import com.renvinia.android.AppConstants
import com.renvinia.android.CLZApplication
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Collectible.UpdateFromCoreType
import com.renvinia.android.entity.Collectible.UpdateImageSettings
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreUpdateSettings
import com.renvinia.android.service.BackgroundRoboService
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.Prefs
import com.ximpleware.BookMark

import kotlinx.coroutines.runBlocking

abstract class AddSearchResultsService : BackgroundRoboService() {

    /**
     * These are filled from the application singleton in onCreate; being lateinit, reading them
     * before onCreate throws.
     */
    protected lateinit var database: Database
    protected lateinit var prefs: Prefs
    protected lateinit var appConstants: AppConstants
    protected lateinit var iapHelper: IapHelper
    protected lateinit var filePathHelper: FilePathHelper

    var listener: AddSearchResultsServiceListener? = null

    /**
     * Set only by startWithSearchResults; it is the status given both to newly added collectibles
     * and to existing ones moved by moveToStatus.
     */
    var addMode: CollectionStatus = CollectionStatus.IN_COLLECTION
        private set

    var options: AddSearchResultsServiceOptions? = null
    var forceMedia: Boolean = false
    var quickFillData: PrefillData? = null

    /**
     * Remaining queue: processNextResult drops the head, and after each add it also removes any
     * results that the add reported as processed.
     */
    protected var searchResults: List<CoreSearchResult> = emptyList()
    /**
     * This and addedCollectibles are replaced by startWithSearchResults but left alone by
     * clearForReuse, so the listener can still read them after the finish callback.
     */
    var processedSearchResults: MutableList<CoreSearchResult> = mutableListOf()
        private set
    var addedCollectibles: MutableList<Collectible> = mutableListOf()
        private set

    /**
     * Counts collectibles inserted by addResultAsNewCollectible, not results consumed; results
     * moved to a new status do not raise it.
     */
    var progress = 0
    /**
     * Guards the finish branch of processNextResult so that a later call on an empty or cancelled
     * queue does not report the finish again.
     */
    private var isRunning = false

    var lastAddedCollectibleID: Int = 0

    /**
     * The four answer flags are set by onMoveToStatusDialogClicked for the to-all answers and
     * cleared by clearForReuse.
     */
    private var moveToCollectionYesToAll = false
    private var moveToCollectionNoToAll = false
    private var addAnywayYesToAll = false
    private var addAnywayNoToAll = false

    abstract val updateImageSettings: UpdateImageSettings

    abstract val hasAddingPostProcessing: Boolean

    override fun onCreate() {
        super.onCreate()

        val clzApplication = CLZApplication.instance
        database = clzApplication.database
        prefs = clzApplication.prefs
        appConstants = clzApplication.appConstants
        iapHelper = clzApplication.iapHelper
        filePathHelper = clzApplication.filePathHelper
    }

    /**
     * Resets cancellation, the running flag, the dialog answers, the queue and progress; addMode,
     * options and quickFillData stay as they were until the next start.
     */
    fun clearForReuse() {
        resetCancelled()
        isRunning = false

        moveToCollectionYesToAll = false
        moveToCollectionNoToAll = false
        addAnywayYesToAll = false
        addAnywayNoToAll = false

        searchResults = emptyList()
        progress = 0
    }

    /**
     * Left empty because the work runs through posts to mBackgroundHandler, not through this
     * action.
     */
    override fun backgroundAction() {
    }

    /**
     * Replaces all per-run state before anything is posted, so the first processNextResult sees
     * the new queue; the listener is told the full result count.
     */
    fun startWithSearchResults(searchResults: List<CoreSearchResult>, addMode: CollectionStatus, options: AddSearchResultsServiceOptions?, quickFillData: PrefillData?) {
        this.searchResults = searchResults
        this.addMode = addMode
        this.options = options
        this.quickFillData = quickFillData
        processedSearchResults = mutableListOf()
        addedCollectibles = mutableListOf()
        isRunning = true
        progress = 0

        resetCancelled()

        mMainThreadHandler.post { listener?.addSearchResultsServiceDidStart(this, searchResults.size) }
        mBackgroundHandler.post { processNextResult() }
    }

    protected fun processNextResult() {

        // An empty queue and a cancelled run both fall to the finish branch, so cancelling with
        // results left still ends as a non-error NONE result.
        if (searchResults.isNotEmpty() && !isCancelled) {
            val result = searchResults.first()
            searchResults = searchResults.drop(1)

            run {
                // A result without XML has its details fetched first, blocking this background
                // thread; a core error stops the whole run with INTERNAL_ERROR and the core
                // message.
                if (result.resultXML.isNullOrEmpty()) {
                    val coreResponse = runBlocking { result.searchDetails(this@AddSearchResultsService, iapHelper, prefs, appConstants) }
                    if (coreResponse.isError) {
                        mMainThreadHandler.post { listener?.addSearchResultsServiceDidFinish(
                                this@AddSearchResultsService,
                                AddResult(
                                        true,
                                        AddResultCode.INTERNAL_ERROR,
                                        coreResponse.responseMessage.orEmpty(),
                                        null,
                                        emptyList()
                                )
                        ) }

                        clearForReuse()
                        return
                    }
                }
            }

            // The remaining queue is passed so subclasses can see what follows.
            val addResult = addResult(result, searchResults)

            // Returning here without posting leaves the queue paused; it resumes only when the
            // dialog answer calls moveToStatus or adds the result as new.
            if (addResult.resultCode == AddResultCode.WAIT_FOR_USER_INPUT) {
                return
            } else if (addResult.isError) {
                mMainThreadHandler.post { listener?.addSearchResultsServiceDidFinish(this, addResult) }

                clearForReuse()
                return
            }

            // An add may report several results as processed; they are filtered out of the queue
            // so none is handled twice. For example, queue [B, C] with processed [A, C] leaves
            // [B].
            processedSearchResults.addAll(addResult.processedSearchResults)

            val mutableSearchResults = mutableListOf<CoreSearchResult>()
            for (searchResult in searchResults) {
                if (!addResult.processedSearchResults.contains(searchResult)) {
                    mutableSearchResults.add(searchResult)
                }
            }

            searchResults = mutableSearchResults

            // Posting instead of looping lets the handler run other messages, such as a dialog
            // answer or a cancel, between results.
            mBackgroundHandler.post { processNextResult() }
        } else {
            if (!isRunning) return
            isRunning = false
            // With post-processing, doPostProcessing replaces both the finish callback and
            // clearForReuse, so the subclass must end the run itself.
            if (hasAddingPostProcessing) {
                doPostProcessing()
                return
            }

            mMainThreadHandler.post { listener?.addSearchResultsServiceDidFinish(this, AddResult(false, AddResultCode.NONE, "", null, emptyList())) }
            clearForReuse()
        }
    }

    abstract fun doPostProcessing()

    /**
     * Clears the cached existence state before checking the database under the current collection
     * hash; a found status shows the move-or-add dialog, otherwise the result is added using its
     * first bookmark, which throws if there are none.
     */
    protected open fun addResult(inResult: CoreSearchResult, restResults: List<CoreSearchResult>): AddResult {

        inResult.clearExistStatus()
        val existsStatus = inResult.getExistsStatus(database, forceMedia, prefs.currentCollectionHash)

        if (existsStatus != null) {
            val moveFragment = MoveOrAddAsNewDialogFragment()

            moveFragment.mAppConstants = appConstants
            moveFragment.searchResult = inResult
            // Not cancelable, so the dialog can't be dismissed without an answer and the paused
            // queue always gets a decision.
            moveFragment.isCancelable = false
            moveFragment.searchResultsService = this
            moveFragment.oldStatus = existsStatus
            moveFragment.newStatus = addMode

            mMainThreadHandler.post { listener?.addSearchResultsServiceShouldPresentFragment(this, moveFragment) }

            // The processed list in this result is not read, because processNextResult returns as
            // soon as it sees WAIT_FOR_USER_INPUT.
            return AddResult(
                    false,
                    AddResultCode.WAIT_FOR_USER_INPUT,
                    "",
                    null,
                    listOf(inResult)
            )
        } else {
            return addResultAsNewCollectible(inResult, inResult.collectibleBookMarks.first(), restResults)
        }
    }

    /**
     * Loads details if needed, refreshes the existence data, then updates every matching
     * collectible from the core XML (UPDATE_FROM_CORE, no alternative images), sets the new
     * status, stamps the added date only for IN_COLLECTION, applies quick-fill data and saves it;
     * lastAddedCollectibleID ends on the last ID handled.
     */
    fun moveToStatus(result: CoreSearchResult, restResults: List<CoreSearchResult>, addMode: CollectionStatus) {
        if (result.isLoaded.not()) {
            runBlocking { result.searchDetails(this@AddSearchResultsService, iapHelper, prefs, appConstants) }
        }

        result.updateAllExistInformation(database, forceMedia, prefs.currentCollectionHash)

        val existedCollectibleIDs = result.getAllExistingCollectibleIds(forceMedia)
        if (existedCollectibleIDs != null) {
            for (collectibleID in existedCollectibleIDs) {
                val collectible = database.getCollectible(collectibleID)

                val parametersBase = CoreSearchParametersBase(this, iapHelper, prefs)
                collectible?.updateWithCoreXml(
                        this, result.collectibleBookMarks.first(),
                        getCoreUpdateSettings(UpdateFromCoreType.UPDATE_FROM_CORE, false), parametersBase, prefs, filePathHelper
                )

                collectible?.collectionStatus = addMode

                if (addMode === CollectionStatus.IN_COLLECTION) {
                    collectible?.updateDateAddedToNow()
                }

                quickFillData?.let { quickFillData ->
                    collectible?.applyQuickFillDataForCollectionStatusChange(quickFillData)
                }

                collectible?.isDirty = true
                database.saveCollectibleChanges(collectible)

                lastAddedCollectibleID = collectibleID
            }
        }

        result.clearExistStatus()

        didMoveToCollection(result, restResults)

        // Resumes the queue that addResult paused while waiting for the answer.
        mBackgroundHandler.post { processNextResult() }
    }

    /**
     * Hook run after a move; the default only records the result as processed, which
     * processNextResult would otherwise do.
     */
    open fun didMoveToCollection(result: CoreSearchResult, restResults: List<CoreSearchResult>) {
        processedSearchResults.add(result)
    }

    open fun setDefaultValues(collectible: Collectible, searchResult: CoreSearchResult, bookMark: BookMark) {
        collectible.setDefaultValues()
    }

    /**
     * Checks the listener's limit before inserting, so hitting the limit leaves no new row; then
     * inserts, reports progress, applies defaults, fetches details if needed, fills the
     * collectible from the core XML and saves it.
     */
    protected open fun addResultAsNewCollectible(searchResult: CoreSearchResult, bookMark: BookMark, restResults: List<CoreSearchResult>): AddResult {

        // Compared with false so that a missing listener does not block adding.
        if (listener?.addSearchResultsServiceCanAddNextResult() == false) {
            return AddResult(
                    true,
                    AddResultCode.DB_LIMIT,
                    "",
                    null,
                    emptyList()
            )
        }

        val collectible = database.insertNewCollectible() ?: return AddResult(
                true,
                AddResultCode.INTERNAL_ERROR,
                "Couldn't create another collectible",
                null,
                emptyList()
        )

        // Raised before the details fetch, so a later error still counts this attempt in the
        // reported progress.
        progress++
        mMainThreadHandler.post { listener?.addSearchResultsService(this, progress, searchResult.addAutoProgressString.orEmpty()) }

        setDefaultValues(collectible, searchResult, bookMark)

        if (searchResult.resultXML.isNullOrEmpty()) {
            runBlocking { searchResult.searchDetails(this@AddSearchResultsService, iapHelper, prefs, appConstants) }

            if (searchResult.resultXML.isNullOrEmpty()) {
                return AddResult(
                        true,
                        AddResultCode.INTERNAL_ERROR,
                        "Could not get details from Core. Check your internet connection",
                        null,
                        emptyList()
                )
            }
        }

        updateCollectibleWithResult(collectible, searchResult, bookMark, true)

        collectible.isDirty = true
        collectible.syncDuplicateFields()
        collectible.collectionStatus = addMode
        // Puts the new collectible after every existing one: a highest index of 41 gives 42.
        collectible.index = database.highestIndexNumberInDatabase + 1

        searchResult.postProcessCollectible(collectible, filePathHelper)
        collectible.subCollection = database.getSubCollectionForHash(prefs.currentCollectionHash)

        quickFillData?.let {
            collectible.applyQuickFillDataForInitialAdd(it)
        }
        collectible.finalizeAddFromCore()

        database.saveCollectibleChanges(collectible)

        // Called only after the save, once the collectible no longer needs the result's data.
        searchResult.cleanUp()

        addedCollectibles.add(collectible)
        searchResult.clearExistStatus()

        lastAddedCollectibleID = collectible.id

        return AddResult(
                false,
                AddResultCode.NONE,
                "",
                collectible,
                listOf(searchResult)
        )
    }

    /**
     * A to-all answer sets its flag; the answer's booleanValue then chooses between moving the
     * existing collectibles and adding the result as a new one, using the queue as it stands now.
     */
    fun onMoveToStatusDialogClicked(moveToCollectionDialogFragment: MoveOrAddAsNewDialogFragment, answer: Answer) {
        if (answer === Answer.YES_TO_ALL) {
            moveToCollectionYesToAll = true
        }
        if (answer === Answer.NO_TO_ALL) {
            moveToCollectionNoToAll = true
        }

        if (answer.booleanValue) {
            val searchResult = moveToCollectionDialogFragment.searchResult

            if (searchResult != null) {
                moveToStatus(searchResult, searchResults, addMode)
            }
        } else {
            val searchResult = moveToCollectionDialogFragment.searchResult

            if (searchResult != null) {
                // The new-collectible path runs on the background handler and repeats the error
                // handling and queue filtering of processNextResult, then resumes the queue.
                mBackgroundHandler.post {
                    val addResult = addResultAsNewCollectible(searchResult, searchResult.collectibleBookMarks.first(), searchResults)
                    if (addResult.isError) {
                        mMainThreadHandler.post { listener?.addSearchResultsServiceDidFinish(this, addResult) }

                        clearForReuse()
                        return@post
                    }

                    processedSearchResults.addAll(addResult.processedSearchResults)

                    val mutableSearchResults = mutableListOf<CoreSearchResult>()
                    for (result in searchResults) {
                        if (addResult.processedSearchResults.contains(result).not()) {
                            mutableSearchResults.add(result)
                        }
                    }

                    searchResults = mutableSearchResults

                    mBackgroundHandler.post { processNextResult() }
                }
            }
        }
    }

    /**
     * Posting processNextResult after cancel makes the finish branch run even while the queue is
     * paused at a dialog; it reports a non-error NONE result if the run was still active.
     */
    fun onCancelClicked() {
        cancel()
        mBackgroundHandler.post { processNextResult() }
    }

    abstract fun getCoreUpdateSettings(updateType: UpdateFromCoreType, updateAltImages: Boolean): CoreUpdateSettings

    /**
     * Always uses ADD_FROM_CORE with alternative images enabled; covers are read from the same
     * bookmark only when updateCovers is true, which it is for every call in this class.
     */
    open fun updateCollectibleWithResult(collectible: Collectible, result: CoreSearchResult, bookMark: BookMark, updateCovers: Boolean) {
        val parametersBase = CoreSearchParametersBase(this, iapHelper, prefs)
        collectible.updateWithCoreXml(
                this, bookMark,
                getCoreUpdateSettings(UpdateFromCoreType.ADD_FROM_CORE, true), parametersBase, prefs, filePathHelper
        )

        if (updateCovers) {
            collectible.updateCoversWithCoreXml(bookMark, updateImageSettings, prefs, filePathHelper)
        }
    }

    /**
     * Every callback except the limit check is posted to the main-thread handler;
     * addSearchResultsServiceCanAddNextResult is called directly on the adding thread before each
     * new insert.
     */
    interface AddSearchResultsServiceListener {
        fun addSearchResultsServiceDidStart(service: AddSearchResultsService, amount: Int)
        fun addSearchResultsService(service: AddSearchResultsService, progress: Int, progressString: String)
        fun addSearchResultsServiceDidFinish(service: AddSearchResultsService, addResult: AddResult)
        fun addSearchResultsServiceShouldPresentFragment(service: AddSearchResultsService, dialogFragment: DialogFragment)
        fun addSearchResultsServiceCanAddNextResult(): Boolean
    }

}
