package com.renvinia.android

import android.content.Context
import android.content.ContextWrapper
import java.io.File

/**
 * A context whose databases live in the app's external files directory, where earlier versions
 * kept them. Used to find a database that is still there.
 */
class ExternalDatabaseContextWrapper(base: Context) : ContextWrapper(base) {

    override fun getDatabasePath(name: String): File {
        val externalDir = getExternalFilesDir(null) ?: return super.getDatabasePath(name)
        return File(externalDir, name)
    }
}
