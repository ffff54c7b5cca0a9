/*
 * Adds movie search results to the collection, and stops to ask the user before adding a box set
 * or a movie already owned in a different media. When that happens, addResult hands a dialog
 * fragment to the listener on the main thread and returns WAIT_FOR_USER_INPUT. The public
 * on...Clicked methods then do the chosen add on mBackgroundHandler. On success they move results
 * from searchResults into processedSearchResults and post processNextResult to continue the batch.
 * On any failure they report to the listener on the main thread and call clearForReuse.
 */
package com.renvinia.android.add

import android.text.TextUtils

import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.BoxSet
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreUpdateSettings
import com.renvinia.android.search.CoreUpdateSettingsMovie
import com.renvinia.android.util.CoverDownloaderKt
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark

import kotlinx.coroutines.runBlocking

class AddSearchResultsServiceMovies : AddSearchResultsService() {

    override val hasAddingPostProcessing = false

    /**
     * Set in onCreate; updateImageSettings reads it, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var moviePrefs: MoviePrefs

    override fun onCreate() {
        super.onCreate()
        moviePrefs = CLZApplicationMovies.instance.prefs
    }

    override fun addResult(inResult: CoreSearchResult, restResults: List<CoreSearchResult>): AddResult {
        val resultMovie = inResult as? CoreSearchResultMovies ?: return AddResult.genericError

        // A null root means the result XML could not be parsed, so the add fails with the generic
        // error before any navigation.
        val rootMark = VTDHelp.rootBookmarkForXMLString(resultMovie.resultXML)
            ?: return AddResult.genericError
        val nav = VTDHelp.getNavigatorAtBookMark(rootMark)
        // VTDHelp.toFC returning true for the "boxset" tag is what marks the result as a box set;
        // nav is not used further in this method.
        val isBoxSet = VTDHelp.toFC(nav, "boxset")

        // Box sets are never added directly here; the fragment gets this service and the result so
        // the user's choice can be acted on.
        if (isBoxSet) {
            val frag = AddBoxSetDialogFragment()
            frag.isCancelable = false
            frag.searchResultsService = this
            frag.searchResult = resultMovie
            // The fragment is shown from the main thread; listener is copied to a local so the
            // null check and the call see the same reference.
            mMainThreadHandler.post {
                val listener = listener
                if (listener != null) {
                    listener.addSearchResultsServiceShouldPresentFragment(this@AddSearchResultsServiceMovies, frag)
                }
            }
            // Not a success and not an error: the code tells the caller to pause, and lists
            // resultMovie as the result being handled.
            return AddResult(false, AddResultCode.WAIT_FOR_USER_INPUT, "", null, listOf<CoreSearchResult>(resultMovie))
        }

        // Only adds into IN_COLLECTION get the owned-in-another-media check; every other status
        // goes straight to the base add.
        if (addMode != CollectionStatus.IN_COLLECTION) {
            return super.addResult(resultMovie, restResults)
        }

        // Exist status is cleared before the lookup so stale data is not read, and cleared again
        // after so this check leaves nothing on the result.
        resultMovie.clearExistStatus()
        resultMovie.updateAllExistInformation(database, false, prefs.currentCollectionHash)
        // The !! throws NullPointerException if the lookup left no exist ids.
        val existIds = resultMovie.getExistIds(false)!!
        val existCollectibleIDs = existIds.getDatabaseIdsForCollectionStatus(CollectionStatus.IN_COLLECTION)
        resultMovie.clearExistStatus()

        // Only the first owned match is checked. For example, an owned copy with clzMediaID 12 and
        // a result with mediaID 40 shows the dialog, while matching ids fall through to a normal
        // add.
        if (existCollectibleIDs!!.isNotEmpty()) {
            val movie = database.getCollectible(existCollectibleIDs.first()) as Movie
            if (movie.collectionStatus == CollectionStatus.IN_COLLECTION && resultMovie.mediaID != movie.clzMediaID) {
                val frag = AddAnotherMediaDialogFragment()
                frag.isCancelable = false
                frag.searchResultsService = this
                frag.searchResult = resultMovie
                mMainThreadHandler.post {
                    val listener = listener
                    if (listener != null) {
                        listener.addSearchResultsServiceShouldPresentFragment(this@AddSearchResultsServiceMovies, frag)
                    }
                }
                return AddResult(false, AddResultCode.WAIT_FOR_USER_INPUT, "", null, listOf<CoreSearchResult>(resultMovie))
            }
        }

        return super.addResult(resultMovie, restResults)
    }

    override fun doPostProcessing() {
        // nothing
    }

    /**
     * The third flag is always false for movies here.
     */
    override fun getCoreUpdateSettings(updateFromCoreType: Collectible.UpdateFromCoreType, updateCovers: Boolean): CoreUpdateSettings {
        return CoreUpdateSettingsMovie(updateFromCoreType, updateCovers, false)
    }

