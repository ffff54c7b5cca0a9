/*
 * Handles the result of a child activity: with no intent or extras it only refreshes the root;
 * otherwise it focuses the last added collectible if found, rebuilds the navigation stack, shows
 * any snackbar message, and refreshes the root.
 */
package com.renvinia.android.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.renvinia.android.util.CLZSnackBar

class OnActivityResultCoroutine(private val data: Intent?, private val extras: Bundle?, private val activity: MainLayoutActivity) {

    suspend fun run() {
        if (data == null) {
            activity.refreshRoot()

            return
        }

        if (extras == null) {
            activity.refreshRoot()

            return
        }

        val lastAddedID = extras.getInt("ACTIVITY_RESULT_LASTADDEDID")
        val foundCollectible = activity.layoutManager.findCollectibleAndSetCurrentFolderItem(lastAddedID)
        // Focus resets to 0 when the ID isn't found, which includes a missing extra, since getInt
        // then returns 0.
        activity.prefs.focusedCollectibleUniqueID = if (foundCollectible) {
            lastAddedID
        } else {
            0
        }

        activity.layoutManager.setupNavigationStack()

        val snackBarMessage = extras.getString("ACTIVITY_RESULT_SNACKBARMESSAGE")
        if (!TextUtils.isEmpty(snackBarMessage)) {
            CLZSnackBar.showSnackBar(activity, snackBarMessage, 0)
        }

        activity.refreshRoot()
    }
}
