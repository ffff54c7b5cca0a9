/*
 * Routes each option in the selection menu dialog to the matching activity action on the
 * collectible IDs given at construction, then dismisses the dialog. The action always starts
 * before dismissal, and only the move option also passes the current license from iapHelper.
 */
package com.renvinia.android.activity

import com.renvinia.android.main.SelectionMenuDialogFragment
import gnu.trove.list.TIntList

/**
 * All six options act on this one list of IDs, given when the listener is made.
 */
class SelectionMenuListener(private val activity: MainLayoutActivity, private val selectedCollectibles: TIntList) : SelectionMenuDialogFragment.Listener {

    override fun submitToCoreOptionClicked(fragment: SelectionMenuDialogFragment) {
        activity.submitSelectedCollectibleToCore(selectedCollectibles)
        fragment.dismiss()
    }

    override fun editMultipleOptionClicked(window: SelectionMenuDialogFragment) {
        activity.editSelectedCollectibles(selectedCollectibles)
        window.dismiss()
    }

    override fun updateFromCoreOptionClicked(window: SelectionMenuDialogFragment) {
        activity.updateSelectedCollectibles(selectedCollectibles)
        window.dismiss()
    }

    override fun moveToCollectionOptionClicked(window: SelectionMenuDialogFragment) {
        activity.moveSelectedCollectiblesToAnotherCollection(selectedCollectibles, activity.iapHelper.license)
        window.dismiss()
    }

    override fun duplicateOptionClicked(window: SelectionMenuDialogFragment) {
        activity.duplicateSelectedCollectibles(selectedCollectibles)
        window.dismiss()
    }

    override fun removeOptionClicked(window: SelectionMenuDialogFragment) {
        activity.removeSelectedCollectibles(selectedCollectibles)
        window.dismiss()
    }
}
