package com.renvinia.android.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import com.renvinia.R
import java.util.Calendar

/**
 * Dialog to pick a date. Months are 1-based (1 = January) both in and out, as the date fields
 * keep them; a year, month or day of 0 (unset) opens the picker on today's value for that part.
 */
class DatePickerFragment : RoboORMSherlockDialogFragment() {

    fun interface OnDateSelectedListener {
        fun onDateSelected(datePickerFragment: DatePickerFragment, year: Int, month: Int, day: Int)
    }

    fun interface DatePickerListener : OnDateSelectedListener

    /**
     * Kept in a field only: after recreation it is null, and a picked date then goes nowhere.
     */
    var listener: OnDateSelectedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val today = Calendar.getInstance()
        val args = requireArguments()
        val year = args.getInt(ARG_YEAR).takeIf { it > 0 } ?: today.get(Calendar.YEAR)
        val month = args.getInt(ARG_MONTH).takeIf { it in 1..12 } ?: (today.get(Calendar.MONTH) + 1)
        val day = args.getInt(ARG_DAY).takeIf { it in 1..31 } ?: today.get(Calendar.DAY_OF_MONTH)

        val view = requireActivity().layoutInflater.inflate(R.layout.datepicker_dialog, null)
        val datePicker: DatePicker = view.findViewById(R.id.date_picker)
        // DatePicker counts months from 0.
        datePicker.updateDate(year, month - 1, day)

        return AlertDialog.Builder(activity)
            .setView(view)
            .setPositiveButton("OK") { _, _ ->
                datePicker.clearFocus()
                listener?.onDateSelected(this, datePicker.year, datePicker.month + 1, datePicker.dayOfMonth)
            }
            .setNegativeButton("Cancel", null)
            .create()
    }

    companion object {
        private const val ARG_YEAR = "ARG_YEAR"
        private const val ARG_MONTH = "ARG_MONTH"
        private const val ARG_DAY = "ARG_DAY"

        @JvmStatic
        fun newInstance(year: Int, month: Int, day: Int, listener: OnDateSelectedListener?): DatePickerFragment {
            val fragment = DatePickerFragment()
            fragment.listener = listener
            val bundle = Bundle()
            bundle.putInt(ARG_YEAR, year)
            bundle.putInt(ARG_MONTH, month)
            bundle.putInt(ARG_DAY, day)
            fragment.arguments = bundle
            return fragment
        }
    }
}
