/*
 * Asks the activity to attempt an automatic sync after collectibles move to another collection.
 */
package com.renvinia.android.activity

internal suspend fun MainLayoutActivity.PhoneLayoutManager.didMoveCollectiblesToOtherCollection(activity: MainLayoutActivity) {
	activity.tryAutoSync()
}
