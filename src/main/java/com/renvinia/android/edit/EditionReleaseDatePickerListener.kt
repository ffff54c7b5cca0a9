package com.renvinia.android.edit

import com.renvinia.android.fragment.DatePickerFragment

class EditionReleaseDatePickerListener(
    private val dateView: EditionReleaseDateView?,
    private val movies: EditMultipleFragmentMovies?
) : EditDateView.EditDateViewListener {

    /**
     * Opens the picker preset to the view's edition release date and writes the picked year,
     * month and day back to that view.
     */
    override fun pickDateButtonPushed() {
        val year = dateView!!.year
        val month = dateView.month
        val day = dateView.day

        DatePickerFragment.newInstance(year, month, day,
            DatePickerFragment.DatePickerListener { datePickerFragment, year, month, day ->
                dateView.year = year
                dateView.month = month
                dateView.day = day
            }).show(movies!!.childFragmentManager, "fragment_tag_edit_date")
    }
}
