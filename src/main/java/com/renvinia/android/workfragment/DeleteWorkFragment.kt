package com.renvinia.android.workfragment

import android.os.Handler
import android.os.Looper
import com.renvinia.android.database.Database
import gnu.trove.list.TIntList

/**
 * Removes a list of collectibles on a worker thread. Each one is first recorded as deleted (so a
 * cloud sync removes it there too) and then deleted. Progress and the end are reported on the main
 * thread; an end that happens while no listener is set is handed to the next listener.
 */
class DeleteWorkFragment(private val database: Database) : WorkFragment() {

    interface DeleteWorkFragmentListener {
        fun onDeleteWorkFragmentStart(fragment: DeleteWorkFragment)
        fun onDeleteWorkFragmentProgress(fragment: DeleteWorkFragment, progress: Int, message: String?)
        fun onDeleteWorkFragmentEnd(fragment: DeleteWorkFragment, result: DeleteResult)
    }

    class DeleteResult(val numberOfDeletedCollectibles: Int, val wasCancelled: Boolean)

    private var listener: DeleteWorkFragmentListener? = null
    private var pendingResult: DeleteResult? = null
    private var worker: Thread? = null

    @Volatile
    private var isCancelled = false

    fun setDeleteWorkFragmentListener(listener: DeleteWorkFragmentListener?) {
        this.listener = listener
        val result = pendingResult
        if (listener != null && result != null) {
            pendingResult = null
            listener.onDeleteWorkFragmentEnd(this, result)
        }
    }

    /**
     * A call while a delete is running is ignored.
     */
    fun start(collectibleIds: TIntList, listener: DeleteWorkFragmentListener) {
        if (worker != null) {
            return
        }
        this.listener = listener
        isCancelled = false
        listener.onDeleteWorkFragmentStart(this)

        val handler = Handler(Looper.getMainLooper())
        val total = collectibleIds.size()
        worker = Thread {
            var deleted = 0
            for (index in 0 until total) {
                if (isCancelled) {
                    break
                }
                val id = collectibleIds.get(index)
                database.addToDeleted(id)
                database.deleteCollectible(id)
                deleted++

                val progress = deleted
                val message = "Removed $progress of $total"
                handler.post { this.listener?.onDeleteWorkFragmentProgress(this, progress, message) }
            }

            val result = DeleteResult(deleted, isCancelled)
            handler.post {
                worker = null
                val currentListener = this.listener
                if (currentListener != null) {
                    currentListener.onDeleteWorkFragmentEnd(this, result)
                } else {
                    pendingResult = result
                }
            }
        }
        worker!!.start()
    }

    /**
     * Stops after the collectible being removed; the end is still reported.
     */
    fun cancel() {
        isCancelled = true
    }
}
