/*
 * Tests the selection menu's and the drawer's online jobs against the catalogue: updating movies
 * from it, fetching IMDb ratings with a report that is kept, and submitting a movie together with
 * its cover. Movies are stored directly through addMovie and db. linked() writes the catalogue's
 * movie and edition ids onto a movie, and those ids decide whether an update can touch it. Each
 * test launches the app, selects titles with select(), runs a job through menu() or the drawer,
 * and waits for the job's message or screen. It then reads the results back with movie().
 */
package com.renvinia.android.activity

import android.widget.RadioButton
import com.renvinia.android.coreupdatesettings.CoreUpdateSettingsActivity
import com.renvinia.android.coreupdatesettings.CoreUpdateSettingsActivityMovie
import com.renvinia.android.database.CoreUpdateSetting
import com.renvinia.android.entity.Movie
import com.renvinia.android.main.ValueUpdateReportActivityMovies
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

/** The selection menu's and the drawer's online jobs, through the catalogue stand-in: update, IMDb ratings and report, submit. */
class CatalogueUpdateTest : MainScreenTest() {

    @Before fun behindTheGate() { licence("subscribed"); catalogue.reset() }

    /** A movie stored with the catalogue's movie and edition ids on it, as an add from the catalogue leaves it. */
    private fun linked(title: String, year: Int, id: String, media: String) =
        addMovie(title, year, "Comedy", "Ada Marlowe").apply { clzID = id; clzMediaID = media; db.saveCollectibleChanges(this) }

    /**
     * Reads the movie again from the database by id, so assertions see what the job saved rather
     * than the object the test holds.
     */
    private fun movie(stored: Movie) = db.getCollectible(stored.id) as Movie

    /**
     * Entering selection mode first makes each title tap select the movie instead of opening it.
     */
    private fun select(vararg titles: String) { tap("phone_toolbar_selection_button"); titles.forEach { tap(it) } }

    private fun menu(option: String) { tap("selectionMenuButton"); tap(option) }

    @Test fun anUpdateFromTheCatalogueChangesWhatTheSettingsReplaceAndKeepsTheRest() {
        // Lantern Street is linked and already has a format. Heat has no catalogue ids, so it is
        // the movie reported as skipped.
        val lantern = linked("Lantern Street", 1951, "2001", "3011").apply { setFormats(listOf("Blu-ray")); db.saveCollectibleChanges(this) }
        val heat = addMovie("Heat", 1995, "Crime", "Al Pacino")
        launch()
        select("Lantern Street", "Heat"); menu("Update from Core")
        assertTrue(top is CoreUpdateSettingsActivityMovie)
        val genres = all().filterIsInstance<CoreUpdateSettingsActivity.SettingCell>().single { it.setting.title == "Genres" }
        // Only the Genres setting is switched to Replace. The other settings keep what they had.
        all(genres).filterIsInstance<RadioButton>().single { it.text == "Replace" }.performClick()
        tap("Update")

        waitFor { texts("message").isNotEmpty() }
        assertEquals(listOf("1 movie updated.\n1 skipped (not linked to Core)."), texts("message"))
        // Replace swaps the stored Comedy for the catalogue's genres. The format set before the
        // update is kept, and the empty plot is filled.
        assertEquals(listOf("Crime", "Drama"), movie(lantern).genreStringList)
        assertEquals(listOf("Blu-ray"), movie(lantern).formatStringList)
        assertTrue(movie(lantern).plot.startsWith("A night-shift detective"))
        assertEquals(listOf("Crime"), movie(heat).genreStringList)
        // The choices made on the settings screen are saved: Genres as REPLACE, and Formats left
        // at UPDATE_IF_EMPTY.
        assertEquals(CoreUpdateSetting.REPLACE, prefs.coreUpdateSettingGenre)
        assertEquals(CoreUpdateSetting.UPDATE_IF_EMPTY, prefs.coreUpdateSettingFormat)
    }

    @Test fun withTheSettingsScreenOffAnUpdateAsksFirst() {
        // With this setting off, the job skips the settings screen and asks for confirmation in a
        // dialog instead.
        prefs.showCoreUpdateSettings = false
        val copper = linked("Copper Valley Express", 1949, "2003", "3031")
        launch()
        select("Copper Valley Express"); menu("Update from Core")
        assertEquals(listOf("Are you sure you want to update 1 movie?"), texts("message"))
        tap("Cancel")
        // Cancel leaves the movie untouched. The plot may be null, so null is compared as an empty
        // string.
        assertEquals("", movie(copper).plot ?: "")

        menu("Update from Core"); tap("Update")
        waitFor { texts("message") == listOf("1 movie updated.") }
        // The saved settings apply without the screen: the genres keep Comedy, and the empty
        // format gets the catalogue's DVD.
        assertEquals(listOf("Comedy"), movie(copper).genreStringList)
        assertEquals(listOf("DVD"), movie(copper).formatStringList)
    }

