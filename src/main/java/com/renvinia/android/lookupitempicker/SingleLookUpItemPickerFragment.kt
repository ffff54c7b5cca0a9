/*
 * A picker variant with no checkboxes and no apply button, in which a single click reports the
 * clicked item to the listener at once.
 */
package com.renvinia.android.lookupitempicker

import com.renvinia.android.entity.LookUpItem

class SingleLookUpItemPickerFragment : LookUpItemPickerFragment() {

    interface Listener {
        fun didPickValue(fragment: SingleLookUpItemPickerFragment, pickValue: LookUpItem)
    }

    var listener : Listener? = null

    override val shouldShowCheckBoxesInCells: Boolean
        get() = false

    override val shouldShowApplyButton: Boolean
        get() = false

    /**
     * With no listener set, the click is ignored.
     */
    override fun onItemClick(sectionIndex: Int, item: LookUpItem) {
        listener?.didPickValue(this, item)
    }

    override fun applyButtonPushed() {} // Nothing to do
}