    /**
     * Non-Movie collectibles are left untouched. Core data is always applied with ADD_FROM_CORE
     * settings, but cover files are refreshed only when updateCovers is true.
     */
    override fun updateCollectibleWithResult(collectible: Collectible, result: CoreSearchResult, bookMark: BookMark, updateCovers: Boolean) {
        if (collectible is Movie) {
            collectible.updateWithCoreXml(
                this,
                bookMark,
                getCoreUpdateSettings(Collectible.UpdateFromCoreType.ADD_FROM_CORE, true),
                CoreSearchParametersBase(this, iapHelper, prefs),
                prefs,
                filePathHelper)

            if (updateCovers) {
                collectible.updateCoversWithCoreXml(bookMark, updateImageSettings, prefs, filePathHelper)
            }
        }
    }

    /**
     * Built anew on each read, so the current back cover and backdrop preferences are always used.
     */
    override val updateImageSettings: Collectible.UpdateImageSettings
        get() {
        val backCoversSetting = moviePrefs.downloadBackCoversEnabled()
        val backdropsSetting = moviePrefs.backdropDownloadEnabled
        return Movie.UpdateImageSettingsMovies(backCoversSetting, backdropsSetting)
    }

    /**
     * Adds the whole box set as one movie, taken from its boxsetmovie element.
     */
    fun onAddBoxSetAsSingleEntryClicked(inResult: CoreSearchResult) {
        val self = this
        mBackgroundHandler.post {
            val movieResult = inResult as CoreSearchResultMovies
            val rootMark = VTDHelp.rootBookmarkForXMLString(movieResult.resultXML)
            if (rootMark == null) {
                mMainThreadHandler.post {
                    val listener = listener
                    if (listener != null) {
                        listener.addSearchResultsServiceDidFinish(self, AddResult.genericError)
                    }
                }
                clearForReuse()
                return@post
            }
            val nav = VTDHelp.getNavigatorAtBookMark(rootMark)
            // Both children must exist. After this, nav rests on boxsetmovie, which the bookmark
            // below captures.
            if (!VTDHelp.toFC(nav, "boxset") || !VTDHelp.toFC(nav, "boxsetmovie")) {
                mMainThreadHandler.post {
                    val listener = listener
                    if (listener != null) {
                        listener.addSearchResultsServiceDidFinish(self, AddResult.genericError)
                    }
                }
                clearForReuse()
                return@post
            }
            val boxSetMovie = BookMark(nav)
            val addResult = addResultAsNewCollectible(inResult, boxSetMovie, searchResults)
            if (addResult.isError) {
                mMainThreadHandler.post {
                    val listener = listener
                    if (listener != null) {
                        listener.addSearchResultsServiceDidFinish(self, addResult)
                    }
                }
                clearForReuse()
                return@post
            }
            val movie = addResult.collectible as Movie
            // Extra core data and the current sub-collection are applied to the new movie before
            // it is saved.
            movie.updateFromCoreAdditionally(self, CoreSearchParametersBase(self, iapHelper, prefs), filePathHelper, prefs)
            movie.subCollection = database.getSubCollectionForHash(prefs.currentCollectionHash)

            // A non-empty override cover is downloaded synchronously with runBlocking, which
            // blocks this background task. It is then set as a custom front cover, and the temp
            // file is deleted afterward.
            val overrideFrontCover = movieResult.overrideFrontCover ?: ""
            if (overrideFrontCover.isNotEmpty()) {
                runBlocking {
                    val tempFile = CoverDownloaderKt.downloadCover(overrideFrontCover, filePathHelper)
                    movie.setFrontCoverFile(tempFile, false, 0, filePathHelper)
                    movie.setHasCustomCover(true)
                    tempFile?.delete()
                }
            }
            database.saveCollectibleChanges(movie)
            val movieId = movie.id
            lastAddedCollectibleID = movieId
            // Restores the navigator to the boxsetmovie element after the parsing calls above.
            boxSetMovie.setCursorPosition()
            processedSearchResults.addAll(addResult.processedSearchResults)
            // filter builds a new list without the results this add consumed, so they are not
            // offered again.
            searchResults = searchResults.filter { addResult.processedSearchResults.contains(it) == false }
            // Posted rather than called directly, so the current task ends before the next result
            // starts.
            mBackgroundHandler.post {
                processNextResult()
            }
        }
    }

