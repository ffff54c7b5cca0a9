package com.renvinia.android.add

import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import com.renvinia.R
import com.renvinia.android.edit.EditSingleSelectView
import com.renvinia.android.edit.OnValueChangedListener

/**
 * With ignoreFirstForHighlight set, index 0 or anything lower (no selection) counts as the default
 * and shows accent tints. Without it, every state is highlighted, even when nothing is selected.
 */
class PrefillFieldSingleSelect(val editSingleSelectView: EditSingleSelectView, val ignoreFirstForHighlight: Boolean) : PrefillField() {

    init {
        editSingleSelectView.setOnValueChangedListener(object : OnValueChangedListener<EditSingleSelectView> {
            override fun onValueChanged(field: EditSingleSelectView) {
                updateHighlight()
            }
        })
        // Applies the starting state, since the listener fires only on later changes.
        updateHighlight()
    }

    override fun getView(): EditSingleSelectView {
        return editSingleSelectView
    }

    private fun updateHighlight() {
        if (ignoreFirstForHighlight && getSelectedIndex() <= 0) {
            val accentColor = ResourcesCompat.getColor(editSingleSelectView.resources, R.color.colorAccent, null)
            editSingleSelectView.segmentedControl.setTintColors(Color.WHITE, accentColor, accentColor)
            editSingleSelectView.setBackgroundResource(R.drawable.edit_border)
        } else {
            val accentColor = ResourcesCompat.getColor(editSingleSelectView.resources, R.color.prefillHighlightColor, null)
            editSingleSelectView.segmentedControl.setTintColors(Color.WHITE, accentColor, accentColor)
            editSingleSelectView.setBackgroundResource(R.drawable.edit_border_prefill_highlight)
        }
    }

    fun setSelectedIndex(i: Int) {
        editSingleSelectView.selectedIndex = i
    }

    fun getSelectedIndex(): Int {
        return editSingleSelectView.selectedIndex
    }
}
