/*
 * Drives the manual-add screen, opened from the drawer, through EditScreenTest's helpers, which
 * find views by text or id: a complete add, pre-fill defaults, a refused save with no title, and
 * leaving an unsaved movie. Each test sets the subscribed licence right after launch.
 */
package com.renvinia.android.edit

import com.renvinia.android.activity.MainMovies
import com.renvinia.android.entity.Genre
import com.renvinia.android.entity.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AddManuallyTest : EditScreenTest() {

    @Test fun aMovieAddedByHandWithAGenreFromTheListAndANewActorShowsInTheListAndOnItsPage() {
        // An earlier movie supplies the existing genre Crime and an actor, and gives the list a
        // second title.
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        launch(); licence("subscribed")
        drawer("Add Movie Manually")
        type("Title", "Alien"); type("yearEditText", "1979")
        tapIn("Genre", "Add"); tap("Crime"); tap("Apply")
        tap("Cast"); tap("addActorButton")
        type("searchTextInputEditText", "Sigourney Weaver"); wait(2500) // the search runs once typing pauses; the way out shows later
        // The search offers nobody to pick, so the actor is added by hand from the typed name.
        tap("cantFindTextView"); tap("addPersonButton")
        tap("add_manually_save")

        assertTrue(top is MainMovies)
        assertEquals(listOf("Movie added"), texts("snackbar_text"))
        // The list is ordered by title, Alien before Heat.
        assertEquals(listOf("Alien", "Heat"), texts("listviewitemtitle"))
        tap("Alien")
        val page = page()
        assertTrue(page, page.startsWith("Alien (1979)") && "Cast Sigourney Weaver" in page && "Genre Crime" in page)
        assertEquals(1, db.getDaoForClass(Genre::class.java).queryForAll().count { it.displayName == "Crime" }) // picked, not made again
    }

    @Test fun theDefaultsFromThePreFillSettingsComeIntoTheNewMovie() {
        db.getOrInsertLookUpItem(Location::class.java, "Shelf A"); prefs.prefillLocation = "Shelf A" // as the pre-fill screen keeps it
        launch(); licence("subscribed")
        drawer("Add Movie Manually")
        // The location field is on the Personal tab.
        type("Title", "Night Train"); tap("Personal")
        assertEquals("Shelf A", (view("Location") as android.widget.EditText).text.toString())
        tap("add_manually_save")
        assertEquals("Shelf A", movie("Night Train").locationString)
    }

    @Test fun addingWithoutATitleGetsTheScreensMessageAndAddsNothing() {
        launch(); licence("subscribed")
        drawer("Add Movie Manually")
        type("yearEditText", "1979")
        tap("add_manually_save")
        // The screen stays open and the database is untouched.
        assertTrue(top is EditActivityMovies)
        assertEquals(listOf("Please enter a title before saving"), texts("snackbar_text"))
        assertEquals(0L, db.totalNumberOfCollectibles)
    }

    @Test fun leavingAnUnaddedMovieAsksFirstAndAddsNothing() {
        launch(); licence("subscribed")
        drawer("Add Movie Manually")
        back() // nothing typed: leaves at once
        assertTrue(top is MainMovies)

        drawer("Add Movie Manually")
        type("Title", "Alien")
        // No keeps the screen open; Yes leaves without adding the movie.
        back(); tap("No")
        assertTrue(top is EditActivityMovies)
        back(); tap("Yes")
        assertTrue(top is MainMovies)
        assertEquals(0L, db.totalNumberOfCollectibles)
    }
}
