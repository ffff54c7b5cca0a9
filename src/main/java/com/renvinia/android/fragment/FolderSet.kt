/*
 * Derives a display title and identifier forms from an ordered folder list; an empty list yields
 * "no_folders".
 */
package com.renvinia.android.fragment

import com.renvinia.android.folder.Folder

data class FolderSet(val folders: List<Folder>) {
    val title = folders.joinToString(" / ") { it.title }

    val identifiers = folders.map { it.folderIdentifier }

    val identifiersString = (if (identifiers.isEmpty()) "no_folders" else identifiers.joinToString("-"))
}
