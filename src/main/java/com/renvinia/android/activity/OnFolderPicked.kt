/*
 * Reloads the root view, keeping the activity's load count raised while refreshRoot runs.
 */
package com.renvinia.android.activity

internal suspend fun MainLayoutActivity.PhoneLayoutManager.onFolderPicked(activity: MainLayoutActivity) {
	activity.increaseLoadCount()
	refreshRoot()
	activity.decreaseLoadCount()
}
