/*
 * Checks the gate on the drawer's Add Movie Manually entry: unpaid it shows the welcome offer, and
 * after back and a subscribed TestLicence it opens the edit screen.
 */
package com.renvinia.android.activity

import com.renvinia.android.edit.EditActivityMovies
import com.renvinia.android.freemode.WelcomeActivityMovie
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceGateTest : MainScreenTest() {

    @Test fun unpaidAGatedEntryOpensTheWelcomeOfferAndWithALicenceItsScreen() {
        launch()
        drawer("Add Movie Manually")
        assertTrue(top is WelcomeActivityMovie)

        back()
        licence("subscribed")
        drawer("Add Movie Manually")
        assertTrue(top is EditActivityMovies)
    }
}
