/*
 * Wraps an EditLookUpItem and keeps its box stroke and text color in step with whether it holds a
 * value, using the base class colors for the text.
 */
package com.renvinia.android.add

import android.text.Editable
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.renvinia.R
import com.renvinia.android.edit.EditLookUpItem
import com.renvinia.android.edit.SmallTextWatcher

class PrefillFieldLookUpItem(val editLookUpItem: EditLookUpItem) : PrefillField() {
	init {
		// Hooks text edits rather than a value callback, so every keystroke rechecks the
		// highlight.
		editLookUpItem.addTextChangedListener(object : SmallTextWatcher {
			override fun afterTextChanged(editable: Editable?) {
				updateHighlight()
			}
		})
		updateHighlight()
	}

	var value: String?
		get() = editLookUpItem.value
		set(text) {
			editLookUpItem.value = text
		}

	private fun updateHighlight() {
		val value = editLookUpItem.value
		// Null and the empty string both count as no value, so clearing the text restores the
		// default stroke and textColorPrimary.
		if (!value.isNullOrEmpty()) {
			editLookUpItem.setBoxStrokeColorStateList(
				AppCompatResources.getColorStateList(editLookUpItem.context, R.color.material_border_color_prefill_highlight)
			)
			editLookUpItem.textInputEditText.setTextColor(highlightColor)
		} else {
			editLookUpItem.setBoxStrokeColorStateList(
				AppCompatResources.getColorStateList(editLookUpItem.context, R.color.material_border_color_default)
			)
			editLookUpItem.textInputEditText.setTextColor(textColorPrimary)
		}
	}

	override val view: View
		get() = editLookUpItem
}
