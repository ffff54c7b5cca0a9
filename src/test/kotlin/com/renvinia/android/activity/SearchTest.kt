/*
 * Covers finding movies through the search field and through an actor link on a detail page, over
 * three stored movies with Heat on the wish list. Quick results are read from the text1 rows of
 * the type-ahead RecyclerView, and a pick among them opens that movie's page.
 */
package com.renvinia.android.activity

import com.renvinia.android.enums.CollectionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class SearchTest : MainScreenTest() {

    @Before fun threeMovies() {
        addMovie("Heat", 1995, "Crime", "Al Pacino", CollectionStatus.ON_WISH_LIST)
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver")
        addMovie("Aliens", 1986, "Sci-Fi", "Sigourney Weaver")
    }

    /** Titles in the type-ahead list under the search field. */
    private fun quickResults() = all(view("instantSearchRecyclerView")).filter { it.isShown && it.id == android.R.id.text1 }
        .map { (it as android.widget.TextView).text.toString() }

    @Test fun typingInTheSearchFieldOffersMatchingTitlesAndAPickOpensIt() {
        launch()
        tap("action_search"); type("text1", "alie")
        // Compared as a set, because only membership matters: "alie" matches Alien and Aliens,
        // plus the show-all row.
        assertEquals(setOf("Show all results", "Alien", "Aliens"), quickResults().toSet())

        row("instantSearchRecyclerView", quickResults().indexOf("Aliens"))
        assertTrue(page().startsWith("Aliens (1986)"))
    }

    @Test fun searchingATitleListsTheMatchingMovies() {
        launch()
        tap("action_search"); type("text1", "alien"); enter("text1")
        assertEquals(listOf("Alien", "Aliens"), texts("listviewitemtitle"))
        // A submitted search shows the full result list with its total below.
        assertEquals(listOf("2 movies"), texts("totalsTextView"))
    }

    @Test fun anActorOnTheDetailPageListsTheMoviesWithThatActor() {
        launch()
        tap("Alien")
        // Follows the actor's anchor on the page; the list it opens names the actor in text1.
        link("Sigourney Weaver")
        assertEquals(listOf("Alien", "Aliens"), texts("listviewitemtitle"))
        assertEquals(listOf("Sigourney Weaver"), texts("text1"))
    }
}
