/*
 * Drives the screen that edits several movies at once, over three stored movies, and checks each
 * movie by reading it back from the database. Only the fields ticked before pressing edit may
 * change, and only on the selected movies. The unselected movie and the unticked fields serve as
 * controls.
 */
package com.renvinia.android.edit

import com.renvinia.android.activity.MainMovies
import com.renvinia.android.enums.CollectionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class EditSeveralTest : EditScreenTest() {

    /**
     * Heat and Alien each get a genre and an actor, and Alien is on the wish list, while Brazil
     * gets neither. Brazil is therefore the untouched movie in the first test, and in the second
     * it ends up with Crime as its only genre.
     */
    @Before fun threeMovies() {
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver", CollectionStatus.ON_WISH_LIST)
        addMovie("Brazil", 1985)
    }

    /** Selects [titles] in the list (a long press starts the selection) and picks Edit in the selection menu. */
    private fun editSeveral(vararg titles: String) {
        // The long press starts selection mode with the first title already selected, so each
        // further title is added with a plain tap.
        longTap(titles.first()); titles.drop(1).forEach { tap(it) }
        tap("selectionMenuButton"); tap("Edit")
        assertTrue(top is EditMultipleActivityMovies)
    }

    /**
     * Seen It is ticked as the one field to edit, and its switch is then turned on. Brazil staying
     * false shows that an unselected movie is left alone.
     */
    @Test fun oneFieldSetOnTwoOfThreeMoviesLeavesTheThird() {
        launch(); licence("subscribed")
        editSeveral("Heat", "Alien")
        tap("Seen It"); tap("menu_edit")
        tap("switchWidget"); tap("menu_save"); tap("Yes")

        assertTrue(top is MainMovies)
        assertEquals(listOf(true, true, false), listOf("Heat", "Alien", "Brazil").map { movie(it).seenIt })
        tap("Heat")
        assertTrue(page(), "Seen It Yes" in page())
    }

    @Test fun onlyTheChosenFieldsChangeAndAChosenFieldLeftEmptyIsCleared() {
        launch(); licence("subscribed")
        editSeveral("Alien", "Brazil")
        tap("Genre"); tap("My Rating"); tap("menu_edit")
        tapIn("Genre", "Add"); tap("Crime"); tap("Apply") // picked genres join each movie's own
        // A touch halfway across the slider is expected to store a rating of 5 on both selected
        // movies.
        touch("ratingSliderView", 50)
        tap("menu_save"); tap("Yes")

        // Alien keeps Sci-Fi and gains Crime, while Brazil had no genre and gets only Crime. The
        // year, wish-list status and Seen It were not ticked, so they keep their values, and the
        // unselected Heat keeps rating 0.
        val alien = movie("Alien"); val brazil = movie("Brazil")
        assertEquals(listOf("Sci-Fi", "Crime") to 5, alien.genreStringList to alien.myRating)
        assertEquals(listOf("Crime") to 5, brazil.genreStringList to brazil.myRating)
        assertEquals(listOf(1979, 1985), listOf(alien.releaseDateYear, brazil.releaseDateYear))
        assertEquals(CollectionStatus.ON_WISH_LIST, alien.collectionStatus)
        assertFalse(alien.seenIt)
        assertEquals(listOf("Crime") to 0, movie("Heat").let { it.genreStringList to it.myRating })

        editSeveral("Alien", "Heat")
        tap("Genre"); tap("menu_edit") // left empty ("gray"): removed from both
        tap("menu_save"); tap("Yes")
        assertEquals(listOf(emptyList<String>(), emptyList(), listOf("Crime")), listOf("Alien", "Heat", "Brazil").map { movie(it).genreStringList })
        // My Rating was not ticked in the second round, so Alien's 5 from the first round stays.
        assertEquals(5, movie("Alien").myRating)
    }
}
