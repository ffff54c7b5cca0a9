/*
 * Exercises the main list's selection menu: each test seeds three movies in @Before, launches the
 * main screen, selects titles by tapping them, and opens the menu to check which actions it lists.
 * Remove, duplicate and move are checked through the list on screen, the Movie rows, the deletion
 * records and the folder counts. Actions behind the licence gate need licence("subscribed") set
 * first; without it, Remove opens WelcomeActivityMovie instead.
 */
package com.renvinia.android.activity

import com.renvinia.android.entity.Movie
import com.renvinia.android.freemode.WelcomeActivityMovie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The selection menu (list selection mode and the detail page's menu button) and its offline actions. */
class SelectionMenuTest : MainScreenTest() {

    /**
     * Heat is the only Crime movie, while the other two share the Sci-Fi genre and the same actor;
     * the folder counts and title lists checked below rely on this split.
     */
    @Before fun threeMovies() {
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver")
        addMovie("Aliens", 1986, "Sci-Fi", "Sigourney Weaver")
    }

    /**
     * Selection mode is turned on by the toolbar button first, so the taps that follow pick titles
     * instead of opening them.
     */
    private fun select(vararg titles: String) { tap("phone_toolbar_selection_button"); titles.forEach { tap(it) } }

    /**
     * The first text1 row of the menu is its heading with the count and the prompt, so dropping it
     * leaves only the action names.
     */
    private fun menuOptions() = texts("text1").drop(1)

    private fun movies(): List<Movie> = db.getDaoForClass(Movie::class.java).queryForAll()

    /**
     * Pairs each folder name with its count by position, which holds only while both text lists
     * have the same order and length.
     */
    private fun folderItems() = texts("text1").zip(texts("text2"))

    @Test fun theMenuOffersWhatTheSelectionAllows() {
        licence("subscribed")
        launch()
        tap("phone_toolbar_selection_button")
        assertEquals(listOf("Tap to select"), texts("numSelectedTextView"))
        assertFalse(view("selectionMenuButton").isEnabled)

        // With two movies selected, the heading counts them and the submit entry is missing from
        // the list.
        tap("Alien"); tap("Heat"); tap("selectionMenuButton")
        assertEquals("2 movies selected.\nSelect your action:", texts("text1").first())
        assertEquals(listOf("Edit", "Duplicate", "Remove", "Update IMDb ratings/votes", "Update from Core"), menuOptions())

        // Tapping Heat again deselects it and leaves only Alien, and the submit entry appears, so
        // it is offered for a single selected movie.
        back(); tap("Heat"); tap("selectionMenuButton")
        assertEquals(listOf("Edit", "Duplicate", "Remove", "Update IMDb ratings/votes", "Update from Core", "Submit to Core"), menuOptions())

        // Closing the action mode clears the selection; Aliens then opens its detail page, whose
        // action button offers the same menu for that one movie but without Edit.
        back(); tap("action_mode_close_button"); tap("Aliens"); tap("actionButton")
        assertEquals("Select your action:", texts("text1").first())
        assertEquals(listOf("Duplicate", "Remove", "Update IMDb ratings/votes", "Update from Core", "Submit to Core"), menuOptions())
    }

    @Test fun removingTwoLeavesOneAndTheirTombstonesForSync() {
        licence("subscribed")
        // The connectHash of each movie is read before launch, so the deletion records can later
        // be matched against the same hashes.
        val hashes = movies().associate { it.title to it.connectHash }
        launch()
        // With the folder field set to Genre, back() later returns to the folder list, where the
        // per-genre counts after removal can be checked.
        drawer("Select Folder Field"); tap("Genre"); tap("[All Movies]")
        select("Alien", "Heat")
        tap("selectionMenuButton"); tap("Remove")
        assertEquals(listOf("Are you sure you want to remove 2 movies?"), texts("message"))
        // This second Remove is the confirm button of the dialog whose message was just checked.
        tap("Remove")

        assertEquals(listOf("Aliens"), texts("listviewitemtitle"))
        assertEquals(listOf("Aliens"), movies().map { it.title })
        // Each removed movie leaves its hash in deletedGUIDs, and the removed row can still be
        // fetched by that hash, so a later sync can send both deletions.
        assertEquals(setOf(hashes["Alien"], hashes["Heat"]), db.deletedGUIDs.toSet())
        assertEquals("Heat", db.getDeletedItemForGUID(hashes["Heat"]).title)
        back()
        // With only Aliens left, [All Movies] and Sci-Fi each count 1 and no Crime folder remains.
        assertEquals(listOf("[All Movies]" to "1", "Sci-Fi" to "1"), folderItems())
    }

    @Test fun unpaidOrCancelledARemoveRemovesNothing() {
        // No licence is set here, so Remove leads to the welcome screen instead of the confirm
        // dialog.
        launch()
        select("Heat")
        tap("selectionMenuButton"); tap("Remove")
        assertTrue(top is WelcomeActivityMovie)

        back()
        licence("subscribed")
        select("Heat")
        // Cancel on the confirm dialog must leave all three rows in place and write no deletion
        // record.
        tap("selectionMenuButton"); tap("Remove"); tap("Cancel")
        assertEquals(3, movies().size)
        assertTrue(db.deletedGUIDs.isEmpty())
    }

    @Test fun aDuplicateShowsAsASecondCopyWithTheSameCast() {
        licence("subscribed")
        launch()
        select("Heat")
        // The first Duplicate is the menu entry and the second confirms it.
        tap("selectionMenuButton"); tap("Duplicate"); tap("Duplicate")

        assertEquals(listOf("Alien", "Aliens", "Heat", "Heat"), texts("listviewitemtitle"))
        val copies = movies().filter { it.title == "Heat" }
        // The copy gets a connectHash of its own, so the two Heat rows count as separate movies.
        assertEquals(2, copies.map { it.connectHash }.distinct().size)
        tap("#4")
        // The page of the opened row must begin with the copied title and year and list the
        // original's cast.
        assertTrue(page(), page().startsWith("Heat (1995)") && "Cast Al Pacino" in page())
    }

    @Test fun aMovedMovieShowsOnlyInTheOtherCollection() {
        licence("subscribed")
        val shelf = addCollection("Shelf")
        launch()
        select("Heat")
        // Shelf exists before launch, so the move dialog can offer it as the target collection.
        tap("selectionMenuButton"); tap("Move to other collection"); tap("Shelf")

        waitFor { texts("listviewitemtitle").size == 2 } // the list is read again on a thread of its own
        assertEquals(listOf("Alien", "Aliens"), texts("listviewitemtitle"))
        // Tapping Shelf in the collections bar makes it the current collection in prefs, and the
        // list then holds only the moved movie.
        tap("Shelf")
        assertEquals(shelf, prefs.currentCollectionHash)
        assertEquals(listOf("Heat"), texts("listviewitemtitle"))
    }
}
