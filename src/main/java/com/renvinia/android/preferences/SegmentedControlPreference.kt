/*
 * A preference row whose widget is a SegmentedControl. Values set in code are held in
 * optionStrings and selectedIndex and copied into the control once a view is bound. Taps on a
 * segment are reported through listener.
 */
package com.renvinia.android.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.renvinia.R
import com.renvinia.android.view.SegmentedControl

class SegmentedControlPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {
    /**
     * Stays null until onBindViewHolder runs, so setters called earlier only store the value.
     */
    private var segmentedControl: SegmentedControl? = null

    var optionStrings: List<String> = emptyList()
        set(value) {
            field = value

            updateOptionStrings()
        }

    var selectedIndex: Int = 0
        set(value) {
            field = value

            updateSelectedIndex()
        }

    var listener: (SegmentedControlPreference, Int) -> Unit = { _, _ -> }

    init {
        widgetLayoutResource = R.layout.preference_segmentedcontrol
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemView = holder.itemView
        // If the bound layout has no segmentedControl view, the row is left without the control
        // and the stored values stay unapplied.
        val segmentedControl = itemView.findViewById<SegmentedControl>(R.id.segmentedControl) ?: return

        this.segmentedControl = segmentedControl

        val colorSelectedBorder = context.resources.getColor(R.color.colorAccent)
        val unselectedTextColor = context.resources.getColor(R.color.white)
        val selectedFillColor = context.resources.getColor(R.color.transparent)

        // The accent color is passed in three positions and white as the unselected text color,
        // which keeps the border and selected text in the accent color over a transparent fill.
        segmentedControl.setTintColors(
                colorSelectedBorder,
                selectedFillColor,
                unselectedTextColor,
                colorSelectedBorder,
                colorSelectedBorder)

        segmentedControl.setStrokeWidthDp(2f)
        // These calls push values that were set before any view existed into the newly bound
        // control.
        updateOptionStrings()
        updateSelectedIndex()

        segmentedControl.setOnSegmentSelectedListener(object : SegmentedControl.OnSegmentSelectedListener {
            override fun onSegmentSelected(index: Int) {
                // Only the tapped index is forwarded; selectedIndex is left as it was, so a later
                // rebind shows the stored value.
                listener(this@SegmentedControlPreference, index)
            }

        })
    }

    private fun updateOptionStrings() {
        val segmentedControl = segmentedControl ?: return

        segmentedControl.setOptionStrings(optionStrings)
    }

    private fun updateSelectedIndex() {
        val segmentedControl = segmentedControl ?: return

        segmentedControl.setSelectedIndex(selectedIndex)
    }
}
