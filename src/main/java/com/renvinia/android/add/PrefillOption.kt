package com.renvinia.android.add

import com.renvinia.android.edit.MarginsDp
import com.renvinia.android.fragment.IPickItem

/**
 * A field that can be shown on the pre-fill screen. Multi-select fields take a full row; the others
 * are laid out two per row. layoutHeight is in dp, or a LayoutParams constant such as WRAP_CONTENT.
 */
class PrefillOption(
    override val title: String,
    override val identifier: String,
    val isMultiSelect: Boolean,
    val layoutHeight: Int,
    val standardViewMargins: MarginsDp,
) : IPickItem {
    val heightDp: Int
        get() = layoutHeight

    val marginsDp: MarginsDp
        get() = standardViewMargins

    val needsFullWidth: Boolean
        get() = isMultiSelect
}
