/*
 * Checks the schema: a fresh database at version 23 with a table for every registered class and
 * only the default collection, a hand-made version 15 file upgraded to 23, clearing followed by
 * prefilling, and the fallback of ensureValidCollection.
 */
package com.renvinia.android.database

import com.j256.ormlite.table.DatabaseTable
import com.renvinia.android.entity.Genre
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.fragment.DeleteDatabaseWorkFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SchemaTest : DataLayerTest() {

    /**
     * True when sqlite_master holds a table of that name; sql gives null when the query finds no
     * row.
     */
    private fun tableExists(name: String) = sql("SELECT name FROM sqlite_master WHERE type = 'table' AND name = '$name'") != null

    @Test fun freshInstallCreatesEveryTableAtSchema23WithTheDefaultCollectionCurrent() {
        assertEquals(23, db.helper.readableDatabase.version)
        assertFalse(db.needsUpgrade())
        for (clazz: Class<*> in DatabaseHelper.allDatabaseClasses) {
            // The table name comes from the DatabaseTable annotation, or from the lower-cased
            // class name when the annotation is missing or its tableName empty: a class Genre with
            // no name gives "genre".
            val table = clazz.getAnnotation(DatabaseTable::class.java)?.tableName?.ifEmpty { null } ?: clazz.simpleName.lowercase()
            assertTrue("table $table", tableExists(table))
        }
        assertEquals(listOf(SubCollectionBase.DEFAULT_COLLECTION_HASH), db.subCollections.map { it.hash })
        assertEquals(SubCollectionBase.DEFAULT_COLLECTION_HASH, prefs.currentCollectionHash)
    }

    @Test fun aVersion15FileUpgradesStepByStepTo23() {
        val movie = addMovie("Big")
        val raw = db.helper.writableDatabase
        // As a version 15 file stored them: cast as XML in the movie row, prices as text, no actor
        // and cloud link tables yet.
        raw.execSQL("UPDATE movie SET actors = '<star><person><displayname>Tom Hanks</displayname></person><character>Josh</character></star>', purchasePrice = '12.50', clzID = NULL")
        listOf("actor", "movieactor", "cloudlink").forEach { raw.execSQL("DROP TABLE $it") }
        raw.version = 15
        // Closing makes the next open see version 15 and run the upgrade, which reload triggers
        // below.
        db.helper.close()
        assertTrue(db.needsUpgrade())

        val upgraded = reload(movie)!!

        assertEquals(23, db.helper.readableDatabase.version)
        assertEquals(listOf("Tom Hanks" to "Josh"), upgraded.actors.map { it.actorDisplayName to it.actorRoleName })
        // The text price "12.50" becomes 1250 cents.
        assertEquals("1250", sql("SELECT purchasePriceCents FROM movie"))
        // A cast read from the old XML column is marked as the movie's own cast.
        assertEquals("1", sql("SELECT hasCustomCast FROM movie"))
        assertTrue(tableExists("cloudlink"))
    }

    @Test fun clearingTheDatabaseLeavesAnEmptyUsableDatabaseWithOnlyTheDefaultCollection() {
        val other = addCollection("Loft")
        prefs.currentCollectionHash = other.hash
        val movie = addMovie("Big", genres = listOf("Drama"))
        // A tombstone and a non-default current collection, both of which the clear must reset.
        db.addToDeleted(movie)

        // DeleteDatabaseWorkFragment's worker: clear, then prefill.
        DeleteDatabaseWorkFragment().deleteDatabaseSynchronized()
        db.prefillDatabaseValues()

        assertEquals(0L, db.totalNumberOfCollectibles)
        assertEquals(emptyList<String>(), names(Genre::class.java))
        assertEquals(emptyList<String>(), db.deletedGUIDs)
        assertEquals(listOf(SubCollectionBase.DEFAULT_COLLECTION_HASH), db.subCollections.map { it.hash })
        assertEquals(SubCollectionBase.DEFAULT_COLLECTION_HASH, prefs.currentCollectionHash)
        assertFalse(prefs.shouldUpdateCastAndCrew)
        // Ids start again at 1 after the clear.
        assertEquals(1, addMovie("Heat").id)
    }

    @Test fun ensureValidCollectionFallsBackToTheDefaultOnlyForAnUnknownHash() {
        val other = addCollection("Loft")
        prefs.currentCollectionHash = other.hash
        db.ensureValidCollection()
        assertEquals(other.hash, prefs.currentCollectionHash)

        prefs.currentCollectionHash = "removed-elsewhere"
        db.ensureValidCollection()
        assertEquals(SubCollectionBase.DEFAULT_COLLECTION_HASH, prefs.currentCollectionHash)
        // The fallback only changes the preference; both collections remain.
        assertEquals(2, db.subCollections.size)
    }
}
