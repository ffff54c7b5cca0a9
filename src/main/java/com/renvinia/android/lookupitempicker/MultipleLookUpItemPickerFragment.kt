/*
 * Turns the base picker into a multi-select list. Tapping a row toggles its item in selectedValues
 * and refreshes that row. The apply button passes a snapshot copy of the selection to the
 * listener.
 */
package com.renvinia.android.lookupitempicker

import com.renvinia.android.entity.LookUpItem

class MultipleLookUpItemPickerFragment : LookUpItemPickerFragment() {
	override val shouldShowCheckBoxesInCells = true
	override val shouldShowApplyButton = true
	
	var listener: Listener? = null
	
	override fun applyButtonPushed() {
		listener?.didPickValues(this, selectedValues.toList())
	}
	
	override fun onItemClick(position: Int, item: LookUpItem) {
		toggleSelection(position)
	}
	
	protected fun setItemChecked(position: Int, isChecked: Boolean) {
		// Positions index filteredValues, the list being shown, so they refer to the visible rows
		// rather than to the full list.
		val item = filteredValues[position] as LookUpItem

		if (isChecked) {
			selectedValues.add(item)
		} else {
			selectedValues.remove(item)
		}

		recyclerViewAdapter.notifyItemChanged(position)
	}

	protected fun isItemChecked(position: Int): Boolean {
		val item = filteredValues[position] as LookUpItem
		return selectedValues.contains(item)
	}

	protected fun toggleSelection(position: Int) {
		val currentlyChecked = isItemChecked(position)
		setItemChecked(position, ! currentlyChecked)
	}

	protected fun clearSelection() {
		selectedValues.clear()
		// Any row may change its checked state, so every row is rebound.
		recyclerViewAdapter.notifyDataSetChanged()
	}

	interface Listener {
		fun didPickValues(fragment: MultipleLookUpItemPickerFragment, lookUpItems: List<LookUpItem>)
	}
}
