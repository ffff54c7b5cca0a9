/*
 * Supplies the movie-specific setup for the shared edit screen: which tab fragments appear, and
 * their titles, chosen by whether the movie has episodes. It also adds a post-processing step that
 * refreshes cast and crew from Core. The application's preferences and purchase helper are stored
 * before the base class's onCreate runs. performAsyncPostProcessing finds the cast and crew tabs
 * among the created fragments and asks each whether it needs a Core update. It passes those flags
 * to updateCastAndCrew, which queries Core in a coroutine, writes the parsed data into the current
 * movie and reports the outcome through the callback.
 */
package com.renvinia.android.edit

import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.renvinia.CLZStringUtils
import com.renvinia.android.AppConstantsMovies
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.CoreSearch
import com.renvinia.android.MoviePrefs
import com.renvinia.android.add.PrefillData
import com.renvinia.android.add.PrefillDataMovies
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie
import com.renvinia.android.fragment.IndeterminateProgressFragment
import com.renvinia.android.iap.IapHelperMovies
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersDetailsMovie
import com.renvinia.android.util.QueryExecutor
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark
import kotlinx.coroutines.launch

class EditActivityMovies : EditActivity() {
    private lateinit var prefs: MoviePrefs
    private lateinit var iapHelper: IapHelperMovies

    override fun onCreate(savedInstanceState: Bundle?) {
        CLZApplicationMovies.getInstance().also {
            prefs = it.prefs
            iapHelper = it.iapHelper
        }

        // prefs and iapHelper are lateinit, so they are assigned first; otherwise overrides such
        // as prefillData would throw if the base class reached them during its own onCreate.
        super.onCreate(savedInstanceState)
    }

    /**
     * A Movie with at least one episode gets the series tabs, which add Episodes, and any other
     * Movie gets the movie tabs. A collectible that is not a Movie gets no tabs at all.
     */
    override fun getEditTabsForCollectible(collectible: Collectible): List<Class<out EditBaseFragment>> {
        val movie = collectible as? Movie ?: return listOf()

        return if (movie.episodes.isNotEmpty()) {
            TABS_SERIES.map { it.fragmentClass }
        } else {
            TABS_MOVIE.map { it.fragmentClass }
        }
    }

    /**
     * addIndex is not used; adding always shows the seven movie tabs.
     */
    override fun getEditTabsForAddIndex(addIndex: Int): List<Class<out EditBaseFragment>> {
        return TABS_MOVIE.map { it.fragmentClass }
    }

    /**
     * The getter has no backing field, so the prefill is rebuilt from prefs on every read.
     */
    override val prefillData: PrefillData?
        get() = PrefillDataMovies.getPrefillDataFrom(prefs, 1)

    override fun initializeTabs() {
    }

    override fun performAsyncPostProcessing(callback: (success: Boolean) -> Unit) {
        val fragments = instantiatedFragments
        val castFragment = fragments.firstOrNull { it is EditCastFragment } as? EditCastFragment
        val crewFragment = fragments.firstOrNull { it is EditCrewFragment } as? EditCrewFragment

        // Both tabs must already be instantiated; if either is missing this throws and the
        // callback is never called.
        if (castFragment == null || crewFragment == null) {
            throw Error("cast/crew fragment is null")
        }

        // Example: if only the cast tab reports changes, this runs with (true, false) and only the
        // cast is refreshed. With (false, false), updateCastAndCrew calls back false at once and
        // makes no request.
        updateCastAndCrew(castFragment.needsUpdateFromCore(), crewFragment.needsUpdateFromCore()) {
            callback(it)
        }
    }

    /**
     * This picks its list the same way as getEditTabsForCollectible, so index i titles the i-th
     * fragment. Example: index 3 is "Covers" for a movie but "Episodes" for a series, and an index
     * past the list's end throws.
     */
    override fun getEditTabTitle(index: Int, collectible: Collectible): String {
        val movie = collectible as? Movie ?: return ""

        return if (movie.episodes.isNotEmpty()) {
            TABS_SERIES[index].tabTitle
        } else {
            TABS_MOVIE[index].tabTitle
        }
    }

    override fun getAddTabTitle(index: Int, addIndex: Int): String {
        return TABS_MOVIE[index].tabTitle
    }

