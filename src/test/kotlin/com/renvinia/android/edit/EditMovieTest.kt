/*
 * Edits movies through the full edit screen opened from a detail page, over three movies added
 * before each test. The tests cover saving, leaving with unsaved changes, moving to the previous
 * and next movie, deleting, covers from the gallery and the camera, cast from the catalogue's
 * person search or typed by hand, link descriptions, episodes, look-up items made in the picker,
 * and state kept over a rebuild or a trip out of the app. Results are checked on the page shown
 * after saving and in the stored movie.
 */
package com.renvinia.android.edit

import android.graphics.BitmapFactory
import android.graphics.Color
import com.renvinia.android.activity.MainMovies
import com.renvinia.android.entity.Disc
import com.renvinia.android.entity.Episode
import com.renvinia.android.entity.Genre
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

class EditMovieTest : EditScreenTest() {

    /**
     * Brazil gets no genre or actor.
     */
    @Before fun threeMovies() {
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        addMovie("Alien", 1979, "Sci-Fi", "Sigourney Weaver")
        addMovie("Brazil", 1985)
    }

    /** The list shows Alien, Brazil, Heat; the detail page's edit button opens the movie in view. */
    private fun edit(title: String) { launch(); licence("subscribed"); tap(title); tap("editButton") }

    @Test fun anEditOfTitleFormatAndRatingOnTwoTabsIsSavedAndShown() {
        edit("Heat")
        type("Title", "Heat Remastered")
        tapIn("Format", "Add"); tap("Blu-ray"); tap("Apply")
        tap("Personal"); touch("ratingSliderView", 50) // the middle of five stars
        tap("edit_menu_save")

        assertTrue(top is MainMovies)
        val page = page()
        assertTrue(page, page.startsWith("Heat Remastered (1995)") && "Format Blu-ray" in page && "My Rating 5 / 10" in page)
        val heat = movie("Heat Remastered")
        assertEquals(listOf("Blu-ray"), heat.formatStringList)
        assertEquals(5, heat.myRating)
        assertEquals(listOf("Crime"), heat.genreStringList) // the fields not touched keep their values
    }

    @Test fun leavingWithUnsavedChangesAsksToSaveDiscardOrStay() {
        edit("Heat")
        back() // opened and left untouched: nothing to ask
        assertTrue(top is MainMovies)

        tap("editButton"); type("Title", "Heat 2")
        // Cancel keeps the screen open with the typed title.
        back(); tap("Cancel")
        assertTrue(top is EditActivityMovies)
        back(); tap("Discard Changes")
        assertTrue(top is MainMovies)
        // Discarding leaves the stored movie as it was.
        assertEquals(1995, movie("Heat").releaseDateYear)

        tap("editButton"); type("Title", "Heat 2")
        back(); tap("Save Changes")
        assertTrue(top is MainMovies)
        assertTrue(page().startsWith("Heat 2 (1995)"))
    }

    @Test fun previousAndNextMoveBetweenTheMoviesAndKeepTheEditsOfTheOneLeft() {
        edit("Heat")
        assertTrue(views("edit_menu_next").isEmpty()) // the last of the list
        menu("edit_menu_prev")
        // Previous moves up the list from Heat to Brazil.
        assertEquals("Brazil", (view("Title") as android.widget.EditText).text.toString())
        passTime(1000) // the menu comes back once the pages have loaded
        type("Title", "Brazil 2")
        menu("edit_menu_next")
        assertEquals("Heat", (view("Title") as android.widget.EditText).text.toString())
        // Moving on saved the edit of the movie left: Brazil is stored under its new title with
        // its year kept.
        assertEquals(1985, movie("Brazil 2").releaseDateYear)
    }

    @Test fun aMovieRemovedFromItsEditScreenIsGone() {
        edit("Alien")
        menu("edit_menu_delete"); tap("Remove")
        assertTrue(top is MainMovies)
        back()
        assertEquals(listOf("Brazil", "Heat"), texts("listviewitemtitle"))
        assertEquals(2L, db.totalNumberOfCollectibles)
    }

