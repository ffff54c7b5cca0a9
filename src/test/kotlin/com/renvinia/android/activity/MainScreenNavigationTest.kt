/*
 * Exercises main-screen jobs on four stored movies, with Dune the only one on the wish list. These
 * jobs are the toolbar status filter, multi-level folders, folder sorting, shake and shuffle
 * picks, sorting inside a folder, switching collection and the tablet layout. Helpers read folder
 * rows, the title of the page shown and the check marks in the filter's popup, and they send
 * accelerometer events to the app's listeners.
 */
package com.renvinia.android.activity

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.folder.FolderItemSortOption
import com.renvinia.android.util.getNavigationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Main-screen jobs beside those in FolderTest, SortAndCollectionsTest and BrowseTest. */
class MainScreenNavigationTest : MainScreenTest() {

    @Before fun fourMovies() {
        addMovie("Heat", 1995, "Crime")
        addMovie("Alien", 1979, "Horror")
        addMovie("Aliens", 1986, "Horror")
        addMovie("Dune", 2021, "Sci-Fi", status = CollectionStatus.ON_WISH_LIST)
    }

    /**
     * Empty name texts are dropped before they are paired with the counts in text2 by position.
     */
    private fun folderItems() = texts("text1").filter { it.isNotEmpty() }.zip(texts("text2"))
    /**
     * The page text starts with "Title (Year)", so "Aliens (1986) ..." gives "Aliens".
     */
    private fun shownTitle() = page().substringBefore(" (")

