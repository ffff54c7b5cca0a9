/*
 * Drives the main screen through folders built from one field, checking the folder rows, their
 * counts and the movies a folder opens on. Each test starts from the same three stored movies and
 * taps drawer entries and rows by their text. The navigation steps kept in prefs show how deep the
 * user is, and a restart checks that the open folder is restored.
 */
package com.renvinia.android.activity

import com.renvinia.android.util.getNavigationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class FolderTest : MainScreenTest() {

    @Before fun threeMovies() {
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver")
        addMovie("Aliens", 1986, "Sci-Fi", "Sigourney Weaver")
    }

    /**
     * Pairs each folder's name (text1) with its count (text2) by position; zip stops at the
     * shorter list.
     */
    private fun folderItems() = texts("text1").zip(texts("text2"))

    @Test fun aFolderFieldGroupsTheMoviesWithCountsAndAFolderOpensOnItsMovies() {
        launch()
        drawer("Select Folder Field")
        tap("Genre")

        assertEquals(listOf("Genre"), texts("folderTextView"))
        assertEquals(listOf("[All Movies]" to "3", "Crime" to "1", "Sci-Fi" to "2"), folderItems())

        tap("Sci-Fi")
        assertEquals(listOf("Sci-Fi"), texts("firstLevelTextView"))
        assertEquals(listOf("Alien", "Aliens"), texts("listviewitemtitle"))
    }

    @Test fun backFromAMovieReturnsToItsFolderAndBackAgainToTheFolders() {
        launch()
        drawer("Select Folder Field"); tap("Actor"); tap("Sigourney Weaver"); tap("Aliens")
        assertTrue(page().startsWith("Aliens (1986)"))

        back()
        assertEquals(listOf("Alien", "Aliens"), texts("listviewitemtitle"))
        // One step while inside a folder and none on the folder list, so each back removes exactly
        // one step.
        assertEquals(1, prefs.getNavigationState().navigationSteps.size)

        back()
        assertEquals(listOf("[All Movies]" to "3", "Al Pacino" to "1", "Sigourney Weaver" to "2"), folderItems())
        assertEquals(0, prefs.getNavigationState().navigationSteps.size)
    }

    @Test fun theNextStartOpensInTheFolderLeftOpen() {
        launch()
        drawer("Select Folder Field"); tap("Actor"); tap("Al Pacino")
        closeApp()

        launch()
        assertEquals(listOf("Al Pacino"), texts("firstLevelTextView"))
        assertEquals(listOf("Heat"), texts("listviewitemtitle"))
    }
}
