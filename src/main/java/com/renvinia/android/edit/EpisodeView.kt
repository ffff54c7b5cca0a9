/*
 * Builds one editable row for an episode: a bold numbered title above a horizontal strip holding a
 * seen-it switch and a viewing-date editor. The row is seeded from the EditEpisode it receives.
 * Toggling the switch writes seenIt straight back to that episode, while the date is read and
 * changed only through this view's getters and setters. Pressing the date editor's pick button
 * hands the row's index and current date to the listener, so the caller can show a picker and push
 * the chosen date back through the setters.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import com.renvinia.CLZUtils
import com.renvinia.R

class EpisodeView(context: Context, private var index: Int, private val editEpisode: EditEpisode, datePickerListener: EpisodeViewingDatePickerListener) : LinearLayout(context) {
    private val episodeTitleTextView = TextView(context)
    private val seenItEdit = EditSwitchView(context, "Seen It")
    /**
     * Assigned in init rather than at declaration because the listener built with it reads this
     * same field, which only happens on a button press after assignment.
     */
    private lateinit var viewingDateEdit: EditDateView
    fun getSeenIt(): Boolean {
        return seenItEdit.value
    }

    fun setSeenIt(seenIt: Boolean) {
        seenItEdit.value = seenIt
    }

    val viewingDateYear: Int
        get() = viewingDateEdit.dateYear

    val viewingDateMonth: Int
        get() = viewingDateEdit.dateMonth

    val viewingDateDay: Int
        get() = viewingDateEdit.dateDay

    fun setViewingDateDay(viewingDateDay: Int) {
        viewingDateEdit.dateDay = viewingDateDay
    }

    fun setViewingDateMonth(viewingDateMonth: Int) {
        viewingDateEdit.dateMonth = viewingDateMonth
    }

    fun setViewingDateYear(viewingDateYear: Int) {
        viewingDateEdit.dateYear = viewingDateYear
    }

    interface EpisodeViewingDatePickerListener {
        fun showDatePicker(index: Int, currentYear: Int, currentMonth: Int, currentDay: Int)
    }

    init {
        // The number shown is one-based: index 0 with title "Pilot" gives "#1 Pilot".
        episodeTitleTextView.text = "#" + (index + 1) + " " + editEpisode.title
        episodeTitleTextView.setTypeface(null, Typeface.BOLD)
        // Seeded before the change listener is attached below, so the initial value does not pass
        // back through that listener.
        seenItEdit.value = editEpisode.seenIt
        val typedValue = TypedValue()
        // With resolveRefs true, a reference is followed to its final value, so typedValue.data
        // can be used directly as the background color.
        context.theme.resolveAttribute(R.attr.themedEditAccentBackground, typedValue, true)
        setBackgroundColor(typedValue.data)
        viewingDateEdit = EditDateView(context, "Viewing Date", object : EditDateView.EditDateViewListener {
            override fun pickDateButtonPushed() {
                datePickerListener.showDatePicker(this@EpisodeView.index, viewingDateEdit.dateYear, viewingDateEdit.dateMonth, viewingDateEdit.dateDay)
            }
        })
        // Only seenIt is written back as it changes; date edits stay in the editor until read
        // through the getters.
        seenItEdit.onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> editEpisode.seenIt = isChecked }
        viewingDateEdit.dateYear = editEpisode.viewingDateYear
        viewingDateEdit.dateMonth = editEpisode.viewingDateMonth
        viewingDateEdit.dateDay = editEpisode.viewingDateDay
        orientation = VERTICAL
        addView(episodeTitleTextView)
        val topLinearLayout = LinearLayout(context)
        topLinearLayout.orientation = HORIZONTAL
        topLinearLayout.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f)
        // The switch gets a fixed 92 by 54 dp box, while the date editor below gets zero width and
        // weight 1, so it takes whatever width the row has left.
        var seenItWidth = CLZUtils.convertDpToPixel(92)
        var seenItHeight = CLZUtils.convertDpToPixel(54)
        var lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(seenItWidth, seenItHeight, 0f)
        lp.setMarginsDp(4, 7, 4, 2)
        seenItEdit.layoutParams = lp
        topLinearLayout.addView(seenItEdit)
        val viewingDateLinearLayout = viewingDateEdit
        lp = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        lp.setMarginsDp(4, 7, 4, 2)
        viewingDateLinearLayout.layoutParams = lp
        topLinearLayout.addView(viewingDateLinearLayout)
        addView(topLinearLayout)
    }
}
