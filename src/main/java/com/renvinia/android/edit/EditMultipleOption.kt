package com.renvinia.android.edit

import com.renvinia.android.fragment.IPickItem

/**
 * A field that can be picked for editing several collectibles at once: its display label and its
 * key (stored in the favorites). Equal options have equal label and key.
 */
data class EditMultipleOption(override val title: String, override val identifier: String) : IPickItem
