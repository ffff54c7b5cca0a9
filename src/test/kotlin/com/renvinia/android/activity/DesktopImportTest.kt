/*
 * Tests the import from the desktop program in two ways: over the network, where the app announces
 * itself by mDNS, and from a zip chosen in the file picker. desktop builds export zips of the
 * replace or update kind from title:genre pairs. findApp and send locate the app's port and upload
 * an export to it. Each test opens the import screen, feeds in one or more exports, and waits in
 * importEnd for the screen's final status. It then goes back and checks the list, the genre pick
 * list and the cover files. The failure tests import a good export first, so they can show that a
 * refused one leaves it in place.
 */
package com.renvinia.android.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import com.renvinia.android.entity.Genre
import com.renvinia.android.entity.Movie
import com.renvinia.standin.DesktopProgramStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Maintenance → Import from desktop program: the desktop program's upload over Wi-Fi, or a zip from the file picker. */
class DesktopImportTest : MainScreenTest() {

    /**
     * A new temporary folder for each test holds the zip files that are handed to the picker.
     */
    @get:Rule val folder = TemporaryFolder()
    private val desktop = DesktopProgramStandIn()

    /** The device's Wi-Fi address is 127.0.0.1: the app's mDNS announcement stays on this machine. */
    @Before fun wifiOnThisMachine() {
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(
            ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.1")) })
    }

    private fun openImport() { drawer("Maintenance"); tap("Import from desktop program") }

    /** Waits for the import screen to tell how the import ended. */
    private fun importEnd(): String {
        // Polls for up to 20 seconds, settling each round so the import's updates reach the status
        // view.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            settle()
            val status = texts("progressmessage").singleOrNull()
            // Only these two texts end the wait; any other status means the import is still
            // running.
            if (status == "Import done." || status == "The import failed.") return status
            Thread.sleep(20)
        }
        // Past the deadline, the test fails and reports the last status it saw.
        error("the import did not end: " + texts("progressmessage"))
    }

