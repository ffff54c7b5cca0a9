/*
 * Wraps an EditSingleSelectView as a prefill field and recolors its segmented control to show
 * whether a choice counts as prefilled. The value-changed listener and init both call
 * updateHighlight. With ignoreFirstForHighlight set, the first segment or a negative index keeps
 * accent colors and the plain border. Every other case, including every index when the flag is
 * off, uses the prefill highlight color and border.
 */
package com.renvinia.android.add

import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import com.renvinia.R
import com.renvinia.android.edit.EditSingleSelectView
import com.renvinia.android.edit.OnValueChangedListener

class PrefillFieldSingleSelect(val editSingleSelectView: EditSingleSelectView, val ignoreFirstForHighlight: Boolean) : PrefillField() {

    init {
        editSingleSelectView.setOnValueChangedListener(object : OnValueChangedListener<EditSingleSelectView> {
            override fun onValueChanged(field: EditSingleSelectView) {
                updateHighlight()
            }
        })
        updateHighlight()
    }

    override val view: EditSingleSelectView
        get() = editSingleSelectView

    private fun updateHighlight() {
        // selectedIndex <= 0 covers index 0 and any negative index; e.g. with the flag true, index
        // 2 takes the highlight branch, and with the flag false even index 0 does.
        if (ignoreFirstForHighlight && selectedIndex <= 0) {
            val accentColor = ResourcesCompat.getColor(editSingleSelectView.resources, R.color.colorAccent, null)
            editSingleSelectView.segmentedControl.setTintColors(Color.WHITE, accentColor, accentColor)
            editSingleSelectView.setBackgroundResource(R.drawable.edit_border)
        } else {
            val accentColor = ResourcesCompat.getColor(editSingleSelectView.resources, R.color.prefillHighlightColor, null)
            editSingleSelectView.segmentedControl.setTintColors(Color.WHITE, accentColor, accentColor)
            editSingleSelectView.setBackgroundResource(R.drawable.edit_border_prefill_highlight)
        }
    }

    /**
     * Assigning here changes the view's selection, and if the view then reports a value change,
     * the highlight follows.
     */
    var selectedIndex: Int
        get() = editSingleSelectView.selectedIndex
        set(i) {
            editSingleSelectView.selectedIndex = i
        }
}
