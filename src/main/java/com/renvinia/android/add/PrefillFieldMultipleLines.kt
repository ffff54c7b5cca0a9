/*
 * Wraps an EditMultipleLineTextField and highlights its stroke and text whenever it holds text,
 * reverting to the default colors when it is empty. Reads and writes of value go straight to the
 * wrapped field.
 */
package com.renvinia.android.add

import android.util.TypedValue
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import com.renvinia.R
import com.renvinia.android.edit.EditMultipleLineTextField
import com.renvinia.android.edit.OnValueChangedListener

class PrefillFieldMultipleLines(val multipleLineTextField: EditMultipleLineTextField) : PrefillField() {
	init {
		// Re-evaluates the highlight on each value change the field reports.
		multipleLineTextField.setOnValueChangedListener(object : OnValueChangedListener<EditMultipleLineTextField> {
			override fun onValueChanged(field: EditMultipleLineTextField) {
				updateHighlight()
			}
		})
		// Sets the colors for whatever text the field holds at construction.
		updateHighlight()
	}

	var value: String?
		get() = multipleLineTextField.value
		set(text) {
			multipleLineTextField.value = text
		}

	private fun updateHighlight() {
		val theme = multipleLineTextField.context.theme
		val value = multipleLineTextField.value
		// Null or empty text means not prefilled. The colors here are resolved inline from the
		// theme rather than through the base class getters.
		if (!value.isNullOrEmpty()) {
			multipleLineTextField.setBoxStrokeColorStateList(
				AppCompatResources.getColorStateList(multipleLineTextField.context, R.color.material_border_color_prefill_highlight)
			)
			multipleLineTextField.textInputEditText.setTextColor(
				ResourcesCompat.getColor(multipleLineTextField.resources, R.color.prefillHighlightColor, theme)
			)
		} else {
			multipleLineTextField.setBoxStrokeColorStateList(
				AppCompatResources.getColorStateList(multipleLineTextField.context, R.color.material_border_color_default)
			)
			// This TypedValue shadows the String value read above and is used only in this branch,
			// to resolve textColorPrimary.
			val value = TypedValue()
			theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)
			val color = value.data
			multipleLineTextField.textInputEditText.setTextColor(color)
		}
	}

	override val view: View
		get() = multipleLineTextField
}
