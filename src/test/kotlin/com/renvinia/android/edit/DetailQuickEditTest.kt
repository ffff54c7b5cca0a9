/*
 * Checks the quick edits on a movie's detail page: rating, seen-it and status links, the same
 * links without a licence, an episode's seen-it link, and reordering a box set. Each change is
 * checked both on the page and in the stored movie.
 */
package com.renvinia.android.edit

import com.renvinia.android.entity.Disc
import com.renvinia.android.entity.Episode
import com.renvinia.android.enums.CollectionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailQuickEditTest : EditScreenTest() {

    @Test fun ratingSeenItAndStatusChangedOnThePageAreStored() {
        addMovie("Heat", 1995, "Crime")
        launch(); licence("subscribed")
        tap("Heat")
        // A touch at 50 on the slider gives 5 / 10, which the link then shows.
        link("0 / 10"); touch("ratingSliderView", 50); tap("OK")
        link("5 / 10"); touch("ratingSliderView", 100); tap("Cancel") // cancelled: the rating stays
        // Seen-it flips from No to Yes.
        link("No")
        link("In Collection"); tap("On Wish List")

        val page = page()
        assertTrue(page, "Collection Status On Wish List" in page && "My Rating 5 / 10" in page && "Seen It Yes" in page)
        val heat = movie("Heat")
        assertEquals(Triple(5, true, CollectionStatus.ON_WISH_LIST), Triple(heat.myRating, heat.seenIt, heat.collectionStatus))
    }

    @Test fun withoutALicenceThePageChangesNothing() {
        addMovie("Heat", 1995, "Crime")
        launch()
        tap("Heat")
        link("No"); link("0 / 10")
        assertTrue(page(), "Seen It No" in page())
        assertEquals(false, movie("Heat").seenIt)
    }

    @Test fun anEpisodeMarkedSeenOnThePageIsStored() {
        // With the movie already marked seen, the first No on the page is the first episode's.
        addMovie("Twin Peaks", 1990).apply { seenIt = true; db.saveCollectibleChanges(this) }
        val disc = Disc(movie("Twin Peaks")).apply { rank = 1 }
        db.getDaoForClass(Disc::class.java).create(disc)
        listOf("Pilot", "Traces to Nowhere").forEachIndexed { i, t -> db.getDaoForClass(Episode::class.java).create(Episode(disc).apply { title = t; rank = i + 1 }) }
        launch(); licence("subscribed")
        tap("Twin Peaks")
        link("No") // the first episode's

        assertEquals(listOf(true, false), movie("Twin Peaks").episodes.map { it.isSeenIt })
        assertTrue(page(), "Pilot Yes" in page())
    }

    @Test fun theBoxSetsOrderDraggedOnThePageIsStored() {
        // Years 1979 and 1986 from 1979 + 7 * i, and box-set orders 0 and 1.
        listOf("Alien", "Aliens").forEachIndexed { i, t -> addMovie(t, 1979 + 7 * i).apply { setBoxSet("Alien Quadrilogy"); boxSetOrder = i; db.saveCollectibleChanges(this) } }
        launch(); licence("subscribed")
        tap("Alien")
        assertTrue(page(), "Alien Quadrilogy Alien (1979) Aliens (1986) Change order" in page())
        link("Change order"); passTime(200)
        assertEquals(listOf("Alien", "Aliens"), texts("text2"))
        // Dragging swaps the two, so the stored orders reverse to 1 and 0.
        drag("Aliens", "Alien"); tap("OK")

        assertEquals(listOf(1, 0), listOf("Alien", "Aliens").map { movie(it).boxSetOrder })
        assertTrue(page(), "Alien Quadrilogy Aliens (1986) Alien (1979) Change order" in page())
    }
}
