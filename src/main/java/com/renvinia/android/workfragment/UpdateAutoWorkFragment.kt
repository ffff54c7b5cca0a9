/*
 * Refreshes a list of collectibles in the background and reports start, progress and a final tally
 * to a listener. start hands the IDs to an inner AsyncTask. For each linked collectible, the task
 * runs that collectible's core searches one after another, downloads missing covers, merges each
 * search result into the collectible and saves it. When the task ends, its counts go into an
 * UpdateResult. That result is passed to the listener, or held until
 * setUpdateAutoWorkFragmentListener attaches one.
 */
package com.renvinia.android.workfragment

import android.app.Application
import android.os.AsyncTask
import android.util.Log
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.sync.CoverDownloadDelegate
import com.renvinia.android.util.CoverDownloader
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.TIntListUtils
import com.google.inject.Inject
import com.google.inject.Injector
import gnu.trove.list.TIntList

class UpdateAutoWorkFragment : WorkFragment() {

	/**
	 * Replaced both by start and by the setter; the task's callbacks read whichever listener is
	 * current when they fire.
	 */
	private var updateAutoWorkFragmentListener: UpdateAutoWorkFragmentListener? = null

	interface UpdateAutoWorkFragmentListener {
		fun onUpdateAutoWorkFragmentStart(fragment: UpdateAutoWorkFragment)
		fun onUpdateAutoWorkFragmentProgress(fragment: UpdateAutoWorkFragment, progress: Int, message: String?)
		fun onUpdateAutoWorkFragmentDone(fragment: UpdateAutoWorkFragment, result: UpdateResult)
	}

	private var updateAsyncTask: UpdateAsyncTask? = null
	/**
	 * Holds a finished result only when no listener was attached at completion.
	 */
	private var updateResult: UpdateResult? = null

	/**
	 * If a run already finished while no listener was attached, the new listener receives that
	 * stored result at once.
	 */
	fun setUpdateAutoWorkFragmentListener(listener: UpdateAutoWorkFragmentListener) {
		updateAutoWorkFragmentListener = listener

		updateResult?.let {
			updateAutoWorkFragmentListener?.onUpdateAutoWorkFragmentDone(this, it)
		}
	}

	@Inject
	private lateinit var coverDownloadDelegate: CoverDownloadDelegate


	/**
	 * Taken from the ID list size at start, so it also counts IDs that are later skipped as
	 * missing or unlinked.
	 */
	var numberOfCollectibles: Int = 0
		private set

	@Inject
	private lateinit var application: Application

	@Inject
	private lateinit var database: Database

	@Inject
	private lateinit var injector: Injector

	@Inject
	private lateinit var mIapHelper: IapHelper

	@Inject
	private lateinit var prefs: Prefs

	/**
	 * A second call while a task is running is ignored, including its listener. onPostExecute
	 * and cancel clear updateAsyncTask, so a new run can start after the previous one finishes
	 * or is cancelled.
	 */
	fun start(collectibleIDs: TIntList, listener: UpdateAutoWorkFragmentListener) {

		// if already running, return
		if (updateAsyncTask != null) {
			return
		}

		// make sure we have all objects we need
		assert(this::database.isInitialized)
		assert(this::injector.isInitialized)
		assert(this::prefs.isInitialized)
		assert(this::mIapHelper.isInitialized)
		assert(this::application.isInitialized)
		assert(this::coverDownloadDelegate.isInitialized)

		numberOfCollectibles = collectibleIDs.size()

		updateAutoWorkFragmentListener = listener
		updateAutoWorkFragmentListener?.onUpdateAutoWorkFragmentStart(this)

		updateAsyncTask = UpdateAsyncTask()
		updateAsyncTask?.setCollectibles(collectibleIDs)
		updateAsyncTask?.execute()
	}