    /** Taps "Import from a zip file" and hands [zip] back as the file the picker returns. */
    private fun pickZip(zip: ByteArray): String {
        val file = folder.newFile().apply { writeBytes(zip) }
        view("Import from a zip file").performClick()
        // The picker is started for a result, and its intent carries the inner intent in
        // EXTRA_INTENT, whose type must ask for zip files.
        val picker = shadowOf(top).nextStartedActivityForResult
        assertEquals("application/zip", picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        // Returns the file as the picker's result, as if the user had chosen it.
        shadowOf(top).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return importEnd()
    }

    /**
     * Queries the movie table by title; single() fails if the import left that title missing or
     * stored it twice.
     */
    private fun movie(title: String) = db.getDaoForClass(Movie::class.java).queryForEq("title", title).single()

    /**
     * Lists the display names of every genre row in the pick list, in the order the query returns
     * them.
     */
    private fun genres() = db.getDaoForClass(Genre::class.java).queryForAll().map { it.displayName }

    /** The movie's cover is the file the desktop program sent, in the app's covers. */
    private fun hasSentCover(title: String) = movie(title).let {
        // The path must point into the large-cover folder with the movie's id as the file name,
        // and the file must not be empty.
        it.frontCoverLargePath == File(app.filePathHelper.largeCoverImagePath, "${it.id}.jpg").absolutePath && File(it.frontCoverLargePath).length() > 0
    }

    @Test fun theDesktopProgramFindsTheAppAndItsUploadOfThreeMoviesFillsAnEmptyDatabase() {
        launch()
        openImport()
        // findApp waits up to 10 seconds for the app's announcement and returns the port it gives.
        val port = DesktopProgramStandIn.findApp(10_000)
        assertTrue(texts("import_wifistatus").single().startsWith("Ready for import on 127.0.0.1 (port $port)"))

        // send returns the answer to the upload; "ok" means the app accepted it.
        assertEquals("ok", DesktopProgramStandIn.send(port, desktop.exportReplace(listOf("Alien:Sci-Fi", "Heat:Crime", "Up:Animation"))))
        assertEquals("Import done.", importEnd())
        back()

        assertEquals(listOf("Alien", "Heat", "Up"), texts("listviewitemtitle"))
        assertTrue(hasSentCover("Alien") && hasSentCover("Heat") && hasSentCover("Up"))
        // Each movie gets only the one genre from its title:genre pair.
        assertEquals(listOf("Crime"), movie("Heat").genreStringList)
    }

    @Test fun aZipPickedThroughTheFilePickerImportsTheSameWay() {
        launch()
        openImport()
        assertEquals("Import done.", pickZip(desktop.exportReplace(listOf("Oldboy:Thriller", "Ran:Drama"))))
        back()

        assertEquals(listOf("Oldboy", "Ran"), texts("listviewitemtitle"))
        assertTrue(hasSentCover("Oldboy") && hasSentCover("Ran"))
    }

    @Test fun aZipWithoutTheExportXmlGetsTheScreensErrorAndLeavesTheCollection() {
        launch()
        openImport()
        // A valid replace is imported first, so the failing import below has a collection it must
        // leave alone.
        pickZip(desktop.exportReplace(listOf("Alien:Sci-Fi", "Heat:Crime"))) // the import before on this screen was a replace
        // Builds a zip that holds only a cover entry under synch/large and no export XML.
        val coverOnly = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("synch/large/1.jpg")); it.write(byteArrayOf(1, 2, 3)); it.closeEntry() }
        }.toByteArray()
        assertEquals("The import failed.", pickZip(coverOnly))
        back()

        assertEquals(listOf("Alien", "Heat"), texts("listviewitemtitle"))
    }

    @Test fun anUpdateMergesAddsAndChangesMoviesAndKeepsEachPickListEntryOnce() {
        launch()
        openImport()
        pickZip(desktop.exportReplace(listOf("Alien:Sci-Fi", "Heat:Crime")))
        assertEquals("Import done.", pickZip(desktop.exportUpdate(listOf("Brazil:Sci-Fi", "Heat:Thriller"))))
        back()

        assertEquals(listOf("Alien", "Brazil", "Heat"), texts("listviewitemtitle"))
        // Sci-Fi appears once even though two movies carry it. Crime stays in the pick list after
        // Heat moves to Thriller.
        assertEquals(listOf("Sci-Fi", "Crime", "Thriller"), genres())
        assertEquals(listOf("Sci-Fi"), movie("Brazil").genreStringList)
        assertEquals(listOf("Thriller"), movie("Heat").genreStringList)
        assertTrue("a changed movie keeps the cover sent with it", hasSentCover("Heat"))
    }

    @Test fun aReplaceLeavesOnlyTheSentMoviesTheirCoversAndPickLists() {
        launch()
        openImport()
        pickZip(desktop.exportReplace(listOf("Alien:Sci-Fi", "Heat:Crime", "Up:Animation")))
        assertEquals("Import done.", pickZip(desktop.exportReplace(listOf("Ran:Drama"))))
        back()

        assertEquals(listOf("Ran"), texts("listviewitemtitle"))
        assertEquals(listOf("Drama"), genres())
        // Only one cover file remains: the earlier replace's covers are removed, and Ran's id is
        // 1, which names its file 1.jpg.
        assertEquals(listOf("1.jpg"), File(app.filePathHelper.largeCoverImagePath).list()!!.toList())
        assertTrue(hasSentCover("Ran"))
    }

    @Test fun anExportOfASyncTypeTheAppDoesNotKnowGetsTheScreensErrorAndLeavesTheCollection() {
        launch()
        openImport()
        pickZip(desktop.exportReplace(listOf("Alien:Sci-Fi", "Heat:Crime")))
        // Reads the entries of a new export back so they can be copied into another zip.
        val export = java.util.zip.ZipInputStream(desktop.exportReplace(listOf("Ran:Drama")).inputStream())
        val otherType = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                generateSequence { export.nextEntry }.forEach { e ->
                    out.putNextEntry(ZipEntry(e.name))
                    // Each entry is decoded as ISO-8859-1, which maps every byte to one char and
                    // back. This leaves cover bytes unchanged while the synctype tag is rewritten
                    // from replace to merge.
                    out.write(String(export.readBytes(), Charsets.ISO_8859_1).replace("<synctype>replace<", "<synctype>merge<").toByteArray(Charsets.ISO_8859_1))
                }
            }
        }.toByteArray()
        assertEquals("The import failed.", pickZip(otherType))
        back()

        // The earlier import is still there, so the unknown sync type was refused before anything
        // was removed.
        assertEquals(listOf("Alien", "Heat"), texts("listviewitemtitle"))
    }
}
