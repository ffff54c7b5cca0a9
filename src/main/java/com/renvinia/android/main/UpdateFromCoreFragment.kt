/*
 * Updates stored collectibles from server search results in batches on background threads, then
 * reports a tally to a listener. start() maps collectible IDs to ClzIds, and a worker loop polls
 * shared atomic state every 50 ms. It posts one request for up to 100 IDs to the GetChunk thread
 * and hands each parsed root bookmark to the ProcessChunk thread. It stops on cancel, on error, or
 * when no IDs remain. Subclasses supply the query, the tag names, the filtering and the
 * XML-to-collectible mapping. Progress and the result return on the main thread, and a listener
 * attached later still gets the stored result.
 */
package com.renvinia.android.main

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.renvinia.android.CLZApplication
import com.renvinia.android.ClzId
import com.renvinia.android.CoreSearch
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreUpdateSettings
import com.renvinia.android.util.CLZResponse
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.renvinia.android.workfragment.WorkFragment
import com.ximpleware.BookMark
import gnu.trove.list.TIntList
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

abstract class UpdateFromCoreFragment : WorkFragment() {
	private val database: Database = CLZApplication.getInstance().database
	@JvmField protected val prefs: Prefs = CLZApplication.getInstance().prefs
	private val filePathHelper = CLZApplication.getInstance().filePathHelper
	private val iapHelper = CLZApplication.getInstance().iapHelper
	@JvmField protected val appConstants = CLZApplication.getInstance().appConstants

	/**
	 * Cleared at each start; within a run it stops a collectible that appears in several detail
	 * nodes or chunks from being updated and counted twice.
	 */
	private val processedCollectibleIdSet = HashSet<Int>()

	private var workerThread = HandlerThread("Worker")
	private var getChunkThread = HandlerThread("GetChunk")
	private var processChunkThread = HandlerThread("ProcessChunk")

	var numberOfCollectibles = 0
		private set

	private var isRunning = false

	var isCancelled = false

	private var updateAutoWorkFragmentListener: UpdateAutoWorkFragmentListener? = null
	private var updateResult: UpdateResult? = null

