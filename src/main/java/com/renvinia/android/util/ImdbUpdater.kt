/*
 * Refreshes stored IMDb ratings and vote counts for a given set of movies, one chunk of up to
 * CHUNK_SIZE at a time. start takes the first chunk from the queue, and updateMovies queries the
 * server for that chunk's clzIds. A worker thread then walks the returned XML inside a database
 * transaction and writes only the rows whose rating or votes changed. Back on the Handler's
 * thread, it either launches the next chunk or reports the end to the listener. The counters and
 * the updates list are shared across chunks and are changed from the worker thread.
 */
package com.renvinia.android.util

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import com.renvinia.CLZStringUtils
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZStringUtilsKt
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.database.PartialResultMovies
import com.renvinia.android.iap.IapHelper
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersImdbUpdate
import com.ximpleware.BookMark
import java.util.LinkedList
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ImdbUpdater(
    partialResults: List<PartialResultMovies>,
    private val movieDatabase: MovieDatabase,
    private val context: Context,
    private val iapHelper: IapHelper,
    private val prefs: Prefs,
    private val listener: ImdbUpdaterListener) {

    /**
     * Counts every returned movie element that has an imdb child, across all chunks, not just the
     * ones that changed.
     */
    var currentProgress = 0
    val totalMovies: Int
    /**
     * Both counters count database rows, so one clzId matching two selected rows adds two.
     */
    var numRatingsUpdated = 0
    var numVotesUpdated = 0

    /**
     * Volatile so the worker thread sees a cancel set from another thread.
     */
    @Volatile
    var isCanceled = false
    internal var queue = LinkedList<List<PartialResultMovies>>()
    /**
     * Limits writes to the rows passed in, because a clzId lookup can return other rows too.
     */
    private val databaseIdSet = partialResults.map { it.id }.toSet()
    /**
     * Collects results across all chunks; start does not clear it.
     */
    private var updates = mutableListOf<ImdbUpdateResult>()

    init {
        // The queue is filled only here, so calling start again after a finished run takes the
        // empty-queue path.
        queue.addAll(ListUtil.splitList(partialResults, CHUNK_SIZE))
        totalMovies = partialResults.size
    }

    fun cancel() {
        isCanceled = true
    }

    suspend fun start() {
        currentProgress = 0
        numRatingsUpdated = 0
        numVotesUpdated = 0
        isCanceled = false

        listener.imdbUpdaterWillStart(this)
        // Only the first chunk is started here; each later chunk is chained from the end of
        // updateMovies.
        if (queue.size > 0) {
            val queCopy = queue.removeFirst()
            updateMovies(queCopy)
            return
        }

        listener.imdbUpdaterDidEnd(this, CLZResponse(true, -1, "No movies to update", null), updates)
    }

    internal suspend fun updateMovies(movies: List<PartialResultMovies>) {
        // Checked before each chunk, so a cancel during a chunk still reaches this branch when the
        // next queued chunk starts.
        if (isCanceled) {
            listener.imdbUpdaterDidEnd(this, CLZResponse(false, -1, "IMDb update canceled", null), updates)
            return
        }

        val baseSearchParameters = CoreSearchParametersBase(context, iapHelper, prefs)
        val searchParameters = CoreSearchParametersImdbUpdate(baseSearchParameters, movies.map { it.clzId })

        val clzResponse = QueryExecutor.mangledQuery(context, AppConstantsMovies.CONNECT_UTIL_APP_NAME, prefs, searchParameters.searchUrlString, searchParameters.xmlQueryString, CLZResponse.DefaultParser())
        // A failed query ends the whole run but keeps the updates from earlier chunks.
        if (clzResponse.isError) {
            listener.imdbUpdaterDidEnd(this, clzResponse, updates)
            return
        }

        val navigator = VTDHelp.navigatorInRootForXMLString(clzResponse.result)
        if (navigator == null) {
            listener.imdbUpdaterDidEnd(this, CLZResponse(true, -1, "Could not read result XML", null), updates)
            return
        }


        // Handler() binds to the calling thread's Looper, so posts from the worker land back on
        // that thread.
        val handler = Handler()
        Thread(Runnable {
            // If the data, movielist or movie element is missing, the loop is skipped but the post
            // below still chains or ends the run.
            if (VTDHelp.toFC(navigator, "data") && VTDHelp.toFC(navigator, "movielist") && VTDHelp.toFC(navigator, "movie")) {
                movieDatabase.performInTransaction {
                    do {
                        // After a break, the post below still runs: with chunks left, the next
                        // updateMovies reports canceled; with none left, the run ends as a
                        // success.
                        if (isCanceled) {
                            break
                        }

                        // Saves the position on the movie element, so the cursor can go back there
                        // after descending into imdb and toNextSibling can move to the next movie.
                        val bookmark = BookMark(navigator)
                        val clzId = VTDHelp.textForTag(navigator, "movieid")
                        if (VTDHelp.toFC(navigator, "imdb")) {
                            // A missing rating counts as "0.0"; ratings are compared as ints, not
                            // as text.
                            val rating = VTDHelp.textForTag(navigator, "rating") ?: "0.0"
                            val votes = VTDHelp.intForTag(navigator, "votes")
                            var movieTitle = ""

                            val intRating = CLZStringUtilsKt.convertImdbRatingToInt(rating)

                            val readMovies = movieDatabase.getMoviesForImdbUpdateWithClzId(clzId)
                            for (readMovie in readMovies) {
                                if (!databaseIdSet.contains(readMovie.id)) {
                                    continue
                                }

                                // A null stored rating is treated as an empty string before
                                // conversion.
                                val oldRating = readMovie.rating ?: ""
                                val oldRatingNumber = CLZStringUtilsKt.convertImdbRatingToInt(oldRating)
                                val oldVotes = readMovie.votes

                                if (oldRatingNumber != intRating) {
                                    numRatingsUpdated++
                                }
                                if (oldVotes != votes) {
                                    numVotesUpdated++
                                }
                                movieTitle = readMovie.title

                                // A row is written only when votes or the rating differs; the new
                                // raw rating text is stored.
                                if (oldVotes != votes || oldRatingNumber != intRating)
                                {
                                    // update
                                    val update = ContentValues()
                                    update.put("imdbRating", rating)
                                    update.put("numberOfImdbVotes", votes)

                                    movieDatabase.helper.writableDatabase.update("movie", update, "id = " + readMovie.id, null)

                                    // Sort title falls back from the normalized sortTitle, to the
                                    // normalized title, to "".
                                    var sortTitle = CLZStringUtils.normalizeForSorting(readMovie.sortTitle)
                                    if (sortTitle == null) {
                                        sortTitle = CLZStringUtils.normalizeForSorting(readMovie.title)
                                        if (sortTitle == null) {
                                            sortTitle = ""
                                        }
                                    }

                                    // Make update result record
                                    updates.add(ImdbUpdateResult(readMovie.id, readMovie.title, sortTitle, readMovie.releaseYear, oldRating, rating, oldVotes, votes))
                                }
                            }

                            bookmark.setCursorPosition()

                            currentProgress++
                            if (movieTitle.isNotEmpty()) {
                                handler.post {
                                    // Reads currentProgress when the post runs, which may be later
                                    // than when it was posted.
                                    listener.imdbUpdateUpdate(currentProgress, movieTitle)
                                }
                            }
                        }
                    } while (VTDHelp.toNextSibling(navigator))
                }
            }

            // Runs on the Handler's thread, so the queue is read and the end callback fires there.
            handler.post {
                if (queue.size > 0) {
                    // launch runs the suspend function from the non-suspending Runnable, without
                    // blocking the main thread while the next chunk's query waits.
                    MainScope().launch {
                        val queCopy = queue.removeFirst()
                        updateMovies(queCopy)
                    }
                } else {
                    listener.imdbUpdaterDidEnd(this@ImdbUpdater, CLZResponse.genericSuccessfulResponse(), updates)
                }
            }

        }).start()
    }

    companion object {
        const val CHUNK_SIZE = 1000
    }
}
