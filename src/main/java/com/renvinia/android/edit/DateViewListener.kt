/*
 * Opens a date picker that starts at the date view's current year, month and day. When the picker
 * reports a date, the callback writes the three parts back into that same view.
 */
package com.renvinia.android.edit

import com.renvinia.android.fragment.DatePickerFragment

class DateViewListener(private val dateView: DateViewValues, private val movies: EditMultipleFragmentMovies) : EditDateView.EditDateViewListener {

    override fun pickDateButtonPushed() {
        val year = dateView.year
        val month = dateView.month
        val day = dateView.day

        DatePickerFragment.newInstance(year, month, day) { _, year1, month1, day1 ->
                dateView.year = year1
                dateView.month = month1
                dateView.day = day1
            }.show(movies.childFragmentManager, "fragment_tag_edit_date")
    }
}
