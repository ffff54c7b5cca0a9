/*
 * Checks the main list over three stored movies: their order by title, the list, card and image
 * modes, the detail page and the shuffle button. The movies are added before each test and the app
 * is launched afterwards, so every test starts with the same three rows. Those rows show sorted as
 * Alien, Aliens, Heat, whatever order they were added in.
 */
package com.renvinia.android.activity

import com.renvinia.android.fragment.GreedoLayoutCell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class BrowseTest : MainScreenTest() {

    @Before fun threeMovies() {
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver")
        addMovie("Aliens", 1986, "Sci-Fi", "Sigourney Weaver")
    }

    @Test fun theCollectionShowsByTitleAsAListAsCardsAndAsImages() {
        launch()
        // The movies went in as Heat, Alien, Aliens; the list sorts them by title, and the years
        // follow the same order.
        assertEquals(listOf("Alien", "Aliens", "Heat"), texts("listviewitemtitle"))
        assertEquals(listOf("1979", "1986", "1995"), texts("year"))
        assertEquals(listOf("3 movies"), texts("totalsTextView"))

        tap("changeViewButton"); tap("Cards")
        assertEquals(listOf("Alien", "Aliens", "Heat"), texts("topTextView"))

        tap("changeViewButton"); tap("Images")
        // The image mode shows GreedoLayoutCell views rather than titles, so counting the shown
        // cells checks that all three movies appear.
        assertEquals(3, all().filterIsInstance<GreedoLayoutCell>().count { it.isShown })
        assertEquals("COVERWALL", prefs.savedViewMode.identifier)
    }

    @Test fun theViewMenuLeftOpenPicksAfterTheScreenIsRebuilt() {
        // The menu is opened before the rebuild and the choice is picked after it, so the tap must
        // reach the rebuilt activity.
        launch(); licence("subscribed")
        tap("changeViewButton"); recreate()
        tap("Cards")
        assertEquals(listOf("Alien", "Aliens", "Heat"), texts("topTextView"))
        assertEquals("CARDVIEW", prefs.savedViewMode.identifier)
    }

    @Test fun aMovieOpensOnItsDetailPageFromTheTemplate() {
        launch()
        tap("Aliens")
        val page = page()
        assertTrue(page, page.startsWith("Aliens (1986)"))
        assertTrue(page, "Cast Sigourney Weaver" in page && "Genre Sci-Fi" in page)
    }

    @Test fun theShuffleButtonOpensAMovieOfTheList() {
        launch()
        tap("pickRandomCollectibleImageButton")
        assertTrue(view("main_shuffleoverlay_textview").isShown)
        // The page starts with "Title (Year)", so the text before " (" is the picked title.
        val title = page().substringBefore(" (")
        assertTrue(title, title in listOf("Alien", "Aliens", "Heat"))
        assertEquals(title, db.getCollectible(prefs.selectedCollectibleIDForDetail).title)
        // passTime moves the clock on by 1000 ms; by then the shuffle overlay must be gone.
        passTime(1000)
        assertTrue(views("main_shuffleoverlay").isEmpty())
    }

    @Test fun theShuffleButtonInAnOpenFolderPicksOnlyFromThatFolder() {
        launch()
        // With the Actor field as folder field and that actor's folder open, only Heat is left, so
        // the shuffle has one possible pick.
        drawer("Select Folder Field"); tap("Actor"); tap("Al Pacino")
        tap("pickRandomCollectibleImageButton")
        assertTrue(page().startsWith("Heat (1995)"))
    }
}
