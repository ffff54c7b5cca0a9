/*
 * Forwards the Core update worker's callbacks into the owning activity. It keeps the screen on
 * while the work runs and passes progress to the dialog. On completion it dismisses the dialog and
 * either shows an error or clears the update flag and opens the remembered list. In every case it
 * then removes the worker fragment and resets the activity's shared state.
 */
package com.renvinia.android.activity

import android.view.WindowManager
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.main.UpdateFromCoreFragment.UpdateAutoWorkFragmentListener
import com.renvinia.android.main.UpdateFromCoreFragment.UpdateResult
import com.renvinia.android.showSafely
import com.renvinia.android.util.QueryExecutor

class ManagePickListsActivityMoviesAutoWorkListener(
    private val activity: ManagePickListsActivityMovies
) : UpdateAutoWorkFragmentListener {
    override fun onUpdateAutoWorkFragmentStart(total: Int) {
		// The flag stays set until onUpdateAutoWorkFragmentDone clears it.
		activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onUpdateAutoWorkFragmentProgress(progress: Int, message: String) {
		activity.updateProgressFragment?.apply {
			setProgress(progress)
			setMessage(message)
		}
	}

    override fun onUpdateAutoWorkFragmentDone(updateResult: UpdateResult) {
		activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (activity.updateProgressFragment != null) {
            activity.updateProgressFragment!!.dismiss()
        }

        if (updateResult.isError) {
			// Response codes 105 and 102 mean no active subscription
			if (updateResult.responseCode == 105 || updateResult.responseCode == 102) {
                ThreeButtonDialogFragment.newInstance("Subscription required", "To use this online service you need an active subscription.").show(activity.supportFragmentManager)
            } else {
                val dialog = QueryExecutor.getNewGenericErrorDialogForResponse(updateResult)
				dialog?.showSafely(activity.supportFragmentManager)
            }
        } else if (activity.updateFromCoreFragment == null || !activity.updateFromCoreFragment!!.isCancelled) {
            // Once this is false, later cast/crew picks skip the update and go straight to the
            // base class.
            activity.prefs.shouldUpdateCastAndCrew = false
            val info = activity.infoPickedBeforeUpdate
            if (info != null) {
                activity.showListForInfo(info)
            }
        }

        activity.infoPickedBeforeUpdate = null

        // The !! requires that the worker is still set. Setting it to null afterwards lets the
        // next pick attach a fresh worker.
        activity.supportFragmentManager.beginTransaction().remove(activity.updateFromCoreFragment!!).commit()
        activity.updateFromCoreFragment = null
    }
}
