/*
 * Notified after the box-set dialog has stored a new choice.
 */
package com.renvinia.android.add

interface BoxSetOptionDialogFragmentListener {
	fun boxSetDialogOptionFragmentDidChange(boxSetDialogFragment: BoxSetOptionDialogFragment)
}
