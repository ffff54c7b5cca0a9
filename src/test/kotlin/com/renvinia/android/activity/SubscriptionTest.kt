/*
 * Follows the licence gates on top of CloudTest: with no licence, the subscription screen, free
 * mode and sync; a free-mode licence up to its movie limit; and an expired licence with its renew
 * bar. Every gate reached here opens IAPActivityMovie.
 */
package com.renvinia.android.activity

import com.renvinia.android.edit.EditActivityMovies
import com.renvinia.android.freemode.WelcomeActivityMovie
import com.renvinia.android.iap.IAPActivityMovie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionTest : CloudTest() {

    @Test fun unpaidTheSubscriptionScreenOffersNoProductsFreeModeIsRefusedAndSyncStaysShut() {
        launch()
        drawer("subscriptionButton")
        assertTrue(top is WelcomeActivityMovie)
        tap("subscribeButton")
        assertTrue(top is IAPActivityMovie)
        // Both products show placeholder text instead of a price, since no products are offered.
        assertEquals(listOf("... / month", "... / year"), texts("price"))
        back()

        tap("startFreeModeButton")
        // The refusal arrives from another thread, so the test waits until its message is in view
        // before confirming it.
        waitFor { views("The license server stand-in refuses every request.").isNotEmpty() }
        tap("OK"); back()
        assertFalse(app.iapHelper.license.canDoBasicAppStuff())

        // Even after signing up an account, sync stays behind the licence gate and opens the
        // subscription screen.
        drawer("clzAccountButton"); signUp("jon@home.test")
        drawer("Sync with CLZ Cloud")
        assertTrue(top is IAPActivityMovie)
    }

    @Test fun aFreeModeLicenceAllowsTheFreeModeLimitOfMoviesAndSendsTheNextAddToTheSubscriptionScreen() {
        val limit = app.appConstants.freeModeMaxCollectibles
        (1 until limit).forEach { addMovie("Movie $it") }
        launch(); licence("free")
        drawer("Add Movie Manually")
        assertTrue(top is EditActivityMovies)
        back()

        // This movie reaches the limit, so the next manual add goes to the subscription screen.
        addMovie("Movie $limit")
        drawer("Add Movie Manually")
        assertTrue(top is IAPActivityMovie)
    }

    @Test fun anExpiredSubscriptionShowsTheExpiredBarWhichLikeEachGateLeadsToTheSubscriptionScreen() {
        // The trial offer stays open until the expired licence is set; back then closes it, and
        // the main screen shows the expired bar.
        launch(closeTrialOffer = false); licence("expired"); back()
        assertTrue(view("yourSubscriptionExpiredTextView").isShown)
        tap("renewNowLayout")
        assertTrue(top is IAPActivityMovie)
        back()

        drawer("Add Movie Manually")
        assertTrue(top is IAPActivityMovie)
    }
}