    @Test fun imdbRatingsTakeTheCataloguesValuesAndTheReportIsKeptToReadAgain() {
        // Giving Lantern Street a rating and votes beforehand lets the report show an old value
        // and a vote delta.
        val lantern = linked("Lantern Street", 1951, "2001", "3011").apply { imdbRating = "5.0"; numberOfImdbVotes = 100; db.saveCollectibleChanges(this) }
        linked("Copper Valley Express", 1949, "2003", "3031")
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        launch()
        drawer("Update IMDb Ratings")

        waitFor { top is ValueUpdateReportActivityMovies }
        // The catalogue's 7.2 rating and 4810 votes replace the stored 5.0 and 100.
        assertEquals("7.2" to 4810, movie(lantern).imdbRating to movie(lantern).numberOfImdbVotes)
        assertEquals(listOf("Copper Valley Express", "Lantern Street"), texts("titleTextView"))
        assertEquals(listOf("6.4", "7.2"), texts("newRatingTextView"))
        // Copper Valley Express had no rating, so its old rating shows empty. Heat is not linked
        // and does not appear in the report at all.
        assertEquals(listOf("", "5.0"), texts("oldRatingTextView"))

        // Closing the app and launching it again shows that the report is stored, not only held by
        // the screen.
        closeApp()
        launch()
        drawer("View Last Update Report")
        assertEquals(listOf("2 movies updated from IMDb"), texts("totalUpdatedTextView").map { it.substringBefore(" on") })
        tap("Votes")
        assertEquals(listOf("Lantern Street", "Copper Valley Express"), texts("titleTextView"))
        // Sorted by votes: Lantern Street gained 4810 − 100 = 4,710 votes, and Copper Valley
        // Express gained 1,390 from 0. Both are shown with a plus sign and a thousands separator.
        assertEquals(listOf("+4,710", "+1,390"), texts("deltaNumVotesTextView"))
    }

    @Test fun theMenusImdbUpdateTakesOnlyTheSelectedAndSaysWhenNothingChanged() {
        linked("Lantern Street", 1951, "2001", "3011")
        val copper = linked("Copper Valley Express", 1949, "2003", "3031")
        launch()
        select("Lantern Street"); menu("Update IMDb ratings/votes")
        waitFor { top is ValueUpdateReportActivityMovies }
        assertEquals(listOf("Lantern Street"), texts("titleTextView"))
        // The unselected movie still has 0 votes, so the job took only the selection.
        assertEquals(0, movie(copper).numberOfImdbVotes)

        back()
        // The second run over the same movie finds its rating already stored, so no report opens
        // and a message says nothing changed.
        select("Lantern Street"); menu("Update IMDb ratings/votes")
        waitFor { texts("message").isNotEmpty() }
        assertEquals(listOf("Movie up to date. Nothing updated."), texts("message"))
    }

    @Test fun aSubmittedMovieArrivesWithItsCoverAndItsPageOpens() {
        // These bytes become the cover file, and the upload checked below must carry them
        // unchanged.
        val cover = File(app.cacheDir, "heat.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)) }
        addMovie("Heat", 1995, "Crime", "Al Pacino").apply { setFrontCoverFile(cover, true, 0, app.filePathHelper); db.saveCollectibleChanges(this) }
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver")
        launch()
        select("Heat"); menu("Submit to Core")

        // This waits until an intent that leaves the app is recorded in outside; its data must be
        // the page of the new submission.
        waitFor { outside.isNotEmpty() }
        val submission = catalogue.submissions().single()
        assertEquals("Heat", submission.title)
        assertEquals("https://core.vendor.example/movies/submissions/" + submission.id, outside.single().dataString)
        val upload = catalogue.uploads().single()
        // The upload is tied to the submission by its id and is marked as the front cover.
        assertEquals(submission.id to "front", upload.submitId to upload.coverType)
        assertArrayEquals(cover.readBytes(), upload.data)
    }

    @Test fun anUpdateFromTheCatalogueGivesAMovieWithoutDiscsOneDisc() {
        prefs.showCoreUpdateSettings = false
        linked("Copper Valley Express", 1949, "2003", "3031")
        launch()
        select("Copper Valley Express"); menu("Update from Core"); tap("Update")
        waitFor { texts("message") == listOf("1 movie updated.") }
        // Counts the disc table's rows directly because no view shows them. The one row exists
        // only because the update added a disc.
        assertEquals(1L, db.helper.readableDatabase.compileStatement("SELECT COUNT(*) FROM disc").simpleQueryForLong())
    }
}
