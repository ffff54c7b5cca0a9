/*
 * Works the Settings screen: toggling a setting and seeing it take effect, picking a currency, and
 * choosing an audience-rating region, which can start a catalogue update. Rows are found by title
 * inside the preference list, and their summary line and checkbox are read there.
 */
package com.renvinia.android.tools

import android.widget.CheckBox
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.fragment.app.FragmentActivity
import com.renvinia.android.activity.CLZPreferenceActivityMovies
import com.renvinia.android.coreupdatesettings.CoreUpdateSettingsActivityMovie
import com.renvinia.android.entity.Movie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

class SettingsTest : ToolsScreenTest() {

    /**
     * Only Lantern Street has catalogue ids and a price. That makes it the movie that the price
     * display and the rating update act on, while Heat has neither.
     */
    @Before fun twoMovies() {
        addMovie("Heat", 1995, "Crime", "Al Pacino")
        addMovie("Lantern Street", 1951, "Crime").let { it.clzID = "2001"; it.setClzMediaID("3011"); it.purchasePriceDecimal = BigDecimal("12.50"); db.saveCollectibleChanges(it) }
    }

    private fun openSettings() {
        drawer("Settings")
        assertTrue(top is CLZPreferenceActivityMovies)
    }

    /** The summary line of the preference row titled [title]. */
    private fun summary(title: String): String {
        // Climbs from the title up to the row whose parent is the list. If no list is above the
        // title, a parent that is not a View makes the cast fail.
        var row = view(title); while (row.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as android.view.View
        return (all(row).first { it.id == android.R.id.summary } as TextView).text.toString()
    }

    /**
     * Fails unless the row holds exactly one checkbox.
     */
    private fun checked(title: String): Boolean {
        var row = view(title); while (row.parent !is androidx.recyclerview.widget.RecyclerView) row = row.parent as android.view.View
        return all(row).filterIsInstance<CheckBox>().single().isChecked
    }

    private fun audienceRating(title: String) = (db.getCollectible(idOf(title)) as Movie).audienceRatingString

    /**
     * The setting is toggled, a sub-page is opened, and back is pressed twice to return to the
     * main list. The setting must then be stored as false, hidden on the detail page and shown
     * unchecked when Settings reopens.
     */
    @Test fun everySettingsPageOpensAndAChangedSettingIsKeptAndActs() {
        launch()
        openSettings()
        assertTrue(checked("Show Seen It"))
        tap("Show Seen It")
        assertFalse(checked("Show Seen It"))
        tap("Update from Core settings")
        assertTrue(top is CoreUpdateSettingsActivityMovie)
        back()
        back()

        assertFalse(prefs.showSeenItInUi)
        tap("Heat")
        assertFalse(page(), page().contains("Seen It"))
        openSettings()
        assertFalse(checked("Show Seen It"))
    }

    @Test fun aCurrencyPickedIsKeptAndPricesShowIt() {
        launch()
        tap("Lantern Street")
        assertTrue(page(), page().contains("Purchase Price $12.50"))
        openSettings()
        assertEquals("USD", summary("Currency"))
        tap("Currency"); tap("EUR")
        assertEquals("EUR", summary("Currency"))
        back()
        assertEquals("EUR", prefs.getCurrentClzCurrency().currencyCode)
        // The page text holds the HTML entity for the euro sign, not the sign itself.
        assertTrue(page(), page().contains("Purchase Price &euro;12.50"))
    }

    /**
     * Picking GB changes the summary to the country name, and the Yes starts the update. The wait
     * ends once a dialog titled "Audience Ratings Updated" shows. The count of 1 matches the one
     * movie that has catalogue ids.
     */
    @Test fun anotherAudienceRatingRegionUpdatesTheRatingsFromTheCatalogue() {
        launch(); licence("subscribed")
        openSettings()
        assertEquals("United States", summary("Audience rating region"))
        tap("Audience rating region"); tap("GB")
        assertEquals("United Kingdom", summary("Audience rating region"))
        tapInDialog("Yes")
        waitFor { (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d -> all(d.window!!.decorView).any { (it as? TextView)?.text == "Audience Ratings Updated" } }) == true }
        assertEquals("1 audience rating updated.", (inDialog("message") as TextView).text.toString())
        assertEquals("PG", audienceRating("Lantern Street"))
        assertEquals("GB", prefs.currentAudienceRatingRegion.code)
    }

    @Test fun updatingAudienceRatingsNeedsASubscription() {
        launch(); licence("free")
        openSettings()
        tap("Update audience ratings"); tapInDialog("Yes")
        assertEquals("To use this online service you need an active subscription.", (inDialog("message") as TextView).text.toString())
        // A null rating is taken as "", so the rating must still be empty after the blocked
        // update.
        assertEquals("", audienceRating("Lantern Street") ?: "")
    }

    /**
     * Picking the region already set leaves the picker as the latest dialog, now closed. No new
     * question dialog opens after it.
     */
    @Test fun theSameRegionPickedAgainAsksNothing() {
        launch()
        openSettings()
        val before = ShadowDialog.getLatestDialog()
        tap("Audience rating region"); tap("US")
        assertEquals("United States", summary("Audience rating region"))
        val picker = ShadowDialog.getLatestDialog()
        assertTrue(picker !== before && !picker.isShowing)
    }
}
