/*
 * Extends the selection menu with an option to update IMDb ratings and votes. A click on it is
 * forwarded to an optional MovieListener, which is kept separately from the base listener. The
 * option list is rebuilt on each call from the current state: the edit flag, the number of
 * sub-collections and the selection size.
 */
package com.renvinia.android.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import com.renvinia.android.AppConstants
import com.renvinia.android.database.Database
import com.renvinia.android.main.SelectionMenuDialogFragment
import com.renvinia.android.main.SelectionMenuOption
import com.renvinia.javamobile.android.movies.R
import gnu.trove.list.TIntList

class SelectionMenuDialogFragmentMovies : SelectionMenuDialogFragment {
	private val updateImdbRatingAndVotesOption : SelectionMenuOption

	private var movieListener: MovieListener? = null

	constructor(context: Context,
							database: Database,
							appConstants: AppConstants,
							selectedCollectibles: TIntList,
							listener: SelectionMenuDialogFragment.Listener) :
		super(context, database, appConstants, selectedCollectibles, listener) {
		// The option is created in the constructor, so it already exists when onCreate attaches
		// its click handler.
		updateImdbRatingAndVotesOption = SelectionMenuOption(context, "Update IMDb ratings/votes", R.drawable.ic_imdb_in_menu)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		updateImdbRatingAndVotesOption.setOnClickListener(View.OnClickListener { view ->
			val listener = movieListener
			// The listener is looked up at click time, so one set after onCreate is still used. If
			// it is null, the click does nothing.
			listener?.updateImdbRatingAndVotesOptionClicked(this@SelectionMenuDialogFragmentMovies)
		})
	}

	/**
	 * The order is edit (unless hidden), duplicate, remove, move (only with more than one
	 * sub-collection), IMDb, update from core, and then submit (only with exactly one item
	 * selected).
	 */
	override fun getAvailableOptions() : List<SelectionMenuOption> {
		val selectionMenuOptions = ArrayList<SelectionMenuOption>()

		if (!hideEdit) {
			selectionMenuOptions.add(editOption)
		}

		selectionMenuOptions.add(duplicateOption)
		selectionMenuOptions.add(removeOption)

		if (database.getSubCollections().size > 1) {
			selectionMenuOptions.add(moveToCollectionOption)
		}

		selectionMenuOptions.add(updateImdbRatingAndVotesOption)

		selectionMenuOptions.add(updateFromCoreOption)

		if (selectedCollectibles.size() == 1) {
			selectionMenuOptions.add(submitToCoreOption)
		}

		return selectionMenuOptions
	}

	public interface MovieListener {
		fun updateImdbRatingAndVotesOptionClicked(selectionMenuDialogFragment: SelectionMenuDialogFragmentMovies)
	}

	public fun getMovieListener(): MovieListener? {
		return this.movieListener
	}

	public fun setMovieListener(selectionMenuDialogFragmentListener: MovieListener?) {
		this.movieListener = selectionMenuDialogFragmentListener
	}
}
