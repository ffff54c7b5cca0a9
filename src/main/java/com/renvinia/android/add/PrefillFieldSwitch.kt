/*
 * Wraps an EditSwitchView so that a switch that is on shows the prefill highlight border. Each
 * checked change goes through the assigned listener to updateHighlight, and init styles the
 * current state once.
 */
package com.renvinia.android.add

import android.view.View
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import com.renvinia.R
import com.renvinia.android.edit.EditSwitchView

class PrefillFieldSwitch(val editSwitchView: EditSwitchView) : PrefillField() {

    init {
        editSwitchView.onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { _, _ -> updateHighlight() }
        updateHighlight()

        // Thumb and track tints are set once here, not on each update, so any on/off difference in
        // their colors comes from these state lists and not from updateHighlight.
        editSwitchView.switch.thumbTintList = ContextCompat.getColorStateList(editSwitchView.switch.context, R.color.switch_prefill_thumb_color)
        editSwitchView.switch.trackTintList = ContextCompat.getColorStateList(editSwitchView.switch.context, R.color.switch_prefill_track_color)
    }

    private fun updateHighlight() {
        if (editSwitchView.value) {
            editSwitchView.setBackgroundResource(R.drawable.edit_border_prefill_highlight)
        } else {
            editSwitchView.setBackgroundResource(R.drawable.edit_border)
        }
    }

    override val view: View
        get() = editSwitchView

    var value: Boolean
        get() = editSwitchView.value
        set(value) {
            editSwitchView.value = value
        }
}
