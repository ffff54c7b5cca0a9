/*
 * Keeps an EditMultipleLookUpItem styled as a prefill field that reflects whether it holds values.
 * The init block installs a value listener and then runs updateHighlight once, so values already
 * present are styled before any edit. A non-empty list gets the highlight border and an empty one
 * gets the plain border. Every update also recolors all current chips with highlightColor and
 * white text and close icons.
 */
package com.renvinia.android.add

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import com.renvinia.R
import com.renvinia.android.edit.EditMultipleLookUpItem

class PrefillFieldMultipleLookup(val multipleLookup: EditMultipleLookUpItem) : PrefillField() {

    init {
        multipleLookup.valueListener = (object : EditMultipleLookUpItem.MultipleLookUpItemValueListener {
            override fun onValuesSet(editMultipleLookUpItem: EditMultipleLookUpItem) {
                updateHighlight()
            }
        })
        updateHighlight()
    }

    private fun updateHighlight() {
        if (multipleLookup.values.isNotEmpty()) {
            multipleLookup.setBackgroundResource(R.drawable.edit_border_prefill_highlight)
        } else {
            multipleLookup.setBackgroundResource(R.drawable.edit_border)
        }

        // This loop runs on every update, so chips created by a later onValuesSet also pick up the
        // highlight colors.
        for (chip in multipleLookup.valueChips) {
            chip.chipBackgroundColor = ColorStateList.valueOf(highlightColor)
            chip.setTextColor(Color.WHITE)
            chip.closeIconTint = ColorStateList.valueOf(Color.WHITE)
        }
    }

    override val view: View
        get() = multipleLookup

    var values: List<String>
        get() = multipleLookup.values
        set(strings) {
            multipleLookup.values = strings
        }
}
