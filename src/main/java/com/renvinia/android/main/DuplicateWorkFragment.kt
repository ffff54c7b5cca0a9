/*
 * Copies a list of collectibles on a background thread: duplicate() signals the listener, loads
 * each id from the subclass's database, passes it to the subclass's duplicateCollectible, then
 * posts the finish callback through a Handler.
 */
package com.renvinia.android.main

import android.os.Handler
import com.renvinia.android.CLZApplication
import com.renvinia.android.database.Database
import com.renvinia.android.entity.Collectible
import com.renvinia.android.util.FilePathHelper
import com.renvinia.android.workfragment.WorkFragment
import gnu.trove.list.TIntList

abstract class DuplicateWorkFragment(val listener: Listener?) :
  WorkFragment() {

  protected val filePathHelper: FilePathHelper = CLZApplication.instance.filePathHelper
  protected abstract val database: Database

  interface Listener {

    fun workFragmentWillDuplicate(workFragment: DuplicateWorkFragment)
    fun workFragmentDidDuplicate(workFragment: DuplicateWorkFragment)
  }

  fun duplicate(partialResults: TIntList) {
    // The Handler binds to the calling thread, so call duplicate() from a Looper thread such as
    // the main one to receive the finish callback there.
    val handler = Handler()

    listener?.workFragmentWillDuplicate(this)

    Thread {
      val iterator = partialResults.iterator()
      while (iterator.hasNext()) {
        val id = iterator.next()
        val collectible = database.getCollectible(id)!!
        duplicateCollectible(collectible)
      }

      handler.post {
        listener?.workFragmentDidDuplicate(this@DuplicateWorkFragment)
      }
    }.start()
  }

  protected abstract fun duplicateCollectible(collectible: Collectible)
}
