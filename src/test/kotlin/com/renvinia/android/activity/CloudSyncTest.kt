/*
 * Drives cloud sync end to end. It covers backing up and refreshing, edits and removals on both
 * sides, clearing the cloud, automatic sync, fetches that start after the last update number,
 * conflicts, and the free-mode limit. Each test builds a device state with addMovie and the
 * CloudTest helpers, then signs up so that prefs hold an account. It runs syncs with syncChanges
 * and checks the sync log lines, the list on screen, and counters in prefs such as
 * lastUpdateCount. Cloud-side changes go through changeTitleAtCloud and deleteAtCloud for the
 * account that is logged in, so they only work after signing up.
 */
package com.renvinia.android.activity

import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class CloudSyncTest : CloudTest() {

    /** Three movies, synced up by [email] from the sync screen; the sync screen stays open. */
    private fun syncedUp(email: String, vararg titles: String) {
        // Every title is stored before launch, so the first sync has all of them to upload.
        titles.forEach { addMovie(it) }
        launch(); licence("subscribed")
        drawer("Sync with CLZ Cloud"); signUp(email)
        syncChanges()
    }

    @Test fun theBackUpTakesTheMoviesAndTheirCoversUpAndARefreshFromTheCloudBringsThemBack() {
        // Each title gets its own colour, so the returned cover bytes differ and a refreshed cover
        // can be matched to its movie.
        val covers = mapOf("Alien" to Color.RED, "Heat" to Color.BLUE, "Up" to Color.GREEN)
            .mapValues { (title, color) -> giveCover(addMovie(title).apply { setGenres(listOf("Horror", "Sci-Fi")); setTags(listOf("Space")) }, color) }
        launch(closeTrialOffer = false); licence("subscribed"); back()

        drawer("Back up to CLZ Cloud (free)"); signUp("ann@home.test")
        assertTrue(top is CloudSyncActivityMovies)
        syncChanges()
        assertTrue(syncLog().containsAll(covers.keys.flatMap { listOf("Uploaded to cloud: '$it'", "Front cover uploaded for '$it'") }))
        // After the full upload, no movie is left marked dirty.
        assertEquals(listOf<String>(), db.dirtyGUIDs)
        assertEquals(6, prefs.lastUpdateCount) // three movies and three covers, each an update of the cloud
        back()

        // Tron exists only on the device, and the refresh from the cloud must drop it.
        addMovie("Tron") // never synced
        drawer("Maintenance"); tap("Refresh from CLZ Cloud"); tap("Refresh")
        assertTrue(top is CloudSyncActivityMovies)
        waitFor { "Sync with CLZ Cloud completed." in syncLog() }
        assertTrue(syncLog().containsAll(covers.keys.map { "Added to app: '$it'" }))
        back()
        // Tron is gone: the refresh left exactly the cloud's three movies.
        assertEquals(listOf("Alien", "Heat", "Up"), texts("listviewitemtitle"))
        moviesByTitle().forEach { (title, movie) ->
            assertTrue(movie.hasCustomCover())
            assertEquals(listOf("Horror", "Sci-Fi", "Space"), movie.genreStringList + movie.tagsStringList)
            // The title is passed as the message, so a failure names the movie whose cover bytes
            // differ.
            assertArrayEquals(title, covers[title], File(movie.frontCoverLargePath).readBytes())
        }
        // Downloading does not raise the update number, so it stays at 6.
        assertEquals(6, prefs.lastUpdateCount)
    }

    @Test fun editsAndRemovalsOnEachSideReachTheOther() {
        syncedUp("bea@home.test", "Alien", "Heat", "Up", "Tron"); back()
        editTitle("Alien", "Alien (Director's Cut)")
        remove("Up")
        changeTitleAtCloud("Heat", "Heat (Special Edition)")
        deleteAtCloud("Tron")

        tap("floatingActionButtonSync")
        // These four counts are read before the sync runs: one local add or edit, one local
        // delete, one cloud add or edit, and one cloud delete.
        assertEquals(listOf("1", "1", "1", "1"), texts("num_local_add_edit") + texts("num_local_delete") + texts("num_cloud_add_edit") + texts("num_cloud_delete"))
        syncChanges()
        assertTrue(syncLog().toString(), syncLog().containsAll(listOf("Updated in app: 'Heat (Special Edition)'", "Removed from app: 'Tron'",
            "Uploaded to cloud: 'Alien (Director's Cut)'", "Removed from cloud: 'Up'")))
        back()
        assertEquals(listOf("Alien (Director's Cut)", "Heat (Special Edition)"), texts("listviewitemtitle"))
        // A local removal stays in the deleted list only until the sync carries it to the cloud.
        assertEquals(listOf<String>(), db.deletedGUIDs)

        // the cloud holds the edit and the removal: a cleared device gets just these two back
        drawer("Maintenance"); tap("Clear database"); tap("Clear"); back()
        drawer("Sync with CLZ Cloud"); syncChanges(); back()
        assertEquals(listOf("Alien (Director's Cut)", "Heat (Special Edition)"), texts("listviewitemtitle"))
    }

    @Test fun clearingTheCloudEmptiesItAndItTakesThisDatabaseAgain() {
        syncedUp("dan@home.test", "Alien", "Heat"); back()
        drawer("Sync with CLZ Cloud")
        // The clear button's state depends on the cloud's sync state, so the test waits for that
        // state to load first.
        waitFor { syncScreen.mLastSyncStateData != null }
        assertTrue(view("clearCloudButton").isEnabled)
        tap("Clear CLZ Cloud")
        assertTrue(views("This action will delete 2 CLZ Cloud entries and might take a while to complete.").isNotEmpty())
        tap("Yes")
        waitFor { views("Upload this database").isNotEmpty() }
        // After the clear, the cloud has no entries left to fetch.
        assertEquals(listOf("0"), texts("num_cloud_add_edit"))

        tap("Upload this database")
        waitFor { !syncScreen.isRunning() && "Sync with CLZ Cloud completed." in syncLog() }
        assertTrue(syncLog().containsAll(listOf("Uploaded to cloud: 'Alien'", "Uploaded to cloud: 'Heat'")))
        // The number of entries the clear removed, two movies, is saved.
        assertEquals(2, prefs.lastClearCount)
        assertEquals(2, prefs.lastUpdateCount) // numbering starts again in a cleared cloud
    }

    @Test fun withAutoSyncOnACloudChangeArrivesByItself() {
        addMovie("Alien"); addMovie("Heat")
        launch(); licence("subscribed")
        drawer("Sync with CLZ Cloud"); signUp("eve@home.test")
        // Automatic sync is switched on before this sync, so the later cloud change has to arrive
        // with nothing tapped.
        tap("Sync automatically")
        syncChanges(); back()
        assertTrue(prefs.autoSyncEnabled())

        changeTitleAtCloud("Heat", "Heat 2")
        // No sync is started here; waitFor polls until the list shows the cloud's new title.
        waitFor { texts("listviewitemtitle") == listOf("Alien", "Heat 2") }
    }

    @Test fun eachSyncAsksOnlyForWhatChangedAfterTheLastUpdateNumberItGot() {
        syncedUp("fay@home.test", "Alien", "Heat", "Up"); back()
        // The three uploads used update numbers 1 to 3.
        assertEquals(3, prefs.lastUpdateCount)
        listOf("Alien", "Heat", "Up").forEach { changeTitleAtCloud(it, "$it 2") } // updates 4 to 6, more than one chunk

        drawer("Sync with CLZ Cloud")
        // The three cloud changes made after number 3 are waiting to be fetched.
        assertEquals(listOf("3"), texts("num_cloud_add_edit"))
        syncChanges()
        assertEquals(listOf("Updated in app: 'Alien 2'", "Updated in app: 'Heat 2'", "Updated in app: 'Up 2'"), syncLog().filter { it.startsWith("Updated") })
        assertEquals(6, prefs.lastUpdateCount)
        back()

        changeTitleAtCloud("Heat 2", "Heat 3")
        drawer("Sync with CLZ Cloud")
        assertEquals(listOf("1"), texts("num_cloud_add_edit"))
        syncChanges()
        assertEquals(listOf("Updated in app: 'Heat 3'"), syncLog().filter { it.startsWith("Updated") })
        // Only update 7 was newer than the stored 6, so the log shows a single change.
        assertEquals(7, prefs.lastUpdateCount)
    }

    @Test fun aMovieChangedOnBothSidesKeepsTheDevicesChangeAndARemovalHereWinsOverAChangeThere() {
        syncedUp("gus@home.test", "Alien", "Heat"); back()
        editTitle("Alien", "Alien 2"); changeTitleAtCloud("Alien", "Alien (1979)")
        remove("Heat"); changeTitleAtCloud("Heat", "Heat 2")

        drawer("Sync with CLZ Cloud"); syncChanges()
        // Alien changed on both sides, and the device's title wins and is uploaded. Heat was
        // removed here and renamed there, and the removal wins.
        assertTrue(syncLog().toString(), syncLog().containsAll(listOf("Conflict resolved: 'Alien 2'", "Uploaded to cloud: 'Alien 2'", "Removed from cloud: 'Heat'")))
        back()
        assertEquals(listOf("Alien 2"), texts("listviewitemtitle"))
        // changeTitleAtCloud returns how many titles it changed. A sum of 0 shows that neither the
        // cloud-side Alien title nor Heat 2 is left in the cloud.
        assertEquals(0, changeTitleAtCloud("Alien (1979)", "-") + changeTitleAtCloud("Heat 2", "-"))
    }

    @Test fun inFreeModeTheDownloadStopsAtTheFreeModeLimit() {
        syncedUp("hal@home.test", "Alien", "Heat"); back()
        drawer("Maintenance"); tap("Clear database"); tap("Clear"); back()
        // The device holds limit − 1 movies after the clear. Of the two cloud movies, only one
        // fits, so the total stops exactly at the limit.
        val limit = app.appConstants.freeModeMaxCollectibles
        (1 until limit).forEach { addMovie("Movie $it") }

        licence("free")
        drawer("Sync with CLZ Cloud"); syncChanges()
        assertTrue(views("Free trial limit reached").isNotEmpty())
        assertEquals(limit.toLong(), db.totalNumberOfCollectibles)
        // Exactly one of the two cloud movies got onto the device.
        assertEquals(1, moviesByTitle().keys.count { it == "Alien" || it == "Heat" })
    }
}
