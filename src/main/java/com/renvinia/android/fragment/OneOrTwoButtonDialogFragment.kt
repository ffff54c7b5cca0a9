package com.renvinia.android.fragment

/**
 * A ThreeButtonDialogFragment used with a confirm button and, at most, a cancel button; its
 * OneOrTwoButtonDialogListener gets the dialog itself.
 */
open class OneOrTwoButtonDialogFragment : ThreeButtonDialogFragment()
