/*
 * Shows a non-cancelable alert when the searched movie already has a different edition in the
 * collection, and offers to add it as a new entry or cancel. Both lateinit fields must be assigned
 * before the dialog is created, or reading them throws. Each button hands the choice to the search
 * results service.
 */
package com.renvinia.android.add

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewmodel.CreationExtras

import com.renvinia.android.CoreSearchResultMovies
import com.renvinia.android.fragment.RoboORMSherlockDialogFragment

class AddAnotherMediaDialogFragment : RoboORMSherlockDialogFragment() {
  override val defaultViewModelCreationExtras: CreationExtras
    get() = super.defaultViewModelCreationExtras

  lateinit var searchResult: CoreSearchResultMovies
  lateinit var searchResultsService: AddSearchResultsServiceMovies

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val builder = AlertDialog.Builder(requireContext())
    builder.setTitle("Already in collection")
    builder.setMessage("You already have a different edition of " + searchResult.addAutoProgressString + " in your collection.\nWhat would you like to do?")
    builder.setNegativeButton("Add as new") { dialogInterface: DialogInterface?, i: Int ->
      searchResultsService.onAnotherMediaAddAsNewClicked(
        searchResult
      )
    }
    builder.setNeutralButton("Cancel") { dialogInterface: DialogInterface?, i: Int ->
      searchResultsService.onCancelClicked()
    }
    // Back presses and outside taps cannot dismiss it, so the service always learns of the outcome
    // through one of the two buttons.
    isCancelable = false

    return builder.create()
  }
}
