/*
 * Drives the add screen end to end against a local catalogue server: barcodes typed in or filmed
 * through TestCamera, title and IMDb searches, an unknown barcode linked and submitted, pre-fill
 * values, and the questions for owned barcodes. Each test checks the queue shown on screen and the
 * Movie rows stored. The catalogue answers and the add service stores on threads of their own, so
 * every step that starts such work is followed by whileBusy, which waits until neither a loading
 * circle nor an add-progress dialog is on top.
 */
package com.renvinia.android.add

import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputLayout
import com.renvinia.android.activity.MainMovies
import com.renvinia.android.activity.MainScreenTest
import com.renvinia.android.activity.RoboORMSherlockActivity
import com.renvinia.android.entity.Movie
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.DeterminateProgressDialogFragment
import com.renvinia.android.util.QueryExecutor
import com.renvinia.standin.CatalogueStandIn
import com.renvinia.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

/** Adding movies from the online catalogue (its stand-in answers): the add screen's three tabs, storing, submitting. */
class AddFromCatalogueTest : MainScreenTest() {

    /**
     * The barcode tab needs a camera, so a back camera is installed before each test.
     */
    @Before fun aPhoneWithACamera() = TestCamera.install()

    /**
     * Sorting by id gives insertion order, so assertions on several rows are stable.
     */
    private fun movies(): List<Movie> = db.getDaoForClass(Movie::class.java).queryForAll().sortedBy { it.id }

    /**
     * single() fails if the title is missing or stored more than once.
     */
    private fun movie(title: String) = movies().single { it.title == title }

    /** From the main screen, behind the licence gate: the add button, then the onboarding's choice (the barcode tab asks for the camera). */
    private fun openAdd(choice: String) {
        launch()
        licence("subscribed")
        tap("fab")
        tap(choice)
        // The barcode tab asks for the camera permission, which is granted before the tab is used.
        if (choice == "by scanning barcodes") allow()
    }

    /** The screen shows it is busy: its loading circle, or the adding progress with no question over it. */
    private fun busy() = (top as? RoboORMSherlockActivity)?.let {
        // Returns false when the top screen is no RoboORMSherlockActivity; otherwise it is busy
        // while the loading flag is set or the newest fragment is the progress dialog, so a
        // question opened over the progress ends the wait.
        it.isShowingIndeterminateLoadingDialog() || it.supportFragmentManager.fragments.lastOrNull() is DeterminateProgressDialogFragment } ?: false

    /** A person waits while the screen is busy: the catalogue answers, and the add service stores, on threads of their own. */
    private fun whileBusy() = waitFor { !busy() }

    private fun tapAndWait(name: String) { tap(name); whileBusy() }

    /**
     * Typing alone does not search; the enter key starts the search, and the test then waits for
     * the answer.
     */
    private fun search(field: String, text: String) { type(field, text); enter(field); whileBusy() }

    private fun typeBarcode(barcode: String) = search("searchEditText", barcode)

    /** The add button, then the pre-fill screen's add button ([preFillButton]). */
    private fun add(button: String = "Add to Collection", preFillButton: String = "Add to Collection") {
        tap(button)
        // Only the pre-fill button starts the add work, so only that tap is followed by the wait.
        tapAndWait(preFillButton)
    }

    /** The camera films [barcode]; the detector reports it from a thread of its own. */
    private fun film(barcode: String, reported: () -> Boolean) {
        // settle runs the app between frames, so each decoder result reaches the screen.
        TestCamera.film(top as FragmentActivity, barcode) { settle() }
        // The caller's condition is awaited first, then the lookup it starts.
        waitFor(reported)
        whileBusy()
    }

    private fun queue() = texts("bottomTextView")

    /** The text field of the pre-fill screen whose label is [label]. */
    private fun field(label: String) = all().filterIsInstance<TextInputLayout>().single { it.hint == label }.editText!!

    @Test fun twoTypedBarcodesInOneQueueAreStoredWithDetailsAndCoversAndListed() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("084123001014")
        typeBarcode("084123002011")
        // Two searches in one visit stay queued side by side, in the order they were typed.
        assertEquals(listOf("084123001014", "084123002011"), queue())

        // The button's label counts the queue, here 2.
        add("Add 2 to Collection")
        tap("View my movies")

