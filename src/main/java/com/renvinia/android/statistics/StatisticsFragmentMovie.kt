/*
 * Builds the movie statistics screen. On view creation it makes one card view per statistic and
 * hands them to the layout's StatisticsLayoutView, then loads data through StatisticsHelperMovie
 * in a lifecycle-bound coroutine. While loading, the hosting StatisticsActivity, if the host is
 * one, shows a loading indicator. Once initialize returns, the indicator is hidden and each card
 * is filled from the helper's lists. Tapping the genre, director, actor or release-year card puts
 * that full list in HorizontalBarStatisticsActivity's static VALUES before launching it.
 */
package com.renvinia.android.statistics

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.renvinia.R
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs
import com.renvinia.android.database.MovieDatabase
import kotlinx.coroutines.launch

class StatisticsFragmentMovie: StatisticsFragment() {

    private lateinit var database: MovieDatabase
    private lateinit var prefs: MoviePrefs
    private lateinit var statisticsHelper: StatisticsHelperMovie

    /**
     * Resolved once on first access and cached by lazy, a null result included; its first use is
     * in onViewCreated, after the view exists.
     */
    private val statisticsLayoutView: StatisticsLayoutView? by lazy {
        view?.findViewById<StatisticsLayoutView>(R.id.statisticsLayoutView)
    }

    private lateinit var totalsView: TotalsView
    private lateinit var recentPurchasesView: RecentPurchasesView
    private lateinit var moviesByGenreView: MoviesByGenreView
    private lateinit var moviesByDirectorView: MoviesByDirector
    private lateinit var moviesByImdbView: MoviesByImdb
    private lateinit var moviesBySeenItView: MoviesBySeenIt
    private lateinit var moviesByFormatView: MoviesByFormatView
    private lateinit var moviesByActorView: MoviesByActorView
    private lateinit var moviesByReleaseYearView: MoviesByReleaseYearView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Taken from the application singleton before super.onCreate, so both are set before
        // onViewCreated builds the helper from them.
        database = CLZApplicationMovies.instance.database
        prefs = CLZApplicationMovies.instance.prefs

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_statistics_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        totalsView = TotalsView(view.context)
        // The helper's lists are only filled by initialize() in the coroutine below.
        statisticsHelper = StatisticsHelperMovie(database, prefs)
        recentPurchasesView = RecentPurchasesView(view.context)
        moviesByGenreView = MoviesByGenreView(view.context)
        moviesByFormatView = MoviesByFormatView(view.context)
        moviesByDirectorView = MoviesByDirector(view.context)
        moviesByImdbView = MoviesByImdb(view.context)
        moviesBySeenItView = MoviesBySeenIt(view.context)
        moviesByActorView = MoviesByActorView(view.context)
        moviesByReleaseYearView = MoviesByReleaseYearView(view.context)

        // If the layout view is not found, the cards are still created and filled but never shown.
        statisticsLayoutView?.let {
            it.setContentViews(listOf(totalsView, moviesByFormatView, recentPurchasesView, moviesBySeenItView, moviesByImdbView, moviesByReleaseYearView, moviesByGenreView, moviesByDirectorView, moviesByActorView))
        }
        
        (activity as? StatisticsActivity)?.showLoading()
        // Runs on lifecycleScope's main dispatcher, so the card updates after initialize touch
        // views on the UI thread; the scope is cancelled when the fragment is destroyed.
        lifecycleScope.launch {
            statisticsHelper.initialize()

            (activity as? StatisticsActivity)?.hideLoading()
            // Totals read both the helper and prefs.
            totalsView.updateWithStatisticsHelper(statisticsHelper, prefs)
            recentPurchasesView.setMovies(statisticsHelper.recentPurchases)
            // Cards for long lists show only the first five entries in the helper's order, e.g. 12
            // genres show five and 3 genres show all three; format, IMDb and seen-it lists are
            // passed whole.
            moviesByGenreView.setGraphValues(statisticsHelper.moviesByGenre.take(5))
            moviesByFormatView.setGraphValues(statisticsHelper.moviesByFormat)
            moviesByDirectorView.setGraphValues(statisticsHelper.moviesByDirector.take(5))
            moviesByImdbView.setGraphValues(statisticsHelper.moviesByImdb)
            moviesBySeenItView.setGraphValues(statisticsHelper.moviesBySeenIt)
            moviesByActorView.setGraphValues(statisticsHelper.moviesByActor.take(5))
            moviesByReleaseYearView.setGraphValues(statisticsHelper.moviesByReleaseYear.take(5))
        }

        moviesByReleaseYearView.setOnClickListener {
            // The full list goes through this static field, while the launch input carries only
            // the card's title text.
            HorizontalBarStatisticsActivity.VALUES = statisticsHelper.moviesByReleaseYear
            horizontalBarStatisticsActivityLauncher.launch(HorizontalBarStatisticsActivityInput(moviesByReleaseYearView.topBarTitleText()))
        }

        moviesByGenreView.setOnClickListener {
            HorizontalBarStatisticsActivity.VALUES = statisticsHelper.moviesByGenre
            horizontalBarStatisticsActivityLauncher.launch(HorizontalBarStatisticsActivityInput(moviesByGenreView.topBarTitleText()))
        }

        moviesByDirectorView.setOnClickListener {
            HorizontalBarStatisticsActivity.VALUES = statisticsHelper.moviesByDirector
            horizontalBarStatisticsActivityLauncher.launch(HorizontalBarStatisticsActivityInput(moviesByDirectorView.topBarTitleText()))
        }

        moviesByActorView.setOnClickListener {
            HorizontalBarStatisticsActivity.VALUES = statisticsHelper.moviesByActor
            horizontalBarStatisticsActivityLauncher.launch(HorizontalBarStatisticsActivityInput(moviesByActorView.topBarTitleText()))
        }

        recentPurchasesView.setOnClickListener {
            // Opens the list screen with no extras attached to the intent.
            startActivity(Intent(requireContext(), MovieListStatisticsActivity::class.java))
        }
    }
}
