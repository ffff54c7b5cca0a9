package com.renvinia.android.fragment

/**
 * Listener that only wants to know whether a dialog was confirmed. It can be handed to a
 * ThreeButtonDialogFragment: the positive button confirms, the negative and neutral buttons do
 * not. The dialog is passed only when it is a OneOrTwoButtonDialogFragment.
 */
interface OneOrTwoButtonDialogListener : ThreeButtonDialogFragment.OnButtonClickListener {
    fun dialogWasConfirmed(dialogFragment: OneOrTwoButtonDialogFragment?, wasConfirmed: Boolean)

    override fun onPositiveButtonClicked(threeButtonDialogFragment: ThreeButtonDialogFragment) {
        dialogWasConfirmed(threeButtonDialogFragment as? OneOrTwoButtonDialogFragment, true)
    }

    override fun onNegativeButtonClicked(threeButtonDialogFragment: ThreeButtonDialogFragment) {
        dialogWasConfirmed(threeButtonDialogFragment as? OneOrTwoButtonDialogFragment, false)
    }

    override fun onNeutralButtonClicked(threeButtonDialogFragment: ThreeButtonDialogFragment) {
        dialogWasConfirmed(threeButtonDialogFragment as? OneOrTwoButtonDialogFragment, false)
    }
}
