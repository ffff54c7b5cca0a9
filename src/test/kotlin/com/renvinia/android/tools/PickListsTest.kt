/*
 * Works the Manage Pick Lists screen over four movies: Alien, Aliens, Fargo and Heat, using the
 * genres Crime and Sci-Fi. The tests cover renaming, name checks, merging, deleting, box-set
 * order, the cast-and-crew update, and a rename that survives leaving the app. Rows show the item
 * name in text1 and its movie count in text2. Results are also checked on detail pages and in the
 * database.
 */
package com.renvinia.android.tools

import com.renvinia.android.activity.ManagePickListsActivityMovies
import com.renvinia.android.entity.BoxSet
import com.renvinia.android.entity.Genre
import com.renvinia.android.entity.Movie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PickListsTest : ToolsScreenTest() {

    @Before fun movies() = fourMovies()

    /**
     * Launches the app, sets a subscribed licence and opens the named pick list.
     */
    private fun openList(name: String) {
        launch(); licence("subscribed")
        drawer("Manage Pick Lists"); tap(name)
        assertTrue(top is ManagePickListsActivityMovies)
    }

    /**
     * Sorted so that assertions do not depend on the stored order.
     */
    private fun genreNames() = db.getLookUpItemsForClass(Genre::class.java).map { it.displayName }.sorted()

    @Test fun aRenamedGenreShowsOnTheMoviesDetailPages() {
        openList("Genres")
        tap("Crime"); passTime(200)
        type("mpl_displayname", "Thriller"); tap("OK")
        // The renamed genre keeps its place among the rows, and its movies now show the new name
        // on their detail pages.
        assertEquals(listOf("Sci-Fi", "Thriller"), texts("text1"))

        back(); back()
        tap("Heat")
        assertTrue(page(), page().contains("Genre Thriller"))
    }

    @Test fun anEmptyOrTakenNameGetsTheScreensOwnMessageAndChangesNothing() {
        openList("Genres")
        tap("Crime"); passTime(200)
        type("mpl_displayname", "  "); tap("OK")
        assertEquals("Please enter a display name", (inDialog("message") as android.widget.TextView).text.toString())
        tapInDialog("OK")

        type("mpl_displayname", "Sci-Fi"); tap("OK")
        assertEquals("This item already exists", (inDialog("message") as android.widget.TextView).text.toString())
        tapInDialog("OK")
        // Neither rejected name changed the stored genres.
        assertEquals(listOf("Crime", "Sci-Fi"), genreNames())
    }

    @Test fun twoGenresMergedShowAsOneOnTheDetailPages() {
        openList("Genres")
        // The first Merge starts picking. The second Merge asks which item survives, and Sci-Fi is
        // chosen. The count of 4 means all four movies now link to Sci-Fi.
        tap("Merge"); tap("Crime"); tap("Sci-Fi"); tap("Merge")
        tapInDialog("Sci-Fi"); tapInDialog("Merge now")
        assertEquals(listOf("Sci-Fi"), texts("text1"))
        assertEquals(listOf("4"), texts("text2"))

        back(); back()
        tap("Heat")
        assertTrue(page(), page().contains("Genre Sci-Fi"))
    }

    @Test fun aMergeMovesEveryLinkOfTheMergedItemsAndLeavesOneLinkWhereAMovieHadBoth() {
        // Alien is given three genres, including a new Horror. Merging all three into Crime must
        // then leave Alien with one Crime link, not three.
        val alien = db.getCollectible(idOf("Alien")) as Movie
        alien.setGenres(listOf("Sci-Fi", "Crime", "Horror")); db.saveCollectibleChanges(alien)
        openList("Genres")
        tap("Merge"); tap("Crime"); tap("Horror"); tap("Sci-Fi"); tap("Merge")
        tapInDialog("Crime"); tapInDialog("Merge now")

        assertEquals(listOf("Crime"), genreNames())
        for (title in listOf("Alien", "Heat", "Aliens", "Fargo")) assertEquals(title, listOf("Crime"), genresOf(title))
    }

    @Test fun aDeletedGenreLeavesItsMoviesWithoutIt() {
        openList("Genres")
        // deleteButton in Crime's row removes that genre after the Yes.
        tapInRow("Crime", "deleteButton")
        tapInDialog("Yes")
        assertEquals(listOf("Sci-Fi"), texts("text1"))
        assertEquals(listOf("Sci-Fi"), genreNames())
        // Deleting the genre keeps every movie; Heat is only left without Crime.
        assertEquals(listOf("Alien", "Aliens", "Fargo", "Heat"), titles())
        assertEquals(emptyList<String>(), genresOf("Heat"))
    }

    @Test fun boxSetOrderDraggedOnTheMoviesTabIsStored() {
        // A third movie joins the box set, and withIndex gives Alien, Aliens and Alien 3 the
        // orders 0, 1 and 2.
        addMovie("Alien 3", 1992, "Sci-Fi")
        for ((order, title) in listOf("Alien", "Aliens", "Alien 3").withIndex()) {
            val movie = db.getCollectible(idOf(title)) as Movie
            movie.setBoxSet("Alien Collection"); movie.boxSetOrder = order; db.saveCollectibleChanges(movie)
        }
        openList("Box Sets")
        tap("Alien Collection"); passTime(200)
        tap("Movies")
        assertEquals(listOf("Alien", "Aliens", "Alien 3"), textsInDialog("text2"))

        // The drag swaps the first two rows, and OK stores the new order. Reading the movies back
        // sorted by boxSetOrder must then give Aliens, Alien, Alien 3.
        drag("recyclerView", 0, 1)
        assertEquals(listOf("Aliens", "Alien", "Alien 3"), textsInDialog("text2"))
        tap("OK")
        val boxSet = db.getLookUpItemsForClass(BoxSet::class.java).single() as BoxSet
        assertEquals(listOf("Aliens", "Alien", "Alien 3"), db.getMoviesForBoxSet(boxSet).sortedBy { it.boxSetOrder }.map { it.title })
    }

    @Test fun castAndCrewAreUpdatedFromTheCatalogueBeforeTheirListsOpen() {
        // The catalogue ids let the update find this movie.
        addMovie("Lantern Street", 1951, "Crime").let { it.clzID = "2001"; it.setClzMediaID("3011"); db.saveCollectibleChanges(it) }
        prefs.shouldUpdateCastAndCrew = true // as the start-up maintenance leaves it after an upgrade from an older version
        openList("Actors")
        assertEquals("The cast and crew of all your movies must be updated from Core before you can edit them. Continue?", (inDialog("message") as android.widget.TextView).text.toString())
        tapInDialog("Yes")
        // The update runs until it clears the flag. Only then can the Actors list be checked for
        // catalogue names next to the existing Sigourney Weaver.
        waitFor { !prefs.shouldUpdateCastAndCrew }
        assertEquals("Manage Actor List", (top as ManagePickListsActivityMovies).supportActionBar!!.title)
        assertTrue(texts("text1").toString(), texts("text1").containsAll(listOf("Ada Marlowe", "Victor Hale", "Sigourney Weaver")))

        back(); tap("Directors")
        assertEquals(listOf("Walter Ames"), texts("text1"))
    }

    /**
     * The app is left and resumed between typing the name and pressing OK. The typed name must
     * still be stored, for a genre and for an actor.
     */
    @Test fun aNameTypedBeforeLeavingTheAppAndComingBackIsStored() {
        openList("Genres")
        tap("Crime"); passTime(200)
        type("mpl_displayname", "Thriller"); leaveAndReturn(); tap("OK")
        assertEquals(listOf("Sci-Fi", "Thriller"), genreNames())

        back(); tap("Actors")
        tap("Al Pacino"); passTime(200)
        type("mpl_displayname", "Alfredo Pacino"); leaveAndReturn(); tap("OK")
        assertEquals(listOf("Alfredo Pacino", "Frances McDormand", "Sigourney Weaver"), db.getLookUpItemsForClass(com.renvinia.android.entity.Actor::class.java).map { it.displayName }.sorted())
    }
}