	/**
	 * A cancelled AsyncTask does not run onPostExecute, so no result is delivered; clearing the
	 * field here is what lets start run again.
	 */
	fun cancel() {
		updateAsyncTask?.cancel(true)
		updateAsyncTask = null
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * Inner so it can use the fragment's injected fields and listener while it runs.
	 */
	private inner class UpdateAsyncTask : AsyncTask<Void, Void, Void>() {
		private var mCollectibles: TIntList? = null

		private var mIsError: Boolean = false
		private var mErrorMessage = ""
		/**
		 * Stays -1 unless a search response reports an error.
		 */
		private var mResponseCode = -1

		/**
		 * Counts linked collectibles whose searches all completed; it is published before being
		 * incremented, so the UI sees the count of finished items.
		 */
		private var mProgress: Int = 0
		private var mMessage: String? = null

		private var mUpdatedCollectibles: Int = 0
		private var mUnchangedCollectibles: Int = 0
		private var mNotLinkedCollectibles: Int = 0

		fun setCollectibles(collectibleIDS: TIntList) {
			mCollectibles = collectibleIDS
		}

		/**
		 * Runs on the UI thread after publishProgress and reads the fields that doInBackground set
		 * just before.
		 */
		override fun onProgressUpdate(vararg values: Void) {
			super.onProgressUpdate(*values)

			updateAutoWorkFragmentListener?.onUpdateAutoWorkFragmentProgress(this@UpdateAutoWorkFragment, mProgress, mMessage)
		}

		override fun doInBackground(vararg params: Void): Void? {

			for (collectibleID in TIntListUtils.emptyIfNull(mCollectibles)) {
				if (isCancelled) {
					break
				}

				// A collectible missing from the database is skipped without touching any counter
				// or the progress.
				val collectible = database.getCollectible(collectibleID) ?: continue

				if (!collectible.isLinked) {
					mNotLinkedCollectibles++
					continue
				}

				mMessage = collectible.updateAutoProgressString
				publishProgress()

				for (search in collectible.generateCoreSearches(CoreSearchParametersBase(application, mIapHelper, prefs))) {
					if (isCancelled) {
						return null
					}

					val start = System.currentTimeMillis()
					val response = search.startSearchingSynchronously(context)

					// The first failed search ends the whole run; counts gathered so far still go
					// into the result.
					if (response.isError) {
						mIsError = true
						mErrorMessage = response.responseMessage
						mResponseCode = response.responseCode
						return null
					}

					val result = search.searchResult

					// A search without a result neither downloads covers nor saves the
					// collectible.
					if (result != null) {
						val urls = result.parseCoverURLS()

						val coverDownloader = injector.getInstance(CoverDownloader::class.java)
						coverDownloader.setCovers(urls)
						// Only covers the collectible lacks are fetched; a backdrop also requires
						// the backdrop preference.
						coverDownloader.shouldDownloadFrontCover = !collectible.hasFrontCover()
						coverDownloader.shouldDownloadBackdrop = (!collectible.hasBackdrop()
								&& prefs.backdropDownloadEnabled)
						coverDownloader.downloadCoversForCollectible(collectible)

						var didUpdate = coverDownloader.didUpdateACover()

						Log.d(LOG, "Details searched in " + (System.currentTimeMillis() - start) + "ms")

						val start2 = System.currentTimeMillis()
						val updateRefetch = CoreSearchParametersBase(application, mIapHelper, prefs)
						val result2 = collectible.updateWithSearchResult(context, search.searchResult, Collectible.UpdateFromCoreType.UPDATE_FROM_CORE, false, updateRefetch)
						// didUpdate becomes true if either a cover was downloaded or the data
						// merge reported a change; a change also marks the collectible dirty.
						when (result2) {
							true -> {
								collectible.isDirty = true
								didUpdate = true
							}
						}
						Log.d(LOG, "Central data updated in " + (System.currentTimeMillis() - start2) + "ms")

						database.saveCollectibleChanges(collectible)

						// This runs once per search with a result, so a collectible with two such
						// searches adds two to these counters.
						if (didUpdate) {
							mUpdatedCollectibles++
						} else {
							mUnchangedCollectibles++
						}
					}
				}
				mProgress++
			}


			return null
		}

		override fun onPostExecute(v: Void?) {
			super.onPostExecute(v)

			val result = UpdateResult(mIsError, mErrorMessage, mResponseCode, mUpdatedCollectibles, mUnchangedCollectibles, mNotLinkedCollectibles)

			// With no listener attached, the result is kept so setUpdateAutoWorkFragmentListener
			// can deliver it later.
			if (updateAutoWorkFragmentListener != null) {
				updateAutoWorkFragmentListener?.onUpdateAutoWorkFragmentDone(this@UpdateAutoWorkFragment, result)
			} else {
				updateResult = result
			}

			updateAsyncTask = null
		}
	}

	class UpdateResult (val isError: Boolean,
							   val errorMessage: String,
							   val responseCode: Int,
							   val updatedCollectibles: Int,
							   val unchangedCollectibles: Int,
							   val unlinkedCollectibles: Int)

	companion object {
		private val LOG = UpdateAutoWorkFragment::class.java.simpleName
	}
}
