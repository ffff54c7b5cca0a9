/*
 * Opens a date picker for the Viewing Date view, preloaded with that view's year, month and day.
 * The picked date replaces the view's date fields, and the movie is updated only when
 * ViewingDateView saves.
 */
package com.renvinia.android.edit

import com.renvinia.android.fragment.DatePickerFragment

internal class ViewingDatePickerListener(
    private val dateView: ViewingDateView?,
    private val movies: EditMultipleFragmentMovies?
) : EditDateView.EditDateViewListener {

    override fun pickDateButtonPushed() {
        // A null dateView or movies fragment throws at these !! dereferences once the button is
        // pushed.
        val year = dateView!!.year
        val month = dateView.month
        val day = dateView.day

        // The lambda's year, month and day shadow the locals and hold the date the user picked.
        DatePickerFragment.newInstance(year, month, day,
            DatePickerFragment.DatePickerListener { datePickerFragment, year, month, day ->
                dateView.year = year
                dateView.month = month
                dateView.day = day
            }).show(movies!!.childFragmentManager, "fragment_tag_edit_date")
    }
}