	/**
	 * Returns at once while a run is active. Handler() with no argument binds to the calling
	 * thread's Looper, so this must be called from a Looper thread, normally the main thread,
	 * where progress and the result are then posted.
	 */
	fun start(collectibleIDs: TIntList, updateAutoWorkFragmentListener: UpdateAutoWorkFragmentListener, context: Context) {
		if (isRunning) return
		isRunning = true
		isCancelled = false
		updateResult = null

		// New HandlerThreads are made on each run because the previous ones were quit at the end
		// of the last run, and a Java thread cannot be started twice.
		workerThread = HandlerThread("Worker")
		getChunkThread = HandlerThread("GetChunk")
		processChunkThread = HandlerThread("ProcessChunk")
		workerThread.start()
		getChunkThread.start()
		processChunkThread.start()

		val workerHandler = Handler(workerThread.looper)
		val getChunkHandler = Handler(getChunkThread.looper)
		val processChunkHandler = Handler(processChunkThread.looper)
		val mainHandler = Handler()

		processedCollectibleIdSet.clear()

		numberOfCollectibles = collectibleIDs.size()
		this@UpdateFromCoreFragment.updateAutoWorkFragmentListener = updateAutoWorkFragmentListener
		updateAutoWorkFragmentListener?.onUpdateAutoWorkFragmentStart(collectibleIDs.size())

		// These are captured by the posted lambdas; the two tallies change only on the
		// ProcessChunk thread and are read when the result is built.
		var updatedCount = 0
		var unchangedCount = 0
		var progressCount = 0

		workerHandler.post {
			var unlinkedCount: Int
			var clzIds: List<ClzId>
			val isProcessingChunk = AtomicBoolean(false)
			val isPerformingRequest = AtomicBoolean(false)
			// Starts as a success so the first request can go out; any error stored later blocks
			// new requests and chunk processing and becomes the reported result.
			val lastResponse = AtomicReference<CLZResponse>(CLZResponse.genericSuccessfulResponse())
			// A one-slot handoff between fetching and processing: a new request is only made while
			// it is null, so at most one parsed chunk waits at a time.
			val rootBookMark = AtomicReference<BookMark?>(null)

			// The lookup cache stays on for the whole run and is turned off after the loop ends.
			database.enableLookupItemGetOrInsertCache()
			database.warmUpLookUpItemCache()

			System.currentTimeMillis()

			val collectibleIdClzIdMap = database.collectibleIdClzIdMap

			// IDs with no entry in the map are dropped here and are not counted as unlinked.
			val clzIdsWithId = mutableListOf<ClzId>()
			val iterator = collectibleIDs.iterator()
			while (iterator.hasNext()) {
				val item = collectibleIdClzIdMap[iterator.next()]
				if (item != null) {
					clzIdsWithId.add(item)
				}
			}

			val numWithId = clzIdsWithId.size

			clzIds = clzIdsWithId.filter { clzId ->
				clzId.clzId != null && clzId.clzId != "0" && clzId.clzIdInteger > 0
			}
			// Example: 10 mapped IDs, 2 of them with clzId "0", leave 8 to request and give
			// unlinkedCount 2.
			unlinkedCount = numWithId - clzIds.size

			val coreSearchParametersBase = CoreSearchParametersBase(context, iapHelper, prefs)

			while (true) {
				// Request the next batch when no request is running and the previous result has been handed off
				if (!isCancelled && !lastResponse.get().isError &&
					!isPerformingRequest.get() && rootBookMark.get() == null && clzIds.isNotEmpty()
				) {
					isPerformingRequest.set(true)

					// The batch is the first BATCH_SIZE entries of what remains; the list only
					// shrinks through filterOutResultsFrom after a response.
					val searchParameters = getSearchParametersForClzIds(clzIds.take(BATCH_SIZE), coreSearchParametersBase)

					getChunkHandler.post {
						// runBlocking holds the GetChunk thread until the query returns, so
						// isPerformingRequest stays true for the whole request.
						runBlocking {
							val connectUtilAppName = appConstants.connectUtilAppName

							val response = QueryExecutor.mangledQuery(context, connectUtilAppName,
								prefs, searchParameters.searchUrlString, searchParameters.xmlQueryString,
								CoreSearch.CoreSearchResponseParser()
							)
							lastResponse.set(response)

							if (!response.isError) {
								val mark = VTDHelp.rootBookmarkForXMLString(response.result)
								if (mark != null) {
									// clzIds is reassigned on this thread and read by the worker
									// loop; the next batch comes from what this filter leaves.
									clzIds = filterOutResultsFrom(clzIds, mark)

									// Returns the navigator's cursor to the root so processing
									// starts from the top of the response.
									mark.setCursorPosition()
									rootBookMark.set(mark)
								} else {
									// An unparsable body is stored as an error, which ends the
									// run.
									lastResponse.set(CLZResponse.genericErrorResponse("Could not parse XML"))
								}
							}

							// Cleared only after the bookmark or error is stored, so the loop
							// never sees a finished request with neither.
							isPerformingRequest.set(false)
						}
					}
				}

				// Process a received result when the previous one is done
				if (!isCancelled && !lastResponse.get().isError) {
					val chunkBookMark = rootBookMark.get()
					if (chunkBookMark != null && !isProcessingChunk.get()) {
						isProcessingChunk.set(true)
						// Emptying the slot before posting lets the next request run while this
						// chunk is being processed.
						rootBookMark.set(null)

						processChunkHandler.post {
							val nav = chunkBookMark.nav
							if (nav == null) {
								lastResponse.set(CLZResponse.genericErrorResponse("Invalid XML Received"))
							} else if (VTDHelp.toFC(nav, collectibleDetailXmlTagName)) {
								// All changes from one chunk are saved in a single transaction.
								database.performInTransaction {
									// Cancel is checked before each detail node, so a cancel stops
									// partway through the current chunk.
									while (!isCancelled) {
										val detailBookMark = BookMark(nav)
										val collectibles = getCollectiblesForDetailBookMark(detailBookMark).filter {
											collectibleIDs.contains(it.id)
										}

										// Progress counts detail nodes that matched requested
										// collectibles and have an info child, not single
										// collectibles.
										if (collectibles.isNotEmpty() && VTDHelp.toFC(nav, collectibleInfoXmlTagName)) {
											progressCount++
											val progressString = collectibles.first().progressString
											mainHandler.post {
												this@UpdateFromCoreFragment.updateAutoWorkFragmentListener?.onUpdateAutoWorkFragmentProgress(progressCount, progressString)
											}

											val collectibleInfoBookMark = BookMark(nav)
											for (collectible in collectibles) {
												if (!processedCollectibleIdSet.contains(collectible.id)) {
													var didChange = updateCollectibleXmlData(collectible, context,
														collectibleInfoBookMark, coreSearchParametersBase)
													if (shouldUpdateCovers() && collectible.updateCoversWithCollectibleInfoXml(
															collectibleInfoBookMark, updateCoverSettings, prefs, filePathHelper)
													) {
														didChange = true
													}
													if (didChange) {
														updatedCount++
														collectible.setDirty(true)
													} else {
														unchangedCount++
													}
													// Saved even when unchanged; didChange is passed
													// along.
													database.saveCollectibleChanges(collectible, true, didChange)
													processedCollectibleIdSet.add(collectible.id)
												}
											}
										}

										// toFC moved the cursor into the info child, so it is
										// restored to the detail node before stepping to the next
										// sibling.
										detailBookMark.setCursorPosition()
										if (!VTDHelp.toNextSibling(nav)) {
											break
										}
									}
								}
							}
							// Reset in every branch, including a null navigator or no detail
							// element, so the loop can hand over the next chunk.
							isProcessingChunk.set(false)
						}
					}
				}

				// Ends on cancel, on error, or when nothing remains, each only once no request or
				// chunk is in flight, so background work is done before the threads quit.
				if (isCancelled && !isPerformingRequest.get() && !isProcessingChunk.get()
					|| !isPerformingRequest.get() && !isProcessingChunk.get() && lastResponse.get().isError
					|| !isPerformingRequest.get() && !isProcessingChunk.get() && rootBookMark.get() == null && clzIds.isEmpty()
				) {
					break
				}
				Thread.sleep(SYNC_LOOP_SLEEP_TIME)
			}

			database.disableLookupItemGetOrInsertCache()

			val response = lastResponse.get()

			// quitSafely lets messages already queued run; the worker thread is quit from its own
			// task, which still runs to the end.
			getChunkThread.quitSafely()
			processChunkThread.quitSafely()
			workerThread.quitSafely()

			// Cleared before the result is posted, so start can be called again even before the
			// done callback arrives.
			isRunning = false

			// Built on the main thread; numInputCollectibles is the size of the ID list passed to
			// start, including IDs missing from the map.
			mainHandler.post {
				updateResult = UpdateResult(
					response.isError,
					response.responseMessage ?: "",
					response.responseCode,
					response.result,
					updatedCount,
					unchangedCount,
					unlinkedCount,
					numberOfCollectibles
				)
				updateResult?.let { this@UpdateFromCoreFragment.updateAutoWorkFragmentListener?.onUpdateAutoWorkFragmentDone(it) }
			}
		}
	}