    /**
     * This returns false at once unless the current collectible is a Movie and at least one flag
     * is set. Otherwise it shows a progress dialog, runs the Core query on lifecycleScope and
     * calls back when the query ends.
     */
    fun updateCastAndCrew(shouldUpdateCast: Boolean, shouldUpdateCrew: Boolean, callback: (success: Boolean) -> Any?) {
        val movie = currentCollectible as? Movie
        // `!` and `&&` bind tighter than `||`, so this reads: no movie, or neither update
        // requested.
        if (movie == null || !shouldUpdateCast && !shouldUpdateCrew) {
            callback(false)
            return
        }

        // The parameters capture the preferred data language, the movie's Core IDs and the rating
        // region at call time; a null clzID is sent as an empty string.
        val searchParameters = CoreSearchParametersDetailsMovie(
            CoreSearchParametersBase(this, iapHelper, prefs),
            prefs.preferredDataLanguage.code, movie.clzID.orEmpty(), movie.clzMediaID,
            prefs.currentAudienceRatingRegion
        )

        IndeterminateProgressFragment.newInstance(
            "Update from Core",
            "Updating " + CLZStringUtils.concatWithSeparatorNotNull(
                if (shouldUpdateCast) "Cast" else "",
                if (shouldUpdateCrew) "Crew" else "",
                " and "
            ) + " from Core",
            false
        ) { }.show(supportFragmentManager, FRAGMENT_TAG_UPDATE_FROM_CORE_PROGRESS)

        // Because the coroutine is tied to the activity's lifecycle, destroying the activity
        // cancels it and the callback is then never called.
        lifecycleScope.launch {
            // The query suspends until Core answers. Afterwards the progress dialog is found by
            // its tag and dismissed with state loss allowed, since the activity may have saved its
            // state in the meantime.
            val connectUtilsMovie = QueryExecutor.mangledQuery(
                this@EditActivityMovies,
                AppConstantsMovies.CONNECT_UTIL_APP_NAME, prefs,
                searchParameters.searchUrlString, searchParameters.xmlQueryString,
                CoreSearch.CoreSearchResponseParser()
            )

            (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_UPDATE_FROM_CORE_PROGRESS) as? IndeterminateProgressFragment)?.dismissAllowingStateLoss()

            if (!connectUtilsMovie.isError) {
                val rootBookmark = VTDHelp.rootBookmarkForXMLString(connectUtilsMovie.result)
                val navigator = rootBookmark?.nav
                // The navigator must reach a movielist element and then a movie element; if either
                // step fails, nothing is updated.
                if (navigator != null && VTDHelp.toFC(navigator, "movielist") && VTDHelp.toFC(navigator, "movie")) {

                    // One bookmark is shared, so cast and crew are both read from the same movie
                    // element.
                    val movieBookmark = BookMark(navigator)
                    if (shouldUpdateCast) {
                        movie.updateCastFromCoreMovieBookMark(movieBookmark)
                    }
                    if (shouldUpdateCrew) {
                        movie.updateCrewFromCoreMovieBookMark(movieBookmark)
                    }
                } else {
                    Toast.makeText(this@EditActivityMovies, "Unable to parse detail XML", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this@EditActivityMovies, "Unable to connect to Core", Toast.LENGTH_LONG).show()
            }

            // Only a connection error gives false; a response that could not be parsed still
            // reports true, after its toast.
            callback(!connectUtilsMovie.isError)
        }
    }

    companion object {
        private const val FRAGMENT_TAG_UPDATE_FROM_CORE_PROGRESS = "FRAGMENT_TAG_UPDATE_FROM_CORE_PROGRESS"

        /**
         * Each entry pairs a tab's fragment class with the title shown for it.
         */
        private val TAB_INFO_MAIN = EditTabInfo(EditMainFragment::class.java, "Main")
        private val TAB_INFO_EDITION = EditTabInfo(EditEditionFragment::class.java, "Edition")
        private val TAB_INFO_PERSONAL = EditTabInfo(EditPersonalFragment::class.java, "Personal")
        private val TAB_INFO_LINKS = EditTabInfo(EditLinksFragment::class.java, "Links")
        private val TAB_INFO_COVERS = EditTabInfo(EditMovieCoversFragment::class.java, "Covers")
        private val TAB_INFO_EPISODES = EditTabInfo(EditEpisodesFragment::class.java, "Episodes")
        private val TAB_INFO_CAST = EditTabInfo(EditCastFragment::class.java, "Cast")
        private val TAB_INFO_CREW = EditTabInfo(EditCrewFragment::class.java, "Crew")

        /**
         * The list order is the tab order, and getEditTabTitle indexes into it.
         */
        private val TABS_MOVIE = listOf(TAB_INFO_MAIN, TAB_INFO_EDITION,
                                        TAB_INFO_PERSONAL, TAB_INFO_COVERS,
                                        TAB_INFO_CAST, TAB_INFO_CREW, TAB_INFO_LINKS)

        /**
         * Episodes is inserted after Personal, which shifts every later tab one place compared
         * with TABS_MOVIE.
         */
        private val TABS_SERIES = listOf(TAB_INFO_MAIN, TAB_INFO_EDITION,
                                         TAB_INFO_PERSONAL, TAB_INFO_EPISODES,
                                         TAB_INFO_COVERS, TAB_INFO_CAST,
                                         TAB_INFO_CREW, TAB_INFO_LINKS)
    }
}
