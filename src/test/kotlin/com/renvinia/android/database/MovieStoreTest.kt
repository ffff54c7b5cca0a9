/*
 * Exercises the movie store through the db, prefs and app that DataLayerTest provides: adding,
 * editing, deleting, duplicating, moving between collections, counting and pruning look-up items,
 * and writing template XML. Movies go in through addMovie and come back through reload, which
 * yields null once a movie is gone. The delete and duplicate helpers start asynchronous work, then
 * hold the test in idleUntil until the end callback has fired, so the assertions only run after
 * that work has ended. Dirty and deleted state is read from the GUID lists, which hold connectHash
 * values.
 */
package com.renvinia.android.database

import com.renvinia.XMLStringBuilder
import com.renvinia.android.FolderProviderMovies
import com.renvinia.android.entity.Actor
import com.renvinia.android.entity.Country
import com.renvinia.android.entity.Genre
import com.renvinia.android.entity.LookUpItem
import com.renvinia.android.entity.Movie
import com.renvinia.android.entity.SubCollectionBase.DEFAULT_COLLECTION_HASH
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.main.DuplicateWorkFragment
import com.renvinia.android.main.DuplicateWorkFragmentMovies
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.workfragment.DeleteWorkFragment
import gnu.trove.list.array.TIntArrayList
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.xml.sax.InputSource

class MovieStoreTest : DataLayerTest() {

    /**
     * Two genres in the order Drama, Comedy, two cast entries with roles, and a country set in the
     * configuring block; other tests add a second movie sharing Comedy, the country or the first
     * actor, so those usage counts reach 2.
     */
    private fun forrestGump() = addMovie("Forrest Gump", genres = listOf("Drama", "Comedy"),
        cast = listOf("Tom Hanks" to "Forrest", "Robin Wright" to "Jenny")) { setCountry("USA") }

    /**
     * Folds country, genre list and cast pairs into one Triple so a whole set of links compares
     * with a single equality; the lists compare in order, so reordered links fail too.
     */
    private fun Movie.linkNames() = Triple(countryString, genreStringList, actors.map { it.actorDisplayName to it.actorRoleName })

    /**
     * The !! fails the test when no item of that name and class exists, so a count of 0 also
     * proves the item itself was kept.
     */
    private fun usage(name: String, clazz: Class<out LookUpItem>) = db.countUsage(lookUp(name, clazz)!!)

    private fun delete(vararg movies: Movie): DeleteWorkFragment.DeleteResult {
        var end: DeleteWorkFragment.DeleteResult? = null
        DeleteWorkFragment(db).start(TIntArrayList(movies.map { it.id }.toIntArray()), object : DeleteWorkFragment.DeleteWorkFragmentListener {
            override fun onDeleteWorkFragmentStart(fragment: DeleteWorkFragment) {}
            override fun onDeleteWorkFragmentProgress(fragment: DeleteWorkFragment, progress: Int, message: String?) {}
            override fun onDeleteWorkFragmentEnd(fragment: DeleteWorkFragment, result: DeleteWorkFragment.DeleteResult) { end = result }
        })
        idleUntil { end != null }
        return end!!
    }

    @Test fun anAddedMovieKeepsItsLookUpItemsAndLinksInOrder() {
        val stored = reload(forrestGump())!!

        assertEquals("Forrest Gump", stored.title)
        // Genres come back in the order given, Drama before Comedy, not sorted by name.
        assertEquals(Triple("USA", listOf("Drama", "Comedy"), listOf("Tom Hanks" to "Forrest", "Robin Wright" to "Jenny")), stored.linkNames())
        assertEquals(DEFAULT_COLLECTION_HASH, stored.subCollection.hash)
    }

