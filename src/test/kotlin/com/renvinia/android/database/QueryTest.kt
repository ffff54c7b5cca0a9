/*
 * Checks the movie queries: status, search and actor filters, title sorting into sections, look-up
 * folders, quick search and owned-movie statistics. The filter helper always scopes to the current
 * collection, so moveAway, which puts movies into another collection, takes them out of every
 * filtered result. ids sorts its result so comparisons do not depend on query order.
 */
package com.renvinia.android.database

import com.renvinia.android.FolderProviderMovies
import com.renvinia.android.entity.Actor
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.folder.Folder
import com.renvinia.android.sorting.SortOptionProviderMovies.SORT_OPTION_TITLE
import com.renvinia.android.sorting.SortSettings
import gnu.trove.list.array.TIntArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class QueryTest : DataLayerTest() {

    private fun filter(statuses: Set<CollectionStatus> = CollectionStatus.allStatuses(), search: String = "", actor: LookUpItemFilter? = null) =
        DatabaseFilter(statuses, search, prefs.currentCollectionHash, actor)

    private fun ids(filter: DatabaseFilter) = db.getCollectibleIdsForFilter(filter).toArray().sorted()

    /**
     * Builds the folder data set over every movie the default filter matches and returns the
     * folders as (name, count) pairs together with the ids under the none folder, or null when
     * there is no such folder.
     */
    private fun folderCounts(folder: Folder) = runBlocking { folder.getFolderItemDataSetForCollectibleIds(db, false, db.getCollectibleIdsForFilter(filter())) }
        .let { set -> set.folderItems.map { it.displayName to it.numberOfCollectibles() } to set.noneFolderItem?.collectibleIds?.toArray()?.toList() }

    private fun moveAway(vararg ids: Int) = db.moveToCollection(TIntArrayList(ids), addCollection("Loft"))

    @Test fun theListShowsFilteredMoviesOnceEachInTitleSections() {
        addMovie("Big")
        addMovie("Alien") { setFormats(listOf("DVD", "Blu-ray")) }
        addMovie("2001")
        addMovie("Amelie")
        // On the wish list, so the in-collection filter below leaves it out.
        addMovie("Casablanca", status = CollectionStatus.ON_WISH_LIST)

        val ids = db.getCollectibleIdsForFilter(filter(setOf(CollectionStatus.IN_COLLECTION)))
        val results = db.getPartialResultsForCollectibleIds(ids, SORT_OPTION_TITLE, app.iapHelper.license)
        val sorted = db.sortCollectiblesSync(results, SORT_OPTION_TITLE, true, SortSettings(false, false))

        // A title starting with a digit falls under "#", ahead of the letter sections.
        assertEquals(listOf("#", "A", "B"), sorted.sectionTitles)
        assertEquals(listOf(listOf("2001"), listOf("Alien", "Amelie"), listOf("Big")),
            sorted.sectionedPartialResults.map { section -> section.map { (it as PartialResultMovies).title } })
        // Formats come back in the order entered, DVD before Blu-ray.
        assertEquals(listOf("DVD", "Blu-ray"), sorted.partialResults.map { it as PartialResultMovies }.single { it.title == "Alien" }.formats)
    }

    @Test fun aLookUpFolderHoldsEachMovieUnderEachOfItsItemsAndTheRestUnderNone() {
        addMovie("Forrest Gump", genres = listOf("Drama", "Comedy"))
        addMovie("Big", genres = listOf("Comedy"))
        val heat = addMovie("Heat")

        // Forrest Gump counts under both its genres, giving Comedy 2; Heat has no genre and is the
        // only id under none.
        assertEquals(listOf("Comedy" to 2, "Drama" to 1) to listOf(heat.id), folderCounts(FolderProviderMovies.genreFolder))
    }

    @Test fun anActorInTwoRolesPutsTheMovieInHisFolderOnce() {
        addMovie("Dr. Strangelove", cast = listOf("Peter Sellers" to "Mandrake", "Peter Sellers" to "Muffley"))
        addMovie("Being There", cast = listOf("Peter Sellers" to "Chance"))

        // Two roles in one movie still count that movie once: 2, not 3.
        assertEquals(listOf("Peter Sellers" to 2), folderCounts(FolderProviderMovies.actorFolder).first)
    }

    @Test fun quickSearchMatchesTitleAndWordStartsInTheCurrentCollectionOnly() {
        addMovie("Forrest Gump")
        addMovie("Gumball 3000")
        addMovie("Thumper")
        // Would match "Gum", but the move takes it out of the current collection.
        moveAway(addMovie("Gumbo").id)

        fun quick(text: String) = runBlocking { db.getQuickSearchResultsForString(filter(), text, 5) }.map { it.title }
        // "Gum" matches the start of the title "Gumball 3000" and the start of the word "Gump";
        // the title match is listed first.
        assertEquals(listOf("Gumball 3000", "Forrest Gump"), quick("Gum"))
        // A match inside a word does not count.
        assertEquals(emptyList<String>(), quick("ump"))
    }

    @Test fun searchFindsMoviesByActorNameAndTheActorFilterByTheirLinks() {
        val gump = addMovie("Forrest Gump", cast = listOf("Tom Hanks" to "Forrest"))
        val big = addMovie("Big", cast = listOf("Tom Hanks" to "Josh"))
        addMovie("Heat", cast = listOf("Al Pacino" to "Vincent"))
        val hanks = LookUpItemFilterActor(lookUp("Tom Hanks", Actor::class.java)!!.id)

        // Search text also matches actor names, regardless of case: "hanks" finds both movies of
        // the shared actor.
        assertEquals(listOf(gump.id, big.id), ids(filter(search = "hanks")))
        assertEquals(listOf(gump.id, big.id), ids(filter(actor = hanks)))
        // Search and actor filter combine, so only the movie meeting both is left.
        assertEquals(listOf(big.id), ids(filter(search = "big", actor = hanks)))
    }

    @Test fun statisticsCountOnlyOwnedMoviesOfTheCurrentCollection() {
        val heat = addMovie("Heat", cast = listOf("Al Pacino" to "Vincent", "Al Pacino" to "Narrator")) { quantity = 2; runtime = 170 }
        val scarface = addMovie("Scarface", cast = listOf("Al Pacino" to "Tony"), status = CollectionStatus.FOR_SALE) { setIsTvSeries(true) }
        addMovie("Serpico", cast = listOf("Al Pacino" to "Frank", "John Randolph" to "Sidney"), status = CollectionStatus.ON_WISH_LIST)
        moveAway(addMovie("Insomnia", cast = listOf("Al Pacino" to "Will")).id)
        // These statuses take in FOR_SALE, as Scarface's place in the results shows; the wish-list
        // movie and the moved one fall outside.
        val owned = filter(CollectionStatus.getCombinedInCollectionStatuses())

        val stats = db.getMovieStatisticsInfo(owned).sortedBy { it.id }
        // Quantity passes through and the runtime comes back times 60: 170 gives 10200.
        assertEquals(listOf(Triple(heat.id, 2, 170 * 60), Triple(scarface.id, 1, 0)), stats.map { Triple(it.id, it.quantity, it.runtime) })
        assertEquals(listOf(false, true), stats.map { it.isTvSeries })
        // The 3 comes from Heat and Scarface alone; the wish-list and moved movies add nothing.
        assertEquals(listOf("Al Pacino" to 3), runBlocking { db.getActorStatistics(owned) }.map { it.name to it.numCollectibles })
        assertEquals(listOf("Scarface"), db.getRecentPurchases(owned, 1).map { it.title })
    }
}
