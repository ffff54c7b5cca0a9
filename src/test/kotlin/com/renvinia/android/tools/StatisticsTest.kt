/*
 * Tests the statistics screens through the tools-screen harness, starting from the four movies
 * that the @Before method adds. Each test first changes the database, saving every change before
 * launch(), then opens Statistics from the drawer and reads the cards on screen. A card is found
 * through the StatisticsCell that holds its title. Its bar graph is read as alternating label and
 * count texts, and its pie chart as "label=value" strings. Tapping a card opens its full screen,
 * which top then holds.
 */
package com.renvinia.android.tools

import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.PieChart
import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.statistics.HorizontalBarStatisticsActivity
import com.renvinia.android.statistics.MovieListStatisticsActivity
import com.renvinia.android.statistics.StatisticsActivityMovie
import com.renvinia.android.statistics.StatisticsCell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StatisticsTest : ToolsScreenTest() {

    @Before fun movies() = fourMovies()

    /**
     * Walks up from the view showing title until it reaches the enclosing StatisticsCell, so later
     * lookups stay inside that one card.
     */
    private fun cell(title: String): StatisticsCell { var v: View = view(title); while (v !is StatisticsCell) v = v.parent as View; return v }

    /** The texts of a bar graph card or screen: title, count, title, count... */
    private fun bars(root: View) = all(root).filter { it.isShown && it is TextView && it.parent.javaClass.simpleName == "LinearLayout" && it.parent.parent.javaClass.simpleName == "Bar" }
        .map { (it as TextView).text.toString() }

    /**
     * Requires exactly one PieChart in the card; each entry's value is truncated to an Int, giving
     * strings such as "Blu-ray=2".
     */
    private fun slices(title: String) = all(cell(title)).filterIsInstance<PieChart>().single().data.dataSet.entries.map { "${it.label}=${it.value.toInt()}" }

    /**
     * Replaces the movie's whole format list and saves it.
     */
    private fun setFormats(title: String, vararg formats: String) {
        val movie = db.getCollectible(idOf(title)) as Movie
        movie.setFormats(formats.toList()); db.saveCollectibleChanges(movie)
    }

    @Test fun statisticsShowTheTotalsAndTheCardsListTheirMovies() {
        setFormats("Alien", "Blu-ray"); setFormats("Aliens", "Blu-ray"); setFormats("Heat", "DVD")
        launch()
        drawer("Statistics")
        assertTrue(top is StatisticsActivityMovie)
        assertEquals(listOf("4 movies"), texts("totalMoviesTextView"))
        assertEquals(listOf("Crime", "2", "Sci-Fi", "2"), bars(cell("Movies by genre")))
        // Fargo gets no format here, so the chart holds only three of the four movies.
        assertEquals(listOf("Blu-ray=2", "DVD=1"), slices("Movies by format"))

        tap("Movies by genre")
        assertTrue(top is HorizontalBarStatisticsActivity)
        assertEquals(listOf("Crime", "2", "Sci-Fi", "2"), bars(top.window.decorView))
        back()

        tap("Most recent additions")
        assertTrue(top is MovieListStatisticsActivity)
        assertEquals(listOf("Alien", "Aliens", "Fargo", "Heat"), texts("title").sorted())
    }

    @Test fun onlyMoviesInTheCurrentCollectionThatAreOwnedCount() {
        // Neither this wish-list movie nor Cars, which sits in another collection, is counted, so
        // the totals stay at four.
        addMovie("Up", 2009, "Animation", status = CollectionStatus.ON_WISH_LIST)
        addMovie("Cars", 2006, "Animation", collectionHash = addCollection("Shelf"))
        launch()
        drawer("Statistics")
        assertEquals(listOf("4 movies"), texts("totalMoviesTextView"))
        assertEquals(listOf("Crime", "2", "Sci-Fi", "2"), bars(cell("Movies by genre")))
    }

    @Test fun cardsShowTheFiveLargestAndTheFullListShowsAll() {
        for ((i, genre) in listOf("Drama", "War", "Western", "Horror").withIndex()) addMovie("Extra $i", 2000 + i, genre)
        addMovie("Extra 9", 2009, "Drama")
        setFormats("Alien", "Blu-ray"); setFormats("Aliens", "Blu-ray"); setFormats("Heat", "DVD"); setFormats("Fargo", "VHS")
        setFormats("Extra 0", "4K UHD"); setFormats("Extra 1", "LaserDisc"); setFormats("Extra 2", "HD DVD"); setFormats("Extra 3", "Digital")
        launch()
        drawer("Statistics")
        // The even indices keep the labels. The counts are Crime 2, Drama 2, Sci-Fi 2, Horror 1,
        // War 1 and Western 1, and the card drops Western as the sixth.
        assertEquals(listOf("Crime", "Drama", "Sci-Fi", "Horror", "War"), bars(cell("Movies by genre")).filterIndexed { i, _ -> i % 2 == 0 })
        val formatSlices = slices("Movies by format")
        assertEquals(listOf("Blu-ray=2"), formatSlices.take(1))
        // Six slices are five formats plus "Other".
        assertEquals(6, formatSlices.size)
        assertEquals("Other=2", formatSlices.last()) // seven formats: the two smallest make "Other"

        tap("Movies by genre")
        // The full screen keeps the sixth genre, Western.
        assertEquals(listOf("Crime", "Drama", "Sci-Fi", "Horror", "War", "Western"), bars(top.window.decorView).filterIndexed { i, _ -> i % 2 == 0 })
    }
}
