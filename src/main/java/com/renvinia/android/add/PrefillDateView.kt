/*
 * Wraps an EditDateView so that its look shows whether it holds a prefilled date. When it has
 * content, the border and the text of all three date parts switch to the prefill highlight; when
 * empty, the plain border and the theme's primary text color return. The date accessors pass
 * straight through to the wrapped view.
 */
package com.renvinia.android.add

import android.util.TypedValue
import androidx.core.content.res.ResourcesCompat
import com.renvinia.R
import com.renvinia.android.edit.EditDateView
import com.renvinia.android.edit.OnValueChangedListener

class PrefillDateView(val editDateView: EditDateView) : PrefillField() {
	init {
		// Recolors after every value change, so typing or clearing the date moves it between
		// highlighted and plain without any call from outside.
		editDateView.setOnValueChangedListener(object : OnValueChangedListener<EditDateView> {
			override fun onValueChanged(field: EditDateView) {
				updateHighlight()
			}
		})
		// Runs once at construction, so the colors match whatever date the view already holds
		// before any change is reported.
		updateHighlight()
	}

	fun setDate(year: Int, month: Int, day: Int) {
		editDateView.setDate(year, month, day)
	}

	var dateYear: Int
		get() = editDateView.dateYear
		set(value) {
			editDateView.dateYear = value
		}
	var dateMonth: Int
		get() = editDateView.dateMonth
		set(value) {
			editDateView.dateMonth = value
		}
	var dateDay: Int
		get() = editDateView.dateDay
		set(value) {
			editDateView.dateDay = value
		}

	override val view: EditDateView
		get() = editDateView

	private fun updateHighlight() {
		val theme = editDateView.context.theme
		// hasContent alone decides the state, and year, month and day are recolored together in
		// both branches.
		if (editDateView.hasContent()) {
			editDateView.setBackgroundResource(R.drawable.edit_border_prefill_highlight)
			val color: Int = ResourcesCompat.getColor(editDateView.resources, R.color.prefillHighlightColor, theme)
			editDateView.yearEditText.setTextColor(color)
			editDateView.monthEditText.setTextColor(color)
			editDateView.dayEditText.setTextColor(color)
		} else {
			editDateView.setBackgroundResource(R.drawable.edit_border)
			val value = TypedValue()
			theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)
			val color = value.data

			editDateView.yearEditText.setTextColor(color)
			editDateView.monthEditText.setTextColor(color)
			editDateView.dayEditText.setTextColor(color)
		}
	}
}