    /**
     * Adds every movie element of the box set as its own movie, linked to one BoxSet and numbered
     * by boxSetOrder.
     */
    fun onAddBoxSetAsMultipleMoviesClicked(inResult: CoreSearchResult) {
        val self = this
        mBackgroundHandler.post {
            val movieResult = inResult as CoreSearchResultMovies
            val movieDatabase = database as MovieDatabase
            val rootMark = VTDHelp.rootBookmarkForXMLString(movieResult.resultXML)
            if (rootMark == null) {
                mMainThreadHandler.post {
                    val listener = listener
                    if (listener != null) {
                        listener.addSearchResultsServiceDidFinish(self, AddResult.genericError)
                    }
                }
                clearForReuse()
                return@post
            }
            val nav = VTDHelp.getNavigatorAtBookMark(rootMark)
            if (!VTDHelp.toFC(nav, "boxset")) {
                mMainThreadHandler.post {
                    val listener = listener
                    if (listener != null) {
                        listener.addSearchResultsServiceDidFinish(self, AddResult.genericError)
                    }
                }
                clearForReuse()
                return@post
            }
            val boxSetMark = BookMark(nav)
            // Null unless the quick-fill data is PrefillDataMovies with a box set name.
            val quickFillBoxSet = (quickFillData as? PrefillDataMovies)?.boxSet

            val boxSet: BoxSet?
            var boxSetOrder: Int
            val boxSetFormat: String?
            if (!quickFillBoxSet.isNullOrEmpty()) {
                // add to the existing box set, after the movies already in it
                boxSet = movieDatabase.getOrInsertLookUpItem(BoxSet::class.java, quickFillBoxSet)
                // Example: an existing box set holding 3 movies makes the new movies take orders
                // 3, 4, 5. The !! throws if the query returns null.
                boxSetOrder = movieDatabase.getMoviesForBoxSet(boxSet)!!.size
                // With no format, the formats of existing box set movies are not forced onto the
                // new ones.
                boxSetFormat = null
            } else {
                // The name is made unique by appending " (2)" until it is free. If "X" and "X (2)"
                // both exist, the new name is "X (2) (2)".
                var boxSetName = VTDHelp.textForTag(nav, "displayname")
                while (movieDatabase.boxSetExistsInDatabase(boxSetName)) {
                    boxSetName = boxSetName + " (2)"
                }
                // When non-empty, this format replaces the formats of each movie added below.
                boxSetFormat = BoxSet.boxSetFormatStringFromCoreXml(boxSetMark)
                val newBoxSet = BoxSet.parseAddFromCoreBoxSet(boxSetMark, boxSetName, movieDatabase)
                newBoxSet.parseBoxSetCoverFromCore(boxSetMark, filePathHelper)
                // The new box set is saved before any movie is added, so it stays even if the
                // movie loop later fails.
                movieDatabase.saveLookupItemChanges(newBoxSet)
                boxSet = newBoxSet
                boxSetOrder = 0
            }
            // Resets the cursor to the root, so the movielist lookup starts there rather than
            // where the box set parsing left nav.
            rootMark.setCursorPosition()

            val overrideFrontCover = movieResult.overrideFrontCover ?: ""
            if (boxSet != null && overrideFrontCover.isNotEmpty()) {
                runBlocking {
                    val tempFile = CoverDownloaderKt.downloadCover(overrideFrontCover, filePathHelper)
                    boxSet.setFrontCoverFile(tempFile, false, filePathHelper)
                    boxSet.hasCustomCover = true
                    tempFile?.delete()
                }
            }

            // The loop runs only when a movielist with at least one movie child exists, and it
            // visits that movie and each following sibling.
            if (VTDHelp.toFC(nav, "movielist") && VTDHelp.toFC(nav, "movie")) {
                do {
                    val movieMark = BookMark(nav)
                    val addResult = addResultAsNewCollectible(inResult, movieMark, searchResults)
                    // An error stops the loop, but movies saved in earlier passes stay in the
                    // database.
                    if (addResult.isError) {
                        mMainThreadHandler.post {
                            val listener = listener
                            if (listener != null) {
                                listener.addSearchResultsServiceDidFinish(self, addResult)
                            }
                        }
                        clearForReuse()
                        return@post
                    }
                    val movie = addResult.collectible as Movie
                    movie.setBoxSet(boxSet)
                    movie.updateFromCoreAdditionally(self, CoreSearchParametersBase(self, iapHelper, prefs), filePathHelper, prefs)
                    // Set after updateFromCoreAdditionally so the computed order is the value that
                    // gets saved.
                    movie.boxSetOrder = boxSetOrder
                    if (!TextUtils.isEmpty(boxSetFormat)) {
                        movie.setFormats(listOf(boxSetFormat))
                    }
                    movie.subCollection = movieDatabase.getSubCollectionForHash(prefs.currentCollectionHash)
                    movieDatabase.saveCollectibleChanges(movie)
                    boxSetOrder++
                    lastAddedCollectibleID = movie.id
                    // Puts the cursor back on this movie element, so toNextSibling moves to the
                    // next movie even if parsing moved nav.
                    movieMark.setCursorPosition()
                } while (VTDHelp.toNextSibling(nav))
                // Only inResult itself is marked processed here, unlike the single-entry path,
                // which uses the add result's list.
                processedSearchResults.addAll(listOf(inResult))
                searchResults = searchResults.filter { it != inResult }
                mBackgroundHandler.post {
                    processNextResult()
                }
                return@post
            }
            // Reached when there is no movielist or no movie element; the box set handling above
            // has already run by then.
            mMainThreadHandler.post {
                val listener = listener
                if (listener != null) {
                    listener.addSearchResultsServiceDidFinish(self, AddResult.genericError)
                }
            }
            clearForReuse()
        }
    }

    /**
     * Adds the movie as a new entry even though a copy in another media is owned.
     */
    fun onAnotherMediaAddAsNewClicked(inResult: CoreSearchResultMovies) {
        val self = this
        mBackgroundHandler.post {
            // Uses the result's first collectible bookmark; first() throws NoSuchElementException
            // if the list is empty.
            val addResult = addResultAsNewCollectible(inResult, inResult.collectibleBookMarks.first(), searchResults)
            if (addResult.isError) {
                mMainThreadHandler.post {
                    val listener = listener
                    if (listener != null) {
                        listener.addSearchResultsServiceDidFinish(self, addResult)
                    }
                }
                clearForReuse()
                return@post
            }
            processedSearchResults.addAll(addResult.processedSearchResults)
            searchResults = searchResults.filter { addResult.processedSearchResults.contains(it) == false }
            mBackgroundHandler.post {
                processNextResult()
            }
        }
    }
}
