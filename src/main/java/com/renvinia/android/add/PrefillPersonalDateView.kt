/*
 * Builds a horizontal date row that pairs an EditDateView with a "Fill with today" switch. Both
 * are 54dp high and share the width evenly. The date view sits inside disabledFrameLayout, which
 * updateUi tints while the switch is on, and the date's editing is turned off while the switch is
 * on. Turning the switch on also writes today's year, month and day through the date properties,
 * which only forward to editDateView. updateHighlight changes the outer border and the digit
 * colour to a prefill highlight whenever the switch is on or any date part is above zero, and runs
 * after every switch toggle and date edit.
 */
package com.renvinia.android.add

import android.content.Context
import android.widget.CompoundButton
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.edit.EditDateView
import com.renvinia.android.edit.EditSwitchView
import com.renvinia.android.edit.OnValueChangedListener
import com.renvinia.android.edit.setMarginsDp

class PrefillPersonalDateView : LinearLayout {

	/**
	 * Read only once, when init builds editDateView, so assigning it after construction does not
	 * change the title the date view received; the same holds for editDateViewListener.
	 */
	var dateTitle: String = ""

	var dateYear: Int
		set(value) { editDateView.dateYear = value }
		get() = editDateView.dateYear

	var dateMonth: Int
		set(value) { editDateView.dateMonth = value }
		get() = editDateView.dateMonth

	var dateDay: Int
		set(value) { editDateView.dateDay = value }
		get() = editDateView.dateDay

	var editDateViewListener: EditDateView.EditDateViewListener? = null

	/**
	 * These lateinit views are created only in init, which every constructor calls; the date and
	 * switch properties must not be used before init has run.
	 */
	private lateinit var editDateView: EditDateView
	private lateinit var editSwitchView: EditSwitchView
	private lateinit var disabledFrameLayout: FrameLayout

	fun setDate(year: Int, month: Int, day: Int) {
		editDateView.setDate(year, month, day)
	}

	var switchValue: Boolean
		set(value) {
			editSwitchView.value = value
			updateUi()
		}
		get() {
			return editSwitchView.value
		}

	/**
	 * The XML constructors run init with dateTitle still empty and no listener, so the inner date
	 * view gets neither.
	 */
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		init()
	}

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		init()
	}

	/**
	 * Title and listener are assigned before init so that EditDateView receives them when it is
	 * constructed.
	 */
	constructor(context: Context, dateTitle: String, editDateViewListener: EditDateView.EditDateViewListener?) : super(context) {
		this.dateTitle = dateTitle
		this.editDateViewListener = editDateViewListener

		init()
	}

	private fun init() {
		disabledFrameLayout = FrameLayout(context)

		orientation = HORIZONTAL

		editDateView = EditDateView(context, dateTitle, editDateViewListener)
		editSwitchView = EditSwitchView(context, "Fill with today")

		editDateView.setBackgroundResource(0)
		editSwitchView.setBackgroundResource(0)

		this.setBackgroundResource(R.drawable.edit_border)

		// updateUi runs before today's date is written; unchecking only re-enables editing and
		// leaves whatever date values are already there.
		editSwitchView.onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
			updateUi()

			if (isChecked) {
				dateYear = CLZUtils.todayYear()
				dateMonth = CLZUtils.todayMonth()
				dateDay = CLZUtils.todayDayOfMonth()
			}

			updateHighlight()
		}

		editDateView.setOnValueChangedListener(object: OnValueChangedListener<EditDateView> {
			override fun onValueChanged(field: EditDateView) {
				updateHighlight()
			}
		})

		// Width 0 with weight 1 on both this frame and the switch splits the row's width evenly
		// between them; the 1dp margins inset the date area inside the border.
		var layoutParams = LayoutParams(0, CLZUtils.convertDpToPixel(54), 1.0f)
		layoutParams.setMarginsDp(1, 1, 1, 1)
		disabledFrameLayout.layoutParams = layoutParams
		this.addView(disabledFrameLayout)

		layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, CLZUtils.convertDpToPixel(54), 0.0f)
		layoutParams.setMarginsDp(0, 0, 0, 0)
		editDateView.layoutParams = layoutParams
		disabledFrameLayout.addView(editDateView)

		layoutParams = LayoutParams(0, CLZUtils.convertDpToPixel(54), 1.0f)
		layoutParams.setMarginsDp(0, 0, 0, 0)
		editSwitchView.layoutParams = layoutParams
		this.addView(editSwitchView)

		editSwitchView.switch.thumbTintList = ContextCompat.getColorStateList(editSwitchView.switch.context, R.color.switch_prefill_thumb_color)
		editSwitchView.switch.trackTintList = ContextCompat.getColorStateList(editSwitchView.switch.context, R.color.switch_prefill_track_color)

		updateHighlight()
	}

	private fun updateUi() {
		val switchValue = editSwitchView.value

		if (switchValue) {
			editDateView.setUiEnabled(false)

			val typedValue = TypedValue()
			disabledFrameLayout.context.theme.resolveAttribute(R.attr.themedEditMultipleBackground, typedValue, true)

			disabledFrameLayout.setBackgroundColor(typedValue.data)
		} else {
			editDateView.setUiEnabled(true)

			disabledFrameLayout.setBackgroundColor(Color.TRANSPARENT)
		}
	}

	private fun updateHighlight() {
		val theme = editSwitchView.context.theme

		val switchValue = editSwitchView.value
		// Any part above zero counts as a date: year 0, month 3, day 0 still highlights, while all
		// three at 0 with the switch off gives the plain border and primary text colour.
		val dateValue = dateYear > 0 || dateMonth > 0 || dateDay > 0

		if (!switchValue && !dateValue) {
			this.setBackgroundResource(R.drawable.edit_border)

			val textColor: Int

			val tempTypedValue = TypedValue()
			theme.resolveAttribute(android.R.attr.textColorPrimary, tempTypedValue, true)
			textColor = tempTypedValue.data

			editDateView.yearEditText.setTextColor(textColor)
			editDateView.monthEditText.setTextColor(textColor)
			editDateView.dayEditText.setTextColor(textColor)
		} else {
			this.setBackgroundResource(R.drawable.edit_border_prefill_highlight)

			val textColor = ResourcesCompat.getColor(editSwitchView.resources, R.color.prefillHighlightColor, theme)

			editDateView.yearEditText.setTextColor(textColor)
			editDateView.monthEditText.setTextColor(textColor)
			editDateView.dayEditText.setTextColor(textColor)
		}
	}

}
