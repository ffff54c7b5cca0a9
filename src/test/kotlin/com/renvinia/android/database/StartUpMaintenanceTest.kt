/*
 * Launches the start-up activity under Robolectric and checks what its maintenance leaves behind
 * before it hands over to MainMovies. openDatabase is overridden to do nothing, so a fresh install
 * starts with no database file; the upgrade test calls the parent's version to build a file first
 * and then ages it.
 */
package com.renvinia.android.database

import com.renvinia.android.activity.MainMovies
import com.renvinia.android.activity.PreMaintenanceActivityMovies
import com.renvinia.android.entity.Format
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartUpMaintenanceTest : DataLayerTest() {

    /** A fresh install has no database file until the launcher opens it. */
    override fun openDatabase() {}

    /**
     * Waits until the activity finishes and checks that it started MainMovies.
     */
    private fun launch() {
        val activity = Robolectric.buildActivity(PreMaintenanceActivityMovies::class.java).setup().get()
        idleUntil { activity.isFinishing }
        assertEquals(MainMovies::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun onAFreshInstallTheStartUpCreatesTheDatabaseWithTheCurrentFormatNames() {
        launch()

        assertEquals(23, db.helper.readableDatabase.version)
        assertEquals(0L, db.totalNumberOfCollectibles)
        assertEquals(listOf("4K UHD", "Blu-ray"), names(Format::class.java))
        assertTrue(prefs.didConvertBluRayNames() && prefs.didSearchV2Conversion() && prefs.didMovePlotNoteToSearchFields())
    }

    @Test fun afterAnOlderVersionTheStartUpUpgradesTheFileRenamesFormatsAndRebuildsSearch() {
        super.openDatabase()
        val alien = addMovie("Alien") { setFormats(listOf("Blu-ray Disc")) }
        val raw = db.helper.writableDatabase
        // Clearing the quick-search title and the dirty flag makes the rebuild and the new dirty
        // mark visible afterwards.
        raw.execSQL("UPDATE movie SET quickSearchTitle = NULL, dirty = 0")
        raw.version = 22
        db.helper.close()
        // Marks the last run as an older app version.
        prefs.lastRunVersionCode = 70000

        launch()

        val movie = reload(alien)!!
        assertEquals(23, db.helper.readableDatabase.version)
        // "Blu-ray Disc" is renamed to "Blu-ray" and the movie carrying it is marked dirty.
        assertEquals(listOf("Blu-ray"), movie.formatStringList)
        assertTrue(movie.isDirty)
        assertEquals(listOf("4K UHD", "Blu-ray"), names(Format::class.java))
        assertEquals(listOf("Alien"), runBlocking { db.getQuickSearchResultsForString(DatabaseFilter.noFilter, "ali", 5) }.map { it.title })
        assertTrue(prefs.shouldUpdateCastAndCrew)
    }
}
