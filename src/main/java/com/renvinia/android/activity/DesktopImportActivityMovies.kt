/*
 * Gives the base desktop import activity a new ImportFragmentMovies each time the property is
 * read.
 */
package com.renvinia.android.activity

import com.renvinia.android.fragment.ImportFragment

class DesktopImportActivityMovies : DesktopImportActivity() {
    override val newImportFragment: ImportFragment
        get() = ImportFragmentMovies()
}
