package com.renvinia.android.edit

import com.renvinia.android.fragment.RoboORMSherlockDialogFragment

/**
 * Shows the dialog fragments (pickers, detail screens) that a look-up item field asks for.
 */
interface LookUpItemPickerListener {
    fun popUpFragment(fragment: RoboORMSherlockDialogFragment, tag: String)
}
