/*
 * Asks the activity to attempt an automatic sync after a removal.
 */
package com.renvinia.android.activity

internal suspend fun MainLayoutActivity.PhoneLayoutManager.onPostRemove(activity: MainLayoutActivity) {
	activity.tryAutoSync()
}