    /** Opens the status drop-down of the toolbar and taps [entry]; returns the rows that showed a check mark. */
    private fun filter(entry: String): List<String> {
        view("phone_toolbar_spinner").performClick(); settle()
        // The drop-down opens in a popup window outside the activity's views, so its single
        // ListView is found through Robolectric's latest popup.
        val list = all(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<ListView>().single()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Read before the click, so the result is the check state as it was before this pick.
        val checked = rows.filter { all(it).any { v -> v.isShown && v.id == com.renvinia.R.id.checkedImageView } }.map { texts(it) }
        // A row's text is all its TextViews joined; no exact match gives -1, and rows[-1] then
        // throws.
        val pos = rows.indexOfFirst { texts(it) == entry }
        list.performItemClick(rows[pos], pos, list.getItemIdAtPosition(pos)); follow()
        return checked
    }

    private fun texts(row: View) = all(row).filterIsInstance<android.widget.TextView>().joinToString { it.text }

    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Sensor timestamps are in nanoseconds; each event moves this clock on by 50 ms.
     */
    private var clock = 1_000_000_000L

    /** Half a second of strong movement, as the accelerometer reports a shake. */
    private fun shake() {
        val accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).single()
        // also hands out the old value before adding, so the 12 events span 550 ms, from clock to
        // clock + 550,000,000.
        repeat(12) { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(floatArrayOf(20f, 20f, 20f)).setTimestamp(clock.also { clock += 50_000_000L }).build()) }
        follow()
    }

    @Test fun theStatusFilterShowsOnlyThatStatusAndIsStillSetAtTheNextStart() {
        launch()
        assertEquals(listOf("Alien", "Aliens", "Dune", "Heat"), texts("listviewitemtitle"))

        filter("On Wish List")
        assertEquals(listOf("Dune"), texts("listviewitemtitle"))

        closeApp(); launch()
        // After the restart the spinner still selects entry 3, the wish-list filter picked before.
        assertEquals(3, (view("phone_toolbar_spinner") as Spinner).selectedItemPosition)
        assertEquals(listOf("Dune"), texts("listviewitemtitle"))
        // The rows that were checked before the tap show that the filter was restored, not reset.
        assertEquals(listOf("On Wish List"), filter("All Movies"))
        assertEquals(listOf("Alien", "Aliens", "Dune", "Heat"), texts("listviewitemtitle"))
    }

    @Test fun theStatusFilterAlsoCountsInTheFolders() {
        launch()
        drawer("Select Folder Field"); tap("Genre")
        filter("In Collection")
        // With In Collection only, Dune drops out: [All Movies] counts 3 instead of 4 and Sci-Fi
        // has no row.
        assertEquals(listOf("[All Movies]" to "3", "Crime" to "1", "Horror" to "2"), folderItems())
    }

    @Test fun aMultiLevelFolderSetOpensLevelByLevel() {
        launch()
        drawer("Select Folder Field"); tap("Genre / Seen It")
        // The first level counts all four movies under [All]; opening Horror shows its second
        // level, where both Horror movies are Not Seen.
        assertEquals(listOf("[All]" to "4", "Crime" to "1", "Horror" to "2", "Sci-Fi" to "1"), folderItems())

        tap("Horror")
        assertEquals(listOf("[All Movies]" to "2", "Not Seen" to "2"), folderItems())
        tap("Not Seen")
        assertEquals(listOf("Alien", "Aliens"), texts("listviewitemtitle"))

        // The first back leaves the movie list for the second level, and the second back returns
        // to the first level.
        back(); back()
        assertEquals("[All]", texts("text1").first())
    }

    @Test fun theFoldersSortByCountOrByNameAndKeepTheChoice() {
        launch()
        drawer("Select Folder Field"); tap("Genre")
        val byNameOrCount = view("folderSortSegmentedControl") as ViewGroup

        // Child 1 sorts by count: Horror (2) comes before Crime and Sci-Fi (1 each), and [All
        // Movies] stays on top.
        byNameOrCount.getChildAt(1).performClick(); follow()
        assertEquals(listOf("[All Movies]", "Horror", "Crime", "Sci-Fi"), texts("text1"))
        assertEquals(FolderItemSortOption.QUANTITY, prefs.currentFolderSortOption)

        byNameOrCount.getChildAt(0).performClick(); follow()
        assertEquals(listOf("[All Movies]", "Crime", "Horror", "Sci-Fi"), texts("text1"))
    }

    @Test fun shakingOnAMoviePageMovesToAnotherMovieButNotTwiceWithinASecond() {
        // The accelerometer is added before launch, so shake() finds exactly one and the app can
        // listen to it.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        launch()
        drawer("Select Folder Field"); tap("Genre"); tap("Horror")
        // Opens a random movie from the open Horror folder, which holds Alien and Aliens.
        tap("pickRandomCollectibleImageButton")
        val first = shownTitle()

        shake()
        val second = shownTitle()
        assertNotEquals(first, second)
        assertTrue(second in listOf("Alien", "Aliens"))
        // A second shake within a second leaves the page as it is. The real 1.1 s sleep passes
        // that gap, and with two movies the next pick returns to the first.
        shake()
        assertEquals(second, shownTitle())

        Thread.sleep(1100); shake()
        assertEquals(first, shownTitle())
    }

    @Test fun shufflingOnTheFolderListPicksFromTheFilteredCollection() {
        launch()
        filter("On Wish List")
        drawer("Select Folder Field"); tap("Genre")
        repeat(3) {
            // Only Dune passes the wish-list filter, so every pick must show it; passTime lets one
            // second of looper time pass first.
            tap("pickRandomCollectibleImageButton"); passTime(1000)
            assertEquals("Dune", shownTitle())
            back()
        }
    }

    @Test fun aSortPickedInsideAFolderReordersItsMoviesAndTheSortScreenThenListsItFirst() {
        launch()
        drawer("Select Folder Field"); tap("Genre"); tap("Horror")
        tap("sortButton"); tap("Release Date"); tap("Newest First"); passTime(500)
        assertEquals(listOf("Aliens", "Alien"), texts("listviewitemtitle"))

        tap("sortButton")
        // Reopened, the sort screen lists the chosen field first, with only its chosen direction
        // as a leftButton.
        assertEquals("Release Date", texts("titleTextView").first())
        assertEquals(listOf("Newest First"), views("leftButton").map { (it as android.widget.TextView).text.toString() })
    }

    @Test fun theCollectionsMenuSwitchesCollectionAndLeavesTheOpenFolder() {
        val shelf = addCollection("Shelf")
        addMovie("Up", 2009, "Animation", collectionHash = shelf)
        addMovie("Saw", 2004, "Horror", collectionHash = shelf)
        launch()
        drawer("Select Folder Field"); tap("Genre"); tap("Horror")

        tap("collectionsBarMenuButton")
        // Switching collection clears the navigation steps and counts folders from Shelf's two
        // movies only.
        tap("Shelf")
        assertEquals(shelf, prefs.currentCollectionHash)
        assertEquals(listOf("[All Movies]" to "2", "Animation" to "1", "Horror" to "1"), folderItems())
        assertEquals(0, prefs.getNavigationState().navigationSteps.size)
    }

    /**
     * The xlarge-land qualifier gives the tablet layout; with no filter set, [All Movies] counts
     * all four movies beside Horror's list.
     */
    @Test @Config(qualifiers = "xlarge-land")
    fun onATabletAFolderShowsItsMoviesBesideTheFoldersAndShufflesAmongThem() {
        launch()
        drawer("Select Folder Field"); tap("Genre"); tap("Horror")
        assertEquals(listOf("[All Movies]" to "4", "Crime" to "1", "Horror" to "2", "Sci-Fi" to "1"), folderItems())
        assertEquals(listOf("Alien", "Aliens"), texts("listviewitemtitle"))

        tap("pickRandomCollectibleImageButton")
        assertTrue(shownTitle() in listOf("Alien", "Aliens"))
    }
}