	fun setUpdateAutoWorkFragmentListener(updateAutoWorkFragmentListener: UpdateAutoWorkFragmentListener?) {
		this.updateAutoWorkFragmentListener = updateAutoWorkFragmentListener
		// A listener set after the run has finished gets the stored result right away;
		// updateResult is only reset by the next start.
		updateResult?.let { updateAutoWorkFragmentListener?.onUpdateAutoWorkFragmentDone(it) }
	}

	/**
	 * Only sets the flag; work stops at its next check, and the done callback still arrives with
	 * the counts so far.
	 */
	fun cancel() {
		isCancelled = true
	}

	abstract fun shouldUpdateCovers(): Boolean
	abstract val collectibleDetailXmlTagName: String
	abstract val collectibleInfoXmlTagName: String
	abstract val updateCoverSettings: Collectible.UpdateImageSettings
	abstract fun getCoreUpdateSettings(updateFromCoreType: Collectible.UpdateFromCoreType, b: Boolean): CoreUpdateSettings?

	abstract fun getSearchParametersForClzIds(clzIds: List<ClzId>, coreSearchParametersBase: CoreSearchParametersBase): CoreSearchParameters

	/**
	 * Gives the IDs still to request after a response; the run ends without error only once this
	 * yields an empty list.
	 */
	abstract fun filterOutResultsFrom(clzIds: List<ClzId>, rootBookMark: BookMark): List<ClzId>
	abstract fun getCollectiblesForDetailBookMark(detailBookMark: BookMark): List<Collectible>
	abstract fun getClzIdsForCollectibleIds(collectibleIDs: TIntList): List<ClzId>

	/**
	 * Applies the UPDATE_FROM_CORE settings from the subclass; overrides can change how XML data
	 * is merged.
	 */
	open fun updateCollectibleXmlData(
		collectible: Collectible, context: Context,
		collectibleInfoBookMark: BookMark, coreSearchParametersBase: CoreSearchParametersBase
	): Boolean {
		return collectible.updateDataWithCollectibleInfoXml(
			context, collectibleInfoBookMark,
			getCoreUpdateSettings(Collectible.UpdateFromCoreType.UPDATE_FROM_CORE, false), coreSearchParametersBase, prefs, filePathHelper
		)
	}

	interface UpdateAutoWorkFragmentListener {
		fun onUpdateAutoWorkFragmentDone(updateResult: UpdateResult)
		fun onUpdateAutoWorkFragmentProgress(progress: Int, progressString: String)
		fun onUpdateAutoWorkFragmentStart(numberOfCollectibles: Int)
	}

	/**
	 * The final response plus the counts from one run.
	 */
	class UpdateResult(
		isError: Boolean, errorMessage: String, responseCode: Int, result: String?,
		val updatedCollectibles: Int, val unchangedCollectibles: Int,
		val unlinkedCollectibles: Int, val numInputCollectibles: Int
	) : CLZResponse(isError, responseCode, errorMessage, result) {}

	companion object {
		const val BATCH_SIZE = 100
		private val LOG = UpdateFromCoreFragment::class.java.getSimpleName()
		private const val SYNC_LOOP_SLEEP_TIME: Long = 50 // Sleep time in ms
	}
}
