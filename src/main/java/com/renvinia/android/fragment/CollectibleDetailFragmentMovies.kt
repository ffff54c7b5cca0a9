/*
 * Movie detail screen that turns links clicked in the detail web view into app actions: box set
 * editing and navigation, box set cover viewing, toggling seen state, changing the rating,
 * toggling episode seen state and selecting an actor. The base class gets each link first; after
 * that the URL is matched by substring in a fixed order, and anything unmatched is opened as a
 * URL. Editing the rating takes two steps: the link stores the movie in movieToEdit and shows a
 * dialog, and the dialog's listener later saves the rating and clears the field. Each in-place
 * edit marks the movie dirty, saves it through the database, then calls refresh.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.text.TextUtils
import com.renvinia.CLZUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.edit.ManagePickListBoxSetFragment
import com.renvinia.android.entity.BoxSet
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.entity.Movie
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.main.ChangeRatingDialogFragment
import com.renvinia.android.picklists.PickListInfoProviderMovie
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.view.DetailWebView

class CollectibleDetailFragmentMovies : CollectibleDetailFragment() {
    private lateinit var mDatabase: MovieDatabase
    /**
     * Read when the fragment is constructed, unlike the lateinit fields, which are only assigned
     * in onCreate.
     */
    private val prefs: MoviePrefs = CLZApplicationMovies.getInstance().prefs
    private lateinit var iapHelper: IapHelperMovies
    private lateinit var filePathHelper: FilePathHelper

    private var detailListenerMovie: Listener? = null
    private var movieToEdit: Movie? = null

    interface Listener {
        fun didSelectActor(collectibleDetailFragment: CollectibleDetailFragmentMovies, actorId: Int)
    }

    /**
     * The application services are assigned before super.onCreate, so they are set before the base
     * setup runs; reading a lateinit field before this throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val application = CLZApplicationMovies.getInstance()
        mDatabase = application.database
        iapHelper = application.iapHelper
        filePathHelper = application.filePathHelper

        super.onCreate(savedInstanceState)
    }

    /**
     * Branches are tried in order, so a link containing several markers takes the first matching
     * one. The result is false only when the web view's collectible is not a Movie in a branch
     * that needs one; every other path returns true.
     */
    override fun handleLinkUrl(webView: DetailWebView, linkUrl: String): Boolean {
        if (super.handleLinkUrl(webView, linkUrl)) {
            return true
        } else if (linkUrl.contains("imdb.com")) {
            openURL(linkUrl)

            return true
        } else if (linkUrl.contains("http://boxsetchangeorder")) {
            if (iapHelper.license.canDoBasicAppStuff()) {
                val movie = webView.getCollectible() as? Movie ?: return false

                val pickListInfo: ManagePickListInfo = PickListInfoProviderMovie.boxSetPickListInfo

                val existingBoxSet = movie.boxSetString

                if (!TextUtils.isEmpty(existingBoxSet)) {
                    val managePickListDetailFragment = ManagePickListBoxSetFragment()
                    // Resolves the box set name to its lookup record, creating the record if none
                    // exists yet.
                    val record: LookUpItem = mDatabase.getOrInsertLookUpItem(BoxSet::class.java, movie.boxSetString)
                    managePickListDetailFragment.setCollectible(movie)
                    managePickListDetailFragment.setLookUpItem(record)
                    managePickListDetailFragment.setManagePickListInfo(pickListInfo)
                    managePickListDetailFragment.startInMoviesTab = true
                    managePickListDetailFragment.setManagePickListDetailFragmentListener { }

                    // Refreshes only when the dialog reports a change, which avoids a needless
                    // reload on a plain dismiss.
                    managePickListDetailFragment.setOnDismissListener {
                        if (managePickListDetailFragment.didChange()) {
                            refresh()
                        }
                    }

                    managePickListDetailFragment.show(parentFragmentManager, "taggasdf")
                }
            }

            return true
        } else if (linkUrl.contains("http://boxsetmovie_")) {
            val movie = webView.getCollectible() as? Movie  ?: return false

            val start = linkUrl.indexOf("_")
            if (start >= 0) {
                val end = linkUrl.indexOf(".html", start + 1)
                if (end > 0) {
                    val movieIdString = linkUrl.substring(start + 1, end)

                    var movieId: Int
                    try {
                        movieId = Integer.parseInt(movieIdString)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        movieId = -1
                    }

                    // -1 marks a parse failure; a link to the movie already shown is ignored.
                    if (movieId != -1 && movieId != movie.id) {
                        mListener.shouldFindAndShow(this, movieId)
                    }
                }
            }

            return true
        } else if (linkUrl.contains("http://boxsetcover")) {
            val movie = webView.getCollectible() as? Movie ?: return false

            val path = movie.getBoxSetFrontCoverPath(filePathHelper)
            showFullCoverScrollerWithDataSource(SingleImageDataSource(path), 0)

            return true
        } else if (linkUrl.contains("http://boxsetbackcover")) {
            val movie = webView.getCollectible() as? Movie ?: return false

            val path = movie.getBoxSetBackCoverPath(filePathHelper)
            showFullCoverScrollerWithDataSource(SingleImageDataSource(path), 0)

            return true
        } else if (linkUrl.contains("://changeseen.html")) {
            if (iapHelper.license.canDoBasicAppStuff()) {
                val movie = webView.getCollectible() as? Movie ?: return false

                // With the preference on, unmarking seen zeroes the viewing date and marking seen
                // stamps today's date; with it off, the date is left as is.
                val wasSeen = movie.seenIt
                if (prefs.setViewingDateWhenTogglingSeenItInDetails) {
                    if (wasSeen) {
                        movie.viewingDateYear = 0
                        movie.viewingDateMonth = 0
                        movie.viewingDateDay = 0
                    } else {
                        movie.viewingDateYear = CLZUtils.todayYear()
                        movie.viewingDateMonth = CLZUtils.todayMonth()
                        movie.viewingDateDay = CLZUtils.todayDayOfMonth()
                    }
                }
                movie.seenIt = !wasSeen
                movie.isDirty = true
                mDatabase.saveCollectibleChanges(movie, true, true)
                refresh()
                // Tells the listener that the shown collectible was edited from within the
                // template.
                mListener?.collectibleInTemplateEdited(this)
            }
            return true
        } else if (linkUrl.contains("://editrating.html")) {
            if (iapHelper.license.canDoBasicAppStuff()) {
                val movie = webView.getCollectible() as? Movie ?: return false

                val fragment = ChangeRatingDialogFragment()
                fragment.initialRating = movie.myRating
                fragment.listener = changeRatingDialogFragmentListener
                fragment.show(childFragmentManager, FRAGMENT_TAG_CHANGE_RATING)
                // Stored so the dialog listener knows which movie to update when the rating is
                // saved.
                movieToEdit = movie
            }

            return true
        } else if (linkUrl.contains("://changeseenepisode_")) {
            if (iapHelper.license.canDoBasicAppStuff()) {
                val movie = webView.getCollectible() as? Movie ?: return false

                val endIndex = linkUrl.indexOf(".html")
                if (endIndex != -1) {
                    // Skips the "http://changeseenepisode_" prefix
                    val episodeString = linkUrl.substring(25, endIndex)
                    try {
                        val episode = Integer.parseInt(episodeString)

                        // Link episode numbers start at 1 and are converted to a zero-based index,
                        // so episode 3 becomes index 2.
                        movie.toggleEpisodeSeenIt(episode - 1, prefs.setViewingDateWhenTogglingSeenItInDetails)
                        movie.isDirty = true
                        mDatabase.saveCollectibleChanges(movie, true, true)
                        refresh()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }

                }
            }
            return true
        } else if (linkUrl.contains("://actor_")) {
            val start = linkUrl.indexOf("_")
            if (start >= 0) {
                val end = linkUrl.indexOf(".html", start + 1)
                if (end > 0) {
                    val movieIdString = linkUrl.substring(start + 1, end)

                    var actorId: Int
                    try {
                        actorId = Integer.parseInt(movieIdString)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        actorId = -1
                    }

                    if (actorId != -1) {
                        // With no movie listener set, actor links are consumed with no effect.
                        detailListenerMovie?.didSelectActor(this, actorId)
                    }
                }
            }

            return true
        }

        // Any link not matched above is opened as a URL and reported as handled.
        openURL(linkUrl)
        return true
    }

    /**
     * Completes the rating edit started by the editrating link, using the movie stored in
     * movieToEdit.
     */
    private val changeRatingDialogFragmentListener = object : ChangeRatingDialogFragment.ChangeRatingDialogFragmentListener {
        override fun saveChangeRating(changeRatingDialogFragment: ChangeRatingDialogFragment, rating: Int) {
            // Copied to a local and cleared before saving, so a repeated save callback finds null
            // and does nothing.
            val movie = movieToEdit
            if (movie != null) {
                movieToEdit = null

                movie.myRating = rating
                movie.isDirty = true
                mDatabase.saveCollectibleChanges(movie, true, true)
                refresh()
                mListener?.collectibleInTemplateEdited(this@CollectibleDetailFragmentMovies)
            }
        }

        override fun cancelChangeRatingDialogFragment(changeRatingDialogFragment: ChangeRatingDialogFragment) {
            // A cancelled dialog drops the pending movie, so a later save cannot apply to it.
            movieToEdit = null
        }
    }

    /**
     * Lets callers read or replace the movie waiting for a rating; the dialog listener uses
     * whatever value is set when the rating is saved.
     */
    fun getMovieToEdit(): Movie? {
        return movieToEdit
    }

    fun setMovieToEdit(movie: Movie?) {
        movieToEdit = movie
    }

    fun getDetailListenerMovie(): Listener? {
        return detailListenerMovie
    }

    /**
     * Only this listener receives actor selections; mListener from the base class handles the
     * other callbacks.
     */
    fun setDetailListenerMovie(detailListener: Listener?) {
        this.detailListenerMovie = detailListener
    }

    companion object {
        /**
         * Tag under which the rating dialog is shown in the child fragment manager.
         */
        private const val FRAGMENT_TAG_CHANGE_RATING = "FRAGMENT_TAG_CHANGE_RATING"
    }

}
