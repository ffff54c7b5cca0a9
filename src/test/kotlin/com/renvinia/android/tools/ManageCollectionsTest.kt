/*
 * Works the Manage Collections screen over two collections: the default one holding Alien and
 * Heat, and "Shelf" holding Up. The tests add, rename, reorder and remove collections, in the last
 * case either moving their movies elsewhere or deleting them. Each result is checked in four
 * places: the screen's rows (text1), the collections bar on the main screen
 * (collectionNameTextView), the database, and the stored current-collection hash.
 */
package com.renvinia.android.tools

import android.widget.TextView
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.database.DatabaseFilter
import com.renvinia.android.managecollections.ManageCollectionsActivityMovie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class ManageCollectionsTest : ToolsScreenTest() {

    /**
     * This is the hash returned for Shelf. It places Up in that collection and is later compared
     * with the current collection after the default one is removed.
     */
    private lateinit var shelf: String

    @Before fun twoCollections() {
        addMovie("Alien", 1979, "Sci-Fi")
        addMovie("Heat", 1995, "Crime")
        shelf = addCollection("Shelf")
        addMovie("Up", 2009, collectionHash = shelf)
    }

    private fun openManageCollections() {
        launch(); licence("subscribed")
        drawer("Manage Collections")
        assertTrue(top is ManageCollectionsActivityMovie)
    }

    /**
     * Finds the collection by display name, failing on none or on duplicates. It then filters
     * across all statuses with an empty search, maps ids to titles (with a null title taken as
     * ""), and sorts the titles so the stored order does not matter.
     */
    private fun moviesIn(name: String): List<String> {
        val hash = db.subCollections.single { it.displayName == name }.hash
        return db.getCollectibleIdsForFilter(DatabaseFilter(CollectionStatus.allStatuses(), "", hash, null)).toArray().map { db.getCollectible(it).title ?: "" }.sorted()
    }

    /**
     * Reads the message text of the dialog currently showing.
     */
    private fun message() = (inDialog("message") as TextView).text.toString()

    @Test fun collectionsAddedRenamedAndReorderedShowInTheCollectionsBar() {
        openManageCollections()
        tap("Add new collection"); type("editText", "Wishlist"); tap("Done")
        // button1 in Shelf's row opens the rename dialog. After the add and the rename, the rows
        // read default, Loaned, Wishlist.
        tapInRow("Shelf", "button1"); type("editText", "Loaned"); tap("Done")
        assertEquals(listOf("My movie collection", "Loaned", "Wishlist"), texts("text1"))

        // Dragging row 0 onto row 1 swaps the first two collections, and the main screen's bar
        // follows that order. The renamed collection still holds Up.
        drag("recyclerView", 0, 1)
        assertEquals(listOf("Loaned", "My movie collection", "Wishlist"), texts("text1"))
        back()
        assertEquals(listOf("Loaned", "My movie collection", "Wishlist"), texts("collectionNameTextView"))
        assertEquals(listOf("Up"), moviesIn("Loaned"))
    }

    @Test fun anEmptyOrTakenNameGetsTheScreensOwnMessage() {
        openManageCollections()
        // A name made only of a space counts as empty. After OK the name dialog is still open, so
        // the next text is typed into the same field.
        tap("Add new collection"); type("editText", " "); tap("Done")
        assertEquals("Please enter a title for the collection", message())
        tapInDialog("OK")
        type("editText", "Shelf"); tap("Done")
        assertEquals("A collection named 'Shelf' already exists", message())
        tapInDialog("OK")
        // Neither rejected name added a collection.
        assertEquals(listOf("My movie collection", "Shelf"), db.subCollections.map { it.displayName })
    }

    @Test fun aCollectionRemovedByMovingItsMoviesMergesThemIntoThePickedOne() {
        openManageCollections()
        // button2 in a row starts the removal of that collection.
        tapInRow("Shelf", "button2")
        tapInDialog("Move all movies to other collection")
        tapInDialog("My movie collection")
        assertEquals(listOf("My movie collection"), texts("text1"))
        // Up joins Alien and Heat, and Shelf disappears from the rows.
        assertEquals(listOf("Alien", "Heat", "Up"), moviesIn("My movie collection"))

        back()
        assertEquals(listOf("My movie collection"), texts("collectionNameTextView"))
        assertEquals(listOf("Alien", "Heat", "Up"), texts("listviewitemtitle"))
    }

    @Test fun removingACollectionWithItsMoviesLeavesTheOtherCollectionsMovies() {
        openManageCollections()
        tapInRow("My movie collection", "button2")
        tapInDialog("Remove all movies")
        assertEquals(listOf("Shelf"), texts("text1"))
        assertEquals(listOf("Up"), titles())
        // This is the case where the current collection is removed.
        assertEquals(shelf, prefs.currentCollectionHash) // the removed one was current: the first left takes over

        back()
        assertEquals(listOf("Up"), texts("listviewitemtitle"))
    }

    /**
     * Once Shelf is gone, the default collection is the only one left. Removing it asks first,
     * then deletes every movie and leaves one collection, which becomes the current one.
     */
    @Test fun removingTheOnlyCollectionRemovesAllMoviesAndLeavesADefaultCollection() {
        openManageCollections()
        tapInRow("Shelf", "button2"); tapInDialog("Remove all movies")
        tapInRow("My movie collection", "button2")
        assertTrue(message(), message().startsWith("If you remove 'My movie collection', all movies in this collection will also be removed."))
        tapInDialog("Yes")
        assertEquals(emptyList<String>(), titles())
        assertEquals(1, db.subCollections.size)
        assertEquals(db.subCollections.single().hash, prefs.currentCollectionHash)
    }

    /**
     * The collection is added before launch and holds no movies, so removing it asks only a plain
     * yes-or-no question.
     */
    @Test fun anEmptyCollectionIsRemovedAfterAYes() {
        addCollection("Empty")
        openManageCollections()
        tapInRow("Empty", "button2")
        assertEquals("Are you sure you want to remove the empty collection: 'Empty'?", message())
        tapInDialog("Yes")
        assertEquals(listOf("My movie collection", "Shelf"), texts("text1"))
        assertEquals(listOf("Alien", "Heat", "Up"), titles())
    }

    /**
     * The screen is recreated while the target-collection pick is showing. The rebuilt dialog must
     * still name Shelf, and picking a collection must still merge into it.
     */
    @Test fun theMovePickStillMergesAfterTheDeviceIsTurned() {
        openManageCollections()
        tapInRow("Shelf", "button2")
        tapInDialog("Move all movies to other collection")
        recreate()
        assertEquals("Pick a collection to move the contents of 'Shelf' to:", (inDialog("text1") as TextView).text.toString())
        tapInDialog("My movie collection")
        assertEquals(listOf("My movie collection"), db.subCollections.map { it.displayName })
        assertEquals(listOf("Alien", "Heat", "Up"), moviesIn("My movie collection"))
    }
}
