/*
 * Runs three Maintenance actions over the four movies added by fourMovies: clearing the database,
 * removing pick-list entries that no movie uses, and mailing licence debug info. Results are
 * checked in the database, in the main list's total and collection labels, and in the last intent
 * sent out of the app.
 */
package com.renvinia.android.tools

import android.content.Intent
import android.widget.TextView
import com.renvinia.android.entity.Actor
import com.renvinia.android.entity.Genre
import com.renvinia.android.maintenance.MaintenanceActivityMovies
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class MaintenanceTest : ToolsScreenTest() {

    @Before fun movies() = fourMovies()

    @Test fun clearDatabaseEmptiesTheList() {
        launch()
        drawer("Maintenance")
        assertTrue(top is MaintenanceActivityMovies)
        // After the clear, back returns to the main list, which should show zero movies and the
        // default collection name.
        tap("Clear database"); tapInDialog("Clear")
        back()
        assertEquals(listOf("0 movies"), texts("totalsTextView"))
        assertEquals(0, db.allCollectibleIDs.size())
        assertEquals(listOf("My movie collection"), texts("collectionNameTextView"))
    }

    @Test fun removingUnusedPickListEntriesKeepsTheOnesMoviesUse() {
        // Two entries that no movie uses are added before launch, so the removal has at least
        // these to delete.
        db.getOrInsertLookUpItem(Genre::class.java, "Horror")
        db.getOrInsertLookUpItem(Actor::class.java, "Nobody")
        launch()
        // The expected count is summed over every pick list before the tap, counting entries with
        // zero usage. After the removal the same sum would be zero.
        val unused = app.pickListInfoProvider.picklistInfoList.sumOf { info -> db.getLookUpItemsForClass(info.lookupItemClass).count { db.countUsage(it) == 0 } }
        drawer("Maintenance")
        tap("Remove unused pick list entries")
        assertEquals("$unused unused entries removed.", (inDialog("message") as TextView).text.toString())
        tapInDialog("OK")
        assertEquals(listOf("Crime", "Sci-Fi"), db.getLookUpItemsForClass(Genre::class.java).map { it.displayName }.sorted())
        assertEquals(listOf("Al Pacino", "Frances McDormand", "Sigourney Weaver"), db.getLookUpItemsForClass(Actor::class.java).map { it.displayName }.sorted())
        // The movies' own links to the surviving genres must be kept.
        assertEquals(listOf("Sci-Fi", "Crime"), genresOf("Alien") + genresOf("Heat"))
    }

    @Test fun sendLicenceDebugInfoWritesAMailToSupport() {
        launch()
        drawer("Maintenance")
        tap("Send license debug info")
        // The mail intent arrives wrapped in a chooser. Its text must begin with the helper's
        // debug lines joined by newlines.
        val chooser = outside.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(listOf(app.appConstants.supportEmailAddress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(" - License debug info"))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(app.iapHelper.debugInfo.joinToString("\n")))
    }
}
