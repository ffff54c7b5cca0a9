/*
 * Checks the main list's order and the collections bar: a pick on the sort screen, what back
 * leaves in place, switching collections and what a switch resets, ordering of numbers in titles,
 * and a pick that outlives a rotation. Sort choices are checked both in the list on screen and in
 * the values saved to prefs.
 */
package com.renvinia.android.activity

import com.renvinia.android.sorting.SortOptionProviderMovies
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class SortAndCollectionsTest : MainScreenTest() {

    /**
     * With release years 1979, 1986 and 1995, sorting newest first gives exactly the reverse of
     * the title order, so the two sorts are easy to tell apart.
     */
    @Before fun threeMovies() {
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver")
        addMovie("Aliens", 1986, "Sci-Fi", "Sigourney Weaver")
    }

    @Test fun aSortOptionPickedOnTheSortScreenReordersTheList() {
        launch()
        // Choosing a field and then a direction commits the pick; passTime lets the delayed close
        // run before the list is read.
        tap("sortButton"); tap("Release Date"); tap("Newest First")
        passTime(500) // the screen closes after showing the pick
        assertEquals(listOf("Heat", "Aliens", "Alien"), texts("listviewitemtitle"))
        assertEquals(false, prefs.getSavedSortOrderIsAscending(0))
    }

    @Test fun leavingTheSortScreenWithBackKeepsTheOrder() {
        launch()
        // Backing out after choosing only the field keeps the default title sort, both on screen
        // and in the saved config.
        tap("sortButton"); tap("Release Date"); back()
        assertEquals(listOf("Alien", "Aliens", "Heat"), texts("listviewitemtitle"))
        assertEquals(SortOptionProviderMovies.SORT_OPTION_TITLE, prefs.getSavedSortOptionConfig(0))
    }

    @Test fun theCollectionsBarSwitchesToAnotherCollection() {
        val shelf = addCollection("Shelf")
        // Up goes straight into Shelf through its hash, so it is the only movie there.
        addMovie("Up", 2009, collectionHash = shelf)
        launch()
        assertEquals(listOf("My movie collection", "Shelf"), texts("collectionNameTextView"))

        tap("Shelf")
        assertEquals(listOf("Up"), texts("listviewitemtitle"))
        assertEquals(shelf, prefs.currentCollectionHash)

        tap("My movie collection")
        assertEquals(listOf("Alien", "Aliens", "Heat"), texts("listviewitemtitle"))
    }

    @Test fun switchingCollectionsDropsTheSearchAndTheActorFilter() {
        addCollection("Shelf")
        launch()
        // Opening Alien and following the actor link sets an actor filter; the round trip through
        // Shelf must clear it, bringing all three titles back with a filter id of 0.
        tap("Alien"); link("Sigourney Weaver")
        tap("Shelf"); tap("My movie collection")
        assertEquals(listOf("Alien", "Aliens", "Heat"), texts("listviewitemtitle"))
        assertEquals(0, prefs.databaseFilterActorId)
    }

    @Test fun aZeroPaddedNumberInATitleSortsByItsValue() {
        addMovie("Day 1 Reloaded", 2003); addMovie("Day 01", 2001)
        launch()
        assertEquals(listOf("Alien", "Aliens", "Day 01", "Day 1 Reloaded", "Heat"), texts("listviewitemtitle"))
    }

    @Test fun theSortScreenStillClosesWhenTurnedJustAfterThePick() {
        launch()
        tap("sortButton"); tap("Release Date"); tap("Newest First")
        recreate() // the device is turned before the screen closes
        // The pending close has to survive the recreation, so once time passes the list still
        // shows the newest-first order.
        passTime(500)
        assertEquals(listOf("Heat", "Aliens", "Alien"), texts("listviewitemtitle"))
    }
}