    @Test fun aPictureFromTheGalleryCroppedBecomesTheCoverFile() {
        edit("Alien")
        tap("Covers"); tap("Pick from gallery")
        // The gallery request goes out as a GET_CONTENT intent, which answer then replies to with
        // a blue picture.
        assertEquals("android.intent.action.GET_CONTENT", outside.lastOrNull()?.action)
        answer(picture(Color.BLUE))
        tap("Crop cover")
        tap("edit_menu_save")

        val cover = File(movie("Alien").frontCoverLargePath)
        assertTrue(cover.exists())
        val image = BitmapFactory.decodeFile(cover.path)
        // The cropped cover is stored at 60 by 100 pixels.
        assertEquals(60 to 100, image.width to image.height)
        // mostly rounds each channel to 0 or 255 at 128, so JPEG drift still matches: red 10,
        // green 12, blue 250 gives 0, 0, 255.
        assertEquals(Color.BLUE, mostly(image.getPixel(30, 50)))
        back() // the list shows it (Picasso hands its loads over in batches, 200 ms apart)
        // Polls in 20 ms steps until a list cover's centre pixel is mostly blue.
        waitFor { passTime(20); views("listviewitemcover").any { v -> ((v as android.widget.ImageView).drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.let { mostly(it.getPixel(it.width / 2, it.height / 2)) } == Color.BLUE } }
    }

    @Test fun aPhotoFromTheCameraBecomesTheCoverOnceTheCameraIsAllowed() {
        edit("Alien")
        tap("Covers"); tap("Take picture")
        // Before the camera is allowed, no capture intent goes out.
        assertEquals(null, outside.lastOrNull { it.action == "android.media.action.IMAGE_CAPTURE" })
        allow(); tap("Take picture")
        assertEquals("android.media.action.IMAGE_CAPTURE", outside.lastOrNull()?.action)
        answer(picture(Color.GREEN))
        tap("edit_menu_save")

        val image = BitmapFactory.decodeFile(movie("Alien").frontCoverLargePath)
        assertEquals(Color.GREEN, mostly(image.getPixel(30, 50)))
    }

    /** A movie added from the catalogue (its "Lantern Street": Ada Marlowe as Iris Lane, Victor Hale as Mickey Flood) with a cast of one. */
    private fun catalogueMovie() = addMovie("Lantern Street", 1951, "Crime", "Ada Marlowe").apply { clzID = "2001"; clzMediaID = "3011"; db.saveCollectibleChanges(this) }

    @Test fun anActorFoundByPersonSearchJoinsTheCast() {
        catalogueMovie()
        edit("Lantern Street")
        tap("Cast"); touch("customCastRadioButton", 50) // the catalogue's cast becomes the movie's own
        tap("addActorButton"); type("searchTextInputEditText", "June")
        waitFor { views("June Calloway").isNotEmpty() } // the catalogue's person search, once typing pauses
        // The person's row lists other titles from the catalogue.
        assertEquals(listOf("The Orchard at Midnight (1962), The Clockwork Garden (1965)"), texts("personDetailsTextView"))
        tap("June Calloway"); tap("edit_menu_save")

        assertTrue(page(), "Cast Ada Marlowe June Calloway Movie Details" in page())
        assertEquals(listOf("Ada Marlowe", "June Calloway"), movie("Lantern Street").actors.map { it.actorDisplayName })
    }

    @Test fun backToTheCataloguesCastTheCastComesFromTheCatalogueOnSave() {
        // The movie starts with its own cast, so switching back to the catalogue's is a real
        // change.
        catalogueMovie().apply { setHasCustomCast(true); db.saveCollectibleChanges(this) }
        edit("Lantern Street")
        tap("Cast"); tap("coreCastRadioButton")
        assertEquals(listOf("The cast list will be updated from Core when you save."), texts("willUpdateFromCoreTextView"))
        tap("edit_menu_save")
        // On save the cast is replaced by the catalogue's two entries, each with its role.
        assertEquals(listOf("Ada Marlowe" to "Iris Lane", "Victor Hale" to "Mickey Flood"), movie("Lantern Street").actors.map { it.actorDisplayName to it.actorRoleName })
    }

    @Test fun aLinksDescriptionComesFromTheCatalogue() {
        catalogueMovie()
        edit("Lantern Street")
        tap("Links"); type("urlEditText", "https://imdb.example/title/tt9990001/")
        tap("descriptionEditText") // an empty description asks the catalogue what the address is
        waitFor { texts("descriptionEditText") == listOf("Lantern Street (1951)") }
        tap("edit_menu_save")
        // The fetched description is saved and shown under Links.
        assertTrue(page(), page().endsWith("Links Lantern Street (1951)"))
    }

    @Test fun aSeriesHasAnEpisodesTabWhereAnEpisodeIsMarkedSeen() {
        // A disc with two episodes makes Brazil a series, so its edit screen gains an Episodes
        // tab.
        val disc = Disc(movie("Brazil")).apply { rank = 1 }
        db.getDaoForClass(Disc::class.java).create(disc)
        listOf("Pilot", "Traces to Nowhere").forEachIndexed { i, t -> db.getDaoForClass(Episode::class.java).create(Episode(disc).apply { title = t; rank = i + 1 }) }
        edit("Brazil")
        assertEquals(listOf("Main", "Edition", "Personal", "Episodes", "Covers", "Cast", "Crew", "Links"),
            all().filterIsInstance<com.google.android.material.tabs.TabLayout>().single().let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } })
        tap("Episodes")
        // Finds the switch in the second episode's row and turns it on.
        all(view("#2 Traces to Nowhere").parent as android.view.View).filterIsInstance<androidx.appcompat.widget.SwitchCompat>().single().performClick()
        tap("edit_menu_save")
        assertEquals(listOf(false, true), movie("Brazil").episodes.map { it.isSeenIt })
    }

    @Test fun theEpisodesTabShowsTheEpisodesOfTheSeriesMovedTo() {
        listOf("Brazil" to "Pilot", "Heat" to "Cold Open").forEach { (m, t) ->
            val disc = Disc(movie(m)).apply { rank = 1 }
            db.getDaoForClass(Disc::class.java).create(disc)
            db.getDaoForClass(Episode::class.java).create(Episode(disc).apply { title = t; rank = 1 })
        }
        edit("Heat")
        tap("Episodes"); view("#1 Cold Open")
        menu("edit_menu_prev")
        // After moving to Brazil the tab shows its own episode, not Heat's.
        assertEquals(listOf(true, false), listOf("#1 Pilot", "#1 Cold Open").map { views(it).isNotEmpty() })
    }

    /** The pure colour a stored (JPEG) pixel is nearest to. */
    private fun mostly(pixel: Int) = Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255)

    @Test fun aLookUpItemMadeInThePickerIsStoredOnceAndPickedForTheNextMovie() {
        edit("Heat")
        tapIn("Genre", "Add"); tap("addButton"); passTime(200) // the keyboard comes up
        type("mpl_displayname", "Film Noir"); tap("OK") // made, and picked at once
        tap("Apply"); tap("edit_menu_save")
        back()

        tap("Brazil"); tap("editButton")
        tapIn("Genre", "Add"); tap("addButton"); passTime(200)
        type("mpl_displayname", "Film Noir"); tap("OK")
        // The same name again is refused with a message instead of making a second item.
        assertTrue(views("This item already exists").isNotEmpty())
        // OK dismisses the message and Cancel the new-item dialog; the existing item is then
        // picked from the list.
        tap("OK"); tap("Cancel")
        tap("Film Noir"); tap("Apply"); tap("edit_menu_save")

        assertEquals(listOf("Crime", "Film Noir"), movie("Heat").genreStringList)
        assertEquals(listOf("Film Noir"), movie("Brazil").genreStringList)
        assertEquals(1, db.getDaoForClass(Genre::class.java).queryForAll().count { it.displayName == "Film Noir" })
    }

    @Test fun anActorAddedByHandGetsTheSurnameFirstAsSortName() {
        catalogueMovie()
        edit("Lantern Street")
        tap("Cast"); touch("customCastRadioButton", 50)
        tap("addActorButton"); type("searchTextInputEditText", "Mary Ann Evans")
        passTime(2500) // the "can't find" bar shows 2 s after typing
        tap("cantFindTextView")
        // The last word of the typed name goes first, then a comma and the rest.
        assertEquals(listOf("Evans, Mary Ann"), texts("sortNameEditText"))
    }

    @Test fun anEditedLinkCountsAsAnUnsavedChange() {
        edit("Heat")
        tap("Links"); type("urlEditText", "https://one.example/"); tap("edit_menu_save")
        tap("editButton"); tap("Links"); type("urlEditText", "https://two.example/")
        back(); tap("Save Changes") // the changed address is asked about, not dropped
        // The stored address is the second one, so the change was caught on leaving.
        assertEquals(listOf("https://two.example/"), movie("Heat").cloudLinks.map { it.url })
    }

    @Test fun aRotatedEditScreenKeepsTheMovieMovedTo() {
        edit("Heat")
        menu("edit_menu_prev"); passTime(1000)
        // recreate rebuilds the activity as a rotation does.
        recreate()
        type("Title", "Brazil 2"); tap("edit_menu_save")
        // The edit lands on Brazil, the movie moved to before the rebuild, and Heat keeps its
        // year.
        assertEquals(1985 to 1995, movie("Brazil 2").releaseDateYear to movie("Heat").releaseDateYear)
    }

    @Test fun aRotatedPickerKeepsTheValuesPickedSoFar() {
        edit("Heat")
        tapIn("Genre", "Add"); tap("Sci-Fi")
        // The Sci-Fi pick survives the rebuild and is applied on top of Crime.
        recreate()
        tap("Apply"); tap("edit_menu_save")
        assertEquals(listOf("Crime", "Sci-Fi"), movie("Heat").genreStringList)
    }

    @Test fun aNameTypedForANewActorStaysWhenTheAppComesBack() {
        catalogueMovie()
        edit("Lantern Street")
        tap("Cast"); touch("customCastRadioButton", 50)
        tap("addActorButton"); type("searchTextInputEditText", "June")
        passTime(2100) // the "can't find" line comes up once the typing has gone on a while
        tap("Can't find the right actor? Add your own")
        type("displayNameEditText", "June Ravel")
        // leaveAndReturn sends the app away and back before the person is added.
        leaveAndReturn()
        tap("addPersonButton"); tap("edit_menu_save")
        assertEquals(listOf("Ada Marlowe", "June Ravel"), movie("Lantern Street").actors.map { it.actorDisplayName })
    }
}
