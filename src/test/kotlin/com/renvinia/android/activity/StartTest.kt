/*
 * Covers the first start: a fresh install shows the trial offer and writes the detail templates to
 * disk, and after back the main screen shows the empty-collection message with a zero total.
 * Robolectric screen qualifiers then decide between the phone and tablet layout managers.
 */
package com.renvinia.android.activity

import com.renvinia.android.freemode.WelcomeActivityMovie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File

class StartTest : MainScreenTest() {

    @Test fun aFreshInstallRunsTheStartUpMaintenanceOffersTheTrialThenShowsTheEmptyCollection() {
        // closeTrialOffer = false leaves the trial offer open, so it is the top screen when
        // checked.
        launch(closeTrialOffer = false)
        assertTrue(top is WelcomeActivityMovie)
        assertTrue(File(app.filePathHelper.templatesPath, "view_item_details_plain.xsl").exists())

        back()
        assertTrue(view("Welcome to CLZ Movies!\n\nThis is where your own\nmovie collection will show.\n\nYou currently have no movies listed.").isShown)
        assertEquals(listOf("0 movies"), texts("totalsTextView"))
        assertTrue(main.layoutManager is MainLayoutActivity.PhoneLayoutManager)
    }

    /**
     * A large portrait screen still gets the phone layout with its toolbar; only the xlarge case
     * below switches to the tablet one.
     */
    @Test @Config(qualifiers = "large-port")
    fun aSmallTabletGetsThePhoneLayout() {
        launch()
        assertTrue(main.layoutManager is MainLayoutActivity.PhoneLayoutManager)
        assertTrue(view("toolbar").isShown)
    }

    /**
     * The tablet layout shows its own search field, which the phone layout does not.
     */
    @Test @Config(qualifiers = "xlarge-land")
    fun aLargeTabletGetsTheTabletLayoutWithItsSearchField() {
        launch()
        assertTrue(main.layoutManager is MainLayoutActivity.TabletLayoutManager)
        assertTrue(view("tablet_searchview").isShown)
    }
}