    @Test fun savingAnEditMarksTheMovieDirtyAgainAndRefreshesItsQuickSearchTitle() {
        val movie = forrestGump()
        // A new movie is dirty under its connectHash; clearing every flag here means the later
        // check can only pass if the save set the flag again.
        assertEquals(listOf(movie.connectHash), db.dirtyGUIDs)
        db.makeAllNonDirty()
        assertEquals(emptyList<String>(), db.dirtyGUIDs)

        // EditActivity.saveCurrentEdits
        val edited = reload(movie)!!
        edited.title = "Forrest Gump II"
        edited.syncDuplicateFields()
        edited.isDirty = true
        db.saveCollectibleChanges(edited)

        assertEquals(listOf(movie.connectHash), db.dirtyGUIDs)
        // quickSearchTitle holds the lower-cased title: "Forrest Gump II" is stored as "forrest
        // gump ii".
        assertEquals("forrest gump ii", sql("SELECT quickSearchTitle FROM movie"))
    }

    @Test fun deletingLeavesATombstoneAndDropsTheMoviesLinks() {
        val gump = forrestGump()
        addMovie("Big", genres = listOf("Comedy"), cast = listOf("Tom Hanks" to "Josh"))

        assertEquals(1, delete(gump).numberOfDeletedCollectibles)

        assertNull(reload(gump))
        assertEquals(listOf(gump.connectHash), db.deletedGUIDs)
        assertEquals("Forrest Gump", db.getDeletedItemForGUID(gump.connectHash).title)
        // Items left unused still exist at a count of 0, since usage would fail on a missing item,
        // while the shared actor drops from 2 to 1.
        assertEquals(0, usage("Drama", Genre::class.java))
        assertEquals(0, usage("Robin Wright", Actor::class.java))
        assertEquals(1, usage("Tom Hanks", Actor::class.java))
        // The genre folder over all remaining ids lists only Comedy with its one movie; Drama, now
        // unlinked, gets no folder.
        val genres = runBlocking { FolderProviderMovies.genreFolder.getFolderItemDataSetForCollectibleIds(db, false, db.allCollectibleIDs) }
        assertEquals(listOf("Comedy" to 1), genres.folderItems.map { it.displayName to it.numberOfCollectibles() })
    }

    @Test fun aMovieWithoutConnectHashIsDeletedWithoutTombstone() {
        val movie = addMovie("Big") { connectHash = null }
        delete(movie)
        assertNull(reload(movie))
        // With no connectHash there is nothing to key a tombstone by, so the deleted list stays
        // empty.
        assertEquals(emptyList<String>(), db.deletedGUIDs)
    }

    @Test fun duplicatingCopiesFieldsAndLinksUnderANewIdentityAtTheEnd() {
        val original = forrestGump()
        // The second movie makes the copy the third record, so it gets id 3 and index 3, after
        // both; clearing the dirty flags leaves the copy as the only dirty movie.
        addMovie("Big")
        db.makeAllNonDirty()

        var done = false
        DuplicateWorkFragmentMovies(db, object : DuplicateWorkFragment.Listener {
            override fun workFragmentWillDuplicate(workFragment: DuplicateWorkFragment) {}
            override fun workFragmentDidDuplicate(workFragment: DuplicateWorkFragment) { done = true }
        }).duplicate(TIntArrayList(intArrayOf(original.id)))
        idleUntil { done }

        val copy = db.getCollectible(3) as Movie
        assertEquals("Forrest Gump", copy.title)
        assertEquals(reload(original)!!.linkNames(), copy.linkNames())
        assertNotEquals(original.connectHash, copy.connectHash)
        assertEquals(3, copy.index)
        assertEquals(listOf(copy.connectHash), db.dirtyGUIDs)
        // Duplicating adds no look-up items: the copy links to the same Comedy and Drama rows.
        assertEquals(listOf("Comedy", "Drama"), names(Genre::class.java))
    }

    @Test fun movingToAnotherCollectionMovesOnlyTheChosenMoviesAndMarksThemDirty() {
        val loft = addCollection("Loft")
        val gump = forrestGump()
        addMovie("Big")
        db.makeAllNonDirty()

        db.moveToCollection(TIntArrayList(intArrayOf(gump.id)), loft)

        fun count(hash: String) = db.countCollectibles(DatabaseFilter(CollectionStatus.allStatuses(), "", hash, null))
        assertEquals(1, count(loft.hash))
        assertEquals(1, count(DEFAULT_COLLECTION_HASH))
        assertEquals(loft.hash, reload(gump)!!.subCollection.hash)
        assertEquals(listOf(gump.connectHash), db.dirtyGUIDs)
    }

