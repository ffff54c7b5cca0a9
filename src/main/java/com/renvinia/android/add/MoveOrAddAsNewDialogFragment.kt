/*
 * Builds the prompt shown when an item already has a collection status, offering to move it to
 * newStatus or to add it as a separate entry. The title and message come from oldStatus, and the
 * positive button's label comes from newStatus. A null status in either field yields empty text,
 * so both fields should be set before the dialog is built. Each button sets mDidProcessUserInput
 * and then reports to searchResultsService.
 */
package com.renvinia.android.add

import androidx.appcompat.app.AlertDialog

import com.renvinia.android.CoreSearchResult
import com.renvinia.android.enums.CollectionStatus

class MoveOrAddAsNewDialogFragment : QueryFragment() {
    var oldStatus: CollectionStatus? = null
    var newStatus: CollectionStatus? = null

    override fun getMessage(result: CoreSearchResult?): String {
        // Example: with oldStatus ON_ORDER, the message is the result's addAutoProgressString
        // followed by " is on order.\nWhat would you like to do?".
        return "${result?.addAutoProgressString}" + " is " + when (oldStatus) {
            CollectionStatus.IN_COLLECTION -> "in your collection"
            CollectionStatus.NOT_IN_COLLECTION -> "marked as not in collection"
            CollectionStatus.ON_ORDER -> "on order"
            CollectionStatus.ON_WISH_LIST -> "on your wish list"
            CollectionStatus.FOR_SALE -> "for sale"
            CollectionStatus.SOLD -> "sold"
            else -> ""
        } + ".\nWhat would you like to do?"
    }

    override fun getTitle(): String {
        return when (oldStatus) {
            CollectionStatus.IN_COLLECTION -> "Already in collection"
            CollectionStatus.FOR_SALE -> "Already for sale"
            CollectionStatus.ON_WISH_LIST -> "Already on wish list"
            CollectionStatus.ON_ORDER -> "Already on order"
            CollectionStatus.NOT_IN_COLLECTION -> "Already not in collection"
            CollectionStatus.SOLD -> "Already sold"
            else -> ""
        }
    }

    override fun configureButtons(builder: AlertDialog.Builder) {
        val newStatusName = when (newStatus) {
            CollectionStatus.IN_COLLECTION -> "\"In Collection\""
            CollectionStatus.FOR_SALE -> "\"For Sale\""
            CollectionStatus.ON_WISH_LIST -> "\"On Wish List\""
            CollectionStatus.ON_ORDER -> "\"On Order\""
            CollectionStatus.NOT_IN_COLLECTION -> "\"Not in Collection\""
            CollectionStatus.SOLD -> "\"Sold\""
            else -> ""
        }
        // When both statuses are equal, only "Add as new" and "Cancel" are shown, because a move
        // would change nothing.
        if (oldStatus != newStatus) {
            builder.setPositiveButton("Change status to $newStatusName") { _, _ ->
                mDidProcessUserInput = true
                // A missing checkbox counts as unchecked. When it is checked, the choice applies
                // to all remaining items: YES becomes YES_TO_ALL.
                val answer = when (mCheckBox?.isChecked ?: false) {
                    true -> Answer.YES_TO_ALL
                    false -> Answer.YES
                }
                searchResultsService?.onMoveToStatusDialogClicked(this, answer)
            }
        }
        builder.setNegativeButton("Add as new") { _, _ ->
            mDidProcessUserInput = true
            // As above, a checked box turns NO into NO_TO_ALL.
            val answer = when (mCheckBox?.isChecked ?: false) {
                true -> Answer.NO_TO_ALL
                false -> Answer.NO
            }
            searchResultsService?.onMoveToStatusDialogClicked(this, answer)

        }
        builder.setNeutralButton("Cancel") { _, _ ->
            mDidProcessUserInput = true
            // Cancel sends no Answer and calls a separate callback instead.
            searchResultsService?.onCancelClicked()
        }
    }
}
