/*
 * Wipes the app's database, cover image directory and sync-related preferences, then inserts a
 * default sub collection and makes it current. The asynchronous entry point reports the start on
 * the caller's thread, runs the wipe and the database prefill on a new thread, and posts the end
 * callback back through a Handler created on the calling thread. For that reason it must be called
 * from a thread with a Looper.
 */
package com.renvinia.android.fragment

import android.os.Handler

import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.SubCollectionBase
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.util.Prefs
import com.renvinia.android.workfragment.WorkFragment
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoTools

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

open class DeleteDatabaseWorkFragment : WorkFragment() {
    private val database: Database = CLZApplication.instance.database
    private val filePathHelper: FilePathHelper
    private val prefs: Prefs

    interface OnDeleteDatabaseListener {
        fun onDeleteDatabaseStart(fragment: DeleteDatabaseWorkFragment)
        fun onDeleteDatabaseDidEnd(fragment: DeleteDatabaseWorkFragment)
    }

    init {
        filePathHelper = CLZApplication.instance.filePathHelper
        prefs = CLZApplication.instance.prefs
    }

    fun deleteDatabaseAsynchronous(listener: OnDeleteDatabaseListener?) {
        listener?.onDeleteDatabaseStart(this)

        // The no-argument Handler binds to the calling thread's Looper, so the end callback runs
        // on that same thread.
        val handler = Handler()

        Thread(Runnable {
            deleteDatabaseSynchronized()
            // Default values are prefilled only after the wipe has finished, on the same
            // background thread.
            database.prefillDatabaseValues()

            handler.post { listener?.onDeleteDatabaseDidEnd(this@DeleteDatabaseWorkFragment) }
        }).start()
    }

    open fun deleteDatabaseSynchronized() {
        database.clearDatabase()

        try {

            val imagePath = filePathHelper.imagePath

            FileUtils.deleteDirectory(File(imagePath))

            // The Picasso cache is cleared only while the fragment is attached to a context.
            context?.let {
                PicassoTools.clearCache(Picasso.get())
            }

        } catch (e: IOException) {
            // A failure to delete images is only printed; the preference reset and the default sub
            // collection below still happen.
            e.printStackTrace()
        }

        // Sync bookkeeping is reset together with the data, so no earlier sync date, counts or
        // user stay behind.
        prefs.lastSyncDate = null
        prefs.lastUpdateCount = 0
        prefs.lastClearCount = 0
        prefs.lastSyncedUserID = null
        prefs.setAutoSyncEnabled(false)
        prefs.setDidSearchV2Conversion(true)

        // insert the default subcollection and make it the current one
        val defaultSubCollection: SubCollectionBase = database.insertDefaultSubCollection()
        prefs.currentCollectionHash = defaultSubCollection.hash
    }

}