    @Test fun countUsageCountsEveryMovieSharingALookUpItemWhateverTheLink() {
        forrestGump()
        // Shares the country, Comedy and the first actor with the first movie, the actor under a
        // different role.
        addMovie("Big", genres = listOf("Comedy"), cast = listOf("Tom Hanks" to "Josh")) { setCountry("USA") }

        // Each look-up item is stored once however many movies use it; the names come out Comedy
        // before Drama though Drama was added first.
        assertEquals(listOf("Comedy", "Drama"), names(Genre::class.java))
        assertEquals(2, usage("USA", Country::class.java))
        assertEquals(2, usage("Comedy", Genre::class.java))
        assertEquals(1, usage("Drama", Genre::class.java))
        // The actor counts once per movie, whichever role links it.
        assertEquals(2, usage("Tom Hanks", Actor::class.java))
    }

    @Test fun removingUnusedLookUpItemsKeepsUsedOnesAndSkipsExceptedPickLists() {
        forrestGump()
        db.getOrInsertLookUpItem(Genre::class.java, "Western")
        val pickLists = app.pickListInfoProvider

        fun removeUnused(exceptions: List<ManagePickListInfo>): UnusedLookupItemsDeleter.Response {
            var end: UnusedLookupItemsDeleter.Response? = null
            UnusedLookupItemsDeleter(pickLists.picklistInfoList, exceptions, db, app.filePathHelper, object : UnusedLookupItemsDeleter.Listener {
                override fun unusedLookupItemsDeleterWillStart(deleter: UnusedLookupItemsDeleter) {}
                override fun unusedLookupItemsDeleterProgress(deleter: UnusedLookupItemsDeleter, progress: Int, modifiedFieldname: String?) {}
                override fun unusedLookupItemsDeleterDidEnd(deleter: UnusedLookupItemsDeleter, clzResponse: UnusedLookupItemsDeleter.Response) { end = clzResponse }
            }).start()
            idleUntil { end != null }
            return end!!
        }

        // With the genre pick list excepted the unused genre survives and nothing is removed.
        assertEquals(0, removeUnused(listOf(pickLists.getPickListInfoForClass(Genre::class.java)!!)).numRemoved)
        assertEquals(listOf("Comedy", "Drama", "Western"), names(Genre::class.java))

        // The provider's default exceptions leave genres in scope, so exactly the one unused genre
        // goes.
        val response = removeUnused(pickLists.removeUnusedExceptions)
        assertFalse(response.isError)
        assertEquals(1, response.numRemoved)
        assertEquals(listOf("Comedy", "Drama"), names(Genre::class.java))
    }

    @Test fun templateXmlOfARealMovieIsWellFormed() {
        // The title, genre and role hold &, <, > and quotes, and the plot a newline, all of which
        // the XML writer must escape for the parse below to succeed.
        val movie = reload(addMovie("Tom & Jerry <The Movie>", genres = listOf("Action & Adventure"), cast = listOf("Tom Hanks" to "\"Forrest\"")) {
            setCountry("USA"); setFormats(listOf("Blu-ray")); setPlot("Run, Forrest, run!\nRun.")
        })!!

        val xml = movie.toTemplateXML(XMLStringBuilder(), prefs, app.iapHelper.license, app.filePathHelper).toString()

        // The standard DOM parser throws on an unescaped & or <, so parsing is itself the
        // well-formedness check; text then compares the first element of each tag with the raw
        // value.
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        fun text(tag: String) = doc.getElementsByTagName(tag).item(0).textContent
        assertEquals("movie", doc.documentElement.tagName)
        assertEquals("Tom & Jerry <The Movie>", text("title"))
        assertEquals("Action & Adventure", text("genre"))
        assertEquals("\"Forrest\"", text("character"))
        assertEquals("USA", text("country"))
    }
}
