/*
 * Base dialog that asks the user what to do about one search result, with its title, message and
 * buttons supplied by subclasses. onCreateDialog reads searchResult, mAppConstants and mHasMore
 * only once, so callers must set them before the dialog is created.
 */
package com.renvinia.android.add

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.renvinia.R
import com.renvinia.android.AppConstants
import com.renvinia.android.CoreSearchResult
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment

abstract class QueryFragment : RoboORMSherlockDialogFragment() {

	var mAppConstants: AppConstants? = null

	var searchResult: CoreSearchResult? = null
	var searchResultsService: AddSearchResultsService? = null
	protected var mAddAnywayTextView: TextView? = null
	protected var mCheckBox: CheckBox? = null

	/**
	 * Subclass button handlers must set this to true; otherwise the dismiss listener treats the
	 * dismissal as unanswered and cancels searchResultsService.
	 */
	protected var mDidProcessUserInput: Boolean = false

	protected var mHasMore: Boolean = false

	fun setHasMore(hasMore: Boolean) {
		mHasMore = hasMore
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

		val builder = AlertDialog.Builder(requireContext())
		val inflater = requireActivity().layoutInflater
		val view = inflater.inflate(
			R.layout.fragment_dialog_addanyway_movetocollection, null
		)
		mAddAnywayTextView = view.findViewById<View>(android.R.id.text1) as TextView
		mAddAnywayTextView?.text = getMessage(searchResult)

		mCheckBox = view.findViewById<View>(android.R.id.checkbox) as CheckBox
		mCheckBox?.text = "Do this for all following " + mAppConstants?.collNameLowerCaseForCount(10)
		// The checkbox is shown only after setHasMore(true); mCheckBox stays null until the dialog
		// has been created.
		mCheckBox?.visibility = if (mHasMore) View.VISIBLE else View.GONE

		builder.setView(view)

		builder.setTitle(getTitle())

		configureButtons(builder)

		setOnDismissListener {
			if (!mDidProcessUserInput) {
				searchResultsService?.cancel()
			}
		}

		return builder.create()
	}

	protected abstract fun configureButtons(builder: AlertDialog.Builder)

	protected abstract fun getMessage(searchResult: CoreSearchResult?): String
	protected abstract fun getTitle(): String
}
