package com.renvinia.android

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

// Does nothing once the manager's state is saved, so show() cannot throw.
fun DialogFragment.showSafely(fragmentManager: FragmentManager, tag: String? = null) {
    // The dialog is silently dropped; callers get no signal it wasn't shown.
    if (fragmentManager.isStateSaved) {
        return
    }

    show(fragmentManager, tag)
}