        assertTrue(top is MainMovies)
        assertEquals(listOf("Lantern Street", "The Orchard at Midnight"), texts("listviewitemtitle"))
        val lantern = movie("Lantern Street")
        assertEquals("084123001014", lantern.barcode)
        assertEquals(1951, lantern.releaseDateYear)
        assertEquals(92, lantern.runtime)
        assertEquals("United States", lantern.countryString)
        assertTrue(lantern.plot.startsWith("A night-shift detective"))
        assertEquals(CollectionStatus.IN_COLLECTION, lantern.collectionStatus)
        // Every stored movie needs a cover file with content, not just a path to one.
        assertTrue(movies().all { it.hasFrontCover() && File(it.frontCoverLargePath!!).length() > 0 })
    }

    @Test fun aCoverTheCatalogueAnswersWithAnErrorIsNotStoredAsTheCover() {
        val server = StandInServer.withAllStandIns() // its cover images answer 503
        val search = server.handler<CatalogueStandIn>(CatalogueStandIn.SEARCH_HOST)
        // Cover paths get an empty 503 answer, while every other request still goes to the usual
        // search handler.
        server.register(CatalogueStandIn.SEARCH_HOST) { if (it.path.contains("/covers/")) StandInServer.Response(503, "text/plain", ByteArray(0)) else search.handle(it) }
        // setProperty returns the previous server URL, which finally restores even when an
        // assertion fails, so later tests use the usual server.
        val base = System.setProperty(QueryExecutor.SERVER_URL_PROPERTY, server.start())
        try {
            openAdd("by scanning barcodes")
            tap("Type Barcode")
            typeBarcode("084123001014")
            add()
            assertFalse(movie("Lantern Street").hasFrontCover())
        } finally { server.stop(); System.setProperty(QueryExecutor.SERVER_URL_PROPERTY, base) }
    }

    @Test fun aBarcodeTheCameraFilmsIsQueuedAndAdded() {
        openAdd("by scanning barcodes")
        // The filmed barcode is read on the detector's thread, so the test waits until it appears
        // in the queue.
        film("084123003018") { queue().isNotEmpty() }
        assertEquals(listOf("084123003018"), queue())
        // Once the lookup is done, the queued row shows the catalogue's title for the barcode.
        assertEquals(listOf("Copper Valley Express"), texts("topTextView"))

        add()
        tap("View my movies")
        assertEquals("084123003018", movie("Copper Valley Express").barcode)
    }

    @Test fun aTitleSearchShowsSuggestionsAndThePickedEditionIsAdded() {
        openAdd("by searching movie titles")
        type("searchBar", "Clockwork")
        waitFor { texts("text1").size > 1 } // the suggestions come from a thread of their own
        assertEquals(listOf("The Clockwork Garden"), texts("text1").drop(1))

        enter("searchBar")
        whileBusy()
        tapAndWait("The Clockwork Garden")
        // Tapping the barcode picks that edition of the found title.
        tap("084123004022")
        add()
        tap("View my movies")

        val movie = movie("The Clockwork Garden")
        assertEquals("084123004022", movie.barcode)
        // The stored clzMediaID is the id of the edition that was picked.
        assertEquals("3042", movie.clzMediaID)
    }

    @Test fun anImdbUrlFindsTheMovie() {
        openAdd("by scanning barcodes")
        tap("IMDb Nr.")
        // A full URL is accepted in the IMDb field, not only the bare number.
        search("searchBar", "https://www.imdb.example/title/tt9990005/")
        tap("084123005012")
        add()
        tap("View my movies")

        assertEquals("084123005012", movie("A Quiet Harbor").barcode)
    }

    @Test fun aTitleWithoutMatchesAndAnImdbTextThatIsNoNumberOrUrlGetTheScreensMessage() {
        openAdd("by searching movie titles")
        search("searchBar", "Zebra")
        assertEquals(listOf("No results found"), texts("snackbar_text"))

        tap("IMDb Nr.")
        passTime(5_000) // the first message goes
        // Text that is neither a number nor a URL gets the same message as a title search without
        // results.
        search("searchBar", "my favourite film")
        assertEquals(listOf("No results found"), texts("snackbar_text"))
    }

    @Test fun anUnknownBarcodeIsSubmittedAndQueuedAsTheMovieItWasLinkedTo() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("5012345600772")
        // Linking the unknown barcode runs in this order: single movie, title search, first
        // result, format, Next, the first archive cover, Submit.
        tap("It is a single movie")
        search("searchBar", "Starfield")
        row("searchResultRecyclerView", 0)
        whileBusy()
        tap("Blu-ray")
        tapAndWait("Next")
        row("recyclerView", 0) // the archive's cover scan
        tapAndWait("Submit")

        // The server records the submitted barcode, and exactly one must have arrived.
        val sent = catalogue.missingBarcodes().single()
        assertEquals("5012345600772", sent.barcode)
        assertEquals("Starfield Patrol", texts("topTextView").single())
        assertEquals(listOf("5012345600772"), queue())

        add()
        val movie = movie("Starfield Patrol")
        assertEquals("5012345600772", movie.barcode)
        val cover = BitmapFactory.decodeFile(movie.frontCoverLargePath) // the archive's scan is yellow, the catalogue's cover dark
        // A red channel above 200 at the centre pixel shows the archive scan was stored, not the
        // catalogue cover.
        assertTrue(Color.red(cover.getPixel(cover.width / 2, cover.height / 2)) > 200)
    }

    @Test fun theSearchViewsBarcodeScanOpensTheOwnedMovie() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("084123001014")
        add()
        tap("View my movies")

        tap("action_search")
        // From the search view, button2 and then filming the owned barcode must open its detail
        // page; the wait ends when prefs selects that movie for the detail.
        tap("button2")
        film("084123001014") { prefs.selectedCollectibleIDForDetail == movie("Lantern Street").id }
        assertTrue(page().startsWith("Lantern Street (1951)"))
    }

    @Test fun preFillValuesAreAppliedToTheAddedMovie() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("084123005012")
        tap("Add to Collection")
        field("Location").setText("Shelf A")
        // The pre-fill screen's add button applies the typed location to the new movie.
        tapAndWait("Add to Collection")

        assertEquals("Shelf A", movie("A Quiet Harbor").locationString)
    }

    @Test fun anOwnedBarcodeAsksToChangeItsStatusOrAddItAndAnotherEditionOfAnOwnedMovieAsksToAddIt() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("084123001014")
        tap("Collection status")
        tap("On Wish List")
        // With the wish-list status chosen, both the add button and the pre-fill button read Add
        // to Wish List.
        add("Add to Wish List", "Add to Wish List")
        tap("Add more movies")

        typeBarcode("084123001014")
        tap("Collection status")
        tap("In Collection")
        add()
        assertEquals("Already on wish list", texts("alertTitle").single())
        // Changing the status updates the existing row, so one movie remains and it is now in the
        // collection.
        tapAndWait("Change status to \"In Collection\"")
        assertEquals(listOf(CollectionStatus.IN_COLLECTION), movies().map { it.collectionStatus })

        // A different barcode for the same title asks about a second edition; Add as new stores it
        // as a separate row with its own clzMediaID.
        typeBarcode("5012345600017")
        add()
        assertTrue(views("message").map { (it as TextView).text.toString() }.single().startsWith("You already have a different edition of Lantern Street"))
        tapAndWait("Add as new")
        assertEquals(listOf("3011", "3012"), movies().map { it.clzMediaID })
    }

    @Test fun aBoxSetAddedAsMultipleMoviesStoresEachMovieInItsBoxSet() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("084123009010")
        add()
        // The box-set barcode asks how to add it; adding it as multiple movies stores each film
        // with the set's name and its order, 0 then 1.
        tapAndWait("Add as multiple movies")
        tap("View my movies")

        assertEquals(listOf("Lantern Street", "Lantern Street Returns"), movies().map { it.title })
        assertEquals(listOf("The Lantern Street Collection"), movies().map { it.boxSetString }.distinct())
        assertEquals(listOf(0, 1), movies().map { it.boxSetOrder })
    }

    @Test fun addedSearchesLeaveTheQueueWhileOthersStayQueuedAcrossVisits() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("084123001014")
        // Back opens a dialog about leaving; its positive button is pressed directly, and the next
        // visit shows the barcode still queued.
        back()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        follow()
        assertTrue(top is MainMovies)

        tap("fab")
        tap("by scanning barcodes")
        assertEquals(listOf("084123001014"), queue())
        add()
        tap("View my movies")

        tap("fab")
        tap("by scanning barcodes")
        // The added search has left the queue, so the next visit starts with it empty.
        assertEquals(emptyList<String>(), queue())
    }

    @Test fun theQueueStaysWhenTheAddScreenIsRecreated() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("084123001014")
        // Nothing has been added yet, so the barcode must still be queued after the screen is
        // rebuilt.
        recreate()
        assertEquals(listOf("084123001014"), queue())
    }

    @Test fun theAfterAddingPopUpKeepsItsCountWhenTheAddScreenIsRecreated() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("084123001014")
        typeBarcode("084123002011")
        add("Add 2 to Collection")
        // The pop-up's count of 2 must survive the recreation.
        recreate()
        assertTrue(texts("topTextView").single { it.startsWith("You've just added") }.startsWith("You've just added 2 movies"))
    }

    @Test fun theUnknownBarcodeQuestionKeepsItsBarcodeWhenTheScreenTurns() {
        openAdd("by scanning barcodes")
        tap("Type Barcode")
        typeBarcode("5012345600772")
        recreate()
        // The question must still name the unknown barcode after the screen is rebuilt.
        assertEquals(listOf("Barcode 5012345600772 was not found in Core."), texts("barcodeNotRecognizedTextView"))
    }
}
