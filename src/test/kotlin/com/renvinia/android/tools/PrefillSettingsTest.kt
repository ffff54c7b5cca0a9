/*
 * Works the Pre-fill Settings screen, whose values are stored in preferences and shown again when
 * the screen reopens. One test sets a location, a price and a purchase date; another clears them;
 * a third checks that the quantity field is disabled.
 */
package com.renvinia.android.tools

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.textfield.TextInputLayout
import com.renvinia.android.add.PrefillActivityMovies
import com.renvinia.android.entity.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal

class PrefillSettingsTest : ToolsScreenTest() {

    /** The text field of the pre-fill field titled [hint]. */
    private fun field(hint: String): EditText = all().filterIsInstance<TextInputLayout>().first { it.isShown && it.hint == hint }.editText!!

    /**
     * Does not launch the app, so each test launches first.
     */
    private fun openPrefill() {
        drawer("Pre-fill Settings")
        assertTrue(top is PrefillActivityMovies)
        assertEquals("Pre-fill Settings", (view("toolbar") as androidx.appcompat.widget.Toolbar).title)
    }

    @Test fun valuesSetAreStoredAndShownAgainNextTime() {
        // The location must exist as a pick-list entry so the picker can offer it.
        db.getOrInsertLookUpItem(Location::class.java, "Shelf A")
        launch()
        openPrefill()
        field("Location").performClick(); follow()
        tap("Shelf A")
        // The price is set on the field directly rather than typed.
        field("Price Purchased").setText("12.50")
        type("monthEditText", "3"); type("dayEditText", "14"); type("yearEditText", "2024")
        // Leaving the screen stores the values as a location name, a decimal price and separate
        // year, month and day numbers.
        back()

        assertEquals("Shelf A", prefs.prefillLocation)
        assertEquals(BigDecimal("12.50"), prefs.prefillPurchasePrice)
        assertEquals(listOf(2024, 3, 14), listOf(prefs.prefillPurchaseDateYear, prefs.prefillPurchaseDateMonth, prefs.prefillPurchaseDateDay))

        // Reopening reads the stored values back into the fields.
        openPrefill()
        assertEquals("Shelf A", field("Location").text.toString())
        assertEquals("12.50", field("Price Purchased").text.toString())
        assertEquals(listOf("3", "14", "2024"), listOf("monthEditText", "dayEditText", "yearEditText").map { (view(it) as TextView).text.toString() })
    }

    @Test fun clearAllEmptiesTheFieldsAndTheStoredValues() {
        // The values are stored before launch, so the screen opens already filled.
        prefs.prefillLocation = "Shelf A"; prefs.prefillPurchasePrice = BigDecimal("9.99")
        launch()
        openPrefill()
        assertEquals("Shelf A", field("Location").text.toString())
        tap("Clear all")
        assertEquals("", field("Location").text.toString())
        back()
        // After Clear all, the location may come back null or empty, and the price comes back
        // null.
        assertTrue(prefs.prefillLocation.isNullOrEmpty())
        assertNull(prefs.prefillPurchasePrice)
    }

    @Test fun quantityCannotBeSetAsAPrefillValue() {
        launch()
        openPrefill()
        assertFalse(field("Quantity").isEnabled)
    }
}
